// Stand-in for the host's plug-in API: a node's system information.
package com.intel.dcm.intf.plugin.helpers;

public class NodeSysInfo {
    public String nodeFirmwareVer;
    public String nodeDesc;
    public String deviceModel;
    public String deviceType;
    public String nodeMacAddress;
    public String nodePlatformId;
    public String assetTag;
    public String userDefinedTag;
    public String systemGuid;
    public String mngFirmwareType;
}
