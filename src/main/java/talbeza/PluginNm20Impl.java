/*
 * Plugin for a node-management command set that builds on the inherited version 1.5 plugin and
 * swaps in Nm20Commands. Each public operation checks its event handler, maps the requested
 * StatisticsDomainId to a domain byte where needed, then builds a handler object and calls
 * start(). Results reach the caller through the NodeCommEventHandler, not through return values.
 * connect() sets up the IPMI session and an optional in-band SSH command, and the later calls use
 * the shared nmCommands. getNodeCapabilities() may create an SSH command object when the
 * manufacturer ID matches, and getHealthData() then adds that channel's result to the IPMI health
 * result.
 */
package talbeza;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.Component;
import com.intel.dcm.intf.plugin.helpers.ComponentFaultHelper;
import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.EntityHealthData;
import com.intel.dcm.intf.plugin.helpers.InbandOSType;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.SamplingPeriod;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ni.inband.InbandCommandInstance;
import ni.nmlib.Nm20Commands;
import ni.ssh2lib.SSH2ResponseListener;
import ni.ssh2lib.SSH2TransmitCtx;
import ni.util.MergeHealthDataHandler;

import nm15plugin.Nm15GetNodePowerDrawRangeHandler;
import nm15plugin.PluginNm15Impl;

public class PluginNm20Impl extends PluginNm15Impl {

    /**
     * Compared with the manufacturer ID the IPMI instance reports in getNodeCapabilities; a match
     * turns on the extra SSH channel used for health data.
     */
    public static final int HUAWEI_MANUFACTURE_ID = 0x7db;
    /**
     * Stays null until getNodeCapabilities sees the matching manufacturer ID, and each such call
     * replaces it with a new object; getHealthData checks both for null and for a live connection
     * before using it.
     */
    protected HuaweiServerSSHCommand hwSSH = null;

    /**
     * Replaces the inherited command set with Nm20Commands; the casts to Nm20Commands throughout
     * this class rely on this assignment.
     */
    public PluginNm20Impl() {
        nmCommands = new Nm20Commands();
    }

    /**
     * The steps run in a fixed order: IPMI transport init, then IPMI authentication, then the
     * optional in-band SSH connection, and last the connect handler, which runs only after the
     * credentials are in place.
     */
    public void connect(NodeCommEventHandler nceh) 
        throws PluginIllegalArgumentException, PluginInitializationException {

        if (nceh == null) {
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
        }

        // The transport is set up only when the command set reports no connection, so calling
        // connect again on a live session skips init and timeout setup and only redoes
        // authentication.
        if (nmCommands.getConnectionState() == false) {
            try {
                nmCommands.getIpmiInstance().init(super.bmcIp, RMCP_PORT);
                nmCommands.getIpmiInstance().setTimeout(this.timeout);

            }
            catch (PluginInitializationException e) {
                throw e;
            }
        }

        try {
            // "AUTO" uses the overload without a cipher suite; one of the listed numeric IDs is
            // parsed and passed as an int. Any other text, such as "5", throws before any in-band
            // or handler work starts.
            if (ipmiCipherSuite.equalsIgnoreCase("AUTO")) {
                nmCommands.getIpmiInstance().setAuthenticationParams(this.bmcIp, this.userName, this.password, this.bmcKey);
            } else if (ipmiCipherSuite.equalsIgnoreCase("0") || ipmiCipherSuite.equalsIgnoreCase("1") || 
                        ipmiCipherSuite.equalsIgnoreCase("2") || ipmiCipherSuite.equalsIgnoreCase("3") ||
                        ipmiCipherSuite.equalsIgnoreCase("17")) {
                nmCommands.getIpmiInstance().setAuthenticationParams(this.bmcIp, this.userName, this.password, this.bmcKey, Integer.parseInt(ipmiCipherSuite));
            } else {
                throw new PluginIllegalArgumentException("Invalid ipmi sipher suite :" + ipmiCipherSuite);
            }
        }
        catch (PluginIllegalArgumentException e) {
            throw e;
        }

        // In-band setup runs only when address, user, password and OS type are all non-empty; if
        // any one is an empty string, this whole block is skipped and any existing in-band command
        // is left as it is.
        if (inbandAddress.length() > 0 && inbandUser.length() > 0 &&
                inbandPassword.length() > 0 && inbandOsType.length() > 0) {
            // The OS match ignores case, so "linux" selects LINUX; a string that matches none of
            // the four values keeps UNKNOW and is still passed to createInstance.
            InbandOSType osType = InbandOSType.UNKNOW;
            if (inbandOsType.equalsIgnoreCase(InbandOSType.WINDOWS.value())) {
                osType = InbandOSType.WINDOWS;
            } else if (inbandOsType.equalsIgnoreCase(InbandOSType.LINUX.value())) {
                osType = InbandOSType.LINUX;
            } else if (inbandOsType.equalsIgnoreCase(InbandOSType.XEN.value())) {
                osType = InbandOSType.XEN;
            } else if (inbandOsType.equalsIgnoreCase(InbandOSType.ESX.value())) {
                osType = InbandOSType.ESX;
            }
            // The previous in-band command is disconnected before the reference is overwritten, so
            // reconnecting does not leave the old instance attached.
            if (inbandCommand != null)
                inbandCommand.disconnect(nceh, false);
            // The port is set after creation and before connect, so the new instance connects on
            // the configured SSH port.
            inbandCommand = InbandCommandInstance.createInstance(osType, inbandAddress,
                    inbandUser, inbandPassword);
            inbandCommand.setPort(inbandSshPort);
            inbandCommand.connect(nceh, false);
        }

        // Started last, so the handler's result reaches nceh only after authentication params and
        // the in-band setup above are done.
        Nm20ConnectHandler nm20ConnectHandler = new Nm20ConnectHandler(nceh, nmCommands);
        nm20ConnectHandler.start();
    }

