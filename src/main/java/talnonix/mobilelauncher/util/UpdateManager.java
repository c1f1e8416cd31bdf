/*
 * Checks an HTTP update server for launcher and component updates, downloads component ZIP
 * archives and unpacks them into a data directory, and records installed component timestamps in
 * components.ini inside that directory. Server listings are plain text with one "name_timestamp"
 * per line. Each line is parsed into a Component, which is flagged current when the locally
 * recorded timestamp compares at least equal to the server's. updateComponent only downloads and
 * extracts; the recorded timestamp changes only through updateVersionList, which also appends to
 * history.info. Firmware listing is separate and only scans local folders.
 */
package talnonix.mobilelauncher.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UpdateManager {
	
	public static final String UPDATEURL = "https://www.updates.example/launcher/";
	/**
	 * Compared against the integer returned by version.php. A server body of "2" makes
	 * newInstallNeeded return true; "1" or lower returns false.
	 */
	public static final int LAUNCHER_VERSION = 1;
	
	/**
	 * Base for components.ini, history.info, extracted archives and firmware folders. Paths are
	 * built by appending "/" and a name.
	 */
	private String datadir;
	
	/**
	 * One entry of a server listing. timestamp_local stays null unless getComponentList finds the
	 * name in the local version list.
	 */
	public static class Component {
		public String updateurl;
		public String feedname;
		public boolean isCurrent;
		public String name;
		public String timestamp;
		public String timestamp_local;
	}
	
	public static class Firmware {
		public String name;
		public String version;
		public String changelog;
		public String directory;
	}
	
	public UpdateManager(String datadir) {
		this.datadir = datadir;
	}
	
	public boolean newInstallNeeded() throws Exception {
		URL updateUrl = new URL(UPDATEURL + "version.php?arch=mobile");	
		byte[] response = download(updateUrl);
		// The body is decoded with the platform charset and must be a bare integer. Surrounding
		// whitespace or a trailing newline makes parseInt throw NumberFormatException.
		int lastversion = Integer.parseInt(new String(response));
		return (lastversion > LAUNCHER_VERSION);
	}
	
	public Vector<Component> getComponentListFromServer(String updateurl, String feedname) throws Exception {
		URL updateUrl = new URL(updateurl + "list.php?feed=" + feedname + "&arch=mobile");	
		byte[] response = download(updateUrl);
		return getComponentList(new String(response), updateurl, feedname);
	}
	
	public Vector<Component> getComponentList(String httpContent, String updateurl, String feedname) throws Exception {
		Vector<Component> result = new Vector<Component>();
		BufferedReader reader = new BufferedReader(new StringReader(httpContent));
		while (true) {
			String line = reader.readLine();
			if (line == null)
				break;
			line = line.trim();
			if (line.equals(""))
				continue;
			
			// Splitting at the last underscore lets names contain underscores, so "my_mod_0042"
			// gives name "my_mod" and timestamp "0042". A non-blank line without any underscore
			// makes substring throw, and the exception leaves this method.
			String name = line.substring(0, line.lastIndexOf('_'));
			String timestamp = line.substring(line.lastIndexOf('_')+1);
			
			Component entry = new Component();
			entry.updateurl = updateurl;
			entry.feedname = feedname;
			entry.name = name;
			entry.timestamp = timestamp;
			entry.isCurrent = false;
			result.add(entry);
		}
		// A failure while reading the local list is only printed, so the server entries are still
		// returned, all with isCurrent false.
		try {
			// Read local versions and compare if we have the latest update
			HashMap<String, String> list = getVersionList();
			
			Iterator<Component> it = result.iterator();
			while (it.hasNext()) {
				Component entry = it.next();
				if (list.containsKey(entry.name)) {
					// The comparison is lexicographic on strings. With local "0005" and server
					// "0004" the entry counts as current.
					entry.isCurrent = (list.get(entry.name).compareTo(entry.timestamp) >= 0);
					entry.timestamp_local = list.get(entry.name);
				}
			}
		} catch (Exception e) {e.printStackTrace();}
		
		return result;
	}
	
	public Vector<Component> getComponentContentFromServer(String name, String updateurl, String feedname) throws Exception {
		URL updateUrl = new URL(updateurl + "list.php?feed=" + feedname + "&arch=mobile&module=" + name);	
		byte[] response = download(updateUrl);
		return getComponentContent(name, new String(response), updateurl, feedname);
	}
	
	/**
	 * Every entry is compared against the local timestamp recorded for the module name, not for
	 * the entry's own name. Only entries that are not current are returned, so all of them come
	 * back when the module has no local record. Unlike getComponentList, errors reading the local
	 * list propagate.
	 */
	public Vector<Component> getComponentContent(String name, String httpContent, String updateurl, String feedname) throws Exception {
		Vector<Component> result = new Vector<Component>();
		
		HashMap<String, String> list = getVersionList();
		String localver = null;
		if (list.containsKey(name)) {
			localver = list.get(name);
		}
		
		BufferedReader reader = new BufferedReader(new StringReader(httpContent));
		while (true) {
			String line = reader.readLine();
			if (line == null)
				break;
			line = line.trim();
			if (line.equals(""))
				continue;
			
			String eName = line.substring(0, line.lastIndexOf('_'));
			String timestamp = line.substring(line.lastIndexOf('_')+1);	
			
			Component entry = new Component();
			entry.updateurl = updateurl;
			entry.feedname = feedname;
			entry.name = eName;
			entry.timestamp = timestamp;
			entry.isCurrent = (localver != null) && (localver.compareTo(entry.timestamp) >= 0);
			
			if (!entry.isCurrent) {
				result.add(entry);
			}
		}
		return result;
	}
	
	public void updateComponent(Component component) throws Exception {
		// The archive path is name/name_timestamp.zip. Query values are concatenated without URL
		// encoding.
		URL updateUrl = new URL(component.updateurl + "download.php?feed=" + component.feedname + "&arch=mobile&file=" 
				+ component.name + "/" + component.name + "_" + component.timestamp + ".zip");
		byte[] data = download(updateUrl);
		
		// The archive is unpacked directly into the data directory.
		UpdateManager.extract(data, datadir);
	}
	
	public HashMap<String, String> getVersionList() throws Exception {
		HashMap<String, String> result = new HashMap<String, String>();
		
		// A missing file, or a directory of that name, yields an empty map rather than an error.
		File version = new File(datadir + "/components.ini");
		if (!version.exists() || !version.isFile()) 
			return result;
		
		BufferedReader reader = new BufferedReader(new FileReader(version));
		while (true) {
			String line = reader.readLine();
			if (line == null)
				break;
			// Only lines starting with "//" at column 0 are skipped. A comment preceded by
			// whitespace is parsed as an entry.
			if (!line.trim().equals("") && !line.startsWith("//")) {
				// The key is the text before the first "=" and the value is everything after it. A
				// line without "=" maps the whole trimmed line to itself. A repeated key keeps its
				// last value.
				result.put(line.split("=")[0].trim(), line.substring(line.indexOf("=")+1).trim());
			}
		}
		reader.close();
		
		return result;
	}
	
	public void updateVersionList(String name, String timestamp) throws Exception {
		// The list is reread so the file is rewritten from its current contents plus the new
		// entry. Comment lines are not kept, because getVersionList skips them.
		HashMap<String, String> list = getVersionList();
		list.put(name, timestamp);
		
        List<String> names = new LinkedList<String>(list.keySet());
        // Plain String ordering, so names are written sorted by case-sensitive character order.
        class NameComparator implements Comparator<String> {
           public int compare(String first, String second) {
              return first.compareTo(second);
           }
        };
        Collections.sort(names, new NameComparator());
		
		BufferedWriter writer = new BufferedWriter(new FileWriter(datadir + "/components.ini"));
        Iterator<String> it = names.iterator();
        while (it.hasNext()) {
        	String cname = it.next();
        	writer.write(cname + "=" + list.get(cname) + "\n");
        }
		writer.close();
		
		// Opened in append mode, so history.info keeps every name_timestamp ever recorded,
		// including repeats.
		FileWriter fw = new FileWriter(datadir + "/history.info", true);
		fw.write(name + "_" + timestamp + "\n");
		fw.close();
	}
	
	public Vector<Firmware> getFirmwareList(final String updateFile, String language) {
		Vector<Firmware> result = new Vector<Firmware>();
		
		List<FirmwareType> fTypes = FirmwareType.getFirmwareTypes(language, datadir);
		Iterator<FirmwareType> fTypesIt = fTypes.iterator();
		while (fTypesIt.hasNext()) {
			FirmwareType ft = fTypesIt.next();
			// Each firmware type maps to datadir/<directory in lower case>. A missing folder just
			// skips that type.
			File folder = new File(datadir + "/" + ft.directory.toLowerCase(Locale.getDefault()) + "/");
			if (!(folder.exists() && folder.isDirectory())) continue;
			
			File[] versions = folder.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					// Only subfolders that contain the given update file count as versions. The
					// subfolder name becomes the version string.
					return pathname.isDirectory() && (new File(pathname, updateFile)).exists();
				}
			});
			for (File version : versions) {
				Firmware fInfo = new Firmware();
				fInfo.version = version.getName();
				fInfo.name = ft.name + " " + fInfo.version;
				fInfo.changelog = "";
				fInfo.directory = version.getAbsolutePath();
				result.add(fInfo);
			}
		}
		
		return result;
	}
	
	// Downloads a file from the server and returns a byte array containing it
	public static byte[] download(URL url) throws IOException {
		// The casts require an http or https URL; any other scheme throws ClassCastException. The
		// whole body is held in memory.
		URLConnection connection = url.openConnection();
		((HttpURLConnection)connection).setDoOutput(true);
		((HttpURLConnection)connection).setRequestMethod("GET");
		connection.setUseCaches(false);
	    
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		
		while (true) {
			// getInputStream returns the same stream on each call for one connection. An HTTP
			// error status makes it throw IOException.
			int rd = connection.getInputStream().read(buffer);
			if (rd == -1) break;
			outputStream.write(buffer, 0, rd);
		}
		outputStream.flush();
		return outputStream.toByteArray();
	}
    
	
	// Extracts a ZIP file to the specified directory
	// New directories are created if necessary
	public static void extract (byte[] zipData, String outputPath) throws FileNotFoundException, IOException {
		new File(outputPath).mkdirs();
		// The trailing separator stops the prefix check from accepting a sibling such as "data2"
		// when the base is "data".
		String basePath = new File(outputPath).getCanonicalPath() + File.separator;
		
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zipData));

		
		while (true) {
			ZipEntry entry = in.getNextEntry();
			if (entry == null) break;
			if (entry.isDirectory()) {
				//Directories are created as needed for each file
				continue;
			}
	
			//Read entry data to intermediate buffer
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			while (true) {
				int rd = in.read(buffer, 0, 1024);
				if (rd == -1) break;
				outputStream.write(buffer, 0, rd);
			}
			outputStream.flush();
			
			String entryName = entry.getName();
			
			// Backslashes become "/" so archives built with Windows separators still create
			// subdirectories.
			String outputFile = (outputPath + "/" + entryName).replace('\\', '/');
			File extractFile = new File(outputFile);
			// An entry such as "../x" resolves outside the base and is dropped, although its bytes
			// have already been read.
			if (!extractFile.getCanonicalPath().startsWith(basePath)) {
				// Skip entries that would end up outside the target directory
				continue;
			}
			// The parent is never null here because the path always begins with outputPath. mkdirs
			// creates any missing folders for the entry.
			File containingDir = new File(extractFile.getParent());
			containingDir.mkdirs();
			
			
			FileOutputStream out = new FileOutputStream(extractFile);
			out.write(outputStream.toByteArray());
			out.flush(); out.close();
			outputStream.close();
		}
		
		in.close();
	}

}
