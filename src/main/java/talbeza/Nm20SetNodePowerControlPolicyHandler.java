/*
 * Applies a power-limit policy to one domain through a chain of asynchronous Node Manager
 * commands. Each reply arrives in handleEvent, which dispatches on phaseIndex and sends the next
 * command with itself as callback. start serializes runs on one plugin instance through
 * setPolicyInProcessing, which is both a flag and a monitor; scheduleUserCallback clears it and
 * wakes waiters when a run ends. A run reads capabilities and checks the limit, enables the global
 * policy once per nm20Commands, then disables and rewrites the target policy id. For domain 0 it
 * also disables the previous id, possibly after a delay on the shared timer, before recording the
 * new policy as current.
 */
package talbeza;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.util.Timer;
import java.util.TimerTask;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm15IpmiPayloadRequest;
import ni.nmlib.Nm20Commands;

import nm15plugin.Nm15HandlerBase;

public class Nm20SetNodePowerControlPolicyHandler extends Nm15HandlerBase {

    /**
     * Only the limit is copied in from the caller's policy, so the other fields keep the defaults
     * of new ControlPolicy(). This object is what start compares with the current policy and what
     * phases 5 and 6 store.
     */
    private ControlPolicy controlPolicy = new ControlPolicy();
    private Nm20Commands nm20Commands;
    /**
     * Set only by getPolicyId with isNewPolicy true for domains other than 1 and 2. oldPolicyId is
     * the id that was active before, and it is the id phase 5 disables.
     */
    private byte oldPolicyId;
    private byte newPolicyId;
    /**
     * Parsed from the capability reply in phase 0. minCorrectionMs and minAvgPeriodSecs choose the
     * correction time and averaging period of the new policy, and minCorrectionMs also sets the
     * delay in phase 4.
     */
    private int maxPowerLimit;
    private int minPowerLimit;
    private int minCorrectionMs;
    private int minAvgPeriodSecs;
    /**
     * One static timer is shared by every handler, so delayed disables from all instances run one
     * after another on its single background thread.
     */
    public static Timer timer = new Timer();
    private byte domainId;
    private PluginNm20Impl node;	
    /**
     * Upper bound of each wait in start; when it expires, or on notify, the flag is checked again.
     */
    private static int waitPreviousCommand=5000;//milliseconds
    
	/**
	 * The cast fails with ClassCastException unless the plugin's nmCommands is an Nm20Commands.
	 * The plugin instance is kept for its shared setPolicyInProcessing flag.
	 */
	public Nm20SetNodePowerControlPolicyHandler(ControlPolicy cp, byte domainId, NodeCommEventHandler eventHandler, PluginNm20Impl pluginInstance) {
		super(eventHandler, pluginInstance.nmCommands);
        this.controlPolicy.setLimit(cp.getLimit());
		nm20Commands = (Nm20Commands)pluginInstance.nmCommands;
		this.domainId = domainId;
		this.node = pluginInstance;
    }