    public void getNodeSysInfo(NodeCommEventHandler nceh) 
        throws PluginIllegalArgumentException {

        if (nceh == null) {
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
        }

        Nm20GetSysInfoHandler nm20GetSysInfoHandler = new Nm20GetSysInfoHandler(nceh, nmCommands);
        nm20GetSysInfoHandler.start();
    }

    /**
     * The form without a domain always targets ENTIRE_PLATFORM through the Ex variant.
     */
    public void setNodePowerControlPolicy(NodeCommEventHandler nceh, ControlPolicy cp) 
        throws PluginIllegalArgumentException {
        this.setNodePowerControlPolicyEx(nceh, cp, StatisticsDomainId.ENTIRE_PLATFORM);
    }

    /**
     * Function allows to set a power control policy on the node for the given domain.
     *
     * @param nceh NodeCommEventHandler class object which allows to send 
     * event to caller callback. 
     * @param cp ControlPolicy class object
     * @param domainId The statistics domain the policy applies to
     */

    public void setNodePowerControlPolicyEx(NodeCommEventHandler nceh, ControlPolicy cp,
            StatisticsDomainId domainId) throws PluginIllegalArgumentException {

        if (nceh == null) {
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
        }

        // Only ENTIRE_PLATFORM, CPU and MEMORY map to a domain byte; any other domain is reported
        // to nceh as unsupported, and the method returns without sending anything.
        byte val;
        switch (domainId) {
            case ENTIRE_PLATFORM:
                val = domainId_0;
                break;
            case CPU:
                val = domainId_1;
                break;
            case MEMORY:
                val = domainId_2;
                break;
            default:
                unSupportFunction(nceh);
                return;
        }

        // Unlike the other handlers, this one gets the plugin itself rather than the command set,
        // so it can reach plugin state through it.
        Nm20SetNodePowerControlPolicyHandler nm20SetNodeControlPolicyHandler = new Nm20SetNodePowerControlPolicyHandler(cp, val, nceh, this);
        nm20SetNodeControlPolicyHandler.start();
    }

    /**
     * Delegates with ENTIRE_PLATFORM, the same default the other wrappers without a domain use.
     */
    public void removeNodePowerControlPolicy(NodeCommEventHandler nceh) 
        throws PluginIllegalArgumentException {
        this.removeNodePowerControlPolicyEx(nceh, StatisticsDomainId.ENTIRE_PLATFORM);
    }

