/*
 * Checks temperature, airflow, PSU and all-sensor readings and the delivery of event-log entries,
 * with one device per test at 127.0.0.40. Inlet temperature is checked both without a policy-id
 * shift and with a shift of 20. In the shifted case the test walks through the fallbacks the node
 * takes as the device is told to fail. Nm15Config.thermalSensorNum and the configuration are
 * static, so both are reset after each test.
 */
package talbeza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intel.dcm.intf.plugin.helpers.AirflowMeasurementData;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.PowerMeasurementData;
import com.intel.dcm.intf.plugin.helpers.ThermalMeasurementData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import device.Bmc;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import nm15plugin.Nm15Config;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SensorEventTest {
    Bmc bmc;
    PluginNm20Impl node;

    void connect(String... options) throws Exception {
        bmc = TestSupport.device("127.0.0.40", options);
        node = TestSupport.connected("127.0.0.40");
    }

    @AfterEach
    void stop() throws Exception {
        bmc.close();
        // One test sets the sensor number to 6, and -1 puts back the value the other tests run
        // with.
        Nm15Config.thermalSensorNum = -1;
        TestSupport.defaultConfig();
    }

    /**
     * Returns the current temperature, failing the test if the reading reports an exception.
     */
    int thermal() throws Exception {
        Object[] r = TestSupport.call(node::getNodeThermalMeasurement);
        assertNull(r[1]);
        return ((ThermalMeasurementData) r[0]).currentValue;
    }

    @Test
    void unshiftedThermalReadsTheInletSensorOverTheKeptPeriod() throws Exception {
        connect();
        // Without a period set, the inlet reads 24.
        assertEquals(24, thermal());
        assertNull(TestSupport.call(h -> node.setThermalSamplingPeriod(h, 30))[1]);
        bmc.command("inlet 30");
        ThermalMeasurementData t = (ThermalMeasurementData) TestSupport.call(node::getNodeThermalMeasurement)[0];
        assertEquals(24, t.minValue);
        assertEquals(30, t.maxValue);
        // The inlet moves from 24 to 30 within the kept period, so the average is (24 + 30) / 2 =
        // 27.
        assertEquals(27, t.avgValue);
    }

    @Test
    void shiftedThermalUsesNmInletStatisticsThenItsFallbacks(@TempDir Path dir) throws Exception {
        TestSupport.hostConfig(dir, "<c><PolicyIdShift shift=\"20\"/></c>");
        connect();
        // Each shifted test reads the capabilities before any thermal reading; the result is not
        // checked.
        TestSupport.call(node::getNodeCapabilities);
        bmc.command("sensor Inlet Temp 50");
        // Setting the "Inlet Temp" sensor to 50 does not change this reading, which still gives
        // 24.
        assertEquals(24, thermal());
        bmc.command("fail C8 D5");
        // Once the device is told "fail C8 D5", the reading falls back to the "Inlet Temp"
        // sensor's 50.
        assertEquals(50, thermal());
        Nm15Config.thermalSensorNum = 6;
        // With sensor number 6 configured, the fallback reads that sensor instead, giving 46.
        assertEquals(46, thermal());
        for (String code : new String[] {"80", "81", "88"}) {
            bmc.command("fail C8 " + code);
            Object[] r = TestSupport.call(node::getNodeThermalMeasurement);
            // These failures are passed on as the completion code: "88" is parsed as 0x88 and cast
            // to byte to match the exception's code.
            assertEquals((byte) Integer.parseInt(code, 16), ((PluginOperationFailedException) r[1]).getOperationFailureCompletionCode());
        }
        bmc.command("fail off");
        bmc.command("power off");
        // With failures off, a powered-off system reads 24.
        assertEquals(24, thermal());
    }

    @Test
    void shiftedThermalWithoutAnySensorFails(@TempDir Path dir) throws Exception {
        TestSupport.hostConfig(dir, "<c><PolicyIdShift shift=\"20\"/></c>");
        connect("--no-sensor", "Inlet Temp");
        TestSupport.call(node::getNodeCapabilities);
        bmc.command("fail C8 D5");
        // Without the "Inlet Temp" sensor and with the device failing, the reading reports that
        // thermal is not supported.
        assertTrue(((Throwable) TestSupport.call(node::getNodeThermalMeasurement)[1]).getMessage().contains("Thermal is not supported"));
    }

    @Test
    void shiftedThermalSamplingPeriodEnablesGlobalPoliciesOnce(@TempDir Path dir) throws Exception {
        TestSupport.hostConfig(dir, "<c><PolicyIdShift shift=\"20\"/></c>");
        connect();
        TestSupport.call(node::getNodeCapabilities);
        bmc.command("fail C0 C0");
        // The first call reports the device's failure.
        assertTrue(TestSupport.call(h -> node.setThermalSamplingPeriod(h, 30))[1] != null);
        bmc.command("fail off");
        assertNull(TestSupport.call(h -> node.setThermalSamplingPeriod(h, 30))[1]);
        bmc.command("fail C0 C0");
        // Once a call has succeeded, the same failure setting no longer causes an error.
        assertNull(TestSupport.call(h -> node.setThermalSamplingPeriod(h, 30))[1]);
    }

    @Test
    void outletAirflowPsuAndAllSensorsWhereTheSensorsExist() throws Exception {
        connect();
        assertEquals(38, ((ThermalMeasurementData) TestSupport.call(node::getNodeOutletThermalMeasurement)[0]).currentValue);
        assertEquals(42, ((AirflowMeasurementData) TestSupport.call(node::getNodeAirflowMeasurement)[0]).currentValue);
        assertEquals(220, ((PowerMeasurementData) TestSupport.call(node::getPSUPowerData)[0]).currentValue);
        Map<?, ?> all = (Map<?, ?>) TestSupport.call(node::getAllSensorData)[0];
        // The map holds six sensors keyed by sensor name, for example "Fan 1" at 3760.
        assertEquals(6, all.size());
        assertEquals(3760, all.get("Fan 1"));
    }

    @Test
    void outletAirflowAndPsuFailWithoutTheirSensors() throws Exception {
        // Each sensor is removed with its own --no-sensor pair.
        connect("--no-sensor", "Outlet Temp", "--no-sensor", "Airflow", "--no-sensor", "PSU Power");
        assertTrue(TestSupport.call(node::getNodeOutletThermalMeasurement)[1] instanceof PluginOperationFailedException);
        assertTrue(TestSupport.call(node::getNodeAirflowMeasurement)[1] instanceof PluginOperationFailedException);
        assertTrue(TestSupport.call(node::getPSUPowerData)[1] instanceof PluginOperationFailedException);
    }

    @Test
    void deliversNewSelEntriesOfRegisteredTypesOnly() throws Exception {
        connect();
        // This entry is logged before registering, and the test expects it never to be delivered.
        bmc.command("sel fan");
        LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
        // Unlike TestSupport.call, this handler keeps every event, in arrival order.
        node.registerOnEvents((event, e) -> {
            events.add(event);
            return 0;
        }, new NodeCapabilityType[] {NodeCapabilityType.FAN_EVENT, NodeCapabilityType.TEST_EVENT});
        Thread.sleep(500);
        bmc.command("sel psu");
        bmc.command("sel test");
        bmc.command("sel fan");
        // The psu entry is not a registered type, so the first delivered event is the test one,
        // followed by fan.
        assertEquals(NodeCapabilityType.TEST_EVENT, events.poll(5, TimeUnit.SECONDS));
        assertEquals(NodeCapabilityType.FAN_EVENT, events.poll(5, TimeUnit.SECONDS));
        // No third event arrives within 2.5 s: neither the entry logged before registering nor a
        // repeat.
        assertNull(events.poll(2500, TimeUnit.MILLISECONDS));
    }

    @Test
    void eventsAreRefusedWhenPolicyIdsAreShifted(@TempDir Path dir) throws Exception {
        TestSupport.hostConfig(dir, "<c><PolicyIdShift shift=\"20\"/></c>");
        connect();
        // With shift 20, registering is refused by an exception thrown from registerOnEvents
        // itself.
        assertThrows(PluginUnsupportedOperationException.class,
                () -> node.registerOnEvents((e, x) -> 0, new NodeCapabilityType[] {NodeCapabilityType.FAN_EVENT}));
    }
}
