/*
 * Static file helpers that work on path strings: a channel-based copy, an uppercase hex MD5 of a
 * file's contents, whole-file byte and text reads and writes, and existence checks with deletion.
 * The MD5 helper reports failure by returning null; the copy and read helpers throw instead.
 */
package talnonix.mobilelauncher.util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;

public class FileUtil {
	public static void copyFile(String sourceFileName, String targetFileName) throws IOException  {
		File sourceFile = new File(sourceFileName);
		File targetFile = new File(targetFileName);
		
		FileChannel source = null;
		FileChannel destination = null;
		
	    // Missing parent directories and an empty target are created before the output stream is
	    // opened.
	    if(!targetFile.getParentFile().exists()){
	    	targetFile.getParentFile().mkdirs();
	    }
	    if(!targetFile.exists()){
	        targetFile.createNewFile();
	    }
	    try {
	        source = (new FileInputStream(sourceFile)).getChannel();
	        destination = (new FileOutputStream(targetFile)).getChannel();
	        // The FileOutputStream is opened without append, so the target is truncated before the
	        // copy. transferFrom then writes up to source.size() bytes starting at position 0.
	        destination.transferFrom(source, 0, source.size());
	    }
	    finally {
	        // The channels are closed in the finally block, so they are closed even when the
	        // transfer throws.
	        if (source != null) {
	        	source.close();
	        }
	        if (destination != null) {
	        	destination.close();
	        }
	    }
	}

    public static String fileToMD5(String filename) {
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(filename);
            byte[] buffer = new byte[1024];
            MessageDigest digest = MessageDigest.getInstance("MD5");
            int numRead = 0;
            // Reads until read() returns -1 at end of file. The numRead > 0 check keeps that final
            // -1 from reaching the digest.
            while (numRead != -1) {
                numRead = inputStream.read(buffer);
                if (numRead > 0)
                    digest.update(buffer, 0, numRead);
            }
            byte[] md5Bytes = digest.digest();
            return convertHashToString(md5Bytes);
        } catch (Exception e) {
            return null;
        }
        finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) { }
            }
        }
    }


    private static String convertHashToString(byte[] md5Bytes) {
        String returnVal = "";
        for (int i = 0; i < md5Bytes.length; i++) {
            // Adding 0x100 forces a three-digit hex string, and dropping its first digit keeps a
            // zero-padded pair. For example, byte 0x0A gives 10+256=266, which is "10a" and
            // becomes "0a".
            returnVal += Integer.toString(( md5Bytes[i] & 0xff ) + 0x100, 16).substring(1);
        }
        // An MD5 digest is 16 bytes, so the result is 32 uppercase hex characters.
        return returnVal.toUpperCase();
    }
    
	public static void writeToFile(String filepath, byte[] content) throws Exception {
		FileOutputStream os = new FileOutputStream(filepath);
		os.write(content);
		os.flush();
		os.close();
	}

    public static byte[] readFromFile( String filepath ) throws IOException {

      File file = new File(filepath);
      FileInputStream fis = new FileInputStream(file);
   
      int size = (int)file.length();
      byte[] buf = new byte[size];
      // readFully fills exactly size bytes. It throws EOFException if the file has fewer bytes
      // than length() reported.
      new DataInputStream(fis).readFully(buf, 0, size);
      fis.close();

      return buf;
    }
    
    public static String readTextFromFile(String filepath) throws IOException {
    	// The bytes are decoded with the platform default charset.
    	return new String(readFromFile(filepath));
    }
    
    public static boolean exists(String filepath) {
        File file = new File(filepath);
        return file.exists();
    }
    
    public static void deleteIfExists(String filepath) {
    	File file = new File(filepath);
    	// The boolean result of delete is ignored, and a missing file is simply left alone.
    	if (exists(filepath)) {
    		file.delete();
    	}
    }
}
