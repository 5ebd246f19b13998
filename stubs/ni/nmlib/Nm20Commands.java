// Stand-in for the Node Manager command library, NM 2.0 part: the policy ids a node uses (all moved
// by the policy id shift), the cached control policy and the statistics mode of each domain.
package ni.nmlib;

import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import java.util.HashMap;
import java.util.Map;

public class Nm20Commands extends Nm15Commands {
    public byte CPU_POLICY_ID = 3;
    public byte MEM_POLICY_ID = 4;
    public byte CORE_POLICY_ID = 5;
    /** The platform's power policy slots; a new limit goes to the slot after the active one. */
    private final byte[] powerPolicyIds = {1, 2};
    private final byte[] statisticsPolicyIds = {6, 7, 8};
    private int activePowerPolicy = 0;
    private final Map<Byte, ControlPolicy> currentControlPolicies = new HashMap<Byte, ControlPolicy>();
    private final boolean[] globalStatistics = new boolean[statisticsPolicyIds.length];

    @Override
    public void shiftPolicyId(byte shift) {
        super.shiftPolicyId(shift);
        CPU_POLICY_ID += shift;
        MEM_POLICY_ID += shift;
        CORE_POLICY_ID += shift;
        for (int i = 0; i < powerPolicyIds.length; i++) {
            powerPolicyIds[i] += shift;
        }
        for (int i = 0; i < statisticsPolicyIds.length; i++) {
            statisticsPolicyIds[i] += shift;
        }
    }

    public int getPowerPolicyIdCount() {
        return powerPolicyIds.length;
    }

    public byte getPowerPolicyIdByIndex(byte index) {
        return powerPolicyIds[index];
    }

    public synchronized byte getActivePowerPolicyId() {
        return powerPolicyIds[activePowerPolicy];
    }

    public synchronized byte getNextPowerPolicyId() {
        return powerPolicyIds[(activePowerPolicy + 1) % powerPolicyIds.length];
    }

    public byte getPowerStatisticsPolicyId(byte domainId) {
        return statisticsPolicyIds[domainId];
    }

    public boolean getGlobalStatistics(byte domainId) {
        return globalStatistics[domainId];
    }

    public void setGlobalStatistics(byte domainId, boolean global) {
        globalStatistics[domainId] = global;
    }

    public synchronized ControlPolicy getCurrentControlPolicy(byte domainId) {
        return currentControlPolicies.get(domainId);
    }

    public synchronized void setCurrentControlPolicy(byte domainId, ControlPolicy cp) {
        currentControlPolicies.put(domainId, cp);
    }

    public void getNodeManagerPolicy(byte policyId, byte domainId, NodeCommEventHandler handler) {
        nm(GET_POLICY, handler, domainId, policyId);
    }

    public void setNodeManagerPolicy(byte policyId, boolean enable, int limit, byte trigger, int correctionMs, int periodSecs,
            int triggerLimit, byte domainId, NodeCommEventHandler handler) {
        setPolicy(policyId, enable, true, limit, trigger, correctionMs, periodSecs, triggerLimit, false, domainId, true, handler);
    }

    /**
     * Writes an enabled policy, persistent or not; once the BMC takes a limit in the next power
     * slot, that slot becomes the active one.
     */
    public void setAdvNodeManagerPolicy(byte policyId, int limit, byte trigger, int correctionMs, int periodSecs, int triggerLimit,
            boolean aggressive, byte domainId, boolean persistent, NodeCommEventHandler handler) {
        setPolicy(policyId, true, true, limit, trigger, correctionMs, periodSecs, triggerLimit, aggressive, domainId, persistent,
                (event, e) -> {
                    synchronized (this) {
                        if (e == null && domainId == 0 && policyId == getNextPowerPolicyId()) {
                            activePowerPolicy = (activePowerPolicy + 1) % powerPolicyIds.length;
                        }
                    }
                    return handler.handleEvent(event, e);
                });
    }

    /** The boot time policy (trigger 4) of the platform: its limit is the number of cores to disable. */
    public void SetDisableCorePolicy(byte policyId, byte cores, int correctionMs, int periodSecs, boolean aggressive,
            NodeCommEventHandler handler) {
        setPolicy(policyId, true, true, cores, (byte) 4, correctionMs, periodSecs, 0, aggressive, (byte) 0, true, handler);
    }
}
