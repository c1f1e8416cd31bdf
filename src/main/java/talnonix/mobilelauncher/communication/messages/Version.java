/*
 * Compile-time constants for the software release (major, minor, patch), a build timestamp split
 * into year-to-minute fields, and a revision commit number.
 */
package talnonix.mobilelauncher.communication.messages;

/**
 * Provides version information at runtime.
 */
public class Version {
    public static final int VERSION_INFO_SOFTWARE_MAJOR = 1;

    public static final int VERSION_INFO_SOFTWARE_MINOR = 1;

    public static final int VERSION_INFO_SOFTWARE_PATCH = 0;

    public static final int VERSION_INFO_TIMESTAMP_YEAR = 2015;

    public static final int VERSION_INFO_TIMESTAMP_MONTH = 10;

    public static final int VERSION_INFO_TIMESTAMP_DAY = 15;

    public static final int VERSION_INFO_TIMESTAMP_HOUR = 10;

    public static final int VERSION_INFO_TIMESTAMP_MINUTE = 5;

    /**
     * These static final primitives are initialised with literals, so code that reads them gets
     * the values inlined at compile time.
     */
    public static final int VERSION_SUBVERSION_COMMITNR = 483;
}
