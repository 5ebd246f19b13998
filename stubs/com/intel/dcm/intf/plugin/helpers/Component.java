// Stand-in for the host's plug-in API: the parts of a node that health data is given for.
package com.intel.dcm.intf.plugin.helpers;

public enum Component {
    SYSTEM, PROCESSOR, FAN, POWER_SUPPLY, TEMPERATURE;
}
