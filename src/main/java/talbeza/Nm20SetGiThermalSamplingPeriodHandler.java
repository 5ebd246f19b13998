/*
 * Enables the node manager's global policies once per command object, through two enable requests
 * sent in sequence with policy id byte -1 and mode byte 0, then 1. start skips both requests when
 * the command object records that this was done before. Otherwise phaseIndex tells handleEvent
 * which reply it has received. The done flag is set only after the second reply succeeds, so a
 * failure at either step leaves it unset and a later start repeats both requests.
 */
package talbeza;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm15Commands;

import nm15plugin.Nm15HandlerBase;

public class Nm20SetGiThermalSamplingPeriodHandler extends Nm15HandlerBase
{

    public Nm20SetGiThermalSamplingPeriodHandler(int period, NodeCommEventHandler eventHandler, Nm15Commands commands)
    {
        super(eventHandler, commands);
    }

    /**
     * Enables the global policies once, unless they were already set.
     *
     * @return 0
     */
    public int start()
    {
        // When the flag is already set, success is reported immediately and no request is sent.
        if (nm15Commands.isGlobalPolicyEverSet() == false) {
            phaseIndex = 0;
            nm15Commands.enableDisableNodeMangerPolicy(true, (byte) 0, (byte) -1, this);
        }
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
                externalEventHandler.handleEvent(null, e);
                return 0;
            }
            IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse) response;
            // A valid reply carries exactly the IANA id as additional data.
            if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen )
            {
                debugPrint(ipmiPayloadRes.toString());
                debugPrint("Additional data result unexpected!");
                e = new PluginOperationFailedException("Additional data result unexpected!");
                externalEventHandler.handleEvent(null, e);
                return 0;
            }
            // The phase is set before the second request so that its reply is handled as step 1.
            phaseIndex = 1;
            nm15Commands.enableDisableNodeMangerPolicy(true, (byte) 1, (byte) -1, this);

            break;
        case 1:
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
                // On a malformed second reply the flag stays unset, so both requests are sent
                // again on the next start.
                externalEventHandler.handleEvent(null, e);
            }
            else {
                nm15Commands.setGlobalPolicyEverset();
                externalEventHandler.handleEvent(null, null);
            }
            break;
        }
        return 0;
    }
}
