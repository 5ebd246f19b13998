/*
 * Clears every policy in domains 0 to 2 through a chain of asynchronous commands. start() requests
 * policy 1 of domain 0, and each reply re-enters handleEvent, which uses phaseIndex to pick the
 * next command with itself as callback. Phase 0 reads the policy state, and a fully enabled policy
 * is disabled (phase 1) before it is removed (phase 2). Phase 2 then moves to the next policy id
 * and then to the next domain. At the end each domain's stored control policy is cleared and the
 * outside handler gets a (null, null) event, while any other failure is passed on and ends the
 * walk.
 */
package talbeza;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm15Commands;
import ni.nmlib.Nm20Commands;

import nm15plugin.Nm15HandlerBase;

public class Nm20ClearAllNodeManagerPoliciesHandler extends Nm15HandlerBase
{
    private byte policyId;
    private byte domainId;
    private Nm20Commands nm20Commands;

    public Nm20ClearAllNodeManagerPoliciesHandler(NodeCommEventHandler eventHandler, Nm15Commands commands)
    {
        super(eventHandler, commands);
        this.nm20Commands = (Nm20Commands)commands;
    }

    /**
     * Resets the walk state, so the handler can be started again; it returns 0 at once because the
     * work goes on in handleEvent.
     */
    public int start()
    {
        policyId = 1;
        domainId = 0;
        phaseIndex = 0;
        nm20Commands.getNodeManagerPolicy(policyId, domainId, this);
        return 0;
    }

    @Override
    public int handleEvent(Object response, Throwable e)
    {
        // Only exactly PluginOperationFailedException, not a subclass, counts as this policy being
        // unreadable or unchangeable; the switch then jumps to phase 2 and the walk moves on. Any
        // other error is forwarded and no further command is sent.
        if (e != null) {
            if (e.getClass() == PluginOperationFailedException.class) {
                phaseIndex = 2;
            } else {
                externalEventHandler.handleEvent(null, e);
                return 0;
            }
        }

        switch (phaseIndex)
        {
        case 0:
        {
            // Check if policy, domain and global control are enabled
            IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse)response;
            byte[] data = ipmiPayloadRes.getAddData();
            // The reply must be exactly the IANA id plus 13 bytes; the byte right after the id
            // holds the domain and state bits.
            if (ipmiPayloadRes.getAddDataLength() == ianaIdBytesLen + 13) {
                int domainIdAndPolicyState = ByteArrayUtil.int1FromByteArray(data, ianaIdBytesLen);
            	byte policyAndDomainAndGlobalControlEnabled = 112;
            	// Disabling is needed only when every mask bit is set. A state byte 0x71 gives
            	// 0x71 & 0x70 = 0x70 and goes to phase 1, while 0x31 gives 0x30 and goes straight
            	// to removal.
            	if ((byte)(domainIdAndPolicyState &policyAndDomainAndGlobalControlEnabled) == policyAndDomainAndGlobalControlEnabled) {
                    phaseIndex = 1;
                    nm20Commands.enableDisableNodeMangerPolicy(false, (byte)2, policyId, domainId, this);
                } else {
                    phaseIndex = 2;
                    nm20Commands.removeNodeManagerPolicy(policyId, domainId, this);
                }
            } else {
                debugPrint(ipmiPayloadRes.toString());
                debugPrint("Additional data result unexpected!");
                // The walk stops here, because no next command is sent after this failure.
                PluginOperationFailedException ex = new PluginOperationFailedException("Additional data result unexpected!");
                externalEventHandler.handleEvent(null, ex);
            }
        }
        break;
        case 1:
        {
            // Remove disabled policy
            phaseIndex = 2;
            nm20Commands.removeNodeManagerPolicy(policyId, domainId, this);
        }
        break;
        case 2:
        {
            // Get next policy or domain
            phaseIndex = 0;
            // policyId is a signed byte, so incrementing from 127 wraps to -128 and the walk goes
            // on until -1, which covers ids 1 through 255 (unsigned) in each domain.
            if (policyId != -1) {
                policyId++;
                nm20Commands.getNodeManagerPolicy(policyId, domainId, this);
            } else if (domainId != 2) {
                domainId++;
                policyId = 1;
                nm20Commands.getNodeManagerPolicy(policyId, domainId, this);
            } else {
                // Finished: forget the current control policy of the domains walked
                for (byte d = 0; d <= 2; d++) {
                    nm20Commands.setCurrentControlPolicy(d, null);
                }
                externalEventHandler.handleEvent(null, null);
            }
        }
        break;
        }

        return 0;
    }
}