    public void removeNodePowerControlPolicyEx(NodeCommEventHandler nceh, 
            StatisticsDomainId domainId) throws PluginIllegalArgumentException {

        if (nceh == null) {
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
        }

        byte val;
        switch (domainId) {
            case ENTIRE_PLATFORM:
                val = domainId_0;
                break;
            case CPU:
                val = domainId_1;
                break;
            case MEMORY:
                val = domainId_2;
                break;
            default:
                unSupportFunction(nceh);
                return;
        }

        Nm20RemoveNodePowerControlPolicyHandler nm20RemoveNodeControlPolicyHandler = new Nm20RemoveNodePowerControlPolicyHandler(nceh, (Nm20Commands) nmCommands, val);
        nm20RemoveNodeControlPolicyHandler.start();
    }

    /**
     * Reports an unsupported operation as an event with a null result instead of throwing; it
     * throws only if nceh itself is null.
     */
    private void unSupportFunction(NodeCommEventHandler nceh) throws PluginIllegalArgumentException{
        if (nceh == null) {
            throw new PluginIllegalArgumentException();
        }
        nceh.handleEvent(null, new PluginUnsupportedOperationException());
    }

    /**
     * Delegates with ENTIRE_PLATFORM so that callers without a domain measure the whole platform.
     */
    public void getNodePowerMeasurement(NodeCommEventHandler nceh) 
        throws PluginIllegalArgumentException {
        this.getNodePowerMeasurementEx(nceh, StatisticsDomainId.ENTIRE_PLATFORM);
    }

    public void getNodePowerMeasurementEx(NodeCommEventHandler nceh, 
            StatisticsDomainId domainId) throws PluginIllegalArgumentException {

        if (nceh == null) {
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
        }

        byte val;
        switch (domainId) {
            case ENTIRE_PLATFORM:
                val = domainId_0;
                break;
            case CPU:
                val = domainId_1;
                break;
            case MEMORY:
                val = domainId_2;
                break;
            default:
                unSupportFunction(nceh);
                return;
        }

        // The domain byte chosen above selects which domain's power reading the handler asks for.
        Nm20GetPowerMeasurementHandler nm20GetPowerMeasurementHandler = new Nm20GetPowerMeasurementHandler(val, nceh, (Nm20Commands) nmCommands);
        nm20GetPowerMeasurementHandler.start();
    }
    
    public void getAvailablePowerSamplingPeriods(NodeCommEventHandler nceh) 
        throws PluginIllegalArgumentException {
        this.getAvailablePowerSamplingPeriodsEx(nceh, StatisticsDomainId.ENTIRE_PLATFORM);
    }

    public void getAvailablePowerSamplingPeriodsEx(NodeCommEventHandler nceh, 
            StatisticsDomainId domainId) throws PluginIllegalArgumentException {

        if (nceh == null) {
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
        }

        byte val;
        switch (domainId) {
            case ENTIRE_PLATFORM:
                val = domainId_0;
                break;
            case CPU:
                val = domainId_1;
                break;
            case MEMORY:
                val = domainId_2;
                break;
            // INBAND is answered locally with no node request: a single period range of 1 to 3600
            // is reported to nceh right away.
            case INBAND:
                SamplingPeriod[] samplingPeriods = new SamplingPeriod[1];
                samplingPeriods[0] = new SamplingPeriod();
                samplingPeriods[0].minVal = 1;
                samplingPeriods[0].maxVal = 3600;
                nceh.handleEvent(samplingPeriods, null);
                return;
            default:
                unSupportFunction(nceh);
                return;
        }

        Nm20GetPowerSamplingPeriodHandler nm20GetPowerSamplingPeriodHandler = new Nm20GetPowerSamplingPeriodHandler(val, nceh, (Nm20Commands) nmCommands);
        nm20GetPowerSamplingPeriodHandler.start();
    }

    public void setPowerSamplingPeriodEx(NodeCommEventHandler nceh, int samplingPeriod, 
            StatisticsDomainId domainId) throws PluginIllegalArgumentException {

        if (nceh == null) {
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
        }

        byte val;
        switch (domainId) {
            case ENTIRE_PLATFORM:
                val = domainId_0;
                break;
            case CPU:
                val = domainId_1;
                break;
            case MEMORY:
                val = domainId_2;
                break;
            // For INBAND the request is acknowledged with true and nothing is sent; the
            // samplingPeriod argument is ignored in this branch.
            case INBAND:
                nceh.handleEvent(true, null);
                return;
            default:
                unSupportFunction(nceh);
                return;
        }

        // The sampling period is passed as given; this method does no range check on it.
        Nm20SetPowerSamplingPeriodHandler nm20SetPowerSamplingPeriodHandler = new Nm20SetPowerSamplingPeriodHandler(samplingPeriod, val, nceh, (Nm20Commands) nmCommands);
        nm20SetPowerSamplingPeriodHandler.start();
    }

