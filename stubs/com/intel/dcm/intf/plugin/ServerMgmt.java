// Stand-in for the host's plug-in API: a managed server (this plug-in makes none).
package com.intel.dcm.intf.plugin;

public interface ServerMgmt {
}
