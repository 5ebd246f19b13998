/*
 * Sets the sampling period of one domain's power statistics policy through a chain of asynchronous
 * Node Manager commands. handleEvent dispatches each reply on phaseIndex and sends the next
 * command with itself as callback. start first runs the one-time global enable (phases 0 and 1) if
 * nm20Commands has not recorded it. A period above 60 with policyIdShift at most 0 switches global
 * statistics on and only resets them (phase 6). Otherwise capabilities are read and range-checked,
 * and the statistics policy is disabled if needed and rewritten with the new period. Errors go
 * straight to externalEventHandler, with no in-progress flag.
 */
package talbeza;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm15IpmiPayloadRequest;
import ni.nmlib.Nm20Commands;

import nm15plugin.Nm15HandlerBase;

public class Nm20SetPowerSamplingPeriodHandler extends Nm15HandlerBase {

    private Nm20Commands nm20Commands;
    /**
     * The requested period in seconds. It is checked against the capability range and used as the
     * averaging period of the rewritten statistics policy.
     */
    private int samplingPeriod;
    /**
     * Taken from the capability reply in phase 2 and used as the limit and correction time when
     * the statistics policy is rewritten.
     */
    private int maxPowerLimit;
    private int maxCorrectionMs;
    private byte domainId;
    
    public Nm20SetPowerSamplingPeriodHandler(int period, byte domainId, NodeCommEventHandler eventHandler, Nm20Commands commands) {
        super(eventHandler, commands);
        this.nm20Commands = commands;
        this.samplingPeriod = period;
		this.domainId = domainId;
    }

