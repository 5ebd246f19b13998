/*
 * Checks connecting a node against two devices started once for the whole class, plus an address
 * where no device runs. The cases are a successful connect with the system information read after
 * it, cipher suites refused locally or by the device, an old version, a wrong password, and no
 * answer at all. Each job's first event comes back through TestSupport.call as {result,
 * exception}.
 */
package talbeza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailureReason;

import device.Bmc;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConnectTest {
    static Bmc bmc, oldNm;

    @BeforeAll
    static void devices() throws Exception {
        bmc = TestSupport.device("127.0.0.10", "--cipher-suites", "3,17");
        oldNm = TestSupport.device("127.0.0.11", "--nm-version", "2", "--no-nm-sdr");
    }

    @AfterAll
    static void stop() throws Exception {
        bmc.close();
        oldNm.close();
    }

    @Test
    void connectsAndReadsSystemInfo() throws Exception {
        PluginNm20Impl node = TestSupport.node("127.0.0.10", "IPMI_CIPHER_SUITE=3");
        assertEquals(true, TestSupport.call(node::connect)[0]);
        NodeSysInfo info = (NodeSysInfo) TestSupport.call(node::getNodeSysInfo)[0];
        assertEquals("2.05", info.nodeFirmwareVer);
        assertEquals("00:1E:67:00:00:0A", info.nodePlatformId);
        assertEquals("Node Manager 2.0 S2600WT", info.deviceModel);
        assertEquals("BQWL12345678", info.assetTag);
        assertEquals("RACK-07", info.userDefinedTag);
        // 36 characters is the length of a GUID written as hex groups joined by hyphens.
        assertEquals(36, info.systemGuid.length());
        assertEquals("RMM4 Lite", info.mngFirmwareType);
    }

    @Test
    void refusesCipherSuitesBeforeSendingAndWhereTheBmcLacksThem() throws Exception {
        // Suite 5 must be refused by an exception thrown from connect itself, not reported through
        // the handler.
        assertThrows(PluginIllegalArgumentException.class, () -> TestSupport.node("127.0.0.10", "IPMI_CIPHER_SUITE=5").connect((ev, e) -> 0));
        Object[] r = TestSupport.call(TestSupport.node("127.0.0.10", "IPMI_CIPHER_SUITE=1")::connect);
        assertEquals(false, r[0]);
        // Suite 1 passes the local check, but the device offers only 3 and 17, so connect reports
        // false with completion code 0xCC.
        assertEquals((byte) 0xCC, ((PluginOperationFailedException) r[1]).getOperationFailureCompletionCode());
    }

    @Test
    void failsOnWrongVersionWrongPasswordAndSilence() throws Exception {
        Object[] r = TestSupport.call(TestSupport.node("127.0.0.11")::connect);
        assertEquals(PluginOperationFailureReason.WRONG_VERSION, ((PluginOperationFailedException) r[1]).getOperationFailureReason());
        r = TestSupport.call(TestSupport.node("127.0.0.10", "BMC_PASSWORD=wrong")::connect);
        // This is the same device as in the first test; only the password setting overrides the
        // default from TestSupport.node.
        assertEquals((byte) 0x86, ((PluginOperationFailedException) r[1]).getOperationFailureCompletionCode());
        long start = System.currentTimeMillis();
        // No device is started at 127.0.0.12. A communication exception is expected, and no sooner
        // than 1000 ms after the call, with REQUESTED_TIMEOUT at 1 from TestSupport.node.
        r = TestSupport.call(TestSupport.node("127.0.0.12")::connect);
        assertTrue(r[1] instanceof PluginCommunicationException);
        assertTrue(System.currentTimeMillis() - start >= 1000);
    }
}
