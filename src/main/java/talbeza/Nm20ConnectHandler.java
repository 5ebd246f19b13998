/*
 * Runs the connect sequence for a node as a chain of asynchronous callbacks: start opens the IPMI
 * connection, and each reply re-enters handleEvent, where the inherited phaseIndex selects the
 * step. The steps are connect, fetch node capabilities, then query the Node Manager version, which
 * must report code 3 or 4. Success stores version 2.0 and reports true; a failure in the version
 * step disconnects first and reports false with failedException once the disconnect completes.
 */
package talbeza;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailureReason;

import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm15Commands;

import nm15plugin.Nm15HandlerBase;

public class Nm20ConnectHandler extends Nm15HandlerBase {
	public Nm20ConnectHandler(NodeCommEventHandler info, Nm15Commands commands) {
		super(info, commands);
	}
	/**
	 * Holds the cause between the disconnect request and the phase-3 callback that reports it.
	 */
	protected Throwable failedException;

	public int start() {
		phaseIndex = 0;
		
		ipmiInterface.connect(this);
		return 0;
	}
	
	@Override
	public int handleEvent(Object event, Throwable e){
		
		switch (phaseIndex){
		
		case 0 : 	//connect phase
			if (e != null)
			{
				externalEventHandler.handleEvent(false, e);
				return 0;
			}
			phaseIndex++;
			nm15Commands.getIpmiInstance().getNodeCapabilities(this);
			
			break;
		case 1 :	//get capabilities phase
		{	if (e != null)
			{
				// A capabilities error is only logged; the sequence still goes on with whatever
				// event arrived.
				PluginLogger.error("Get IPMI Capabilities failed with error: "+e.toString());
			}
			
			NodeCapabilities ipmiNodeCapabilities = (NodeCapabilities)event;
			nm15Commands.setIpmiNodeCapabilities(ipmiNodeCapabilities);
			phaseIndex++;
			
			// todo: handle if this is not an NM node...
			// send command to get Management Engine Configuration (should respond with correct IANA id)
			//or if this is an eemp node
			if(!nm15Commands.scanNmSdr())
			{
				// Either request's reply lands in phase 2 and is checked against the same length
				// and version byte.
				nm15Commands.getNmMEConfig(this);
			}
			else
			{
				nm15Commands.getNodeManagerVersion(this);
			}
		}break;
		case 2 :
		{
			if (e != null)
			{
				failedException = e;
				phaseIndex = 3;

				ipmiInterface.disconnect(this);
				break;
			}

			IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse)event;
			byte[] data = ipmiPayloadRes.getAddData();
			int offset;
			// With IANA id length L the reply must hold L+5 bytes; the version code is byte L,
			// just after the id.
			if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen+5)
			{
				debugPrint(ipmiPayloadRes.toString());
				debugPrint("Additional data result unexpected!");
				failedException = new PluginOperationFailedException("Additional data result unexpected!");
				phaseIndex = 3;

				ipmiInterface.disconnect(this);
				break;
			}

			offset = ianaIdBytesLen;
			byte nmVersionCode = data[offset];
			if (nmVersionCode != 3 && nmVersionCode != 4) 
			{
				phaseIndex++;
				failedException = new PluginOperationFailedException("This is not an Intel(R) Node Manager V2.0 Platform.", PluginOperationFailureReason.WRONG_VERSION);
				nm15Commands.getIpmiInstance().disconnect(this);
				break;
			}
			
			nm15Commands.setNmVersion("2.0");
			nm15Commands.setConnectionState(true);
			externalEventHandler.handleEvent(true, null);
			break;
		}
		// Reached only through the disconnect callback; the disconnect's own error is ignored and
		// the stored cause is reported.
		case 3: 
		{

			externalEventHandler.handleEvent(false, failedException);
			break;
		}
		}
		
		return 0;
	}
}
