// Stand-in for the NM 1.5 plug-in's power draw range handler: reads the domain's NM capabilities
// and hands on {minimum, maximum} power draw in watts.
package nm15plugin;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm15Commands;
import ni.nmlib.Nm15IpmiPayloadRequest;

public class Nm15GetNodePowerDrawRangeHandler extends Nm15HandlerBase {
    private final byte domainId;

    public Nm15GetNodePowerDrawRangeHandler(NodeCommEventHandler eventHandler, Nm15Commands commands, byte domainId) {
        super(eventHandler, commands);
        this.domainId = domainId;
    }

    public int start() {
        nm15Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, domainId, this);
        return 0;
    }

    @Override
    public int handleEvent(Object event, Throwable e) {
        if (e != null) {
            externalEventHandler.handleEvent(null, e);
            return 0;
        }
        IpmiPayloadResponse res = (IpmiPayloadResponse) event;
        if (res.getAddDataLength() != ianaIdBytesLen + 18) {
            externalEventHandler.handleEvent(null, new PluginOperationFailedException("Additional data result unexpected!"));
            return 0;
        }
        byte[] data = res.getAddData();
        int max = ByteArrayUtil.int2FromByteArrayLsbFirst(data, ianaIdBytesLen + 1);
        int min = ByteArrayUtil.int2FromByteArrayLsbFirst(data, ianaIdBytesLen + 3);
        externalEventHandler.handleEvent(new int[] {min, max}, null);
        return 0;
    }
}
