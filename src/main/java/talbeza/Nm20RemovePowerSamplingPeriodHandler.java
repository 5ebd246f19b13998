/*
 * Removes a domain's power statistics policy unless global statistics are enabled on that domain,
 * in which case it reports success at once. start sends a disable request for the domain's power
 * statistics policy. handleEvent uses phaseIndex to tell the disable reply (0) from the remove
 * reply (1). Each reply must carry only the IANA id as additional data, and success is reported
 * after the remove completes.
 */
package talbeza;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm20Commands;

import nm15plugin.Nm15HandlerBase;

public class Nm20RemovePowerSamplingPeriodHandler extends Nm15HandlerBase
{
    private Nm20Commands nm20Commands;
    private byte domainId;

    public Nm20RemovePowerSamplingPeriodHandler(byte domainId, NodeCommEventHandler eventHandler, Nm20Commands commands)
    {
        super(eventHandler, commands);
        nm20Commands = commands;
        this.domainId = domainId;
    }

    public int start()
    {
        // phaseIndex is inherited. Resetting it before the request makes the first reply be
        // handled as the disable step.
        phaseIndex = 0;
        
        if (!nm20Commands.getGlobalStatistics(domainId)) // Dont remove last Power Sampling Period if global statistics is enabled on this domain
            nm20Commands.enableDisableNodeMangerPolicy(false, (byte)2, nm20Commands.getPowerStatisticsPolicyId(domainId), domainId, this);
        else
            externalEventHandler.handleEvent(null, null);
        
        return 0;
    }

    @Override
    public int handleEvent(Object response, Throwable e)
    {
        switch (phaseIndex)
        {
        case 0:
            if (e != null)
            {
                // A disable failing with PluginOperationFailedException or a subclass counts as
                // nothing to remove: success is reported and no remove request is sent. Other
                // errors are passed on.
                if(e instanceof PluginOperationFailedException){
                    externalEventHandler.handleEvent(null, null);
                    return 0;
                }
                externalEventHandler.handleEvent(null, e);
                return 0;
            }

            IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse) response;
            // Additional data longer or shorter than the IANA id means the reply is in an
            // unexpected format, and the operation fails.
            if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen )
            {
                debugPrint(ipmiPayloadRes.toString());
                debugPrint("Additional data result unexpected!");
                e = new PluginOperationFailedException("Additional data result unexpected!");
                externalEventHandler.handleEvent(null, e);
                return 0;
            }

            // The phase advances before the remove request is sent, so that its reply is handled
            // by case 1.
            phaseIndex = 1;
                nm20Commands.removeNodeManagerPolicy(nm20Commands.getPowerStatisticsPolicyId(domainId), domainId, this);

            break;
        case 1:
            // In the remove phase every error is passed on, unlike in the disable phase.
            if (e != null)
            {
                externalEventHandler.handleEvent(null, e);
                return 0;
            }
            ipmiPayloadRes = (IpmiPayloadResponse) response;
            if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen )
            {
                debugPrint(ipmiPayloadRes.toString());
                debugPrint("Additional data result unexpected!");
                e = new PluginOperationFailedException("Additional data result unexpected!");
                externalEventHandler.handleEvent(null, e);
                return 0;
            }
            externalEventHandler.handleEvent(null, null);
            break;
        }
        return 0;
    }
}
