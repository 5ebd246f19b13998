/*
 * Sets, replaces and removes power limits on a device started fresh for each test, reading the
 * outcome back as the text the device returns for "policies". In these checks the number before
 * the slash follows the domain (0 platform, 1 CPU, 2 memory). The number after it is the policy
 * id, as the shifted CPU id 23 shows. The tests cover alternating platform slots, range and domain
 * checks, CPU and memory limits, removal, clearing, the core-disabling policy, and volatile
 * policies with shifted ids for manufacturers listed in the config.
 */
package talbeza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import device.Bmc;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PowerPolicyTest {
    Bmc bmc;
    PluginNm20Impl node;

    @BeforeEach
    void connect() throws Exception {
        bmc = TestSupport.device("127.0.0.20");
        // Each test gets a connected node; the connect result is not checked here.
        node = TestSupport.connected("127.0.0.20");
    }

    @AfterEach
    void stop() throws Exception {
        bmc.close();
        // Restores the default config, which the last test replaces with its own
        // TalbeZaConfig.xml.
        TestSupport.defaultConfig();
    }

    /**
     * Builds a policy with only the limit set; every other ControlPolicy field keeps its default.
     */
    static ControlPolicy limit(int watts) {
        ControlPolicy cp = new ControlPolicy();
        cp.setLimit(watts);
        return cp;
    }

    /**
     * Returns {event, exception} of the first event; the tests read [1] for the exception.
     */
    Object[] set(int watts, StatisticsDomainId domain) throws Exception {
        return TestSupport.call(h -> node.setNodePowerControlPolicyEx(h, limit(watts), domain));
    }

    @Test
    void platformLimitsAlternateSlotsAndALoweredOneDisablesTheOldLater() throws Exception {
        // The non-Ex call writes slot 2 as a persistent, enabled policy with trigger 0.
        assertNull(TestSupport.call(h -> node.setNodePowerControlPolicy(h, limit(150)))[1]);
        assertTrue(bmc.command("policies").contains("policy 0/2: limit 150, trigger 0, enabled, persistent"));
        set(250, StatisticsDomainId.ENTIRE_PLATFORM);
        // A second platform limit goes to slot 1 and disables slot 2, so the slots alternate: 150
        // in slot 2, then 250 in slot 1.
        assertTrue(bmc.command("policies").contains("policy 0/1: limit 250, trigger 0, enabled"));
        assertTrue(bmc.command("policies").contains("policy 0/2: limit 150, trigger 0, disabled"));
        long start = System.currentTimeMillis();
        set(200, StatisticsDomainId.ENTIRE_PLATFORM);
        // Lowering from 250 to 200 delays the first event by at least 3500 ms. Afterwards slot 1
        // holds 250 disabled and the device reports a 200 W platform figure.
        assertTrue(System.currentTimeMillis() - start >= 3500);
        assertTrue(bmc.command("policies").contains("policy 0/1: limit 250, trigger 0, disabled"));
        assertTrue(bmc.command("policies").contains("platform 200 W"));
        bmc.command("fail C9 C0");
        // After the device is told "fail C9 C0", repeating the unchanged 200 W limit still reports
        // no exception, whereas a new 210 W limit reports one.
        assertEquals(null, set(200, StatisticsDomainId.ENTIRE_PLATFORM)[1]);
        assertTrue(set(210, StatisticsDomainId.ENTIRE_PLATFORM)[1] != null);
    }

    @Test
    void refusesLimitsOutOfRangeAndUnsupportedDomains() throws Exception {
        // 600 W is above the platform maximum of 500 named in the message.
        assertTrue(((Throwable) set(600, StatisticsDomainId.ENTIRE_PLATFORM)[1]).getMessage().contains("minPowerLimit=0, maxPowerLimit=500"));
        // CPU limits start at 40, so 20 W is refused.
        assertTrue(((Throwable) set(20, StatisticsDomainId.CPU)[1]).getMessage().contains("minPowerLimit=40"));
        assertTrue(set(50, StatisticsDomainId.HIGH_POWER_IO)[1] instanceof PluginUnsupportedOperationException);
        // None of the three refused requests left a policy on the device.
        assertFalse(bmc.command("policies").contains("policy"));
    }

    @Test
    void setsCpuAndMemoryLimitsAndRemovesThem() throws Exception {
        set(120, StatisticsDomainId.CPU);
        set(30, StatisticsDomainId.MEMORY);
        // CPU lands in slot 3 and memory in slot 4; both stay enabled side by side.
        assertTrue(bmc.command("policies").contains("policy 1/3: limit 120, trigger 0, enabled"));
        assertTrue(bmc.command("policies").contains("policy 2/4: limit 30, trigger 0, enabled"));
        assertNull(TestSupport.call(h -> node.removeNodePowerControlPolicyEx(h, StatisticsDomainId.CPU))[1]);
        // Removing the CPU limit is checked by the absence of any domain-1 policy.
        assertFalse(bmc.command("policies").contains("policy 1/"));
    }

    @Test
    void removeClearsEveryPlatformSlotAndTheCachedPolicy() throws Exception {
        set(250, StatisticsDomainId.ENTIRE_PLATFORM);
        set(300, StatisticsDomainId.ENTIRE_PLATFORM);
        // Both platform slots are removed, not only the one holding the last limit.
        assertNull(TestSupport.call(node::removeNodePowerControlPolicy)[1]);
        assertFalse(bmc.command("policies").contains("policy 0/"));
        set(300, StatisticsDomainId.ENTIRE_PLATFORM);
        // 300 W equals the limit set before the removal, yet it must reach the device again, so
        // removal also has to forget the cached platform limit.
        assertTrue(bmc.command("policies").contains("limit 300"));
    }

    @Test
    void clearAllRemovesEnabledAndDisabledPoliciesOfEveryDomain() throws Exception {
        set(250, StatisticsDomainId.ENTIRE_PLATFORM);
        set(300, StatisticsDomainId.ENTIRE_PLATFORM);
        set(120, StatisticsDomainId.CPU);
        set(30, StatisticsDomainId.MEMORY);
        TestSupport.call(h -> node.disableCore(2, h));
        // At this point platform slots 1 and 2, CPU slot 3, memory slot 4 and the core policy in
        // slot 5 exist, and one of the platform slots is disabled.
        assertNull(TestSupport.call(node::clearAllNodePowerControlPolicies)[1]);
        assertFalse(bmc.command("policies").contains("policy"));
        set(120, StatisticsDomainId.CPU);
        // After clearing, a CPU limit goes to slot 3 again, as on a fresh device.
        assertTrue(bmc.command("policies").contains("policy 1/3: limit 120, trigger 0, enabled"));
    }

    @Test
    void disableCoreWritesOrClearsTheBootTimePolicy() throws Exception {
        assertNull(TestSupport.call(h -> node.disableCore(2, h))[1]);
        // Disabling 2 cores writes slot 5 with the core count as its limit and trigger 4.
        assertTrue(bmc.command("policies").contains("policy 0/5: limit 2, trigger 4, enabled"));
        assertNull(TestSupport.call(h -> node.disableCore(0, h))[1]);
        // A count of 0 removes that policy.
        assertFalse(bmc.command("policies").contains("policy"));
        // A count of 200 is refused by an exception thrown from disableCore itself.
        assertThrows(PluginIllegalArgumentException.class, () -> node.disableCore(200, (e, x) -> 0));
    }

    @Test
    void listedManufacturersGetVolatilePoliciesAndShiftedIds(@TempDir Path dir) throws Exception {
        TestSupport.hostConfig(dir, "<c><PolicyIdShift shift=\"20\"/><PolicyToMemory><ManufacturerID>343</ManufacturerID></PolicyToMemory></c>");
        // A new node is made after the config is written; the one from @BeforeEach was created
        // under the default config.
        node = TestSupport.connected("127.0.0.20");
        set(170, StatisticsDomainId.ENTIRE_PLATFORM);
        set(60, StatisticsDomainId.CPU);
        TestSupport.call(h -> node.disableCore(3, h));
        String policies = bmc.command("policies");
        // With shift 20 and 343 listed, platform slot 2 becomes 22 and CPU slot 3 becomes 23, both
        // volatile. The core policy in slot 5 becomes 25 and stays persistent.
        assertTrue(policies.contains("policy 0/22: limit 170, trigger 0, enabled, volatile"));
        assertTrue(policies.contains("policy 1/23: limit 60, trigger 0, enabled, volatile"));
        assertTrue(policies.contains("policy 0/25: limit 3, trigger 4, enabled, persistent"));
    }
}