    /**
     * Blocks the caller until no other set-policy run is active on this plugin instance, then
     * either finishes at once or starts phase 0. It returns 0 in every case, and the real result
     * arrives only through externalEventHandler.
     */
    public int start() {
    	while(true) {
	    	synchronized (node.setPolicyInProcessing) {
		    	if(node.setPolicyInProcessing.get()) {
		    		try {
						// wait releases the monitor so the running handler can enter
						// scheduleUserCallback. An interrupt is ignored and the loop simply checks
						// again.
						node.setPolicyInProcessing.wait(waitPreviousCommand);
					} catch (InterruptedException e) {
					}
		    		PluginLogger.warn("wait finished, try to query the status for setting policy " + controlPolicy.getLimit());
		    		continue;//After some time, we query the states again to check whether the command is finished.
		    	}
		    	
		    	//Before issuing setting policy command, checking whether the limit is same as current setting
		    	ControlPolicy cp = nm20Commands.getCurrentControlPolicy(domainId);
		    	// Nothing needs to be sent, so success is reported synchronously. The flag stays
		    	// false because it was never set in this path.
		    	if (cp != null && cp.equals(controlPolicy)) {
		    		node.setPolicyInProcessing.notifyAll(); //wake up any waiting callers
		    		externalEventHandler.handleEvent(null, null);
		    		return 0;
		    	}
		        phaseIndex = 0;
		        PluginLogger.trace("Start setting policy limit:" + controlPolicy.getLimit());
		        // Set before the first command is sent. From here every exit must pass through
		        // scheduleUserCallback or the catch below, or later callers of start keep waiting.
		        node.setPolicyInProcessing.set(true);
                try {
        	        // The reply, or a failure reported by nm20Commands, comes back to handleEvent
        	        // with phaseIndex 0.
        	        nm20Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, domainId, this);
                } catch (Exception e1) {
                    // After a synchronous failure nothing more is sent, so the flag is cleared
                    // here directly instead of through scheduleUserCallback.
                    node.setPolicyInProcessing.set(false);
    	    		node.setPolicyInProcessing.notifyAll();
                	PluginLogger.trace("Get node capability failed. Cannot set policy!");
		    		externalEventHandler.handleEvent(null, e1);
                }
		        return 0;
	    	} //The end of the synchronize
    	} //The end of while(true)
    }

    /**
     * Each case first routes an error in e, then checks the reply length against ianaIdBytesLen
     * plus the expected data size. Only then does it set phaseIndex and send the next command, so
     * the next reply lands in the next case.
     */
    @Override
    public int handleEvent(Object payload, Throwable e) {

        IpmiPayloadResponse ipmiPayloadRes = null;
        Exception exception = null;

        switch (phaseIndex) {
            case 0:
                if (e != null) {
                	scheduleUserCallback(null, e);
                    return 0;
                }

                ipmiPayloadRes = (IpmiPayloadResponse) payload;
                byte[] data = ipmiPayloadRes.getAddData();
                // The capability reply must carry exactly 18 bytes after the IANA id; any other
                // length ends the run.
                if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen + 18) {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                    e = new PluginOperationFailedException("Additional data result unexpected!");
                    scheduleUserCallback(null, e);
                    break;
                }

                // Layout after the IANA id: one byte skipped, maximum power at +1, minimum power
                // at +3, minimum correction time at +5 (read with intFromByteArrayLsbFirst), and
                // the averaging period at +13. Bytes +9 to +12 are skipped.
                int offset = ianaIdBytesLen;
                offset++;
                maxPowerLimit = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);
                offset += 2;
                minPowerLimit = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);
                offset += 2;
                minCorrectionMs = ByteArrayUtil.intFromByteArrayLsbFirst(data, offset);
                offset += 8;
                minAvgPeriodSecs = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);

                //No lower limit is checked for domain 0
                if(domainId == 0)
						minPowerLimit = 0;
						
                // The range is inclusive. With a minimum of 0 after the domain 0 override and a
                // maximum of 500, limits 0 and 500 pass and 501 fails.
                if (controlPolicy.getLimit() < minPowerLimit || controlPolicy.getLimit() > maxPowerLimit) {
                    String msg = "Limit is not between min-max, customlimit=" + controlPolicy.getLimit() + ", minPowerLimit=" + minPowerLimit + ", maxPowerLimit=" + maxPowerLimit;
                    debugPrint(msg);
                    exception = new PluginOperationFailedException(msg);
                    scheduleUserCallback(null, exception);
                    return 0;
                }

                // The global enable sequence in phases 1 and 2 runs only until nm20Commands
                // records it as done. Later runs go straight to disabling the target policy and
                // handle the reply in phase 3.
                if (!nm20Commands.isGlobalPolicyEverSet()) {
                    phaseIndex = 1;
                    nm20Commands.enableDisableNodeMangerPolicy(true, (byte) 0x00, (byte) 0xFF, domainId, this);
                } else {
                    phaseIndex = 3;
                    nm20Commands.enableDisableNodeMangerPolicy(false, (byte) 0x02, getPolicyId(domainId, true), domainId, this);
                }
                break;

            case 1:
                if (e != null) {
                    scheduleUserCallback(null, e);
                    return 0;
                }

                ipmiPayloadRes = (IpmiPayloadResponse) payload;
                if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen) {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                    exception = new PluginOperationFailedException("Additional data result unexpected!");
                    scheduleUserCallback(null, exception);
                    break;
                }
                phaseIndex = 2;
                nm20Commands.enableDisableNodeMangerPolicy(true, (byte) 0x01, (byte) 0xFF, domainId, this);
                break;

            case 2:
                if (e != null) {
                    scheduleUserCallback(null, e);
                    return 0;
                }

                ipmiPayloadRes = (IpmiPayloadResponse) payload;
                if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen) {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                    exception = new PluginOperationFailedException("Additional data result unexpected!");
                    scheduleUserCallback(null, exception);
                    break;
                }
                // Recorded only after both enable replies succeeded, so a run that fails here
                // repeats the sequence next time.
                nm20Commands.setGlobalPolicyEverset();
                phaseIndex = 3;
                nm20Commands.enableDisableNodeMangerPolicy(false, (byte) 0x02, getPolicyId(domainId, true), domainId, this);
                break;

            case 3:
            	
            	PluginLogger.trace("Disable policy id: " + this.newPolicyId);
            	
                // Only an exception whose class is exactly PluginOperationFailedException, not a
                // subclass, is tolerated. The flow then continues with a null payload, so the
                // length check is skipped.
                if (e != null && e.getClass() != PluginOperationFailedException.class) {
                    scheduleUserCallback(null, e);
                    return 0;
                }
                if (e == null) {
                    ipmiPayloadRes = (IpmiPayloadResponse) payload;
                    if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen) {
                        debugPrint(ipmiPayloadRes.toString());
                        debugPrint("Additional data result unexpected!");
                        exception = new PluginOperationFailedException("Additional data result unexpected!");
                        scheduleUserCallback(null, exception);
                        break;
                    }
                }
                // Domain 0 continues to phase 4, which also disables the previous policy id; all
                // other domains end in phase 6.
                if (domainId == 0)
                    phaseIndex = 4;
                else
                    phaseIndex = 6;

                //Manufacturers in memoryPolicyList get non-persistent policies
	              boolean isPersist = (Nm20Config.memoryPolicyList.contains(nm20Commands.getIpmiInstance().getManufacturerId()))?
						false:true;                	
                // The averaging period is minAvgPeriodSecs when it exceeds minCorrectionMs/1000
                // (integer division), otherwise minCorrectionMs/1000. With minCorrectionMs 6000
                // and minAvgPeriodSecs 1 the period is 6; with minAvgPeriodSecs 10 it is 10.
                // getPolicyId is called again here, which refreshes oldPolicyId and newPolicyId
                // for node-wide domains.
                if(minAvgPeriodSecs > minCorrectionMs/1000) {
	                nm20Commands.setAdvNodeManagerPolicy(getPolicyId(domainId, true), controlPolicy.getLimit(), Nm15IpmiPayloadRequest.noPolicyTrigger, minCorrectionMs, minAvgPeriodSecs, 0,
	                        true, domainId, isPersist, this);
	            }
                else if(domainId != 2) {
	               	nm20Commands.setAdvNodeManagerPolicy(getPolicyId(domainId, true), controlPolicy.getLimit(), Nm15IpmiPayloadRequest.noPolicyTrigger, minCorrectionMs, minCorrectionMs/1000, 0,
    	                    true, domainId, isPersist, this);
    	        }
                else {
               	    // Only domain 2 in this fallback branch passes false for the flag before
               	    // domainId; domain 2 in the first branch passes true.
               	    nm20Commands.setAdvNodeManagerPolicy(getPolicyId(domainId, true), controlPolicy.getLimit(), Nm15IpmiPayloadRequest.noPolicyTrigger, minCorrectionMs, minCorrectionMs/1000, 0,
    	                    false, domainId, isPersist, this);
	            }
                break;
            //This phase applies only for node-wide policy
            case 4:
            	
                PluginLogger.trace("Finish setting policy id: " + this.newPolicyId);
                
                PluginLogger.trace("Finish setting policy limit: " + this.controlPolicy.getLimit());
                
                if (e != null) {
                    scheduleUserCallback(null, e);
                    return 0;
                }
                ipmiPayloadRes = (IpmiPayloadResponse) payload;
                if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen) {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                    exception = new PluginOperationFailedException("Additional data result unexpected!");
                    scheduleUserCallback(null, exception);
                    break;
                }

                // When the limit is lowered, wait before disabling the old policy.
                if (nm20Commands.getCurrentControlPolicy(domainId) != null && controlPolicy.getLimit() < nm20Commands.getCurrentControlPolicy(domainId).getLimit()) {
                    long sleepTime = minCorrectionMs/2L + 500L;
                    timer.schedule(new TimerTask() {
						@Override
						public void run() {
							disableOldControlPolicy();
						}
					}, sleepTime);
                    break;
                } else {
                    disableOldControlPolicy();
                }
                break;

            case 5:
            	
                PluginLogger.trace("Finish disabling old policy id: " + this.oldPolicyId + " for setting policy limit: " + this.controlPolicy.getLimit());
            	
                if (e != null && e.getClass() != PluginOperationFailedException.class) {
                    scheduleUserCallback(null, e);
                    return 0;
                }
                if (e == null) {
                    ipmiPayloadRes = (IpmiPayloadResponse) payload;
                    if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen) {
                        debugPrint(ipmiPayloadRes.toString());
                        debugPrint("Additional data result unexpected!");
                        exception = new PluginOperationFailedException("Additional data result unexpected!");
                        scheduleUserCallback(null, exception);
                        break;
                    }
                }
                // Stored only after the old policy was disabled, or after its disable failed with
                // PluginOperationFailedException, so the next start compares against the new
                // limit.
                nm20Commands.setCurrentControlPolicy(domainId, controlPolicy);
                scheduleUserCallback(null, null);
                break;

            //This phase apply for domain policies
            case 6:
                if (e != null) {
                    scheduleUserCallback(null, e);
                    return 0;
                }
                ipmiPayloadRes = (IpmiPayloadResponse) payload;
                if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen) {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                    exception = new PluginOperationFailedException("Additional data result unexpected!");
                    scheduleUserCallback(null, exception);
                    break;
                }
                // Non-zero domains use a fixed policy id, so there is no old policy to disable.
                nm20Commands.setCurrentControlPolicy(domainId, controlPolicy);
                scheduleUserCallback(null, null);
                break;

            default:
                break;
        }
        return 0;
    }

    /*
     * Get policy id for requested domain.
     */
    public byte getPolicyId(byte domainId, boolean isNewPolicy) {
    	// Domains 1 and 2 always map to the fixed CPU and memory ids and ignore isNewPolicy. Any
    	// other domain with isNewPolicy true reads both the active and the next id from
    	// nm20Commands. With false it returns the oldPolicyId saved by the latest such call, or 0
    	// if there was none.
    	switch(domainId) {
            case 1:
                    return nm20Commands.CPU_POLICY_ID;
            case 2:
                    return nm20Commands.MEM_POLICY_ID;
            default:
                if (isNewPolicy) {
                    oldPolicyId = nm20Commands.getActivePowerPolicyId();
                    newPolicyId = nm20Commands.getNextPowerPolicyId();
                    return newPolicyId;
                } else {
                    return oldPolicyId;
                }
        }
    }

    /*
     * Disable the old policy.
     */
    public void disableOldControlPolicy() {
        // The phase is set before sending so that the reply is handled as case 5. This may run on
        // the timer thread.
        phaseIndex = 5;
        nm20Commands.enableDisableNodeMangerPolicy(false, (byte) 0x02, getPolicyId(domainId, false), domainId, this);
    }
	
    /**
     * Every end of a run, success or failure, passes through here. The flag is cleared and waiters
     * in start are woken inside the monitor, and the external handler is called only after the
     * lock is released.
     */
    public void scheduleUserCallback(Object payload, Throwable e)
    {
    	synchronized (node.setPolicyInProcessing) {
			node.setPolicyInProcessing.set(false);
			node.setPolicyInProcessing.notifyAll();
    	}	
    	PluginLogger.trace("set policy finished!");
		externalEventHandler.handleEvent(payload, e);
    }
}
