/*
 * Static helpers for the protocol code: hex text of byte arrays for logs, and big-endian reads of
 * 16-bit and 32-bit values at an offset.
 */
package pax.ecr.protocol.api;

public class ByteUtils {
    private final static char[] hexDigits = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    public static String toHex(byte[] raw) {
        if (raw == null) {
            return null;
        }

        StringBuilder hex = new StringBuilder(2 * raw.length);
        for (byte b : raw) {
            hex.append(hexDigits[(b & 0xF0) >>> 4])
                    .append(hexDigits[b & 0x0F]);
        }

        return hex.toString();
    }

    public static int readInt(byte[] b, int offset) {
        return (((b[offset + 0] << 24) & 0xff000000) |
                ((b[offset + 1] << 16) & 0x00ff0000) |
                ((b[offset + 2] << 8) & 0x0000ff00) |
                ((b[offset + 3]) & 0x000000ff));
    }

    public static short readShort(byte[] b, int offset) {
        // Big-endian: bytes 0x03 0xE8 give 1000. The masks keep the sign of the low byte from
        // spreading into the high bits.
        return (short) (((b[offset] << 8) & 0xff00) |
                (b[offset + 1] & 0x00ff));
    }
}
