// Stand-in for the host's plug-in API: a sensor that a platform is expected to carry.
package com.intel.dcm.intf.plugin.helpers;

public class SensorConfig {
    public String name;
    public int sensorNumber;

    public SensorConfig(String name, int sensorNumber) {
        this.name = name;
        this.sensorNumber = sensorNumber;
    }
}
