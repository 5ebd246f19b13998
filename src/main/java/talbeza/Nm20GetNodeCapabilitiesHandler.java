/*
 * Builds the set of capabilities a node reports and hands it to the caller's event handler after a
 * chain of asynchronous queries finishes. start fills nodeCaps with fixed entries, entries gated
 * by the policy id shift and the IPMI capability flags, and sensor-detection results, then sends
 * the first Node Manager query. Each reply returns through handleEvent, which uses phaseIndex to
 * tell which query answered, adds what the reply proves and sends the next request: inlet thermal,
 * optional sensor reading, memory power, boot time policy, CPU power, system health.
 */
package talbeza;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.SensorConfig;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm15IpmiPayloadRequest;
import ni.nmlib.Nm20Commands;

import nm15plugin.Nm15Config;
import nm15plugin.Nm15HandlerBase;

public class Nm20GetNodeCapabilitiesHandler extends Nm15HandlerBase {

    private Nm20Commands nm20Commands;
    /**
     * Supplies the in-band connection settings and command that phase 5 reads.
     */
    PluginNm20Impl node;

    /**
     * Exclusive bounds for the phase 1 sensor reading: a value counts only when strictly between
     * them, so 0 and 100 themselves are rejected.
     */
    int validMin = 0;
    int validMax = 100;
    /**
     * Created once per handler and added to by start and by every phase; this same object is what
     * phase 6 passes to the caller.
     */
    NodeCapabilities nodeCaps = new NodeCapabilities();

    /**
     * Passes commands to the base constructor and also keeps it here typed as Nm20Commands, which
     * the methods below use for their requests.
     */
    public Nm20GetNodeCapabilitiesHandler(PluginNm20Impl node, NodeCommEventHandler eventHandler,
            Nm20Commands commands) {
        super(eventHandler, commands);
        nm20Commands = commands;
        this.node = node;

    }

