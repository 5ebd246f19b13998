// Stand-in for the NM 1.5 plug-in's settings: the number of the sensor that gives the die
// temperature, from <ThermalSensor number="..."/> in Nm15Config.xml in the working directory.
package nm15plugin;

import com.intel.dcm.core.PluginLogger;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Nm15Config {
    private Nm15Config() {}

    public static int thermalSensorNum = -1;

    public static void readConfig() {
        thermalSensorNum = -1;
        File file = new File("Nm15Config.xml");
        if (!file.exists()) {
            return;
        }
        try {
            NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("ThermalSensor");
            if (list.getLength() > 0) {
                thermalSensorNum = Integer.parseInt(((Element) list.item(0)).getAttribute("number"));
            }
        } catch (Exception e) {
            PluginLogger.error("Invalid NM 1.5 configuration file: " + e);
        }
    }
}
