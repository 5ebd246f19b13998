/*
 * Reads the minimum and maximum averaging period that a node manager domain supports and reports
 * them as a single sampling-period range. start sends one capabilities request for the stored
 * domain, with this object as the callback. handleEvent checks the reply length and parses fields
 * at fixed offsets past the IANA id. It sets a flag on the shared command object from the
 * limiting-scope byte, then passes the range or an error to the external handler.
 */
package talbeza;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.SamplingPeriod;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm15IpmiPayloadRequest;
import ni.nmlib.Nm20Commands;

import nm15plugin.Nm15HandlerBase;

public class Nm20GetPowerSamplingPeriodHandler extends Nm15HandlerBase
{
    private Nm20Commands nm20Commands;
    private byte domainId;

    public Nm20GetPowerSamplingPeriodHandler(byte domainId, NodeCommEventHandler eventHandler, Nm20Commands commands)
    {
        super(eventHandler, commands);
        nm20Commands = commands;
        this.domainId = domainId;
    }

    /**
     * Requests the node manager capabilities for the domain.
     *
     * @return 0
     */
    public int start()
    {
        nm20Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, domainId, this);

        return 0;
    }

    @Override
    public int handleEvent(Object response, Throwable e)
    {
        if (e != null)
        {
            // Transport errors are passed on unchanged, together with whatever response came with
            // them.
            externalEventHandler.handleEvent(response, e);
            return 0;
        }


        IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse) response;
        byte[] data = ipmiPayloadRes.getAddData();

        // The reply must be exactly the IANA id plus 18 bytes. The reads below reach byte
        // ianaIdBytesLen + 17, so any other length is rejected before parsing.
        if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen + 16 + 2)
        {
            debugPrint(ipmiPayloadRes.toString());
            debugPrint("Additional data result unexpected!");
            e = new PluginOperationFailedException("Additional data result unexpected!");
            externalEventHandler.handleEvent(null, e);
            return 0;
        }

        int offset = ianaIdBytesLen;

        // Skips 13 capability bytes to reach the two averaging-period fields, each two bytes long
        // and stored least-significant byte first.
        offset += 13;

        int minAvgPeriodSecs= ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);
                offset += 2;
        int maxAvgPeriodSecs= ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);
                offset += 2;
        int limitingScope = ByteArrayUtil.int1FromByteArray(data, offset);

        SamplingPeriod[] samplingPeriods = new SamplingPeriod[1];
        samplingPeriods[0] = new SamplingPeriod();
        samplingPeriods[0].minVal = minAvgPeriodSecs;
        samplingPeriods[0].maxVal = maxAvgPeriodSecs;

        // If bit 7 of the limiting-scope byte is clear, the pin flag on the command object becomes
        // true; if the bit is set, it becomes false. For example, 0x00 gives true and 0x81 gives
        // false.
        if( (limitingScope & 0x80) == 0 )
            nm20Commands.setPin(true);
        else
            nm20Commands.setPin(false);

        externalEventHandler.handleEvent(samplingPeriods, null);

        return 0;
    }

}
