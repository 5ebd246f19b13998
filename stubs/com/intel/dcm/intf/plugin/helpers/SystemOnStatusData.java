// Stand-in for the host's plug-in API: whether the system is powered on.
package com.intel.dcm.intf.plugin.helpers;

public class SystemOnStatusData {
    public boolean isSystemOn;
}