    /**
     * Returns 0 at once; the outcome arrives later through externalEventHandler.
     */
    public int start() {

        if (!nm20Commands.isGlobalPolicyEverSet()) {
            phaseIndex = 0;
            nm20Commands.enableDisableNodeMangerPolicy(true, (byte) 0x00, (byte) 0xFF, domainId, this);
        } else {
        	// This is the same test as in phase 1, so both entry paths choose between reset and
        	// rewrite in the same way. A period of 61 with policyIdShift 0 resets statistics,
        	// while a period of 60 reads capabilities.
        	if (samplingPeriod > 60 && nm20Commands.policyIdShift <= 0) {
	            phaseIndex = 6;
                nm20Commands.setGlobalStatistics(domainId, true);
	            nm20Commands.resetNodeManagerStatistics(true, (byte) 0x00, domainId, this);
        	} else {
	            phaseIndex = 2;
                nm20Commands.setGlobalStatistics(domainId, false);
	            nm20Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, domainId, this);
            }
        }
        return 0;
    }

    @Override
    public int handleEvent(Object payload, Throwable e) {
        
        IpmiPayloadResponse ipmiPayloadRes = null;
        Exception exception = null;

        switch (phaseIndex) {
            // Reply to the first global enable; phase 1 handles the second enable and then marks
            // the sequence done.
            case 0:
                if (e != null) {
                    externalEventHandler.handleEvent(null, e);
                    return 0;
                }
                
                ipmiPayloadRes = (IpmiPayloadResponse) payload;
                if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen) {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                    exception = new PluginOperationFailedException("Additional data result unexpected!");
                    externalEventHandler.handleEvent(null, exception);
                    break;
                }
                phaseIndex = 1;
                nm20Commands.enableDisableNodeMangerPolicy(true, (byte) 0x01, (byte) 0xFF, domainId, this);
                break;

            case 1:
                if (e != null) {
                    externalEventHandler.handleEvent(null, e);
                    return 0;
                }

                ipmiPayloadRes = (IpmiPayloadResponse) payload;
                if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen) {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                    exception = new PluginOperationFailedException("Additional data result unexpected!");
                    externalEventHandler.handleEvent(null, exception);
                    break;
                }

                // Marked done only after both enables succeeded, so a failure repeats the sequence
                // on the next run.
                nm20Commands.setGlobalPolicyEverset();
                if (samplingPeriod > 60 && nm20Commands.policyIdShift <= 0) {
                    phaseIndex = 6;
                    nm20Commands.setGlobalStatistics(domainId, true);
                    nm20Commands.resetNodeManagerStatistics(true, (byte) 0x00, domainId, this);
                } else {
                    phaseIndex = 2;
                    nm20Commands.setGlobalStatistics(domainId, false);
                    nm20Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, domainId, this);
                }
                break;

            case 2:
                if (e != null) {
                    externalEventHandler.handleEvent(null, e);
                    return 0;
                }

                ipmiPayloadRes = (IpmiPayloadResponse) payload;
                byte[] data = ipmiPayloadRes.getAddData();
                if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen + 18) {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                    e = new PluginOperationFailedException("Additional data result unexpected!");
                    externalEventHandler.handleEvent(null, e);
                    break;
                }

                // Layout after the IANA id: maximum power at +1, maximum correction time at +9
                // (read with intFromByteArrayLsbFirst), and the minimum and maximum averaging
                // periods at +13 and +15.
                int offset = ianaIdBytesLen;
                offset++;
                maxPowerLimit = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);
                offset += 8;
                maxCorrectionMs = ByteArrayUtil.intFromByteArrayLsbFirst(data, offset);
                offset += 4;
                int minAvgPeriodSecs = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);
                offset += 2;
                int maxAvgPeriodSecs = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);

                // The bounds are inclusive. With a range of 1 to 3600, periods 1 and 3600 pass and
                // 0 fails.
                if (samplingPeriod < minAvgPeriodSecs || samplingPeriod > maxAvgPeriodSecs) {
                    exception = new PluginOperationFailedException("The sampling period is out of range!");
                    externalEventHandler.handleEvent(null, exception);
                    break;
                }
                phaseIndex = 3;
                // Reads the existing statistics policy so that phase 3 can decide whether it must
                // be disabled before it is rewritten.
                nm20Commands.getNodeManagerPolicy(nm20Commands.getPowerStatisticsPolicyId(domainId), domainId, this);
                break;

            case 3:
                if (e != null) {
                    // An exception of exactly the PluginOperationFailedException class is not
                    // treated as a failure: the policy is written directly without disabling it
                    // first. Any other error ends the run.
                    if (e.getClass() == PluginOperationFailedException.class) {
                        phaseIndex = 5;
                        nm20Commands.setNodeManagerPolicy(nm20Commands.getPowerStatisticsPolicyId(domainId), false, maxPowerLimit, Nm15IpmiPayloadRequest.noPolicyTrigger, maxCorrectionMs, samplingPeriod, 0, domainId, this);
                    } else {
                        externalEventHandler.handleEvent(null, e);
                        return 0;
                    }
                } else {
                    ipmiPayloadRes = (IpmiPayloadResponse) payload;
                    // data is the variable declared in case 2. All cases of a switch share one
                    // scope, and the variable is assigned here before use.
                    data = ipmiPayloadRes.getAddData();
                    if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen + 13) {
                        debugPrint(ipmiPayloadRes.toString());
                        debugPrint("Additional data result unexpected!");
                        e = new PluginOperationFailedException("Additional data result unexpected!");
                        externalEventHandler.handleEvent(null, e);
                        break;
                    }

                    // Bit 0x10 of the first byte after the IANA id chooses the path. If it is
                    // clear the policy is written at once; if it is set the policy is first
                    // disabled through phase 4.
                    if ((data[ianaIdBytesLen] & 0x10) == 0) {
                        phaseIndex = 5;
                        nm20Commands.setNodeManagerPolicy(nm20Commands.getPowerStatisticsPolicyId(domainId), false, maxPowerLimit, Nm15IpmiPayloadRequest.noPolicyTrigger, maxCorrectionMs, samplingPeriod, 0, domainId, this);
                    } else {
                        phaseIndex = 4;
                        nm20Commands.enableDisableNodeMangerPolicy(false, (byte) 0x02, nm20Commands.getPowerStatisticsPolicyId(domainId), domainId, this);
                    }
                }
                break;

            case 4:
                if (e != null) {
                    externalEventHandler.handleEvent(null, e);
                    return 0;
                }

                ipmiPayloadRes = (IpmiPayloadResponse) payload;
                if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen) {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                    e = new PluginOperationFailedException("Additional data result unexpected!");
                    externalEventHandler.handleEvent(null, e);
                    break;
                }
                phaseIndex = 5;
                // Rewrites the statistics policy with samplingPeriod as the period, using the
                // maximum power and maximum correction time read in phase 2.
                nm20Commands.setNodeManagerPolicy(nm20Commands.getPowerStatisticsPolicyId(domainId), false, maxPowerLimit, Nm15IpmiPayloadRequest.noPolicyTrigger, maxCorrectionMs, samplingPeriod, 0, domainId, this);
                break;

            case 5:
                if (e != null) {
                    debugPrint("Setting power sampling failed with exception: " + e.getMessage());
                    externalEventHandler.handleEvent(null, e);
                    return 0;
                }
                ipmiPayloadRes = (IpmiPayloadResponse) payload;
                if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen) {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                    exception = new PluginOperationFailedException("Additional data result unexpected!");
                    externalEventHandler.handleEvent(null, exception);
                    break;
                }
                // Success: the statistics policy has been written with samplingPeriod.
                externalEventHandler.handleEvent(null, null);
                break;

            case 6:
                if(e != null) {
                    PluginLogger.error("Fail to reset the global statistics with exception: " + e.getMessage());
                    externalEventHandler.handleEvent(null, e);
                    return 0;
                }

                // The reset reply payload is not checked; any reply without an error counts as
                // success.
                externalEventHandler.handleEvent(null, null);
                break;

            default:
                break;
        }

        return 0;
    }
}
