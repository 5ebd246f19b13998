// Stand-in for the host's plug-in API: the power domains a job can address.
package com.intel.dcm.intf.plugin.helpers;

public enum StatisticsDomainId {
    ENTIRE_PLATFORM, CPU, MEMORY, HIGH_POWER_IO, INBAND;
}
