// Stand-in for the host's plug-in API: a node could not be set up.
package com.intel.dcm.intf.plugin.helpers.pluginexceptions;

public class PluginInitializationException extends Exception {
    public PluginInitializationException() {
    }

    public PluginInitializationException(String message) {
        super(message);
    }
}
