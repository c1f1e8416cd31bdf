/*
 * Running 8-bit CRC using the reflected polynomial 0x8c, which processes each byte
 * least-significant bit first. State starts at zero and accumulates across update calls until
 * reset; getCRC returns it as a signed byte.
 */
package talnonix.mobilelauncher.communication.util;

public class IButtonCRC {

    private int crc = 0;

    public IButtonCRC() {
        crc = 0;
    }

    public void update(byte[] buffer) {
        update(buffer, buffer.length);
    }

    public void update(byte[] buffer, int bufferLength) {
        for (int i = 0; i < bufferLength; i++) {
            update(buffer[i]);
        }
    }

    public void update(byte data) {
        // The mask drops sign extension from a negative byte, keeping crc in 0..255.
        crc = (crc ^ data) & 0xff;

        // Each round shifts out the lowest bit; when that bit was 1, the polynomial is XORed in.
        for (int i = 0; i < 8; i++) {
            if ((crc & 1) != 0) {
                crc = ((crc >>> 1) ^ 0x8c) & 0xff;
            } else {
                crc = (crc >>> 1) & 0xff;
            }
        }
    }

    public byte getCRC() {
        return (byte) crc;
    }

    public void reset() {
        crc = 0;
    }
}
