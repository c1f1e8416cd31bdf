/*
 * Records the outcome of loading a configuration: counters, loaded values and the missing and
 * unknown key sets. Static helpers turn a key/value map into text, compute a set difference and
 * create the settings directory for the current firmware type.
 */
package talnonix.mobilelauncher.util;

import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import talnonix.mobilelauncher.WingstabiDevice;

public class ConfigurationHelper {

	public int errorcount = 0;

	public int loadresult = 0;
	
	public HashMap<String, Long> loadedValues;
	
	public Set<String> missingKeys;
	
	public Set<String> unknownKeys;
	
	public static String generateTextConfig(HashMap<String, Long> values) {
		String textConfig = "";
		
		Iterator<Map.Entry<String, Long>> i = values.entrySet().iterator();
		while(i.hasNext()) {
			Map.Entry<String, Long> entry = i.next();
			// Each entry becomes one key=value line ending in CRLF, in the HashMap's iteration
			// order. For example, {gain=5} gives "gain=5\r\n", and an empty map gives "".
			textConfig += entry.getKey() + "=" + entry.getValue() + "\r\n";
		}
		return textConfig;
	}
	
	// hard exclude, calc A and !B
	public static Set<String> except(Set<String> A, Set<String> B) {
		// A is copied into a new set first, so neither argument is modified. For example, {a,b,c}
		// except {b} gives {a,c}.
		Set<String> exclude = new HashSet<String>();
		exclude.addAll(A);
		exclude.removeAll(B);
		return exclude;
	}
	
	
	public static String prepareSettingsDir() {
		File settingsDir = Environment.getExternalStorageDirectory();
		// Falls back to the system root directory unless external storage is both readable and
		// writable.
		if (!settingsDir.canRead() || !settingsDir.canWrite()) {
			//hilfsweise gucken ob / beschreibar ist
			settingsDir = Environment.getRootDirectory();
		}
		settingsDir = new File(settingsDir, "mobilelauncher/" + WingstabiDevice.getInstance().getFirmwareType());
		settingsDir .mkdirs();
		
		return settingsDir.getAbsolutePath(); 
		
	}

	

}
