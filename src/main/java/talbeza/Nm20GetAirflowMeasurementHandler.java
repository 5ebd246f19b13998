/*
 * Fetches airflow readings for a node: start checks the capability set held by the commands
 * object, as stored through setIpmiNodeCapabilities in the connect flow, and either asks the IPMI
 * layer for an airflow measurement or reports a failure at once. The single reply is passed
 * straight to the outer handler.
 */
package talbeza;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.nmlib.Nm20Commands;

import nm15plugin.Nm15HandlerBase;

public class Nm20GetAirflowMeasurementHandler extends Nm15HandlerBase {

	private Nm20Commands nm20Commands;
	
	public Nm20GetAirflowMeasurementHandler(NodeCommEventHandler info, Nm20Commands commands) {
		super(info, commands);
		nm20Commands = commands;
	}

	public int start() {
		
		PluginLogger.trace(nm20Commands.getBmcIp() + ": start get air flow data");
		
		// check capability to see if node supports airflow capability
		if (nm20Commands.getIpmiNodeCapabilities().isCapabilitySupported(NodeCapabilityType.AIRFLOW))
		{
			nm20Commands.getIpmiInstance().getMeasurement(NodeCapabilityType.AIRFLOW, this);
		} else {
			// send back error if node does not support airflow capability
			PluginOperationFailedException ex = new PluginOperationFailedException("Ari flow is not supported in the node:" + nm20Commands.getBmcIp());
			externalEventHandler.handleEvent(null, ex);
		}
		return 0;
	}


	@Override
	public int handleEvent(Object event, Throwable e){
		
		if(e != null)
		{
		
			externalEventHandler.handleEvent(null, e);
				return 0;
		}
		// Both branches forward the same way; on error the event is replaced with null.
		externalEventHandler.handleEvent(event, e);
		return 0;
	}
}