    /**
     * Delegates with ENTIRE_PLATFORM; unlike the get and set variants, the remove variant has no
     * INBAND case, so INBAND here goes to unSupportFunction.
     */
    public void removePowerSamplingPeriod(NodeCommEventHandler nceh) 
        throws PluginIllegalArgumentException {
        this.removePowerSamplingPeriodEx(nceh, StatisticsDomainId.ENTIRE_PLATFORM);
    }

    public void removePowerSamplingPeriodEx(NodeCommEventHandler nceh, 
            StatisticsDomainId domainId) throws PluginIllegalArgumentException {

        if (nceh == null) {
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
        }

        byte val;
        switch (domainId) {
            case ENTIRE_PLATFORM:
                val = domainId_0;
                break;
            case CPU:
                val = domainId_1;
                break;
            case MEMORY:
                val = domainId_2;
                break;
            default:
                unSupportFunction(nceh);
                return;
        }

        Nm20RemovePowerSamplingPeriodHandler nm20RemovePowerSamplingPeriodHandler = new Nm20RemovePowerSamplingPeriodHandler(val, nceh, (Nm20Commands) nmCommands);
        nm20RemovePowerSamplingPeriodHandler.start();
    }

    /**
     * A null handler is rejected with PluginIllegalArgumentException here, where most other
     * methods throw PluginUnsupportedOperationException.
     */
    public void getNodeCapabilities(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {

        if (nceh == null) {
            throw new PluginIllegalArgumentException("event handler is null");
        }
        // The manufacturer ID comes from the IPMI instance, so this branch depends on a connection
        // already made by connect.
        if (nmCommands.getIpmiInstance().getManufacturerId() == HUAWEI_MANUFACTURE_ID) {
            this.hwSSH = new HuaweiServerSSHCommand();
            // The SSH session reuses the BMC address and IPMI credentials; no separate SSH
            // settings are used.
            this.hwSSH.address = super.bmcIp;
            this.hwSSH.user = super.userName;
            this.hwSSH.password = super.password;
            // The listener gets the plugin and starts on its own; it is started before the
            // capabilities handler below.
            HuaweiServerSSHListener hwListener = new HuaweiServerSSHListener(this);
            hwListener.start();
        }
        // The capabilities handler also gets the plugin, so the two handlers started here share
        // the same plugin object.
        Nm20GetNodeCapabilitiesHandler nm20GetNodeCapabilitiesHandler = new Nm20GetNodeCapabilitiesHandler(this, nceh, (Nm20Commands) nmCommands);
        nm20GetNodeCapabilitiesHandler.start();
    }

    public void clearAllNodePowerControlPolicies(NodeCommEventHandler nceh) 
        throws PluginIllegalArgumentException {

        if (nceh == null) {
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
        }

        Nm20ClearAllNodeManagerPoliciesHandler nm20ClearAllNodeManagerPoliciesHandler = new Nm20ClearAllNodeManagerPoliciesHandler(nceh, 
                nmCommands);
        nm20ClearAllNodeManagerPoliciesHandler.start();
    }

    /**
     * The core number arrives as an int but is sent as one byte, hence the range check below.
     */
    public void disableCore(int disableCoreNumber, NodeCommEventHandler nceh) 
        throws PluginIllegalArgumentException {

        if (nceh == null) {
            throw new PluginIllegalArgumentException("The NodeCommEventHandler is null");
        }

        // 0 to 127 is exactly the range that fits a signed byte, so the cast keeps the value: 127
        // stays 127, while 128 would wrap to -128 and is therefore rejected here.
        if (disableCoreNumber < 0 || disableCoreNumber > 127) {
            throw new PluginIllegalArgumentException("incorrect core number to disable");
        }

        Nm20DisableCoreHandler nm20DisableCoreHandler = new Nm20DisableCoreHandler(nceh, (Nm20Commands)nmCommands, (byte)disableCoreNumber);
        nm20DisableCoreHandler.start();
    }

    public void getNodeOutletThermalMeasurement(NodeCommEventHandler nceh) 
        throws PluginIllegalArgumentException {

        if (nceh == null) {
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
        }

        Nm20GetNodeOutletThermalMeasurementHandler nm20GetNodeOutletThermalMeasurementHandler = new Nm20GetNodeOutletThermalMeasurementHandler(nceh, 
                (Nm20Commands) nmCommands);
        nm20GetNodeOutletThermalMeasurementHandler.start();
    }

    public void getNodeAirflowMeasurement(NodeCommEventHandler nceh) 
        throws PluginIllegalArgumentException {

        if (nceh == null) {
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
        }

        Nm20GetAirflowMeasurementHandler nm20GetAirflowMeasurementHandler = new Nm20GetAirflowMeasurementHandler(nceh, 
                (Nm20Commands) nmCommands);
        nm20GetAirflowMeasurementHandler.start();
    }

    /**
     * Maps the domain the same way as the Ex methods, but reuses the version 1.5 power-draw
     * handler, which takes the uncast command set.
     */
    public void getNodePowerDrawRange(NodeCommEventHandler nceh, 
            StatisticsDomainId domainId) throws PluginIllegalArgumentException {

        if (nceh == null) {
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
        }

        byte val;
        switch (domainId) {
            case ENTIRE_PLATFORM:
                val = domainId_0;
                break;
            case CPU:
                val = domainId_1;
                break;
            case MEMORY:
                val = domainId_2;
                break;
            default:
                unSupportFunction(nceh);
                return;
        }

        Nm15GetNodePowerDrawRangeHandler nm15GetNodePowerDrawRangeHandler = new Nm15GetNodePowerDrawRangeHandler(nceh, nmCommands, val);
        nm15GetNodePowerDrawRangeHandler.start();
    }

    public void getPSUPowerData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        if (nceh == null) {
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
        }

        Nm20GetPSUPowerHandler nm20GetPSUPowerHandler = new Nm20GetPSUPowerHandler(nceh, (Nm20Commands)nmCommands);
        nm20GetPSUPowerHandler.start();
    }

