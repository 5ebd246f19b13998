// Stand-in for the host's plug-in API: an airflow reading.
package com.intel.dcm.intf.plugin.helpers;

public class AirflowMeasurementData {
    public int currentValue;
    public int minValue;
    public int maxValue;
    public int avgValue;
}
