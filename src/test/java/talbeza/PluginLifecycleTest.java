/*
 * Drives the plug-in through Activator the way the host does, before any device is involved. It
 * checks service registration and its undoing, the property and capability lists, node creation
 * from Properties, and the settings read from TalbeZaConfig.xml. Tests that write a config file
 * change a system property and static lists, so every test ends with a return to the default
 * configuration.
 */
package talbeza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.verify;

import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.PropertyEx;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;

import nm15plugin.Nm15SetNodePowerControlPolicyHandler;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginLifecycleTest {
    @AfterEach
    void defaultConfig() throws Exception {
        // hostConfig leaves Nm20Config.DcmConfigFile set and Nm20Config.memoryPolicyList filled;
        // without this reset the next test would read the shifted configuration.
        TestSupport.defaultConfig();
    }

    @Test
    void startRegistersServiceAndTimerStopUndoesBoth() throws Exception {
        Activator activator = new Activator();
        assertNotNull(TestSupport.start(activator));
        // The timer is a static field, so the test checks it through the handler class after start
        // and again after stop.
        assertNotNull(Nm15SetNodePowerControlPolicyHandler.timer);
        // TestSupport.context is the mock that start passed to this activator, so stop sees the
        // same context.
        activator.stop(TestSupport.context);
        assertNull(Nm15SetNodePowerControlPolicyHandler.timer);
        // registration is the mock returned from registerService in TestSupport.start.
        verify(TestSupport.registration).unregister();
    }

    @Test
    void describesPropertiesAndCapabilities() throws Exception {
        PluginMgmt mgmt = TestSupport.start(new Activator());
        PropertyEx address = Arrays.stream(mgmt.getPluginProperties()).filter(p -> p.name.equals("BMC_ADDRESS")).findFirst().get();
        // Arrays.toString joins the option strings, so the expected text lists the options in
        // array order.
        assertEquals("[MANDATORY=True, UNIQUE=True]", Arrays.toString(address.options));
        assertTrue(Arrays.stream(mgmt.getPluginProperties()).anyMatch(p -> p.name.equals("INBAND_OS_TYPE")));
        assertTrue(mgmt.getPluginCapabilities().isCapabilitySupported(NodeCapabilityType.MEM_PWR_LIMIT));
        assertTrue(!mgmt.getPluginCapabilities().isCapabilitySupported(NodeCapabilityType.PSU_POWER));
    }

    @Test
    void createsNodesFromProperties() throws Exception {
        PluginNm20Impl node = TestSupport.node("127.0.0.9", "INBAND_ADDRESS=127.0.0.19", "INBAND_OS_TYPE=Linux");
        // The node's fields are package-private, so the test reads the parsed settings directly.
        assertEquals("127.0.0.9", node.nmCommands.getBmcIp());
        assertEquals("127.0.0.19", node.inbandAddress);
        assertEquals("Linux", node.inbandOsType);
        PluginMgmt mgmt = TestSupport.start(new Activator());
        // Null Properties give null without an exception, but an empty Properties object throws
        // PluginIllegalArgumentException.
        assertNull(mgmt.getNodeMgmtInstance(null));
        assertNull(mgmt.getServerMgmtInstance(new Properties()));
        assertThrows(PluginIllegalArgumentException.class, () -> mgmt.getNodeMgmtInstance(new Properties()));
    }

    @Test
    void configBesideHostConfigShiftsPolicyIdsAndListsMemoryPolicies(@TempDir Path dir) throws Exception {
        TestSupport.hostConfig(dir, "<c><PolicyIdShift shift=\"20\"/><PolicyToMemory><ManufacturerID>343</ManufacturerID>"
                + "<ManufacturerID>x</ManufacturerID></PolicyToMemory></c>");
        PluginNm20Impl node = TestSupport.node("127.0.0.9");
        // With shift 20, CPU policy id 3 from unshifted runs becomes 3 + 20 = 23.
        assertEquals(20, node.nmCommands.policyIdShift);
        assertEquals(23, ((ni.nmlib.Nm20Commands) node.nmCommands).CPU_POLICY_ID);
        // The non-numeric ManufacturerID "x" is dropped, leaving only 343.
        assertEquals(Arrays.asList(343), Arrays.asList(Nm20Config.memoryPolicyList.toArray()));
    }

    @Test
    void shiftOutsideRangeFallsBackToZero(@TempDir Path dir) throws Exception {
        TestSupport.hostConfig(dir, "<c><PolicyIdShift shift=\"10\"/></c>");
        // A shift of 10 reads back as 0, while 100 is kept. Each hostConfig call is followed by a
        // new node so that node reads the rewritten file.
        assertEquals(0, TestSupport.node("127.0.0.9").nmCommands.policyIdShift);
        TestSupport.hostConfig(dir, "<c><PolicyIdShift shift=\"100\"/></c>");
        assertEquals(100, TestSupport.node("127.0.0.9").nmCommands.policyIdShift);
    }
}
