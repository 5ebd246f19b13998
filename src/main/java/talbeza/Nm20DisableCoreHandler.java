/*
 * Replaces the policy at CORE_POLICY_ID through four chained asynchronous steps tracked in phase:
 * read Node Manager capabilities, disable the old policy, remove it, then, unless disableNumber is
 * 0, add a new one through SetDisableCorePolicy. Each step's callback issues the next request. The
 * outer handler always gets a null event; only its error argument separates success from failure.
 */
package talbeza;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm20Commands;

import nm15plugin.Nm15HandlerBase;

public class Nm20DisableCoreHandler extends Nm15HandlerBase{

    private Nm20Commands nm20Commands;
    private DisbaleCorePhase phase;
    private byte disableNumber;
    
    /**
     * Both limits come from the capability reply and are passed unchanged into the new policy.
     */
    private int minCorrectionMs;
    private int minAvgPeriodSecs;

	public Nm20DisableCoreHandler(NodeCommEventHandler info, Nm20Commands commands, byte disableNumber) {
		super(info, commands);
		nm20Commands = commands;
		this.disableNumber = disableNumber;
}
	public int start() {
		phase = DisbaleCorePhase.GET_CAPABILITY;
		byte bootTimePolicy = 4;
		nm20Commands.getNodeManagerCapabilities(bootTimePolicy, this);
		return 0;
	}
	
	@Override
	public int handleEvent(Object event, Throwable e){
		
		switch (phase){
		
		case GET_CAPABILITY:
			if (e != null)
			{
				externalEventHandler.handleEvent(null, new PluginOperationFailedException(e.getMessage()));
				break;
			}
			
			IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse)event;
			byte[] data = ipmiPayloadRes.getAddData();
			int offset;
			// The reply must be IANA length L plus 18 bytes; minCorrectionMs is the 4-byte
			// little-endian value at L+5 and minAvgPeriodSecs the 2-byte value at L+13.
			if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen+18)
			{

				debugPrint(ipmiPayloadRes.toString());
				debugPrint("Additional data result unexpected!");
				e = new PluginOperationFailedException("Additional data result unexpected!");
				externalEventHandler.handleEvent(null, e);
				break;
			}
			
			offset = ianaIdBytesLen + 5;
			minCorrectionMs=ByteArrayUtil.intFromByteArrayLsbFirst(data, offset);
			offset += 8;
			minAvgPeriodSecs=ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);
		
			phase = DisbaleCorePhase.DISABLE_OLD_POLICY;
			nm15Commands.enableDisableNodeMangerPolicy(false, (byte) 2, nm20Commands.CORE_POLICY_ID, this);
			break;
		case DISABLE_OLD_POLICY:
			// Errors of exactly the PluginOperationFailedException class are tolerated so removal
			// still runs; any other class, subclasses included, aborts the sequence.
			if(e != null && e.getClass() != PluginOperationFailedException.class)
			{
				externalEventHandler.handleEvent(null, e);
				return 0;
			} 
				
			phase = DisbaleCorePhase.REMOVE_OLD_POLICY;
			nm15Commands.removeNodeManagerPolicy(nm20Commands.CORE_POLICY_ID, this);
			break;
		case REMOVE_OLD_POLICY:
			if(e != null && e.getClass() != PluginOperationFailedException.class)
			{
				externalEventHandler.handleEvent(null, e);
				return 0;
			} 
			// A disableNumber of 0 stops after removal and reports success.
			if(disableNumber!=0)
			{
				phase = DisbaleCorePhase.ADD_NEW_POLICY;
				nm20Commands.SetDisableCorePolicy(nm20Commands.CORE_POLICY_ID,disableNumber, minCorrectionMs,minAvgPeriodSecs, false, this);
			}else{
				externalEventHandler.handleEvent(null, null);
			}
			break;
		case ADD_NEW_POLICY:
			if(e != null)
			{
				externalEventHandler.handleEvent(null, e);
				return 0;
			}
			externalEventHandler.handleEvent(null, null);
			break;
		}
		return 0;
	}


}
