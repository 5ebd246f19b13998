// Stand-in for the inband library: an SSH login into the node's OS (over ni.ssh2lib); while logged
// in, the node's CPU utilisation can be monitored.
package ni.inband;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.InbandOSType;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;

import java.io.IOException;

import ni.ssh2lib.SSH2Impl;
import ni.ssh2lib.SSH2Instance;
import ni.ssh2lib.SSH2ResponseListener;

public class InbandCommandInstance {
    private static final SSH2Instance ssh2 = new SSH2Instance();
    private final SSH2Impl session = ssh2.createImplement();
    private final InbandOSType osType;
    private final String address, user, password;
    private int port = 22;

    private InbandCommandInstance(InbandOSType osType, String address, String user, String password) {
        this.osType = osType;
        this.address = address;
        this.user = user;
        this.password = password;
        ssh2.setInstance(session, false);
    }

    public static InbandCommandInstance createInstance(InbandOSType osType, String address, String user, String password) {
        return new InbandCommandInstance(osType, address, user, password);
    }

    public void setPort(String port) {
        this.port = Integer.parseInt(port);
    }

    /** Logs in; the outcome goes to the handler only when report is set, else to the log. */
    public void connect(NodeCommEventHandler nceh, boolean report) {
        SSH2ResponseListener listener = (response, ctx) -> {
            if (ctx.error != null) {
                PluginLogger.error("Inband login to " + osType.value() + " at " + address + ":" + port + " failed: " + ctx.error.getMessage());
            } else {
                PluginLogger.info("Inband login to " + osType.value() + " at " + address + ":" + port);
            }
            if (report) {
                nceh.handleEvent(ctx.error == null, ctx.error == null ? null : new PluginCommunicationException(ctx.error.getMessage()));
            }
        };
        try {
            session.asynConnect(address, port, user, password, false, listener, null);
        } catch (IOException e) {
            PluginLogger.error("Inband login failed: " + e.getMessage());
        }
    }

    public void disconnect(NodeCommEventHandler nceh, boolean report) {
        session.asynDisconnect((response, ctx) -> {
            if (report) {
                nceh.handleEvent(true, null);
            }
        }, null);
    }

    public NodeCapabilities getNodeCapabilities() {
        NodeCapabilities caps = new NodeCapabilities();
        if (session.isConnected()) {
            caps.addCapability(NodeCapabilityType.MONITORING_NODE_CPU_UTIL);
        }
        return caps;
    }
}
