// Stand-in for the host's plug-in API: a power reading in watts.
package com.intel.dcm.intf.plugin.helpers;

public class PowerMeasurementData {
    public int currentValue;
    public int minValue;
    public int maxValue;
    public int avgValue;
}
