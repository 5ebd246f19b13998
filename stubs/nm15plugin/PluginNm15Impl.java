// Stand-in for the NM 1.5 plug-in's node, which this plug-in extends: the node's settings, its
// command set, thermal readings over IPMI and SEL events.
package nm15plugin;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.ThermalMeasurementData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import ni.inband.InbandCommandInstance;
import ni.ipmilib.utils.ByteArrayUtil;
import ni.nmlib.Nm15Commands;

public abstract class PluginNm15Impl implements NodeMgmt {
    public static final int RMCP_PORT = 623;
    protected static final byte domainId_0 = 0, domainId_1 = 1, domainId_2 = 2;
    private static final int SEL_POLL_MS = 2000;

    public Nm15Commands nmCommands;
    public final AtomicBoolean setPolicyInProcessing = new AtomicBoolean(false);
    protected String bmcIp = "", userName = "", password = "", bmcKey = "", ipmiCipherSuite = "AUTO";
    protected int timeout = 3;
    public String inbandAddress = "", inbandUser = "", inbandPassword = "", inbandOsType = "";
    protected String inbandSshPort = "22";
    public InbandCommandInstance inbandCommand;

    private int thermalSamplingPeriod = 60;
    /** Inlet readings of the last sampling period: {time ms, degrees}. */
    private final Deque<long[]> thermalReadings = new ArrayDeque<long[]>();
    private Timer selTimer;
    private int lastSelId;
    private NodeCommEventHandler eventHandler;
    private List<NodeCapabilityType> eventTypes = new ArrayList<NodeCapabilityType>();

    public void setNodeProperties(Properties p) throws PluginIllegalArgumentException {
        bmcIp = p.getProperty(EntityProperty.BMC_ADDRESS.toString(), "");
        if (bmcIp.isEmpty()) {
            throw new PluginIllegalArgumentException("BMC_ADDRESS is mandatory");
        }
        userName = p.getProperty(EntityProperty.BMC_USER.toString(), "");
        password = p.getProperty(EntityProperty.BMC_PASSWORD.toString(), "");
        bmcKey = p.getProperty(EntityProperty.BMC_KEY.toString(), "");
        ipmiCipherSuite = p.getProperty(EntityProperty.IPMI_CIPHER_SUITE.toString(), "AUTO");
        try {
            timeout = Integer.parseInt(p.getProperty(EntityProperty.REQUESTED_TIMEOUT.toString(), "3"));
        } catch (NumberFormatException e) {
            throw new PluginIllegalArgumentException("Invalid REQUESTED_TIMEOUT");
        }
        inbandAddress = p.getProperty("INBAND_ADDRESS", "");
        inbandUser = p.getProperty("INBAND_USERNAME", "");
        inbandPassword = p.getProperty("INBAND_PASSWORD", "");
        inbandOsType = p.getProperty("INBAND_OS_TYPE", "");
        inbandSshPort = p.getProperty("INBAND_SSH_PORT", "22");
        nmCommands.setBmcIp(bmcIp);
    }

    /** Reads the inlet temperature over IPMI; min, max and average cover the sampling period. */
    public void getNodeThermalMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        if (nceh == null) {
            throw new PluginIllegalArgumentException("event handler is null");
        }
        if (!nmCommands.getIpmiNodeCapabilities().isCapabilitySupported(NodeCapabilityType.THERMAL)) {
            nceh.handleEvent(null, new PluginOperationFailedException("Thermal is not supported in the node:" + bmcIp));
            return;
        }
        nmCommands.getIpmiInstance().getMeasurement(NodeCapabilityType.THERMAL, (event, e) -> {
            if (e != null) {
                return nceh.handleEvent(null, e);
            }
            ThermalMeasurementData data = (ThermalMeasurementData) event;
            long now = System.currentTimeMillis();
            synchronized (thermalReadings) {
                thermalReadings.addLast(new long[] {now, data.currentValue});
                while (thermalReadings.getFirst()[0] < now - thermalSamplingPeriod * 1000L) {
                    thermalReadings.removeFirst();
                }
                long sum = 0;
                for (long[] r : thermalReadings) {
                    data.minValue = (int) Math.min(data.minValue, r[1]);
                    data.maxValue = (int) Math.max(data.maxValue, r[1]);
                    sum += r[1];
                }
                data.avgValue = (int) (sum / thermalReadings.size());
            }
            return nceh.handleEvent(data, null);
        });
    }

    public void setThermalSamplingPeriod(NodeCommEventHandler nceh, int samplingPeriod) throws PluginIllegalArgumentException {
        if (nceh == null || samplingPeriod <= 0) {
            throw new PluginIllegalArgumentException("Invalid thermal sampling period: " + samplingPeriod);
        }
        thermalSamplingPeriod = samplingPeriod;
        nceh.handleEvent(null, null);
    }

    private static NodeCapabilityType eventType(byte[] entry) {
        switch (entry[10] & 0xFF) {
            case 0x04:
                return NodeCapabilityType.FAN_EVENT;
            case 0x07:
                return (entry[13] & 0x0F) == 0x01 ? NodeCapabilityType.PROCESSOR_THERMAL_TRIP : null;
            case 0x08:
                return NodeCapabilityType.POWER_SUPPLY_EVENT;
            case 0x09:
                return NodeCapabilityType.POWER_UNIT_EVENT;
            case 0x12:
                return NodeCapabilityType.TEST_EVENT;
            case 0xDC:
                return NodeCapabilityType.POWER_POLICY_LIMITS_EVENT;
            default:
                return null;
        }
    }

    /**
     * From now on the node's SEL is read every two seconds; each new entry of a registered type
     * goes to the handler as its NodeCapabilityType.
     */
    public void registerOnEvents(NodeCommEventHandler nceh, NodeCapabilityType[] types) throws PluginIllegalArgumentException {
        if (nceh == null || types == null) {
            throw new PluginIllegalArgumentException("event handler or event types are null");
        }
        synchronized (this) {
            eventHandler = nceh;
            eventTypes = Arrays.asList(types);
            if (selTimer != null) {
                return;
            }
            selTimer = new Timer("SEL " + bmcIp, true);
        }
        nmCommands.getIpmiInstance().submit((event, e) -> {
            if (e != null) {
                PluginLogger.error("Cannot read the SEL of " + bmcIp + ": " + e.getMessage());
                return 0;
            }
            lastSelId = ByteArrayUtil.int2FromByteArrayLsbFirst((byte[]) event, 1);
            selTimer.schedule(new TimerTask() {
                public void run() {
                    nmCommands.getIpmiInstance().submit((ev, err) -> 0, () -> {
                        readNewSelEntries();
                        return null;
                    });
                }
            }, SEL_POLL_MS, SEL_POLL_MS);
            return 0;
        }, () -> nmCommands.getIpmiInstance().exchange(0x0A, 0x40));
    }

    private void readNewSelEntries() throws Exception {
        while (true) {
            int id = lastSelId + 1;
            byte[] r = nmCommands.getIpmiInstance().raw(0x0A, 0x43, (byte) 0, (byte) 0, (byte) id, (byte) (id >> 8), (byte) 0, (byte) 0xFF);
            if (r[0] != 0) {
                return;
            }
            lastSelId = id;
            NodeCapabilityType type = eventType(Arrays.copyOfRange(r, 3, r.length));
            NodeCommEventHandler handler;
            synchronized (this) {
                handler = type != null && eventTypes.contains(type) ? eventHandler : null;
            }
            if (handler != null) {
                handler.handleEvent(type, null);
            }
        }
    }
}
