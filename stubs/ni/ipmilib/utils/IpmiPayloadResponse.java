// Stand-in for the IPMI library's reply to a Node Manager request: the reply data from the IANA id on.
package ni.ipmilib.utils;

public class IpmiPayloadResponse {
    private final byte[] addData;

    public IpmiPayloadResponse(byte[] addData) {
        this.addData = addData;
    }

    public byte[] getAddData() {
        return addData;
    }

    public int getAddDataLength() {
        return addData.length;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("IpmiPayloadResponse[");
        for (byte b : addData) {
            sb.append(String.format(" %02X", b));
        }
        return sb.append(" ]").toString();
    }
}
