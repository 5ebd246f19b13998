/*
 * Fetches the outlet thermal measurement over IPMI and forwards either the result or an error to
 * the caller's event handler. start checks the IPMI capability first and fails at once when outlet
 * thermal is not supported; otherwise the single reply arrives in handleEvent.
 */
package talbeza;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.nmlib.Nm20Commands;

import nm15plugin.Nm15HandlerBase;

public class Nm20GetNodeOutletThermalMeasurementHandler extends Nm15HandlerBase {

    private Nm20Commands nm20Commands;

    public Nm20GetNodeOutletThermalMeasurementHandler(NodeCommEventHandler eventHandler, Nm20Commands commands) {
        super(eventHandler, commands);
        nm20Commands = commands;
    }

    public int start() {
        PluginLogger.trace(nm15Commands.getBmcIp() + ": start get outlet thermal data");
        if (nm20Commands.getIpmiNodeCapabilities().isCapabilitySupported(NodeCapabilityType.OUTLET_THERMAL)) {
            nm20Commands.getIpmiInstance().getMeasurement(NodeCapabilityType.OUTLET_THERMAL, this);
        } else {
            PluginOperationFailedException ex = new PluginOperationFailedException("Outlet thermal is not supported in the node:" + nm20Commands.getBmcIp());
            externalEventHandler.handleEvent(null, ex);
        }
        // Returns 0 in both branches; the outcome is delivered only through externalEventHandler.
        return 0;

    }

    @Override
    public int handleEvent(Object response, Throwable e) {

        // An error is passed on with a null response; on success the response is passed on as
        // received, with a null error.
        if (e != null) {
            externalEventHandler.handleEvent(null, e);
            return 0;
        }

        externalEventHandler.handleEvent(response, e);
        return 0;
    }
    
}
