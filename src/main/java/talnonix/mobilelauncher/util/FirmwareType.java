/*
 * Describes a firmware type by numeric id, display name and directory, and builds the list of
 * types from the .wsinfo files in a directory for one language. Each file is read line by line. A
 * line starting with "[" opens a section, and entries are taken only inside sections whose header
 * contains "[language]". An entry with id 0 named WINGSTABI is appended when no file supplied id
 * 0.
 */
package talnonix.mobilelauncher.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

public class FirmwareType {
	public long id;
	public String name;
	public String directory;
	
	public static List<FirmwareType> getFirmwareTypes(String language, String firmwareDir) {
		List<FirmwareType> list = new ArrayList<FirmwareType>();
		
		File dir = new File(firmwareDir);
		boolean hasDefaultFirmwareType = false;
		File[] files = dir.listFiles();
		// listFiles returns null for a missing path or a non-directory, and that case is treated
		// as an empty directory.
		for (File file : files != null ? files : new File[0]) {
			if (!file.getName().endsWith(".wsinfo")) {
				continue;
			}
			try {
				BufferedReader input = new BufferedReader(new FileReader(file));
				boolean active = false;
				String line = "";
				while ((line = input.readLine()) != null) {
					
					if (line.startsWith("[")) {
						// For language "de", a "[de]" header enables reading, and a later "[en]"
						// header disables it again.
						active = line.contains("[" + language + "]");
						continue;
					}
					if (active) {
						String[] parts = line.split(";");
						// Only lines with exactly three semicolon-separated fields count, in the
						// order id;directory;name. For example, "3;foo;Foo" gives id 3, directory
						// "foo" and name "Foo".
						if (parts.length == 3) {
							FirmwareType type = new FirmwareType();
							type.id = Long.parseLong(parts[0]);
							type.name = parts[2];
							type.directory = parts[1];
							
							list.add(type);
							
							if (type.id == 0) {
								hasDefaultFirmwareType = true;
							}
						}
					}
				}
				input.close();
			} catch (Exception e) {
				
			}
		}

		// find default firmware and add it if not found
		if (!hasDefaultFirmwareType) {
			FirmwareType type = new FirmwareType();
			type.id = 0;
			type.name = "WINGSTABI";
			type.directory = "wingstabi";
			list.add(type);
		}
		return list;
	}
}