    /**
     * Function allows to subscribe for event from node.
     *
     * @param nceh NodeCommEventHandler class object which allows to send 
     * event to caller callback.
     * @param eventTypes specify events which plugin should
     * support for the specified node
     */

    @Override
    public void registerOnEvents(NodeCommEventHandler nceh, NodeCapabilityType[] eventTypes)
        throws PluginIllegalArgumentException {
        // When policy IDs are shifted, event registration is refused by throwing rather than
        // through nceh; a shift of 0 or less falls through to the inherited registration.
        if (nmCommands.policyIdShift > 0) {
            throw new PluginUnsupportedOperationException(
                    "Event is not supported when policy id is shifted");
        }
        super.registerOnEvents(nceh, eventTypes);
    }

    @Override
    public void getNodeThermalMeasurement(NodeCommEventHandler nceh) 
        throws PluginIllegalArgumentException {
        // The alternative thermal handler is used only when the policy ID shift is non-zero and
        // the command set reports thermal statistics support; otherwise the inherited measurement
        // path runs.
        if (nmCommands.policyIdShift != 0 && nmCommands.getIsNmSupportsThermalStats()) {
            Nm20GetGiThermalMeasurementHandler nm20GetGiThermalMeasurementHandler = new Nm20GetGiThermalMeasurementHandler(nceh, nmCommands);
            nm20GetGiThermalMeasurementHandler.start();
        } else {
            super.getNodeThermalMeasurement(nceh);
        }
    }

    @Override
    public void setThermalSamplingPeriod(NodeCommEventHandler nceh, int samplingPeriod) 
        throws PluginIllegalArgumentException {
        // The same test as in getNodeThermalMeasurement, so the read and set thermal paths always
        // pick the same implementation.
        if (nmCommands.policyIdShift != 0 && nmCommands.getIsNmSupportsThermalStats()) {
            Nm20SetGiThermalSamplingPeriodHandler nm20SetGiThermalSamplingPeriodHandler = new Nm20SetGiThermalSamplingPeriodHandler(samplingPeriod, nceh, nmCommands);
            nm20SetGiThermalSamplingPeriodHandler.start();
        } else {
            super.setThermalSamplingPeriod(nceh, samplingPeriod);
        }
    }
    
