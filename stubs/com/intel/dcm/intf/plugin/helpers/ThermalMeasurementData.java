// Stand-in for the host's plug-in API: a temperature reading in degrees Celsius.
package com.intel.dcm.intf.plugin.helpers;

public class ThermalMeasurementData {
    public int currentValue;
    public int minValue;
    public int maxValue;
    public int avgValue;
}
