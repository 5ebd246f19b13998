// Stand-in for the host's plug-in API: the kinds of option a property can carry.
package com.intel.dcm.intf.plugin.helpers;

public enum OptionType {
    MANDATORY, UNIQUE, DEFAULT, HIDDEN, ACCESS_MODE, SELECTION, INTERNAL;
}
