/*
 * Checks that a connected node reports capabilities and health built from devices started by
 * TestSupport.device, each registered through device() so stop() can close it afterwards. A test
 * changes a device with command(...) to set a sensor reading or raise an event, then reads
 * capabilities and health back through TestSupport.call. Where the node fills in state in the
 * background, the test polls with await first. stop() also resets the static
 * Nm15Config.thermalSensorNum, so a value set by one test does not carry into later ones.
 */
package talbeza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intel.dcm.intf.plugin.helpers.EntityHealthData;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;

import device.Bmc;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import nm15plugin.Nm15Config;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class HealthTest {
    /**
     * Every device started through device() is recorded here, so stop() closes it even when a test
     * fails partway.
     */
    List<Bmc> devices = new ArrayList<Bmc>();

    Bmc device(String address, String... options) throws Exception {
        Bmc bmc = TestSupport.device(address, options);
        devices.add(bmc);
        return bmc;
    }

    @AfterEach
    void stop() throws Exception {
        for (Bmc bmc : devices) {
            bmc.close();
        }
        // Reset after each test because capabilitiesWithoutNmThermalFallBackToSensors sets this
        // static field to 6.
        Nm15Config.thermalSensorNum = -1;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 100 times with 100 ms sleeps, about ten seconds in all, then checks once
        // more so a condition that never holds fails the test.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    static NodeCapabilities capabilities(PluginNm20Impl node) throws Exception {
        return (NodeCapabilities) TestSupport.call(node::getNodeCapabilities)[0];
    }

    static String health(PluginNm20Impl node) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (EntityHealthData d : (EntityHealthData[]) TestSupport.call(node::getHealthData)[0]) {
            // Each entry renders as component=status:desc plus a trailing space, so a test can
            // match several adjacent entries with one contains check.
            sb.append(d.component).append('=').append(d.status).append(':').append(d.desc).append(' ');
        }
        return sb.toString();
    }

    static long keepAliveTimers() {
        // Counts live threads with exactly this name; comparing the count before and after a step
        // shows whether that step started a keep-alive thread.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Huawei MM910 Session Timer")).count();
    }

    @Test
    void capabilitiesOfAFullNmNodeWithInbandLogin() throws Exception {
        device("127.0.0.50", "--inband", "2250");
        PluginNm20Impl node = TestSupport.connected("127.0.0.50", "INBAND_ADDRESS=127.0.0.50", "INBAND_USERNAME=root",
                "INBAND_PASSWORD=root", "INBAND_OS_TYPE=Linux", "INBAND_SSH_PORT=2250");
        // Waits until the inband command reports CPU utilisation, because that capability appears
        // in the background after connecting rather than at once.
        await(() -> node.inbandCommand.getNodeCapabilities().isCapabilitySupported(NodeCapabilityType.MONITORING_NODE_CPU_UTIL));
        NodeCapabilities caps = capabilities(node);
        for (NodeCapabilityType t : new NodeCapabilityType[] {NodeCapabilityType.THERMAL, NodeCapabilityType.MEM_PWR_LIMIT,
                NodeCapabilityType.CORE_CONFIGURATION, NodeCapabilityType.CPU_PWR_LIMIT, NodeCapabilityType.MONITORING_NODE_CPU_UTIL,
                NodeCapabilityType.MONITORING_HEALTH_CAPABILITY, NodeCapabilityType.PSU_POWER, NodeCapabilityType.FAN_EVENT}) {
            assertTrue(caps.isCapabilitySupported(t), t.name());
        }
        assertTrue(node.nmCommands.getIsNmSupportsThermalStats());
    }

    @Test
    void capabilitiesWithoutNmThermalFallBackToSensors() throws Exception {
        String[] lean = {"--no-nm-thermal", "--no-memory-domain", "--no-boot-policy", "--no-cpu-domain", "--no-rmm"};
        device("127.0.0.52", lean);
        NodeCapabilities caps = capabilities(TestSupport.connected("127.0.0.52"));
        assertTrue(caps.isCapabilitySupported(NodeCapabilityType.THERMAL));
        for (NodeCapabilityType t : new NodeCapabilityType[] {NodeCapabilityType.MEM_POWER, NodeCapabilityType.CORE_CONFIGURATION,
                NodeCapabilityType.CPU_POWER, NodeCapabilityType.MONITORING_NODE_CPU_UTIL}) {
            assertFalse(caps.isCapabilitySupported(t), t.name());
        }
        // This second device has no Inlet Temp sensor, so THERMAL support must come from the
        // sensors that remain.
        Bmc noInlet = device("127.0.0.53", "--no-nm-thermal", "--no-sensor", "Inlet Temp");
        PluginNm20Impl node = TestSupport.connected("127.0.0.53");
        Nm15Config.thermalSensorNum = 6;
        assertTrue(capabilities(node).isCapabilitySupported(NodeCapabilityType.THERMAL));
        // A CPU Temp reading of 100 must drop THERMAL, so support depends on the sensor's reading
        // and not only on the sensor existing.
        noInlet.command("sensor CPU Temp 100");
        assertFalse(capabilities(node).isCapabilitySupported(NodeCapabilityType.THERMAL));
    }

    @Test
    void managementModuleHealthMergesWithIpmiHealth() throws Exception {
        Bmc bmc = device("127.0.0.51", "--mm");
        PluginNm20Impl node = TestSupport.connected("127.0.0.51");
        capabilities(node);
        // Health is read only after the hwSSH session connects, so the management-module entries
        // are present.
        await(() -> node.hwSSH.isConnected());
        String health = health(node);
        assertTrue(health.contains("SYSTEM=NORMAL:OK "), health);
        // The full run must appear in this order; the final SYSTEM entry carries the description
        // NORMAL, unlike the earlier SYSTEM entry with OK.
        assertTrue(health.contains("TEMPERATURE=NORMAL:OK POWER_SUPPLY=NORMAL:OK FAN=NORMAL:OK PROCESSOR=NORMAL:OK SYSTEM=NORMAL:NORMAL "), health);
        bmc.command("event critical");
        assertTrue(health(node).contains("SYSTEM=ERROR:Not OK"));
        // A major event together with an out-of-range fan reading must turn both SYSTEM entries to
        // ERROR and report the fan bounds.
        bmc.command("event major");
        bmc.command("sensor Fan 1 300");
        health = health(node);
        assertTrue(health.contains("SYSTEM=ERROR:Not OK"));
        assertTrue(health.contains("FAN=ERROR:Fan 1 reads 300, outside 500..20000"));
        assertTrue(health.contains("SYSTEM=ERROR:ERROR"));
    }

    @Test
    void withoutShellOrRmmHealthComesFromIpmiAlone() throws Exception {
        Bmc bmc = device("127.0.0.54", "--manufacturer", "2011", "--no-rmm");
        PluginNm20Impl node = TestSupport.connected("127.0.0.54");
        long timers = keepAliveTimers();
        capabilities(node);
        // Gives any background connect attempt time to start a timer before the thread count is
        // compared.
        Thread.sleep(300);
        assertEquals(timers, keepAliveTimers(), "a failed SSH connect starts no keep-alive");
        assertFalse(node.hwSSH.isConnected());
        bmc.command("sensor PSU Power 900");
        // With no shell session, only the IPMI entries appear, and the PSU reading of 900 above
        // 800 also sets SYSTEM to Not OK.
        assertEquals("TEMPERATURE=NORMAL:OK POWER_SUPPLY=ERROR:PSU Power reads 900, outside 0..800 FAN=NORMAL:OK PROCESSOR=NORMAL:OK "
                + "SYSTEM=ERROR:Not OK ", health(node));
    }
}
