// Stand-in for the host's plug-in API: one option of a property in the plug-in's schema.
package com.intel.dcm.intf.plugin.helpers;

public class Option {
    public OptionType type;
    public String value;

    public Option(OptionType type, String value) {
        this.type = type;
        this.value = value;
    }

    public String toString() {
        return type + "=" + value;
    }
}
