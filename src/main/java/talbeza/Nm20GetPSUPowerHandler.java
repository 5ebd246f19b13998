/*
 * Reads PSU power through the IPMI measurement call and relays it to the caller's event handler.
 * When the node's IPMI capabilities lack PSU_POWER, start reports a PluginOperationFailedException
 * naming the BMC address and sends no request.
 */
package talbeza;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.nmlib.Nm20Commands;

import nm15plugin.Nm15HandlerBase;

public class Nm20GetPSUPowerHandler extends Nm15HandlerBase {

    private Nm20Commands nm20Commands;

    public Nm20GetPSUPowerHandler(NodeCommEventHandler eventHandler, Nm20Commands commands) {
        super(eventHandler, commands);
        nm20Commands = commands;
    }

    public int start() {
        PluginLogger.trace(nm20Commands.getBmcIp() + ": start get PSU power");
        if (nm20Commands.getIpmiNodeCapabilities().isCapabilitySupported(NodeCapabilityType.PSU_POWER)) {
            nm20Commands.getIpmiInstance().getMeasurement(NodeCapabilityType.PSU_POWER, this);
        } else {
            PluginOperationFailedException ex = new PluginOperationFailedException("PSU power is not supported in the node:" + nm20Commands.getBmcIp());
            externalEventHandler.handleEvent(null, ex);
        }
        // The return value is always 0 and carries no result.
        return 0;

    }

    @Override
    public int handleEvent(Object response, Throwable e) {

        // One reply ends the exchange: an error goes out with a null response, and otherwise the
        // response object is forwarded unchanged.
        if (e != null) {
            externalEventHandler.handleEvent(null, e);
            return 0;
        }

        externalEventHandler.handleEvent(response, e);
        return 0;
    }

}
