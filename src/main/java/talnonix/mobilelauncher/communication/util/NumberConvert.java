/*
 * Static helpers that decode little-endian integers, raw bytes and strings from a buffer at a byte
 * offset, encode values back into little-endian byte arrays, and render hex or decimal dumps.
 * Readers never check bounds, so a position or count past the end throws an index exception. Array
 * readers step through the buffer by the element width. Array writers concatenate single-value
 * encodings through a ByteArrayOutputStream. Strings use the platform default charset in both
 * directions.
 */
package talnonix.mobilelauncher.communication.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class NumberConvert {
    /**
     * Decodes exactly size bytes, so zero padding written by toBufferString stays in the result as
     * NUL characters.
     */
    public static String getString(byte[] buffer, int position, int size) {
        byte[] buf = getBuffer(buffer, position, size);
        String rtString = new String(buf);
        return rtString;
    }

    public static byte[] getBuffer(byte[] buffer, int position, int size) {
        // A size of zero gives an empty array; a negative size throws NegativeArraySizeException.
        byte rt[] = new byte[size];
        System.arraycopy(buffer, position, rt, 0, size);
        return rt;
    }

    public static int getUInt8(byte[] buffer, int position) {
        // The mask turns the signed Java byte into 0..255; for example, byte -1 (0xFF) becomes
        // 255.
        return buffer[position] & 0xff;
    }

    public static int[] getUInt8Array(byte[] buffer, int position, int count) {
        int[] rt = new int[count];
        for (int i = 0; i < count; i++) {
            rt[i] = getUInt8(buffer, position + i);
        }
        return rt;
    }

    public static int getInt8(byte[] buffer, int position) {
        // The byte is returned sign-extended, in -128..127.
        return buffer[position];
    }

    public static int[] getInt8Array(byte[] buffer, int position, int count) {
        int[] rt = new int[count];
        for (int i = 0; i < count; i++) {
            rt[i] = getInt8(buffer, position + i);
        }
        return rt;
    }

    public static int getUInt16(byte[] buffer, int position) {
        // Little-endian: the low byte is at position and the high byte at position+1, so bytes
        // 0x34,0x12 give 0x1234 = 4660.
        int rt = (buffer[position + 1] & 0xff) << 8 | (buffer[position] & 0xff);
        return rt;
    }

    public static int[] getUInt16Array(byte[] buffer, int position, int count) {
        int[] rt = new int[count];
        for (int i = 0; i < count; i++) {
            // Elements are two bytes apart, so count values span 2*count bytes from position.
            rt[i] = getUInt16(buffer, position + i * 2);
        }
        return rt;
    }

    public static int getInt16(byte[] buffer, int position) {
        // The bytes are swapped into big-endian order because readShort reads the high byte first.
        // The short result is sign-extended, so bytes 0xFF,0xFF give -1 where getUInt16 gives
        // 65535.
        byte[] arr = new byte[2];
        arr[0] = buffer[position + 1];
        arr[1] = buffer[position];
        short rt = 0;
        ByteArrayInputStream bStream = new ByteArrayInputStream(arr);
        DataInputStream oStream = new DataInputStream(bStream);
        try {
            rt = oStream.readShort();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rt;
    }

    public static int[] getInt16Array(byte[] buffer, int position, int count) {
        int[] rt = new int[count];
        for (int i = 0; i < count; i++) {
            rt[i] = getInt16(buffer, position + i * 2);
        }
        return rt;
    }

    public static long getUInt32(byte[] buffer, int position) {
        // The top byte is widened to long before the shift by 24, so a high byte of 0x80 or more
        // stays positive: bytes 0,0,0,0x80 give 2147483648.
        long rt = ((long) (buffer[position + 3] & 0xff)) << 24 | (buffer[position + 2] & 0xff) << 16
                | (buffer[position + 1] & 0xff) << 8 | (buffer[position] & 0xff);
        return rt;
    }

    public static long[] getUInt32Array(byte[] buffer, int position, int count) {
        long[] rt = new long[count];
        for (int i = 0; i < count; i++) {
            // Elements are four bytes apart.
            rt[i] = getUInt32(buffer, position + i * 4);
        }
        return rt;
    }

    public static long getInt32(byte[] buffer, int position) {
        byte[] arr = new byte[4];
        // Reversed into big-endian order for readInt. The signed int is then widened to long, so
        // 0xFF,0xFF,0xFF,0xFF gives -1, not 4294967295.
        arr[0] = buffer[position + 3];
        arr[1] = buffer[position + 2];
        arr[2] = buffer[position + 1];
        arr[3] = buffer[position + 0];
        long rt = 0;

        ByteArrayInputStream bStream = new ByteArrayInputStream(arr);
        DataInputStream oStream = new DataInputStream(bStream);
        try {
            rt = oStream.readInt();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rt;
    }

    public static long[] getInt32Array(byte[] buffer, int position, int count) {
        long[] rt = new long[count];
        for (int i = 0; i < count; i++) {
            rt[i] = getInt32(buffer, position + i * 4);
        }
        return rt;
    }

    /**
     * Each element contributes its low 8 bits, so the output length equals value.length.
     * write(byte[]) is inherited from OutputStream and declares IOException, hence the catch.
     */
    public static byte[] toBufferUInt8(int[] value) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        for (int i = 0; i < value.length; i++) {
            try {
                outStream.write(toBufferUInt8(value[i]));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return outStream.toByteArray();
    }

    public static byte[] toBufferInt8(int[] value) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        for (int i = 0; i < value.length; i++) {
            try {
                outStream.write(toBufferInt8(value[i]));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return outStream.toByteArray();
    }

    /**
     * Two bytes per element, low byte first; bits above 16 are dropped, so 65536 encodes as 0,0.
     */
    public static byte[] toBufferUInt16(int[] value) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        for (int i = 0; i < value.length; i++) {
            try {
                outStream.write(toBufferUInt16(value[i]));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return outStream.toByteArray();
    }

    public static byte[] toBufferInt16(int[] value) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        for (int i = 0; i < value.length; i++) {
            try {
                outStream.write(toBufferInt16(value[i]));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return outStream.toByteArray();
    }

    /**
     * Each int element is widened to long and goes to toBufferUInt32(long), giving four bytes per
     * element, low byte first.
     */
    public static byte[] toBufferUInt32(int[] value) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        for (int i = 0; i < value.length; i++) {
            try {
                outStream.write(toBufferUInt32(value[i]));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return outStream.toByteArray();
    }

    public static byte[] toBufferInt32(int[] value) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        for (int i = 0; i < value.length; i++) {
            try {
                outStream.write(toBufferInt32(value[i]));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return outStream.toByteArray();
    }

    /**
     * Example: "ab" with size 4 gives 'a','b',0,0, and "abcdef" with size 4 gives 'a','b','c','d'.
     */
    public static byte[] toBufferString(String value, int size) {
        byte[] buffer = value.getBytes();
        return toBuffer(buffer, size);
    }

    /**
     * Truncates or right-pads the given buffer with Zeroes to the given size.
     */
    public static byte[] toBuffer(byte[] buffer, int size) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        try {
            // The cut keeps the result at exactly size bytes, because the loop below only pads.
            if (buffer.length > size) {
                byte[] temp = new byte[size];
                System.arraycopy(buffer, 0, temp, 0, size);
                buffer = temp;
            }
            outStream.write(buffer);
            // With a negative size, new byte[size] above throws; the catch swallows it and an
            // empty array is returned.
            while (outStream.size() < size) {
                outStream.write(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return outStream.toByteArray();
    }

    /**
     * Each byte becomes two lowercase hex digits, separated by dots, so bytes 0x0A,0xFF give
     * "0a.ff"; empty input gives "".
     */
    public static String dumpHex(byte[] input) {
        String rt = "";

        for (int i = 0; i < input.length; i++) {
            String value = Integer.toHexString(input[i] & 0xff);
            if (rt.length() > 0)
                rt += ".";
            if (value.length() < 2)
                rt += "0";
            rt += value;
        }

        return rt;
    }

    /**
     * Unsigned decimal values are joined with dots and not padded, so bytes 1,255 give "1.255".
     */
    public static String dumpDec(byte[] input) {
        String rt = "";

        for (int i = 0; i < input.length; i++) {
            String value = Integer.toString(input[i] & 0xff);
            if (rt.length() > 0)
                rt += ".";
            rt += value;
        }

        return rt;
    }

    /**
     * Only the low 16 bits are kept, low byte first, so -2 encodes as 0xFE,0xFF, the same bytes
     * toBufferUInt16 produces.
     */
    public static byte[] toBufferInt16(int i) {
        byte result[] = new byte[2];
        result[0] = (byte) (i & 0xFF);
        result[1] = (byte) ((i & 0xFF00) >> 8);
        return result;
    }

    /**
     * Writes the low 32 bits of i, least significant byte first, so 0x12345678 gives
     * 0x78,0x56,0x34,0x12.
     */
    public static byte[] toBufferInt32(long i) {
        byte result[] = new byte[4];
        result[0] = (byte) (i);
        result[1] = (byte) ((i & 0xFF00) >> 8);
        result[2] = (byte) ((i & 0xFF0000) >> 16);
        result[3] = (byte) ((i & 0xFF000000) >> 24);
        return result;
    }

    /**
     * Keeps the low 8 bits, so -1 and 255 both encode to 0xFF.
     */
    public static byte[] toBufferInt8(int i) {
        int j = (i & 0xFF);
        byte result[] = new byte[1];
        result[0] = (byte) j;
        return result;
    }

    public static byte[] toBufferUInt16(int i) {
        byte result[] = new byte[2];
        result[0] = (byte) (i & 0xFF);
        result[1] = (byte) ((i & 0xFF00) >> 8);
        return result;
    }

    /**
     * Same layout as toBufferInt32: values up to 4294967295 fit, and anything larger loses its
     * upper bits.
     */
    public static byte[] toBufferUInt32(long i) {
        byte result[] = new byte[4];
        result[0] = (byte) (i);
        result[1] = (byte) ((i & 0xFF00) >> 8);
        result[2] = (byte) ((i & 0xFF0000) >> 16);
        result[3] = (byte) ((i & 0xFF000000) >> 24);
        return result;
    }

    public static byte[] toBufferUInt8(int i) {
        byte result[] = new byte[1];
        result[0] = (byte) (i & 0xFF);
        return result;
    }
}
