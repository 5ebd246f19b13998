/*
 * Removes a domain's power control policies, each in two steps: a disable request, then a remove
 * request. isDisablePolicy records which of the two replies handleEvent is waiting for. For domain
 * 0 the handler walks every power policy id the command object lists, using policyId as the index.
 * Domains 1 and 2 use a single fixed CPU or memory policy id. When finished, it clears the
 * domain's current control policy on the command object and reports success.
 */
package talbeza;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.nmlib.Nm20Commands;

import nm15plugin.Nm15HandlerBase;

public class Nm20RemoveNodePowerControlPolicyHandler extends Nm15HandlerBase
{
    private Nm20Commands nm20Commands;
    private byte policyId=0;
    private boolean isDisablePolicy = false;
    private byte domainId;

    public Nm20RemoveNodePowerControlPolicyHandler(NodeCommEventHandler eventHandler, Nm20Commands commands, byte domainId)
    {
        super(eventHandler, commands);

        this.domainId = domainId;
        nm20Commands = commands;
    }

    /**
     * Disables the domain's power control policy; it is removed once the disable completes.
     * @return 0
     */
    public int start()
    {
        isDisablePolicy = true;
        nm20Commands.enableDisableNodeMangerPolicy(false, (byte)2, getPolicyId(domainId), domainId, this);
        return 0;
    }

    @Override
    public int handleEvent(Object response, Throwable e)
    {
        if (e != null)
        {
            // Only an error whose class is exactly PluginOperationFailedException is tolerated. It
            // clears the flag, so the remove step is skipped and the handler moves on to the next
            // policy or to completion.
            if (e.getClass() != PluginOperationFailedException.class)
            {
                externalEventHandler.handleEvent(null, e);
                return 0;
            }
            isDisablePolicy = false;
        }
        if (isDisablePolicy)
        {
            isDisablePolicy = false;
            nm20Commands.removeNodeManagerPolicy(getPolicyId(domainId), domainId, this);
            return 0;
        }
        else if( domainId==0 && (policyId+1) < nm20Commands.getPowerPolicyIdCount() )
        {
            isDisablePolicy = true;
            policyId++;
            nm20Commands.enableDisableNodeMangerPolicy(false, (byte)2, getPolicyId(domainId), this);
        }
        else
        {
            nm20Commands.setCurrentControlPolicy(domainId, null);
            externalEventHandler.handleEvent(null, null);
        }

        return 0;
    }

    /**
     * Domains 1 and 2 map to their fixed policy ids; any other domain uses the power policy id at
     * the current policyId index.
     */
    public byte getPolicyId(byte domainId) {
        switch (domainId) {
        case 1:
            return nm20Commands.CPU_POLICY_ID;
        case 2:
            return nm20Commands.MEM_POLICY_ID;
        default:
            return nm20Commands.getPowerPolicyIdByIndex(policyId);
        }
    }
}
