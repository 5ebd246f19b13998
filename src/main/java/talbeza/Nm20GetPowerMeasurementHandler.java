/*
 * Obtains power statistics for one statistics domain and reports them to the caller as a
 * PowerMeasurementData. start asks for either the domain's policy statistics or its global
 * statistics, and handleEvent then steps through phases kept in phaseIndex. Phase 0 parses the
 * statistics reply. Phase 1 falls back to the system power state when statistics are unavailable
 * or suspended, and reports fixed values for a powered-off system. Phase 2 confirms a global
 * statistics reset before reporting. nodeData carries the readings across the reset call.
 */
package talbeza;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.PowerMeasurementData;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.SystemOnStatusData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm20Commands;

import nm15plugin.Nm15HandlerBase;

public class Nm20GetPowerMeasurementHandler extends Nm15HandlerBase {
    
    private Nm20Commands nm20Commands;
    /**
     * Fixed readings reported when the system is off: 0 for the CPU and memory domains, 5 for a
     * blade and 10 otherwise, each written to current, min, max and average alike.
     */
    private static int nodeShutdownCpuPower = 0;
    private static int nodeShutdownPower = 10;
    private static int bladeShutdownPower = 5;
    
    private PowerMeasurementData nodeData;
    
    /**
     * The domain chosen by the caller; it is passed to every statistics request and compared
     * against StatisticsDomainId ordinals in phase 1.
     */
    private byte domainId;
    
    public Nm20GetPowerMeasurementHandler(byte domainId, NodeCommEventHandler eventHandler,
            Nm20Commands commands) {
        super(eventHandler, commands);
        nm20Commands = commands;
        this.domainId = domainId;
    }
    
    public int start() {
        PluginLogger.trace(nm20Commands.getBmcIp() + "start get power data");
        phaseIndex = 0;
        
        // Without global statistics, the request names the policy id that the command object holds
        // for this domain. With them, policy id 0 is sent with the global flag set, and phase 2
        // later resets those statistics.
        if (!nm20Commands.getGlobalStatistics(domainId)) {
            nm20Commands.getNodeManagerStatistics(false,
                    nm20Commands.getPowerStatisticsPolicyId(domainId),
                    false,
                    domainId,
                    this);
        } else {
            nm20Commands.getNodeManagerStatistics(true,
                    (byte) 0,
                    false,
                    domainId,
                    this);
        }
        return 0;
    }
    
