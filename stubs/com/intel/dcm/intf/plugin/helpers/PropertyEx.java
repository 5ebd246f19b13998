// Stand-in for the host's plug-in API: one property of the plug-in's schema.
package com.intel.dcm.intf.plugin.helpers;

import java.util.Arrays;

public class PropertyEx {
    public String name;
    public Option[] options;

    public PropertyEx(String name, Option... options) {
        this.name = name;
        this.options = options;
    }

    public String toString() {
        return name + Arrays.toString(options);
    }
}
