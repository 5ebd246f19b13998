package talbeza;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intel.dcm.intf.plugin.helpers.PowerMeasurementData;
import com.intel.dcm.intf.plugin.helpers.SamplingPeriod;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import device.Bmc;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PowerReadingTest {
    Bmc bmc;
    PluginNm20Impl node;

    /**
     * The options are passed on with the address in front, through TestSupport.device(String,
     * String[]).
     */
    void connect(String... options) throws Exception {
        bmc = TestSupport.device("127.0.0.30", options);
        node = TestSupport.connected("127.0.0.30");
    }

    @AfterEach
    void stop() throws Exception {
        // Every test calls connect() first, so bmc is set by the time this runs.
        bmc.close();
    }

    Object[] period(int seconds, StatisticsDomainId domain) throws Exception {
        return TestSupport.call(h -> node.setPowerSamplingPeriodEx(h, seconds, domain));
    }

    /**
     * Fails the test if the reading reports an exception, so callers get the data directly.
     */
    PowerMeasurementData power(StatisticsDomainId domain) throws Exception {
        Object[] r = TestSupport.call(h -> node.getNodePowerMeasurementEx(h, domain));
        assertNull(r[1]);
        return (PowerMeasurementData) r[0];
    }

    @Test
    void readingsComeFromEachDomainsStatisticsPolicy() throws Exception {
        connect();
        for (StatisticsDomainId d : new StatisticsDomainId[] {StatisticsDomainId.ENTIRE_PLATFORM, StatisticsDomainId.CPU, StatisticsDomainId.MEMORY}) {
            assertNull(period(30, d)[1]);
        }
        // Only the platform policy's text is checked: slot 6, limit 500, disabled, with a 600000
        // ms correction time and the 30 s period.
        assertTrue(bmc.command("policies").contains("policy 0/6: limit 500, trigger 0, disabled, persistent, correction 600000 ms, period 30 s"));
        // The non-Ex reading is the platform one.
        assertEquals(220, ((PowerMeasurementData) TestSupport.call(node::getNodePowerMeasurement)[0]).currentValue);
        assertEquals(110, power(StatisticsDomainId.CPU).avgValue);
        assertEquals(30, power(StatisticsDomainId.MEMORY).maxValue);
    }

    @Test
    void periodsOverAMinuteUseGlobalStatisticsResetAfterEachRead() throws Exception {
        connect();
        assertNull(period(120, StatisticsDomainId.ENTIRE_PLATFORM)[1]);
        assertFalse(bmc.command("policies").contains("policy"));
        // This first read starts a fresh window, since readings restart after each read.
        power(StatisticsDomainId.ENTIRE_PLATFORM);
        Thread.sleep(1200);
        bmc.command("demand platform 100");
        Thread.sleep(1200);
        // This reading covers the 220 W before the demand change and the 100 W after it.
        PowerMeasurementData first = power(StatisticsDomainId.ENTIRE_PLATFORM);
        assertEquals(100, first.minValue);
        assertEquals(220, first.maxValue);
        // Read straight afterwards, this only sees 100 W, so the earlier 220 W maximum was reset
        // by the previous read.
        assertEquals(100, power(StatisticsDomainId.ENTIRE_PLATFORM).maxValue);
        // Removal succeeds even though the 120 s period wrote no policy.
        assertNull(TestSupport.call(node::removePowerSamplingPeriod)[1]);
    }

    @Test
    void periodsAreCheckedAndOnlyNmDomainsAndInbandAnswer() throws Exception {
        connect();
        // A period of 0 s is refused with a message naming the range.
        assertTrue(((Throwable) period(0, StatisticsDomainId.ENTIRE_PLATFORM)[1]).getMessage().contains("out of range"));
        // The inband period request is reported as true in the result.
        assertEquals(true, period(5000, StatisticsDomainId.INBAND)[0]);
        SamplingPeriod inband = ((SamplingPeriod[]) TestSupport.call(h -> node.getAvailablePowerSamplingPeriodsEx(h, StatisticsDomainId.INBAND))[0])[0];
        // Inband periods go up to 3600 s, while CPU periods start at 1 s.
        assertEquals(3600, inband.maxVal);
        SamplingPeriod cpu = ((SamplingPeriod[]) TestSupport.call(h -> node.getAvailablePowerSamplingPeriodsEx(h, StatisticsDomainId.CPU))[0])[0];
        assertEquals(1, cpu.minVal);
        // Periods for HIGH_POWER_IO, and readings or removal for INBAND, are reported through the
        // handler as unsupported.
        assertTrue(period(10, StatisticsDomainId.HIGH_POWER_IO)[1] instanceof PluginUnsupportedOperationException);
        assertTrue(TestSupport.call(h -> node.getNodePowerMeasurementEx(h, StatisticsDomainId.INBAND))[1] instanceof PluginUnsupportedOperationException);
        assertTrue(TestSupport.call(h -> node.removePowerSamplingPeriodEx(h, StatisticsDomainId.INBAND))[1] instanceof PluginUnsupportedOperationException);
    }

    @Test
    void systemOffReadsFixedPowerAndSuspendedMeasuringFails() throws Exception {
        connect();
        period(10, StatisticsDomainId.ENTIRE_PLATFORM);
        period(10, StatisticsDomainId.CPU);
        bmc.command("power off");
        // With the system off, the platform reads a fixed 10 W and the CPU 0 W.
        assertEquals(10, power(StatisticsDomainId.ENTIRE_PLATFORM).currentValue);
        assertEquals(0, power(StatisticsDomainId.CPU).currentValue);
        bmc.command("power on");
        // Power is restored before measuring is suspended, so the reported error comes with the
        // system on.
        bmc.command("measuring off");
        Object[] r = TestSupport.call(node::getNodePowerMeasurement);
        assertTrue(((Throwable) r[1]).getMessage().contains("suspended"));
    }

    @Test
    void bladeReadsFiveWattsWhenOff() throws Exception {
        connect("--blade");
        // The period list is fetched before the period is set; its result is not checked.
        TestSupport.call(node::getAvailablePowerSamplingPeriods);
        period(10, StatisticsDomainId.ENTIRE_PLATFORM);
        bmc.command("power off");
        // A blade reads 5 W when off, where the non-blade device in the previous test reads 10 W.
        assertEquals(5, power(StatisticsDomainId.ENTIRE_PLATFORM).avgValue);
    }

    @Test
    void removeDisablesAndRemovesTheStatisticsPolicyAndSucceedsWithoutOne() throws Exception {
        connect();
        period(10, StatisticsDomainId.MEMORY);
        assertNull(TestSupport.call(h -> node.removePowerSamplingPeriodEx(h, StatisticsDomainId.MEMORY))[1]);
        // The memory statistics policy is gone after removal.
        assertFalse(bmc.command("policies").contains("policy"));
        // A second removal, with no policy left, still reports no exception.
        assertNull(TestSupport.call(node::removePowerSamplingPeriod)[1]);
    }

    @Test
    void drawRangeOfEachDomain() throws Exception {
        connect();
        // Each range comes back as {minimum, maximum} watts.
        assertArrayEquals(new int[] {100, 500}, (int[]) TestSupport.call(h -> node.getNodePowerDrawRange(h, StatisticsDomainId.ENTIRE_PLATFORM))[0]);
        assertArrayEquals(new int[] {40, 200}, (int[]) TestSupport.call(h -> node.getNodePowerDrawRange(h, StatisticsDomainId.CPU))[0]);
        assertArrayEquals(new int[] {10, 60}, (int[]) TestSupport.call(h -> node.getNodePowerDrawRange(h, StatisticsDomainId.MEMORY))[0]);
    }
}
