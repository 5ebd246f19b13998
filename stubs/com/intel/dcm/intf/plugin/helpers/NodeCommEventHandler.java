// Stand-in for the host's plug-in API: the callback that every job's result or exception reaches.
package com.intel.dcm.intf.plugin.helpers;

public interface NodeCommEventHandler {
    int handleEvent(Object event, Throwable e);
}
