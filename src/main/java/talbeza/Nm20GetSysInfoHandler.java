/*
 * Builds a NodeSysInfo record for a node by chaining asynchronous IPMI queries, each issued with
 * this object as the callback. start fills the fixed descriptive fields and the firmware version,
 * then requests the MAC address. Each handleEvent call stores the reply for the current phase,
 * advances phase and issues the next query. The order is MAC address, device model, product
 * serial, FRU asset tag, system GUID, RMM info. The record goes to the external handler after the
 * RMM step, whether that step succeeds or fails.
 */
package talbeza;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.nmlib.Nm15Commands;

import nm15plugin.Nm15HandlerBase;

public class Nm20GetSysInfoHandler extends Nm15HandlerBase
{
    protected NodeSysInfo nodeSysInfo;

    /**
     * The phase of the outstanding query. handleEvent reads it to decide how to interpret a reply,
     * so it must be set before each request is sent.
     */
    GetNodeSysInfoPhase phase;

    public Nm20GetSysInfoHandler(NodeCommEventHandler eventHandler, Nm15Commands commands)
    {
        super(eventHandler, commands);
    }

    public int start()
    {
        nodeSysInfo = new NodeSysInfo();
        byte[] firmwareVersion = nm15Commands.getIpmiInstance().getFirmwareVersion();

        // The major version is printed as a plain signed byte and the minor is padded to two
        // digits, so bytes {2, 5} give "2.05".
        nodeSysInfo.nodeFirmwareVer = firmwareVersion[0] + "." + String.format("%02d", firmwareVersion[1]);
        nodeSysInfo.nodeDesc = "Node Manager 2.0";
        nodeSysInfo.deviceModel = "Node Manager 2.0";
        nodeSysInfo.deviceType = "Server";

        phase = GetNodeSysInfoPhase.GET_MAC_ADDRESS;
        nm15Commands.getIpmiInstance().getMacAddress(this);
        return 0;
    }

    @Override
    public int handleEvent(Object response, Throwable e)
    {
        if (null != e)
        {
            PluginLogger.error("Fail to get sysinfo at phase " + phase.toString() + " with exception: " + e.getMessage());
            // An error during the final RMM query is not fatal: everything gathered so far is
            // delivered as a success. An error in any earlier phase aborts the chain with the
            // exception.
            if (phase == GetNodeSysInfoPhase.GET_RMM_INFO)
                externalEventHandler.handleEvent(nodeSysInfo, null);
            else
                externalEventHandler.handleEvent(null, e);

            return 0;
        }

        switch (phase)
        {
        case GET_MAC_ADDRESS:
            // A non-string reply makes the cast throw, and a null reply makes toUpperCase throw.
            // In either case the failure is reported and no further query is sent.
            try
            {
                nodeSysInfo.nodeMacAddress = (String) response;
                nodeSysInfo.nodePlatformId = nodeSysInfo.nodeMacAddress.toUpperCase();
            } catch (Exception e1)
            {
                PluginLogger.error("Convert Mac Address failed with exception: " + e1.getMessage());
                externalEventHandler.handleEvent(null, e1);
                return 0;
            }

            phase = GetNodeSysInfoPhase.GET_DEVICE_MODEL;
            nm15Commands.getIpmiInstance().getDeviceModel(this);

            break;

        case GET_DEVICE_MODEL:
            String model = (String) response;
            // A null or empty model leaves the fixed description unchanged. Otherwise the model is
            // stored on the command object and appended to the description, for example "Node
            // Manager 2.0 X".
            if (null != model && 0 < model.length())
            {
                nm15Commands.setModel(model);
                nodeSysInfo.deviceModel = nodeSysInfo.deviceModel + " " + model;
            }

            phase = GetNodeSysInfoPhase.GET_PRODUCT_SERIAL;
            nm15Commands.getIpmiInstance().getProductSerialNumber(this);

            break;

        case GET_PRODUCT_SERIAL:
            // The product serial reply is stored in assetTag, while the FRU asset tag fetched next
            // is stored in userDefinedTag.
            nodeSysInfo.assetTag = (String) response;

            phase = GetNodeSysInfoPhase.GET_USER_DEFINED_TAG;
            nm15Commands.getIpmiInstance().getFruProductAssetTag(this);

            break;

        case GET_USER_DEFINED_TAG:

            nodeSysInfo.userDefinedTag = (String) response;

            phase = GetNodeSysInfoPhase.GET_SYSTEM_GUID;
            nm15Commands.getIpmiInstance().getSystemGuid(this);

            break;

        case GET_SYSTEM_GUID:
            String systemGuid = (String) response;

            if ((null != systemGuid) && (0 < systemGuid.length()))
            {
                nodeSysInfo.systemGuid = systemGuid;
            }

            phase = GetNodeSysInfoPhase.GET_RMM_INFO;
            nm15Commands.getIpmiInstance().getRMMInfo(this);

            break;

        case GET_RMM_INFO:
            byte[] data = (byte[]) response;
            
            // Only a three-byte reply whose first byte is zero is examined, and a third byte of
            // 0x02 sets the management firmware type. Any other reply is still reported as
            // success, without that field.
            if (data != null && data.length == 3 && data[0] == 0)
            {              
                if (data[2] == 0x02) // Intel RMM4 Lite Installed
                    nodeSysInfo.mngFirmwareType = "RMM4 Lite";
                
                externalEventHandler.handleEvent(nodeSysInfo, null);
            }
            else
            {
                PluginLogger.trace("Fail to get RMM Info, maybe RMM is not installed");      
                externalEventHandler.handleEvent(nodeSysInfo, null);
            }
            
            break;

            case GET_BMC_ADDRESS:
                    // Compares the reported address with the command object's BMC IP, ignoring
                    // case. A different address marks the firmware type as RMM4 Lite.
                    String bmcString = (String) response;
                    
                    if (!bmcString.equalsIgnoreCase(nm15Commands.getBmcIp()))
                    {                            
                            nodeSysInfo.mngFirmwareType = "RMM4 Lite";             
                    }
                    
                    externalEventHandler.handleEvent(nodeSysInfo, null);
            break;

        // Reached when phase holds a value with no case above; it reports a failure instead of
        // continuing the chain.
        default:
            externalEventHandler.handleEvent(null, new PluginOperationFailedException("invalid get node sys info phase"));
            break;
        }

        return 0;
    }
}
