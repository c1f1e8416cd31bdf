package talnonix.mobilelauncher.ui.fileselector;

import java.io.File;

/**
 * Utility class to help filter and find files
 */
public class FileUtils
{
    public static final String FILTER_ALLOW_ALL = "*.*";

    /**
     * Determines whether the given file should be allowed to show by the filter
     * @param f The file
     * @param filter The ext filter to filter out file extensions
     * @return True if the file is allowed, false if it should be filtered out
     */
    public static boolean accept(final File f, final String filter)
    {
        // Only the exact string "*.*" disables filtering; any other value is treated as an
        // extension pattern.
        boolean bAllowAll = filter.compareTo(FILTER_ALLOW_ALL) == 0;
        if (bAllowAll || f.isDirectory())
        {
            return true;
        }
        else
        {
            // The first character of the filter is dropped, so "*.txt" matches names ending
            // ".txt"; only the name is lower-cased, so a filter with upper case never matches.
            return  f.getName().toLowerCase().endsWith(filter.substring(1));
        }
    }
}
