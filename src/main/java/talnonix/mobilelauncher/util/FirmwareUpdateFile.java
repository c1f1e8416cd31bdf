/*
 * Unpacks a firmware image laid out as a 4-byte length, one checksum byte and then the payload. It
 * rejects the buffer on a length mismatch or when the IButtonCRC of the payload differs from the
 * stored byte.
 */
package talnonix.mobilelauncher.util;

import talnonix.mobilelauncher.communication.util.IButtonCRC;
import talnonix.mobilelauncher.communication.util.NumberConvert;

public class FirmwareUpdateFile {
	public static byte[] getFirmwareData(byte[] buffer) throws Exception {
		int length = (int)NumberConvert.getUInt32(buffer, 0);
		byte crc = buffer[4];
		
		// The length must cover exactly everything after the 5-byte header, so a 105-byte buffer
		// needs length 100.
		if (buffer.length-5 != length) {
			throw new Exception("Firmware size mismatch!");
		}
		byte[] data = new byte[length];
		for (int i = 0; i < length; i++) {
			data[i] = buffer[i+5];
		}
		IButtonCRC crc8 = new IButtonCRC();
		crc8.update(data);
		if (crc != crc8.getCRC()) {
			throw new Exception("Firmware crc failture!");
		}
		return data;
	}
}