    /**
     * Always returns 0; the real result arrives later through externalEventHandler, either when
     * phase 6 ends or when a phase reports a failure. Nothing added here depends on any reply.
     */
    public int start() {
        nodeCaps.addCapability(NodeCapabilityType.POWER);

        nodeCaps.addCapability(NodeCapabilityType.CONTROL_POWER_LIMIT);

        //--make some monitoring capabilities default for IPMI monitoring
        nodeCaps.addCapability(NodeCapabilityType.MONITORING_SYSTEM_ON_STATUS);

        nodeCaps.addCapability(NodeCapabilityType.MONITORING_SEL_STATUS);

        //--events are only offered when there is no policy id shift

        if (nm20Commands.policyIdShift == 0) {

            nodeCaps.addCapability(NodeCapabilityType.FAN_EVENT);

            nodeCaps.addCapability(NodeCapabilityType.POWER_SUPPLY_EVENT);

            nodeCaps.addCapability(NodeCapabilityType.POWER_UNIT_EVENT);

            nodeCaps.addCapability(NodeCapabilityType.TEST_EVENT);

            nodeCaps.addCapability(NodeCapabilityType.PROCESSOR_THERMAL_TRIP);
        }

        //power control
        nodeCaps.addCapability(NodeCapabilityType.POWER_ON);
        nodeCaps.addCapability(NodeCapabilityType.SOFT_POWER_OFF);
        nodeCaps.addCapability(NodeCapabilityType.HARD_POWER_OFF);

        // policy based
        nodeCaps.addCapability(NodeCapabilityType.POWER_IN_CORRECTION_TIME);

        // Check which IPMI reporting capabilities are supported
        if (nm20Commands.getIpmiNodeCapabilities().isCapabilitySupported(NodeCapabilityType.OUTLET_THERMAL)) {
            nodeCaps.addCapability(NodeCapabilityType.OUTLET_THERMAL);
        }
        if (nm20Commands.getIpmiNodeCapabilities().isCapabilitySupported(NodeCapabilityType.AIRFLOW)) {
            nodeCaps.addCapability(NodeCapabilityType.AIRFLOW);
        }
        if (nm20Commands.getIpmiNodeCapabilities().isCapabilitySupported(NodeCapabilityType.PSU_POWER)) {
            nodeCaps.addCapability(NodeCapabilityType.PSU_POWER);
        }

        // One try block covers all four detections, so an exception from the sensor list lookup or
        // any init call skips every detection after it; the exception is only traced, and start
        // still goes on to the Node Manager query.
        try {
            //-add detect sensor
            SensorConfig[] configList;
            // The first argument is the PluginMgmt class name with its "intf.plugin.PluginMgmt"
            // suffix replaced by "plugin.TalbeZa", giving a sibling-package class name.
            configList = nm20Commands.getIpmiInstance().getSensorConfigList(PluginMgmt.class.getName().replace("intf.plugin.PluginMgmt", "plugin.TalbeZa"),
                    nm20Commands.getModel(), nm20Commands.getIpmiInstance().getManufacturerId(), nm20Commands.getIpmiInstance().getProductId());
            // MONITORING_SENSOR is added only when a matching sensor is found in the config list
            // fetched for this model, manufacturer id and product id.
            if (nm20Commands.getIpmiInstance().isSensorExisting(NodeCapabilityType.MONITORING_SENSOR, configList)) {
                nodeCaps.addCapability(NodeCapabilityType.MONITORING_SENSOR);
            }

            //-add detect sensor for thermal sample health monitor
            if (nm20Commands.getIpmiInstance().initTempHealthMonitor()) {
                nodeCaps.addCapability(NodeCapabilityType.MONITORING_TEMP_HEALTH_SENSOR);
            }
            //-add detect sensor for Fan failure monitoring
            if (nm20Commands.getIpmiInstance().initFanFailureMonitor()) {
                nodeCaps.addCapability(NodeCapabilityType.FAN_SPEED_MONITORING);
            }
            //-add detect sensor for init component health monitor (per model)
            if (nm20Commands.getIpmiInstance().initComponentHealthMonitor(nm20Commands.getModel())) {
                nodeCaps.addCapability(NodeCapabilityType.MONITORING_HEALTH_CAPABILITY);
            }
        } catch (Exception e) {
            PluginLogger.trace("Detect sensor failed with exception: " + e.getMessage());
        }
        // The phase must be 0 before the request goes out, so that its reply is handled as the
        // inlet thermal answer.
        phaseIndex = 0;
        nm20Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.inletThermalTrigger, this);
        return 0;
    }

    @Override
    public int handleEvent(Object response, Throwable e) {
        IpmiPayloadResponse ipmiPayloadRes;
        switch (phaseIndex) {
            case 0: //inlet thermal trigger
            {
                // An error here is taken to mean Node Manager gives no thermal statistics. Thermal
                // support is then looked for elsewhere: a configured die sensor (thermalSensorNum
                // not -1) is read in phase 1; otherwise the IPMI flag and sensor presence decide,
                // and the chain moves on to the memory power query.
                if (e != null) {
                    nm20Commands.setIsNmSupportsThermalStats(false);
                    
                    if (Nm15Config.thermalSensorNum != -1) {
                        // get DIE temp value
                        phaseIndex = 1;
                        nm20Commands.getIpmiInstance().getSensorReading(Nm15Config.thermalSensorNum, this);
                    } else {
                        //nm thermal is not supported
                        //--check thermal sensor from IPMI
                        if (nm20Commands.getIpmiNodeCapabilities().isCapabilitySupported(NodeCapabilityType.THERMAL)) {
                            // THERMAL through IPMI needs both the capability flag and an existing
                            // THERMAL sensor.
                            if (nm15Commands.getIpmiInstance().isSensorExisting(NodeCapabilityType.THERMAL)) {
                                nodeCaps.addCapability(NodeCapabilityType.THERMAL);
                            }
                        }
                        //check MEMPWR
                        phaseIndex = 3;
                        
                        // Byte 2 with noPolicyTrigger is the query the code labels MEMPWR; its
                        // answer is handled in phase 3.
                        nm20Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger,
                                (byte) 2,
                                this);
                    }
                    break;
                }

                ipmiPayloadRes = (IpmiPayloadResponse) response;
                // A successful reply must carry exactly ianaIdBytesLen + 18 additional data bytes.
                // Any other length reports a PluginOperationFailedException and sends no further
                // request, so the later phases never run and nodeCaps is not delivered.
                if (ipmiPayloadRes.getAddDataLength() != (ianaIdBytesLen + 18)) {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                    PluginOperationFailedException ex = new PluginOperationFailedException("Additional data result unexpected!");
                    externalEventHandler.handleEvent(null, ex);
                    break;
                }

                nm20Commands.setIsNmSupportsThermalStats(true);
                debugPrint("NM supports thermal!");
                nodeCaps.addCapability(NodeCapabilityType.THERMAL);
                
                //check MEMPWR
                phaseIndex = 3;
                nm20Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger,
                        (byte) 2,
                        this);
                break;
            }
            case 1: {
                // A failed sensor read only means no thermal through IPMI; the chain still goes on
                // to memory power.
                if (e != null) {
                    phaseIndex = 3;
                    //query memory capability           
                    nm20Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger,
                            (byte) 2,
                            this);
                    break;
                }
                Integer thermalValue = (Integer) response;

                // For example, a reading of 45 adds THERMAL, while 0, 100 or 120 do not; either
                // way the chain continues.
                if (validMin < thermalValue && thermalValue < validMax) { // valid read
                    nodeCaps.addCapability(NodeCapabilityType.THERMAL); // thermal is supported thru IPMI
                }
                //check MEMPWR
                phaseIndex = 3;
                nm20Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger,
                        (byte) 2,
                        this);
            }
            break;

            case 3: {
                // A failed memory power query is passed over: no MEM_POWER capabilities are added,
                // and the chain moves on to the boot time policy query.
                if (e != null) {
                    phaseIndex = 4; // get boot time policy capability
                    byte bootTimePolicy = 4;
                    nm20Commands.getNodeManagerCapabilities(bootTimePolicy, this);
                    break;
                }
                ipmiPayloadRes = (IpmiPayloadResponse) response;
                if (ipmiPayloadRes.getAddDataLength() != (ianaIdBytesLen + 18)) {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                    PluginOperationFailedException ex = new PluginOperationFailedException("Additional data result unexpected!");
                    externalEventHandler.handleEvent(null, ex);
                    break;
                }
                debugPrint("NM supports memory power!");
                // Memory power and memory power limiting are added together from one successful
                // reply.
                nodeCaps.addCapability(NodeCapabilityType.MEM_POWER);
                nodeCaps.addCapability(NodeCapabilityType.MEM_PWR_LIMIT);

                phaseIndex = 4; // get boot time policy capability
                byte bootTimePolicy = 4;
                nm20Commands.getNodeManagerCapabilities(bootTimePolicy, this);
                break;
            }

            // A successful boot time policy reply adds CORE_CONFIGURATION. On error it is left
            // out, and phaseIndex moves from 4 to 5 for the query labelled CPWR (byte 1).
            case 4: {
                if (e != null) {
                    phaseIndex++;
                    //check CPWR
                    nm20Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger,
                            (byte) 1,
                            this);
                    break;
                }
                ipmiPayloadRes = (IpmiPayloadResponse) response;
                if (ipmiPayloadRes.getAddDataLength() != (ianaIdBytesLen + 18)) {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                    e = new PluginOperationFailedException("Additional data result unexpected!");
                    externalEventHandler.handleEvent(null, e);
                    break;
                }
                nodeCaps.addCapability(NodeCapabilityType.CORE_CONFIGURATION);

                phaseIndex++;
                nm20Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger,
                        (byte) 1,
                        this);
                break;

            }

            // In-band capabilities are merged before the error check, so they are added whether
            // the CPU power query worked or failed, but only when all four in-band settings are
            // non-empty and an in-band command exists.
            case 5: {

                //handle capability returned from inband command 
                if (node.inbandAddress.length() > 0
                        && node.inbandUser.length() > 0
                        && node.inbandPassword.length() > 0
                        && node.inbandOsType.length() > 0
                        && node.inbandCommand != null) {
                    nodeCaps.addCapabilities(node.inbandCommand.getNodeCapabilities());

                }
                // A CPU power failure is only logged as a warning, and the chain still goes on to
                // the system health query in phase 6.
                if (e != null) {
                    PluginLogger.warn(" Query CPU power capability failed with " + e.toString());
                    //query system health
                    phaseIndex++;
                    nm20Commands.getIpmiInstance().getRMMSystemHealth(this);
                    break;
                }
                ipmiPayloadRes = (IpmiPayloadResponse) response;
                if (ipmiPayloadRes.getAddDataLength() != (ianaIdBytesLen + 18)) {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                    PluginOperationFailedException ex = new PluginOperationFailedException("Additional data result unexpected!");
                    externalEventHandler.handleEvent(null, ex);
                    break;
                }
                debugPrint("NM supports CPU power!");
                nodeCaps.addCapability(NodeCapabilityType.CPU_POWER);
                nodeCaps.addCapability(NodeCapabilityType.CPU_PWR_LIMIT);
                //query system health
                phaseIndex = 6;
                nm20Commands.getIpmiInstance().getRMMSystemHealth(this);
                break;
            }
            case 6: {
                if (e != null) {
                    PluginLogger.debug("query system health data failed with exception: " + e.toString());
                } else {
                    // Health support is added only for a reply of at least two bytes whose first
                    // byte is 0: {0, 5} adds it, while {0} or {1, 5} do not.
                    byte[] data = (byte[]) response;
                    if (data.length > 1) {
                        if (data[0] == 0) {
                            nodeCaps.addCapability(NodeCapabilityType.MONITORING_HEALTH_CAPABILITY);
                        }
                    }
                }
                // Ends the chain: nodeCaps is reported with a null error even when the health
                // query failed, so a health error never fails the whole capability request.
                externalEventHandler.handleEvent(nodeCaps, null);
                break;
            }

        }
        return 0;
    }
}
