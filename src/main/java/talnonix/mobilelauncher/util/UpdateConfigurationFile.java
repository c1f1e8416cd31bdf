/*
 * Reads an INI-style update configuration into a display description and a map from update-server
 * URL to feed name. read tracks the current section. Under [global] it takes displayname. Each
 * [updateserver] header starts a new entry from updateurl and feedname, which is stored when the
 * next [updateserver] header or the end of the file closes it.
 */
package talnonix.mobilelauncher.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashMap;

public class UpdateConfigurationFile {
	
	public String feedDescription;
	public HashMap<String, String> updateList;
	
	public UpdateConfigurationFile() {
		updateList = new HashMap<String, String>();
	}
	
	public boolean read(String filename) {
		try {
		BufferedReader input = new BufferedReader(new FileReader(filename));
		String currentSection = "";
		String line = "";
		String updateserver = "";
		String feedname = "";
		while ((line = input.readLine()) != null) {
			if (line.trim().equals("[global]")) {
				currentSection = "global";
			} else
			if (line.trim().equals("[updateserver]")) {
				if (currentSection.equals("updateserver")) {
					// Entries are keyed by URL, so a later section with the same URL replaces the
					// earlier feed name.
					updateList.put(updateserver, feedname);
				}
				// Each section starts from a default URL and an empty feed name, which are used if
				// the section omits those keys.
				updateserver = "https://updates.example/launcher/";
				feedname = "";
				currentSection = "updateserver";
			} else
			if (currentSection.equals("global") && isVariableName(line, "displayname")) {
				feedDescription = getVariable(line);
				continue;
			} else 
			if (currentSection.equals("updateserver") && isVariableName(line, "updateurl")) {
				updateserver = getVariable(line);
			} else
			if (currentSection.equals("updateserver") && isVariableName(line, "feedname")) {
				feedname = getVariable(line);;
			}
		}
		if (currentSection.equals("updateserver")) {
			updateList.put(updateserver, feedname);
		}
		
		input.close();
		} catch(Exception e) {
			// Any I/O error returns false. Entries stored before the error remain in updateList.
			return false;
		}
		return true;
	}
	
	private boolean isVariableName(String line, String searchstr) {
		// The name is matched as a prefix of the trimmed line, so "displaynameX=1" also matches
		// "displayname".
		if (line.trim().startsWith(searchstr) && line.contains("=")) {
			return true;
		}
		return false;
	}
	
	private String getVariable(String line) {
		String str = line.trim();
		// The value is everything after the first "=", trimmed. For example, " feedname = beta "
		// gives "beta".
		return str.substring(str.indexOf("=") + 1).trim();
	}
}
