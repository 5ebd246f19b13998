// Stand-in for the host's plug-in API: the node refused or failed an operation; carries the completion code the node gave.
package com.intel.dcm.intf.plugin.helpers.pluginexceptions;

public class PluginOperationFailedException extends Exception {
    private PluginOperationFailureReason reason = PluginOperationFailureReason.UNKNOWN;
    private byte completionCode;

    public PluginOperationFailedException(String message) {
        super(message);
    }

    public PluginOperationFailedException(String message, PluginOperationFailureReason reason) {
        super(message);
        this.reason = reason;
    }

    public PluginOperationFailedException(String message, byte completionCode) {
        super(message);
        this.completionCode = completionCode;
    }

    public PluginOperationFailureReason getOperationFailureReason() {
        return reason;
    }

    public byte getOperationFailureCompletionCode() {
        return completionCode;
    }
}
