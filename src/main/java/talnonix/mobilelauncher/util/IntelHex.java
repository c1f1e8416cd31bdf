/*
 * Parses Intel HEX text and appends the bytes of each data record (type 00) to one buffer, in line
 * order. Addresses and checksums are not used, so the payloads are simply concatenated. Repeated
 * calls to read keep appending, and getBuffer returns the bytes collected so far.
 */
package talnonix.mobilelauncher.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class IntelHex {
	private ByteArrayOutputStream hexData;

	public IntelHex() {
		hexData = new ByteArrayOutputStream();
	}

	public void read(String content) throws IOException {

		String[] lines = content.split("\n");
		boolean validHex = false;

		for (String line : lines) {
			// The shortest record, ":LLAAAATTCC", is 11 characters long, so shorter lines are
			// skipped.
			if (line.length() < 11)
				continue;
			if (!line.startsWith(":"))
				continue;

			String width = line.substring(1, 3);
			String type = line.substring(7, 9);

			if (type.equals("00")) {
				int count = Integer.parseInt(width, 16);
				// Data starts at character 9. A count of 2 takes characters 9 to 12, which are two
				// hex pairs.
				String data = line.substring(9, 9 + count * 2);
				byte[] buffer = new byte[count];
				for (int i = 0; i < count; i++) {
					buffer[i] = (byte) Integer.parseInt(data.substring(i * 2, i * 2 + 2), 16);
				}
				hexData.write(buffer);
			}
			if (type.equals("01")) {
				validHex = true;
			}
		}
		// The input is rejected without an end-of-file record (type 01). Data already appended
		// stays in the buffer.
		if (!validHex) {
			throw new IOException("No regular intel hex file end");
		}
	}

	public byte[] getBuffer() {
		return hexData.toByteArray();
	}
}
