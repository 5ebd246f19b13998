// Stand-in for the host's plug-in API: the node did not answer.
package com.intel.dcm.intf.plugin.helpers.pluginexceptions;

public class PluginCommunicationException extends Exception {
    public PluginCommunicationException() {
    }

    public PluginCommunicationException(String message) {
        super(message);
    }
}
