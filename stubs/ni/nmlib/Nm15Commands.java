// Stand-in for the Node Manager command library: builds NM requests (NetFn 0x2E, IANA id 57 01 00)
// and keeps what a node's handlers share.
package ni.nmlib;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import ni.ipmilib.IpmiInstance;
import ni.ipmilib.utils.IpmiPayloadResponse;

public class Nm15Commands {
    static final int NETFN_NM = 0x2E;
    static final byte[] IANA = {0x57, 0x01, 0x00};
    static final int ENABLE_DISABLE = 0xC0, SET_POLICY = 0xC1, GET_POLICY = 0xC2, RESET_STATISTICS = 0xC7,
            GET_STATISTICS = 0xC8, GET_CAPABILITIES = 0xC9, GET_VERSION = 0xCA;

    public int policyIdShift = 0;
    public boolean isBlade = false;
    protected final IpmiInstance ipmi = new IpmiInstance();
    private boolean connectionState;
    private NodeCapabilities ipmiNodeCapabilities = new NodeCapabilities();
    private String nmVersion;
    private String model = "";
    private String bmcIp = "";
    private boolean nmSupportsThermalStats;
    private boolean globalPolicyEverSet;

    public IpmiInstance getIpmiInstance() {
        return ipmi;
    }

    public boolean getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(boolean state) {
        connectionState = state;
    }

    public void shiftPolicyId(byte shift) {
        policyIdShift = shift;
    }

    public NodeCapabilities getIpmiNodeCapabilities() {
        return ipmiNodeCapabilities;
    }

    public void setIpmiNodeCapabilities(NodeCapabilities caps) {
        ipmiNodeCapabilities = caps == null ? new NodeCapabilities() : caps;
    }

    public void setNmVersion(String version) {
        nmVersion = version;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getBmcIp() {
        return bmcIp;
    }

    public void setBmcIp(String bmcIp) {
        this.bmcIp = bmcIp;
    }

    public boolean getIsNmSupportsThermalStats() {
        return nmSupportsThermalStats;
    }

    public void setIsNmSupportsThermalStats(boolean supported) {
        nmSupportsThermalStats = supported;
    }

    public boolean isGlobalPolicyEverSet() {
        return globalPolicyEverSet;
    }

    public void setGlobalPolicyEverset() {
        globalPolicyEverSet = true;
    }

    /** Power measured on the input (primary) side; a blade measures the secondary side. */
    public void setPin(boolean pin) {
        isBlade = !pin;
    }

    /** Whether the BMC's sensor repository, read at connect, holds the NM discovery record. */
    public boolean scanNmSdr() {
        return ipmi.isNmSdrPresent();
    }

    /** Sends an NM command; the handler gets the reply from the IANA id on. */
    protected void nm(int cmd, NodeCommEventHandler handler, byte... data) {
        byte[] req = new byte[IANA.length + data.length];
        System.arraycopy(IANA, 0, req, 0, IANA.length);
        System.arraycopy(data, 0, req, IANA.length, data.length);
        ipmi.submit(handler, () -> new IpmiPayloadResponse(ipmi.exchange(NETFN_NM, cmd, req)));
    }

    protected static byte[] le(int value, int len) {
        byte[] b = new byte[len];
        for (int i = 0; i < len; i++) {
            b[i] = (byte) (value >> (8 * i));
        }
        return b;
    }

    public void getNodeManagerVersion(NodeCommEventHandler handler) {
        nm(GET_VERSION, handler);
    }

    /** Without the discovery record the ME is asked directly for its NM configuration. */
    public void getNmMEConfig(NodeCommEventHandler handler) {
        nm(GET_VERSION, handler);
    }

    public void getNodeManagerCapabilities(byte trigger, NodeCommEventHandler handler) {
        getNodeManagerCapabilities(trigger, (byte) 0, handler);
    }

    /** Power control policy type (1) in the upper nibble, the trigger in the lower. */
    public void getNodeManagerCapabilities(byte trigger, byte domainId, NodeCommEventHandler handler) {
        nm(GET_CAPABILITIES, handler, domainId, (byte) (0x10 | trigger));
    }

    public void enableDisableNodeMangerPolicy(boolean enable, byte type, byte policyId, NodeCommEventHandler handler) {
        enableDisableNodeMangerPolicy(enable, type, policyId, (byte) 0, handler);
    }

    /** type 0 global, 1 domain, 2 policy; the flags are 2 * type, plus 1 to enable. */
    public void enableDisableNodeMangerPolicy(boolean enable, byte type, byte policyId, byte domainId, NodeCommEventHandler handler) {
        nm(ENABLE_DISABLE, handler, (byte) (2 * type + (enable ? 1 : 0)), domainId, policyId);
    }

    /**
     * Set Policy: domain | 0x10 enabled, policy id, trigger | 0x10 add | 0x20 aggressive correction |
     * 0x80 volatile, action, limit (2), correction ms (4), trigger limit (2), period s (2).
     */
    protected void setPolicy(byte policyId, boolean enable, boolean add, int limit, byte trigger, int correctionMs,
            int periodSecs, int triggerLimit, boolean aggressive, byte domainId, boolean persistent, NodeCommEventHandler handler) {
        byte[] data = new byte[14];
        data[0] = (byte) (domainId | (enable ? 0x10 : 0));
        data[1] = policyId;
        data[2] = (byte) (trigger | (add ? 0x10 : 0) | (aggressive ? 0x20 : 0) | (persistent ? 0 : 0x80));
        System.arraycopy(le(limit, 2), 0, data, 4, 2);
        System.arraycopy(le(correctionMs, 4), 0, data, 6, 4);
        System.arraycopy(le(triggerLimit, 2), 0, data, 10, 2);
        System.arraycopy(le(periodSecs, 2), 0, data, 12, 2);
        nm(SET_POLICY, handler, data);
    }

    public void removeNodeManagerPolicy(byte policyId, NodeCommEventHandler handler) {
        removeNodeManagerPolicy(policyId, (byte) 0, handler);
    }

    public void removeNodeManagerPolicy(byte policyId, byte domainId, NodeCommEventHandler handler) {
        setPolicy(policyId, false, false, 0, (byte) 0, 0, 0, 0, false, domainId, true, handler);
    }

    public void getNodeManagerStatistics(boolean global, byte policyId, boolean thermal, NodeCommEventHandler handler) {
        getNodeManagerStatistics(global, policyId, thermal, (byte) 0, handler);
    }

    /** Modes: 0x01 global power, 0x02 global inlet temperature, 0x11 power of one policy. */
    public void getNodeManagerStatistics(boolean global, byte policyId, boolean thermal, byte domainId, NodeCommEventHandler handler) {
        nm(GET_STATISTICS, handler, (byte) (thermal ? 0x02 : global ? 0x01 : 0x11), domainId, policyId);
    }

    /** Modes: 0x00 global, 0x01 one policy. */
    public void resetNodeManagerStatistics(boolean global, byte policyId, byte domainId, NodeCommEventHandler handler) {
        nm(RESET_STATISTICS, handler, (byte) (global ? 0x00 : 0x01), domainId, policyId);
    }
}
