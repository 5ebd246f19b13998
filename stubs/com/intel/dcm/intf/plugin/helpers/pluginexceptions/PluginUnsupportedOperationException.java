// Stand-in for the host's plug-in API: the node or plug-in cannot do this.
package com.intel.dcm.intf.plugin.helpers.pluginexceptions;

public class PluginUnsupportedOperationException extends PluginIllegalArgumentException {
    public PluginUnsupportedOperationException() {
    }

    public PluginUnsupportedOperationException(String message) {
        super(message);
    }
}
