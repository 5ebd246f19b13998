// Stand-in for the Node Manager command library: the policy trigger types of NM requests.
package ni.nmlib;

public class Nm15IpmiPayloadRequest {
    private Nm15IpmiPayloadRequest() {}

    public static final byte noPolicyTrigger = 0;
    public static final byte inletThermalTrigger = 1;
}