    public void getAllSensorData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        if (nceh == null) {
            throw new PluginIllegalArgumentException("event handler is null");
        }
        // The IPMI instance reports the SDR data to nceh itself; no handler object is created
        // here.
        nmCommands.getIpmiInstance().getSDRData(nceh);
    }

    public void getHealthData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        if (nceh == null) {
            throw new PluginIllegalArgumentException("event handler is null");
        }
        // The merge handler is told how many partial results to expect: 2 when the SSH session is
        // already connected (one from the IPMI health handler, one from the SSH command),
        // otherwise 1. The connection state is read once, so the count and the SSH branch agree.
        boolean sshConnected = this.hwSSH != null && this.hwSSH.isConnected();
        MergeHealthDataHandler handler = new MergeHealthDataHandler(nceh, sshConnected ? 2 : 1); 
        // The IPMI health handler writes into the merge handler, not straight to nceh, so its
        // result is counted as one of the expected parts.
        new Nm20GetHealthDataHandler(handler, (Nm20Commands)nmCommands).start();
        if (sshConnected) {
            // The context carries the plugin and the merge handler through the SSH transmit
            // context; the listener reads them back from ctx.userObj instead of capturing locals.
            HuaweiServerSSHCtx context = new HuaweiServerSSHCtx();
            try {
                context.node = this;
                context.callerCallback = handler;
                String cmd = "ipmcget -d health";
                this.hwSSH.executeCommand(cmd, new SSH2ResponseListener() {

                    public void onResponse(String response, SSH2TransmitCtx ctx) {
                        HuaweiServerSSHCtx context = (HuaweiServerSSHCtx)ctx.userObj;
                        NodeCommEventHandler callerCallback = context.callerCallback;
                        PluginNm20Impl node = (PluginNm20Impl)context.node;

                        // A transport error is sent on as a communication exception and parsing is
                        // skipped, so the merge handler still gets exactly one event from this
                        // branch.
                        if (ctx.error != null) {
                            PluginLogger.error("Node address:[" + node.hwSSH.address + "], Error occurs" + ctx.error.getMessage());
                            callerCallback.handleEvent(null, new PluginCommunicationException(ctx.error.getMessage()));
                            return;
                        }

                        try {
                            //process response
                            if (response.length() > 0) {
                                ArrayList<EntityHealthData> status = new ArrayList<EntityHealthData>();
                                // Matching runs on the lowercased response, so "2 Critical Events"
                                // becomes "2 critical events" and matches, giving ERROR; a
                                // response with neither phrase gives NORMAL with "OK".
                                Pattern pt = Pattern.compile("(major|critical)\\s+events");
                                Matcher m = pt.matcher(response.toLowerCase());
                                if (m.find() == true) {
                                    status.add(new EntityHealthData(Component.SYSTEM.name(), ComponentFaultHelper.HEALTHSTATUS.ERROR.name(), "Not OK"));
                                } else {
                                    status.add(new EntityHealthData(Component.SYSTEM.name(), ComponentFaultHelper.HEALTHSTATUS.NORMAL.name(), "OK"));
                                }
                                // A single SYSTEM entry is sent as a one-element array, and it
                                // becomes the SSH half of the merged health result.
                                callerCallback.handleEvent(status.toArray(new EntityHealthData[0]), null);
                            }
                            else {
                                // An empty response is logged and reported as an operation
                                // failure, since there is no text to classify.
                                PluginLogger.error("Node address:[" + node.hwSSH.address + "], MM910 system health response data:" + response);
                                callerCallback.handleEvent(null, 
                                        new PluginOperationFailedException("Can not get system health data, unknow reason"));
                            }
                        }
                        catch (Exception e) {
                            // Any exception during classification becomes an operation-failed
                            // event carrying the exception class and message, so the callback is
                            // still called exactly once.
                            PluginLogger.error("Node address:[" + node.hwSSH.address + "], " + "Can not get system health data, unknow reason, " + e.getClass() + ", " + e.getMessage()); 
                            callerCallback.handleEvent(null, 
                                    new PluginOperationFailedException("Can not get system health data, unknow reason, " + e.getClass() + ", " + e.getMessage()));
                        }
                    }
                }, context);
            }
            catch (Exception e) {
                // Failures raised while starting the SSH command go to the merge handler as a
                // communication exception, so it receives its second expected part as an error
                // instead of nothing.
                handler.handleEvent(null, new PluginCommunicationException(e.getMessage()));
            }
        }
    }
}
