// Stand-in for the IPMI library's byte helpers: unsigned fields, multi-byte ones LSB first.
package ni.ipmilib.utils;

public class ByteArrayUtil {
    private ByteArrayUtil() {}

    public static int int1FromByteArray(byte[] data, int offset) {
        return data[offset] & 0xFF;
    }

    public static int int2FromByteArrayLsbFirst(byte[] data, int offset) {
        return int1FromByteArray(data, offset) | int1FromByteArray(data, offset + 1) << 8;
    }

    public static int intFromByteArrayLsbFirst(byte[] data, int offset) {
        return int2FromByteArrayLsbFirst(data, offset) | int2FromByteArrayLsbFirst(data, offset + 2) << 16;
    }
}
