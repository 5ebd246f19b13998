// Stand-in for the NM 1.5 plug-in's handler base: one job's chain of requests, each reply coming
// back through handleEvent, the result going to the caller's handler.
package nm15plugin;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import ni.ipmilib.IpmiInstance;
import ni.nmlib.Nm15Commands;

public abstract class Nm15HandlerBase implements NodeCommEventHandler {
    protected static final int ianaIdBytesLen = 3;
    protected NodeCommEventHandler externalEventHandler;
    protected Nm15Commands nm15Commands;
    protected IpmiInstance ipmiInterface;
    protected int phaseIndex;

    public Nm15HandlerBase(NodeCommEventHandler eventHandler, Nm15Commands commands) {
        externalEventHandler = eventHandler;
        nm15Commands = commands;
        ipmiInterface = commands.getIpmiInstance();
    }

    protected void debugPrint(String msg) {
        PluginLogger.debug(msg);
    }
}
