// Stand-in for the host's plug-in API: a set of capabilities.
package com.intel.dcm.intf.plugin.helpers;

import java.util.EnumSet;

public class NodeCapabilities {
    private final EnumSet<NodeCapabilityType> caps = EnumSet.noneOf(NodeCapabilityType.class);

    public void addCapability(NodeCapabilityType type) {
        caps.add(type);
    }

    public void addCapabilities(NodeCapabilities other) {
        caps.addAll(other.caps);
    }

    public boolean isCapabilitySupported(NodeCapabilityType type) {
        return caps.contains(type);
    }

    public String toString() {
        return caps.toString();
    }
}
