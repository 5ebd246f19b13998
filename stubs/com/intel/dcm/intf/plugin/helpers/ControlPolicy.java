// Stand-in for the host's plug-in API: a power limit.
package com.intel.dcm.intf.plugin.helpers;

public class ControlPolicy {
    private int limit;

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public boolean equals(Object o) {
        return o instanceof ControlPolicy && ((ControlPolicy) o).limit == limit;
    }

    public int hashCode() {
        return limit;
    }
}