    @Override
    public int handleEvent(Object response, Throwable e) {
        IpmiPayloadResponse ipmiPayloadRes;
        byte data[];
        
        switch (phaseIndex) {
            case 0: {
                // A PluginOperationFailedException with any completion code other than -128, -127
                // or -120, or any PluginCommunicationException, falls back to checking whether the
                // system is on. Those three codes and every other exception type are reported to
                // the caller as they are.
                if (e != null) {
                    if (e instanceof PluginOperationFailedException) {
                        if (((PluginOperationFailedException) e).getOperationFailureCompletionCode() != -128 // policy does not exist
                                && ((PluginOperationFailedException) e).getOperationFailureCompletionCode() != -127 // policy id not initialized or rejected
                                && ((PluginOperationFailedException) e).getOperationFailureCompletionCode() != -120) {
                            PluginLogger.warn("[" + nm20Commands.getBmcIp() + "], get power statistics failed with exception: " + e.toString());
                            phaseIndex = 1;
                            nm20Commands.getIpmiInstance().getMeasurement(NodeCapabilityType.MONITORING_SYSTEM_ON_STATUS, this);
                            return 0;
                        }
                    } else if (e instanceof PluginCommunicationException) {
                        PluginLogger.warn("[" + nm20Commands.getBmcIp() + "], get power statistics failed with exception: " + e.toString());
                        
                        phaseIndex = 1;
                        nm20Commands.getIpmiInstance().getMeasurement(NodeCapabilityType.MONITORING_SYSTEM_ON_STATUS, this);
                        return 0;
                    }
                    externalEventHandler.handleEvent(null, e); // return to DCM                            
                    return 0;
                }
                ipmiPayloadRes = (IpmiPayloadResponse) response;
                data = ipmiPayloadRes.getAddData();
                // The reply must have exactly ianaIdBytesLen + 17 additional bytes. After the IANA
                // id come four 2-byte readings (current, min, max, average), a 4-byte timestamp, a
                // 4-byte reporting period and one status byte: 8 + 4 + 4 + 1 = 17.
                if (ipmiPayloadRes.getAddDataLength() != (ianaIdBytesLen + 17)) {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                    PluginOperationFailedException ex = new PluginOperationFailedException("Additional data result unexpected!");
                    externalEventHandler.handleEvent(null, ex);
                    return 0;
                }
                int offset = ianaIdBytesLen;
                // Each reading takes two bytes, low byte first: the bytes 0x2C then 0x01 give
                // 0x012C, which is 300.
                int current = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);
                offset += 2;
                int min = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);
                offset += 2;
                int max = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);
                offset += 2;
                int avg = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);
                offset += 2;
                //timestamp skipped, 4 bytes
                offset += 4;
                //statistics reporting period, 4 bytes, skipped
                offset += 4;
                // After the skips, offset is ianaIdBytesLen + 16, the last byte of the reply.
                int status = ByteArrayUtil.int1FromByteArray(data, offset);
                nodeData = new PowerMeasurementData();
                //bit 6 of status; 0: the power statistics is suspended because system is power off
                if ((status & 0x40) == 0) {
                    phaseIndex = 1;
                    nm20Commands.getIpmiInstance().getMeasurement(NodeCapabilityType.MONITORING_SYSTEM_ON_STATUS, this);
                    return 0;
                } else {
                    nodeData.currentValue = current;
                    nodeData.minValue = min;
                    nodeData.maxValue = max;
                    nodeData.avgValue = avg;
                }
                PluginLogger.trace(nm20Commands.getBmcIp() + "end get power data");
            }
            // This point is reached only after case 0 has stored real readings, since every other
            // path in case 0 returns. With global statistics, the result is held back until the
            // reset in phase 2 succeeds.
            if (!nm20Commands.getGlobalStatistics(domainId)) {
                //return to caller
                externalEventHandler.handleEvent(nodeData, null);
            } else {
                // reset global statistics
                phaseIndex = 2;
                nm20Commands.resetNodeManagerStatistics(true, (byte) 0, domainId, this);
            }
            break;
            // Phase 1 answers the fallback query. A powered-off system gets the shutdown constants
            // as its readings, and a powered-on system without statistics is reported as a
            // failure.
            case 1: {
                if (e != null) {
                    externalEventHandler.handleEvent(null, e);
                    return 0;
                }
                SystemOnStatusData systemStatus = (SystemOnStatusData) response;
                
                if (systemStatus.isSystemOn == false) {
                    nodeData = new PowerMeasurementData();
                    // domainId is a byte compared to enum ordinals, so CPU and MEMORY are
                    // recognised only when it equals their positions in StatisticsDomainId.
                    if (domainId == StatisticsDomainId.CPU.ordinal() || domainId == StatisticsDomainId.MEMORY.ordinal()) {
                        //for CPWR and MEMPWR
                        nodeData.avgValue = nodeShutdownCpuPower;
                        nodeData.minValue = nodeShutdownCpuPower;
                        nodeData.maxValue = nodeShutdownCpuPower;
                        nodeData.currentValue = nodeShutdownCpuPower;
                    } else {
                        //for GPWR, different value based on blade or not;
                        if (nm20Commands.isBlade) {
                            nodeData.avgValue = bladeShutdownPower;
                            nodeData.minValue = bladeShutdownPower;
                            nodeData.maxValue = bladeShutdownPower;
                            nodeData.currentValue = bladeShutdownPower;
                        } else {
                            nodeData.avgValue = nodeShutdownPower;
                            nodeData.minValue = nodeShutdownPower;
                            nodeData.maxValue = nodeShutdownPower;
                            nodeData.currentValue = nodeShutdownPower;
                        }
                    }
                    externalEventHandler.handleEvent(nodeData, null);
                } else {
                    //----report failure to caller
                    PluginLogger.error("["+ nm20Commands.getBmcIp() + "], System is on, but ME power measurement is suspended");
                    externalEventHandler.handleEvent(null, new PluginOperationFailedException("System is on, but ME power measurement is suspended"));
                    
                }
            }
            break;
            case 2: {
                // A failed reset is reported in place of the readings, so the parsed values in
                // nodeData are not delivered.
                if (e != null) {
                    externalEventHandler.handleEvent(null, e);
                    return 0;
                }
                externalEventHandler.handleEvent(nodeData, null);
                break;
            }
            
        }
        return 0;
    }
}
