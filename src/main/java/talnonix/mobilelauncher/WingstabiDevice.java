/*
 * Keeps one shared device link, sends command bytes over a ConnectionBT and decodes the replies
 * into GenericMessage objects built by MessageFactory. It caches the version, system
 * configuration, per-mode, status and error-log messages. Callers connect first and then call
 * requestVersion before requestConfig, because requestVersion sets the firmware type, mode count
 * and default-set names that the config, export and import paths rely on. Configuration values are
 * read and written through prefixed names such as "system.x" or "mode2.x", which are routed to the
 * matching cached message. Each transfer and state change is reported to registered listeners as
 * an integer code, and a configuration can be written to or read back from a zip archive.
 */
package talnonix.mobilelauncher;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import talnonix.mobilelauncher.communication.ConnectionBT;
import talnonix.mobilelauncher.communication.IConnection;
import talnonix.mobilelauncher.communication.Message;
import talnonix.mobilelauncher.communication.exception.MessageCRCException;
import talnonix.mobilelauncher.communication.factory.GenericMessage;
import talnonix.mobilelauncher.communication.factory.MessageFactory;
import talnonix.mobilelauncher.communication.factory.exception.MessageFieldNotFoundException;
import talnonix.mobilelauncher.communication.factory.exception.MessageFieldTypeException;
import talnonix.mobilelauncher.communication.factory.exception.MessageNotFoundException;
import talnonix.mobilelauncher.communication.factory.exception.MessageSizeException;
import talnonix.mobilelauncher.communication.factory.exception.MessageVersionException;
import talnonix.mobilelauncher.communication.util.NumberConvert;

public class WingstabiDevice {
    /**
     * Null while disconnected; connect refuses to open a second link while this is non-null, and
     * disconnect sets it back to null.
     */
    private IConnection connection = null;
    /**
     * Created lazily by getInstance and cleared by dispose, so the next getInstance call builds a
     * device with fresh, empty state.
     */
    private static WingstabiDevice instance;
    /**
     * Being a set, adding the same listener twice registers it once; the copy-on-write set lets
     * fireListener iterate while listeners are added or removed.
     */
    private CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<Listener>();

    /**
     * Decoded GETVERSION reply; null before requestVersion and after disconnect, in which case the
     * version getters below catch the failure and return an empty string.
     */
    private GenericMessage versionMessage = null;
    private String deviceName = "";
    private String deviceType = "";
    private String firmwareType = "";
    private String firmwareTypeName = "";
    /**
     * Text placed in front of the software version in DeviceInfo.txt: "Easy " for the easy
     * firmware type, empty otherwise.
     */
    private String firmwareWCFID = "";
    /**
     * Together with the minor id below, selects the update file name; 1.0 is the pair that adds no
     * version suffix.
     */
    private long deviceHardwareIDMajor = 0L;
    private long deviceHardwareIDMinor = 0L;
    private String deviceID = "";
    private String deviceBaseID = "";
    private long deviceServoChannels = 0L;
    private boolean deviceMLINK = false;
    /**
     * Number of mode slots (1..count) fetched, sent and exported: 4 for "wingstabi", 2 for
     * "wingstabi_easy", 0 for device code 9; any other firmware type keeps the count from an
     * earlier call.
     */
    private int deviceModeCount = 0;
    /**
     * Four default-set names indexed by mode number minus one, passed to getDefaultLongValue for
     * "mode1." to "mode4." names.
     */
    private String[] deviceModeDefaultNames;

    private GenericMessage systemconfigMessage = null;
    /**
     * Indexed by mode number 1..4, with index 0 unused; allocated in requestConfig only when the
     * factory knows "ModeConfiguration", otherwise left as it was.
     */
    private GenericMessage[] modeMessage = null;
    /**
     * One template shared by all four modes for default lookups; the mode is selected by the
     * default-set name, not by this message.
     */
    private GenericMessage modeMessageForDefaults = null;
    private GenericMessage statusMessage = null;
    private GenericMessage errorLogMessage = null;

    public String dataPath = "";

    public static WingstabiDevice getInstance() {
        if(instance == null) {
            instance = new WingstabiDevice();
        }
        return instance;
    }

    /**
     * Goes through disconnect, so listeners still registered receive the end and DISCONNECTED
     * events before the instance is dropped.
     */
    public static void dispose() {
        if(instance != null) {
            instance.disconnect();
            instance = null;
        }
    }

    /**
     * Fires CONNECTING, then CONNECTED on success; any failure, including an already open link,
     * fires DISCONNECTED and rethrows the exception to the caller.
     */
    public void connect(Context context, String name) throws Exception {
        try {
            fireListener(Listener.CONNECTING);
            // The existing link is left open and in place; only this attempt fails.
            if(connection != null) {
                throw new Exception("already_open");
            }

            connection = new ConnectionBT();
            try {
                connection.open(name);
            } catch(Exception e) {
                // Reset so isConnected reports false and a later connect is not rejected as
                // already open.
                connection = null;
                throw e;
            }
            fireListener(Listener.CONNECTED);
        } catch(Exception e) {
            fireListener(Listener.DISCONNECTED);
            throw e;
        }
    }

    /**
     * Closes the link and drops the version, status and mode messages so getters stop reporting
     * the old device; system config and error log stay cached. READ_END and WRITE_END are fired
     * before DISCONNECTED, so a listener pairing start and end events sees both closed even if a
     * transfer was cut off.
     */
    public void disconnect() {
        if(connection != null) {
            connection.close();
            connection = null;
        }

        statusMessage = null;
        versionMessage = null;
        modeMessage = null;
        fireListener(Listener.READ_END);
        fireListener(Listener.WRITE_END);
        fireListener(Listener.DISCONNECTED);
    }

    /**
     * All transfer methods lock on the instance, so one thread's command and reply cannot
     * interleave with another thread's on the shared link.
     */
    public synchronized void sendMessage(byte commandid) throws IOException {
        sendMessage(commandid, null);
    }

    /**
     * WRITE_END is fired here only when sending fails; after a successful send no WRITE_END comes
     * from this method.
     */
    public synchronized void sendMessage(byte commandid, byte[] data) throws IOException {
        fireListener(Listener.WRITE_START);

        // Checked after WRITE_START so listeners still get a matching WRITE_END.
        if(connection == null) {
            fireListener(Listener.WRITE_END);
            throw new IOException("Not connected");
        }

        try {
            connection.sendMessage(commandid, data);
        } catch(IOException e) {
            fireListener(Listener.WRITE_END);
            throw e;
        }
    }

    /**
     * READ_START is always followed by READ_END, whether the read succeeds or throws. The message
     * may come back null, which every caller here treats as a failed read.
     */
    public synchronized Message readMessage() throws IOException, MessageCRCException {
        fireListener(Listener.READ_START);

        Message message = null;
        try {
            if(connection == null) {
                throw new IOException("Not connected");
            }

            message = connection.readMessage();
        } catch(IOException | MessageCRCException e) {
            fireListener(Listener.READ_END);
            throw e;
        }

        fireListener(Listener.READ_END);
        return message;
    }

    public synchronized Message sendAndReadMessage(byte commandid) throws IOException, MessageCRCException {
        return sendAndReadMessage(commandid, null);
    }

    /**
     * Synchronized across both steps so the reply read here belongs to the command just sent, even
     * with other threads using the device.
     */
    public synchronized Message sendAndReadMessage(byte commandid, byte[] data) throws IOException, MessageCRCException {
        sendMessage(commandid, data);
        return readMessage();
    }

    /**
     * A connection object can exist while its link reports down; then this is false and the
     * device-name getters throw.
     */
    public boolean isConnected() {
        return connection != null && connection.isConnected();
    }

    /**
     * Throws with the text key "device_notcon" when no live link exists.
     */
    public String getBTDeviceName() throws Exception {
        if(isConnected()) {
            return connection.getBTDeviceName();
        }

        throw new Exception("device_notcon");
    }

    public String getBTDeviceAdress() throws Exception {
        if(isConnected()) {
            return connection.getBTDeviceAdress();
        }

        throw new Exception("device_notcon");
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Sends GETVERSION, decodes the reply and derives device name, ids, servo count and MLINK flag
     * from the "device" code, then the firmware type from the .wsinfo files in datafolder, and
     * last the mode count and default-set names. It must run after connect and before
     * requestConfig, getDefaultLongValue and importConfig.
     */
    public void requestVersion(String datafolder) throws MessageNotFoundException, MessageSizeException, MessageVersionException, MessageFieldNotFoundException, MessageFieldTypeException, MessageCRCException, IOException {
        // Cleared first so a failed request leaves the name and channel count empty rather than
        // showing the previous device.
        deviceName = "";
        deviceServoChannels = 0;

        // A new message object per call, so the fields are decoded from this reply only.
        versionMessage = MessageFactory.getInstance().getMessage("VersionMessage");
        byte commandid = versionMessage.getCommandID("GETVERSION");

        Message msg = sendAndReadMessage(commandid);
        if(msg == null) {
            throw new IOException("Could not read message");
        }

        versionMessage.fromBuffer(msg.data);
        deviceHardwareIDMajor = versionMessage.getLongValue("hardware_major");
        deviceHardwareIDMinor = versionMessage.getLongValue("hardware_minor");

        // read device type
        boolean doWingstabiCheck = true;
        // Every code except 9 keeps this type and goes through the .wsinfo lookup below; code 9
        // sets its own firmware type and zero modes and skips it.
        deviceType = "wingstabi";
        // Codes 1, 3, 5 and 7 are the plain variants; 2, 4, 6 and 8 are MLINK variants that share
        // the base id of the code before them. Example: code 4 gives id "ws_9_mlink", base "ws_9",
        // 9 channels and MLINK true. The base id feeds getUpdateFileName.
        switch((int)versionMessage.getLongValue("device")) {
            case 1:
                deviceName = "WINGSTABI 7";
                deviceID = "ws_7";
                deviceBaseID = "ws_7";
                deviceServoChannels = 7;
                deviceMLINK = false;
                break;

            case 2:
                deviceName = "WINGSTABI RX-7-DR";
                deviceID = "ws_7_mlink";
                deviceBaseID = "ws_7";
                deviceServoChannels = 7;
                deviceMLINK = true;
                break;

            case 3:
                deviceName = "WINGSTABI 9";
                deviceID = "ws_9";
                deviceBaseID = "ws_9";
                deviceServoChannels = 9;
                deviceMLINK = false;
                break;

            case 4:
                deviceName = "WINGSTABI RX-9-DR";
                deviceID = "ws_9_mlink";
                deviceBaseID = "ws_9";
                deviceServoChannels = 9;
                deviceMLINK = true;
                break;

            case 5:
                deviceName = "WINGSTABI 12";
                deviceID = "ws_12";
                deviceBaseID = "ws_12";
                deviceServoChannels = 12;
                deviceMLINK = false;
                break;

            case 6:
                deviceName = "WINGSTABI RX-12-DR";
                deviceID = "ws_12_mlink";
                deviceBaseID = "ws_12";
                deviceServoChannels = 12;
                deviceMLINK = true;
                break;

            case 7:
                deviceName = "WINGSTABI 16";
                deviceID = "ws_16";
                deviceBaseID = "ws_16";
                deviceServoChannels = 16;
                deviceMLINK = false;
                break;

            case 8:
                deviceName = "WINGSTABI RX-16-DR";
                deviceID = "ws_16_mlink";
                deviceBaseID = "ws_16";
                deviceServoChannels = 16;
                deviceMLINK = true;
                break;

            case 9:
                doWingstabiCheck = false;
                deviceName = "RX-16-DR Master";
                deviceID = "rx-16-dr_master";
                deviceBaseID = "rx-16-dr_master";
                deviceServoChannels = 16;
                deviceMLINK = true;
                firmwareType = "rx-16-dr_master";
                deviceType = "rx-16-dr_master";
                deviceModeCount = 0;
                break;

            // Only name and id are set here: the base id and MLINK flag keep whatever an earlier
            // call left, and the channel count stays at the 0 set above.
            default:
                deviceName = "Unknown";
                deviceID = "";
                break;
        }

        // read firmware type from the .wsinfo files in the data folder
        if(doWingstabiCheck) {
            // Default kept when no .wsinfo file matches.
            firmwareType = "wingstabi";
            // listFiles() returns null when the folder is missing or unreadable; then no file is read.
            File[] flist = new File(datafolder).listFiles();
            for(File file : flist != null ? flist : new File[0]) {
                // Each file is scanned for its first line with exactly three ';'-separated fields.
                // If no line has three fields, parts holds the last line read, and the length
                // check below rejects it.
                if(file.getName().endsWith(".wsinfo")) {
                    // Any failure, such as an unreadable file or a non-numeric first field, skips
                    // that file and moves on to the next.
                    try {
                        BufferedReader reader = new BufferedReader(new FileReader(file));
                        String[] parts = null;
                        String line;
                        while( (line = reader.readLine()) != null) {
                            parts = line.split(";");
                            if(parts.length == 3) {
                                break;
                            }
                        }
                        reader.close();

                        // A line such as "3;name;x" matches when the device's "options.7" equals
                        // 3, and it sets firmwareType to "name". The first matching file wins;
                        // listFiles gives no fixed order, so if two files use the same number,
                        // either may be chosen.
                        if(parts != null && parts.length == 3 && versionMessage.getLongValue("options.7") == Long.parseLong(parts[0])) {
                            firmwareType = parts[1];
                            break;
                        }
                    } catch(Exception e) {
                    }
                }
            }
        }

        // Mode count and default names follow the firmware type; other types keep the generic
        // "mode1".."mode4" names and the previous mode count.
        firmwareTypeName = "";
        firmwareWCFID = "";
        deviceModeDefaultNames = new String[] { "mode1", "mode2", "mode3", "mode4" };
        if(firmwareType.equals("wingstabi")) {
            firmwareTypeName = "Classic";
            deviceModeDefaultNames = new String[] { "init_mode_safemode", "init_mode_halfmode_no_integral", "init_mode_fullmode", "init_mode_torquemode" };
            deviceModeCount = 4;
        }

        if(firmwareType.equals("wingstabi_easy")) {
            firmwareTypeName = "Easy CONTROL";
            firmwareWCFID = "Easy ";
            deviceModeDefaultNames = new String[] { "default_init_mode_1", "default_init_mode_2", "mode3", "mode4" };
            deviceModeCount = 2;
        }

        // add to message object
        versionMessage.addAdditionalValue("firmwaretype", versionMessage.getLongValue("options.7"));
        // Stored with the version message next to its decoded fields; MLINK is stored as 1 or 0
        // because the values are longs.
        versionMessage.addAdditionalValue("servochannels", deviceServoChannels);
        versionMessage.addAdditionalValue("mlink", deviceMLINK ? 1L : 0L);
    }

    public long getServoChannels() {
        return deviceServoChannels;
    }

    public boolean getMLINK() {
        return deviceMLINK;
    }

    public String getHardwareName() { return deviceName; }

    public String getHardwareID() { return deviceID; }

    /**
     * The version suffix is added only when hardware is not 1.0. Example: base "ws_9", hardware
     * 1.0, MLINK gives "firmware_ws_9_mlink.upd"; base "ws_9", hardware 2.1, no MLINK gives
     * "firmware_ws_9_2_1.upd".
     */
    public String getUpdateFileName() {
        //firmware_<device>_<hardware_major>_<hardware_minor>
        String updatefile = "firmware_" + deviceBaseID;
        if(deviceHardwareIDMajor != 1 || deviceHardwareIDMinor != 0) {
            updatefile += "_" + deviceHardwareIDMajor + "_" + deviceHardwareIDMinor;
        }
        if(deviceMLINK) {
            updatefile += "_mlink";
        }

        updatefile += ".upd";
        return updatefile;
    }

    /**
     * Masked to the low 32 bits so a negative value prints as 8 hex digits, e.g. 0x1A2B gives
     * "00001A2B". Without a version message the result is "00000000".
     */
    public String getHardwareSerial() {
        long serial = 0L;
        try { serial = versionMessage.getLongValue("serialnumber") & 0xFFFFFFFFL; } catch (Exception e) { }
        String txt = String.format("%08X", serial);
        if(txt.length() > 8) {
            txt = txt.substring(txt.length() - 8);
        }
        return txt;
    }

    public String getFirmwareType() {
        return firmwareType;
    }

    public String getFirmwareTypeName() {
        return firmwareTypeName;
    }

    public String getDeviceType() { return deviceType; }

    public String getHardwareVersionString() {
        String ret = "";
        try {
            // ex: WINGSTABI 7, 1.0
            ret = getHardwareName() + ", " + versionMessage.getLongValue("hardware_major") + "." + versionMessage.getLongValue("hardware_minor");
        } catch (Exception e) {
        }

        return ret;
    }

    public String getSoftwareVersion() {
        String ret = "";
        try {
            // ex: 1.2.3
            ret = versionMessage.getLongValue("major") + "." + versionMessage.getLongValue("minor") + "." + versionMessage.getLongValue("patch");
        } catch (Exception e) {
        }

        return ret;
    }

    /**
     * A patch value of 0xFFFF (65535) marks a testing build: major 1, minor 2, patch 65535 gives
     * "Testing 1.2"; patch 3 gives "1.2.3".
     */
    public String getSoftwareVersionString() {
        String ret = "";
        try {
            // ex: 1.2.3 oder Testing 1.2
            ret = versionMessage.getLongValue("patch") == 0x0000FFFF ? ("Testing " + versionMessage.getLongValue("major") + "." + versionMessage.getLongValue("minor")) : (versionMessage.getLongValue("major") + "." + versionMessage.getLongValue("minor") + "." + versionMessage.getLongValue("patch"));
        } catch (Exception e) {
        }

        return ret;
    }

    public String getSoftwareDateString() {
        String ret = "";
        try {
            // ex: 31.12.2017, 16:25
            ret = String.format(java.util.Locale.getDefault(), "%02d.%02d.%04d, %02d:%02d", versionMessage.getLongValue("timestamp_day"), versionMessage.getLongValue("timestamp_month"), versionMessage.getLongValue("timestamp_year"), versionMessage.getLongValue("timestamp_hour"), versionMessage.getLongValue("timestamp_minute"));
        } catch (Exception e) {
        }

        return ret;
    }

    /**
     * Year-first, fixed-width digits, unlike the display form above, so that for four-digit years
     * the strings sort in time order.
     */
    public String getSoftwareTimestampString() {
        String ret = "";
        try {
            // ex: 201712312126
            ret = String.format(java.util.Locale.getDefault(), "%04d%02d%02d%02d%02d", versionMessage.getLongValue("timestamp_year"), versionMessage.getLongValue("timestamp_month"), versionMessage.getLongValue("timestamp_day"), versionMessage.getLongValue("timestamp_hour"), versionMessage.getLongValue("timestamp_minute"));
        } catch (Exception e) {
        }

        return ret;
    }

    /**
     * Needs requestVersion first, since deviceModeCount decides how many GETMODE exchanges run.
     * Each exchange sends a ModeConfigurationMessage with "mode" set to i and decodes the reply
     * into slot i. With a mode count of 2, slots 3 and 4 stay null, so "mode3." and "mode4." names
     * have no message to resolve to.
     */
    public void requestConfig() throws MessageNotFoundException, MessageSizeException, MessageVersionException, MessageFieldNotFoundException, MessageFieldTypeException, MessageCRCException, IOException {
        systemconfigMessage = MessageFactory.getInstance().getMessage("SystemConfiguration");
        byte commandid = systemconfigMessage.getCommandID("GETCONFIG");
        Message msg = sendAndReadMessage(commandid);
        if(msg == null) {
            throw new IOException("Could not read message");
        }

        systemconfigMessage.fromBuffer(msg.data);

        // check for extended config
        if(MessageFactory.getInstance().containsMessage("ModeConfiguration")) {
            // Length 5 so the mode number 1..4 is used directly as the index.
            modeMessage = new GenericMessage[5];
            modeMessageForDefaults = MessageFactory.getInstance().getMessage("ModeConfiguration");

            GenericMessage modemsg;
            for (int i = 1; i <= deviceModeCount; i++) {
                modemsg = MessageFactory.getInstance().getMessage("ModeConfigurationMessage");
                modemsg.setLongValue("mode", i);
                commandid = modemsg.getCommandID("GETMODE");
                msg = sendAndReadMessage(commandid, modemsg.getBuffer());
                if (msg == null) {
                    throw new IOException("Could not read mode message");
                }

                modeMessage[i] = MessageFactory.getInstance().getMessage("ModeConfigurationDataMessage");
                modeMessage[i].fromBuffer(msg.data);
            }
        }

        // Fired only after every mode is decoded; an exception on any mode skips it and leaves the
        // slots partly filled.
        fireListener(Listener.CONFIG_AVAILABLE);
    }

    /**
     * Clears "is_default" first, ignoring its absence, then sends system config and each mode with
     * SAVE or SET commands depending on save. A reply is accepted only when its message id equals
     * the command just sent; its content is not decoded. Modes go out in order 1..count, and the
     * first bad reply stops the loop, so later modes are not sent.
     */
    public void sendConfig(boolean save) throws MessageNotFoundException, MessageSizeException, MessageVersionException, MessageFieldNotFoundException, MessageFieldTypeException, MessageCRCException, IOException {
        try {
            systemconfigMessage.setLongValue("is_default", 0);
        } catch(Exception e) { }

        byte commandid = systemconfigMessage.getCommandID(save ? "SAVECONFIG" : "SETCONFIG");
        Message msg = sendAndReadMessage(commandid, systemconfigMessage.getBuffer());
        if(msg == null || msg.messageID != commandid) {
            throw new IOException("Could not get save config ack message");
        }

        // send extended config
        if(modeMessage != null) {
            for (int i = 1; i <= deviceModeCount; i++) {
                // Every slot holds a ModeConfigurationDataMessage in both requestConfig and
                // importConfig, so the command id is read from slot 1 for each mode.
                commandid = modeMessage[1].getCommandID(save ? "SAVEMODE" : "SETMODE");
                msg = sendAndReadMessage(commandid, modeMessage[i].getBuffer());
                if (msg == null || msg.messageID != commandid) {
                    throw new IOException("Could not get save mode ack message");
                }
            }
        }
    }

    /**
     * Writes and fires CONFIG_VALUE_CHANGED only when the value differs, so setting the current
     * value produces no event; the string and buffer setters below fire each time.
     */
    public void setLongValue(String varname, long value) throws MessageFieldNotFoundException, MessageFieldTypeException, MessageNotFoundException {
        GenericMessage message = getMessageForPrefix(varname, false);
        if(message.getLongValue(removePrefix(varname, false)) != value) {
            message.setLongValue(removePrefix(varname, false), value);
            fireListener(Listener.CONFIG_VALUE_CHANGED);
        }
    }

    public long getLongValue(String varname) throws MessageFieldNotFoundException, MessageFieldTypeException, MessageNotFoundException {
        return getMessageForPrefix(varname, false).getLongValue(removePrefix(varname, false));
    }

    public long getLongValueMinimum(String varname) throws MessageFieldNotFoundException, MessageFieldTypeException, MessageNotFoundException {
        return getMessageForPrefix(varname, false).getLongValueMinimum(removePrefix(varname, false));
    }

    public long getLongValueMaximum(String varname) throws MessageFieldNotFoundException, MessageFieldTypeException, MessageNotFoundException {
        return getMessageForPrefix(varname, false).getLongValueMaximum(removePrefix(varname, false));
    }

    /**
     * The default set is picked by mode prefix. With "wingstabi" firmware, "mode2.x" looks up "x"
     * under "init_mode_halfmode_no_integral" in the shared defaults template, while names without
     * a mode prefix pass "". The default-path prefix removal drops "modeN." without adding
     * "settings.", since the template has no settings group.
     */
    public long getDefaultLongValue(String varname) throws MessageFieldNotFoundException, MessageFieldTypeException, MessageNotFoundException {
        return getMessageForPrefix(varname, true).getDefaultLongValue(removePrefix(varname, true), varname.startsWith("mode1.") ? deviceModeDefaultNames[0] : (varname.startsWith("mode2.") ? deviceModeDefaultNames[1] : (varname.startsWith("mode3.") ? deviceModeDefaultNames[2] : (varname.startsWith("mode4.") ? deviceModeDefaultNames[3] : ""))));
    }

    public long getDefaultLongValue(String varname, String defaultName) throws MessageFieldNotFoundException, MessageFieldTypeException, MessageNotFoundException {
        return getMessageForPrefix(varname, true).getDefaultLongValue(removePrefix(varname, true), defaultName);
    }

    public boolean validate(String varname, long value) throws MessageFieldNotFoundException, MessageFieldTypeException, MessageNotFoundException {
        return getMessageForPrefix(varname, false).validate(removePrefix(varname, false), value);
    }

    public void setStringValue(String varname, String value) throws MessageFieldNotFoundException, MessageFieldTypeException, MessageNotFoundException {
        getMessageForPrefix(varname, false).setStringValue(removePrefix(varname, false), value);
        fireListener(Listener.CONFIG_VALUE_CHANGED);
    }

    public String getStringValue(String varname) throws MessageFieldNotFoundException, MessageFieldTypeException, MessageNotFoundException {
        return getMessageForPrefix(varname, false).getStringValue(removePrefix(varname, false));
    }

    public void setBufferValue(String varname, byte[] value) throws MessageFieldNotFoundException, MessageFieldTypeException, MessageNotFoundException {
        getMessageForPrefix(varname, false).setBufferValue(removePrefix(varname, false), value);
        fireListener(Listener.CONFIG_VALUE_CHANGED);
    }

    public byte[] getBufferValue(String varname) throws MessageFieldNotFoundException, MessageFieldTypeException, MessageNotFoundException {
        return getMessageForPrefix(varname, false).getBufferValue(removePrefix(varname, false));
    }

    /**
     * Returns the cached message for the prefix, which is null when its request has not run or was
     * cleared by disconnect. "system." names use the live system config even for defaults.
     */
    private GenericMessage getMessageForPrefix(String varname, boolean isDefaultValue) throws MessageNotFoundException {
        if(varname.startsWith("device.")) {
            return versionMessage;
        }
        if(varname.startsWith("status.")) {
            return statusMessage;
        }
        if(varname.startsWith("system.")) {
            return systemconfigMessage;
        }
        if(varname.startsWith("mode1.")) {
            return isDefaultValue ? modeMessageForDefaults : modeMessage[1];
        }
        if(varname.startsWith("mode2.")) {
            return isDefaultValue ? modeMessageForDefaults : modeMessage[2];
        }
        if(varname.startsWith("mode3.")) {
            return isDefaultValue ? modeMessageForDefaults : modeMessage[3];
        }
        if(varname.startsWith("mode4.")) {
            return isDefaultValue ? modeMessageForDefaults : modeMessage[4];
        }
        throw new MessageNotFoundException("variable prefix not found (" + varname + ")");
    }

    /**
     * Any name starting with "mode" is cut at a fixed six characters, so it expects one digit and
     * a dot: "mode3.trim" gives "settings.trim" for live values and "trim" for defaults. Unmatched
     * prefixes give "".
     */
    private String removePrefix(String varname, boolean isDefaultValue) {
        if(varname.startsWith("device.")) {
            return varname.substring("device.".length());
        }
        if(varname.startsWith("status.")) {
            return varname.substring("status.".length());
        }
        if(varname.startsWith("system.")) {
            return varname.substring("system.".length());
        }
        if(varname.startsWith("mode")) {
            if(isDefaultValue) {
                return varname.substring("mode#.".length());
            }
            return "settings." + varname.substring("mode#.".length());
        }
        return "";
    }

    /**
     * Replaces the status message on each call and fires STATUS_AVAILABLE only after the reply
     * decodes.
     */
    public void requestStatus() throws MessageNotFoundException, MessageSizeException, MessageVersionException, MessageFieldNotFoundException, MessageFieldTypeException, MessageCRCException, IOException {
        statusMessage = MessageFactory.getInstance().getMessage("StatusMessage");
        byte commandid = statusMessage.getCommandID("GETSTATUS");

        Message msg = sendAndReadMessage(commandid);
        if(msg == null) {
            throw new IOException("Could not read status message");
        }

        statusMessage.fromBuffer(msg.data);
        fireListener(Listener.STATUS_AVAILABLE);
    }

    /**
     * Takes the plain field name without the "status." prefix; requestStatus must have run first.
     */
    public long getStatusLongValue(String varname) throws MessageFieldNotFoundException, MessageFieldTypeException {
        return statusMessage.getLongValue(varname);
    }

    /**
     * Not cached: "mode" 0 means BOOTLOADER and any other value means APPLICATION.
     */
    public DeviceMode requestDeviceMode() throws MessageNotFoundException, MessageSizeException, MessageVersionException, MessageFieldNotFoundException, MessageFieldTypeException, MessageCRCException, IOException {
        GenericMessage devmode = MessageFactory.getInstance().getMessage("DeviceModeMessage");

        byte commandid = devmode.getCommandID("GETDEVICEMODE");

        Message msg = sendAndReadMessage(commandid);
        if(msg == null) {
            throw new IOException("Could not device mode message");
        }

        devmode.fromBuffer(msg.data);
        return devmode.getLongValue("mode") == 0 ? DeviceMode.BOOTLOADER : DeviceMode.APPLICATION;
    }

    public void requestErrorLog() throws MessageNotFoundException, MessageSizeException, MessageVersionException, MessageFieldNotFoundException, MessageFieldTypeException, MessageCRCException, IOException {
        errorLogMessage = MessageFactory.getInstance().getMessage("ErrorLog");
        byte commandid = errorLogMessage.getCommandID("GETERRORLOG");

        Message msg = sendAndReadMessage(commandid);
        if(msg == null) {
            throw new IOException("Could not device mode message");
        }

        errorLogMessage.fromBuffer(msg.data);
        fireListener(Listener.ERRORLOG_AVAILABLE);
    }

    /**
     * Names from the most recent requestErrorLog, which must have run first.
     */
    public String[] getErrorLogFieldNames() {
        return errorLogMessage.getFieldNames();
    }

    public long getErrorLogLongValue(String name) throws MessageFieldNotFoundException, MessageFieldTypeException {
        return errorLogMessage.getLongValue(name);
    }

    /**
     * Configuration.bin holds the 2-byte "Configuration" version from the factory, then the full
     * system config buffer, then each mode 1..count without its 3-byte header. Configuration.txt
     * holds a "system.version=N" line, the system values prefixed "system.", and each mode's text
     * renamed from "settings." to "modeN.", so "settings.gain=5" in mode 2 becomes "mode2.gain=5",
     * the key form importConfig applies.
     */
    public void exportConfig(String filename) throws IOException, MessageFieldNotFoundException, MessageFieldTypeException, MessageNotFoundException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        stream.write(NumberConvert.toBufferUInt16(MessageFactory.getInstance().getMessageVersion("Configuration")));
        stream.write(systemconfigMessage.getBuffer());
        for(int i = 1; i <= deviceModeCount; i++) {
            byte[] moderaw = modeMessage[i].getBuffer();
            stream.write(moderaw, 3, moderaw.length-3); // skip the first 3 bytes (message id and uint16 size)
        }

        stream.flush();
        FileOutputStream outstream = new FileOutputStream(filename);

        ZipOutputStream zipstream = new ZipOutputStream(outstream);
        ZipEntry entry = new ZipEntry("Configuration.bin");
        zipstream.putNextEntry(entry);
        zipstream.write(stream.toByteArray());

        StringBuffer txtstream = new StringBuffer();
        txtstream.append("system.version=" + systemconfigMessage.getVersion() + "\r\n");
        txtstream.append(systemconfigMessage.getAsText("system."));
        String modetxt;
        for(int i = 1; i <= deviceModeCount; i++) {
            modetxt = modeMessage[i].getAsText();
            // The leading "mode=i" line is dropped because the mode number travels in the renamed
            // prefix, and import presets "mode" on each slot.
            if(modetxt.startsWith("mode=" + i + "\r\n")) {
                modetxt = modetxt.substring(("mode=" + i + "\r\n").length());
            }
            txtstream.append(modetxt.replace("settings.", "mode" + i + "."));
        }

        entry = new ZipEntry("Configuration.txt");
        zipstream.putNextEntry(entry);
        zipstream.write(txtstream.toString().getBytes());

        // add device details
        String deviceDesc = deviceType.equals("rx-16-dr_master") ? "RX-16-Master Device Information\r\n" : "Wingstabi Device Information\r\n";
        // Built from the version getters, so without a version message the lines carry empty text
        // and serial "00000000".
        deviceDesc += "Device: " + getHardwareVersionString() + "\r\n";
        deviceDesc += "Serial: " + getHardwareSerial() + "\r\n";
        deviceDesc += "Software: " + firmwareWCFID + getSoftwareVersionString() + "\r\n";
        entry = new ZipEntry("DeviceInfo.txt");
        zipstream.putNextEntry(entry);
        zipstream.write(deviceDesc.getBytes());

        zipstream.flush();
        zipstream.close();
        stream.close();

        outstream.flush();
        outstream.close();
    }

    /**
     * Of all archive entries, only Configuration.txt (name matched case-insensitively) is used;
     * the binary and info entries are read and discarded. Values go into fresh ImportResult
     * messages, and missing fields are filled with defaults. The live messages are then replaced
     * and CONFIG_AVAILABLE fired; nothing is sent to the device until sendConfig.
     */
    public ImportResult importConfig(String filename) throws IOException, MessageFieldNotFoundException, MessageFieldTypeException, MessageNotFoundException {
        // read config
        String resulttxt = null;
        ZipInputStream zipstream = new ZipInputStream(new FileInputStream(filename));
        ZipEntry entry;
        while ((entry=zipstream.getNextEntry()) != null) {
            if(!entry.isDirectory()) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                while ((count = zipstream.read(buffer, 0, 1024)) != -1) {
                    stream.write(buffer, 0, count);
                }
                stream.flush();
                if(entry.getName().equalsIgnoreCase("Configuration.txt")) {
                    resulttxt = new String(stream.toByteArray());
                }

                stream.close();
            }
        }
        zipstream.close();

        // create structures for saving all values
        ImportResult result = new ImportResult();

        // populate import result
        String[] lines = resulttxt.split("\n");
        // Split on "\n" with both parts trimmed, so "\r\n" line endings from exportConfig parse
        // cleanly.
        for (String line : lines) {
            String[] parts = line.split("=");
            // Exactly two parts skips blank lines and lines with more than one '='.
            if (parts != null && parts.length == 2) {
                String key = parts[0].trim();
                // Parsing sits outside the try, so only failures from setLongValue are counted as
                // unknown values.
                long value = Long.parseLong(parts[1].trim());
                try {
                    if (!key.equals("system.version")) {
                        setLongValue(result, key, value);
                    }
                    // "system.version" is recorded as loaded but not applied to any message.
                    result.loadedValues.put(key, value);
                } catch (Exception e) {
                    result.unknownValues.put(key, value);
                    result.errorcount++;
                }
            }
        }

        // populate default values for missing configuration values
        String[] configVarnames = MessageFactory.getInstance().getMessageFields("Configuration");
        for (int i = 0; i < configVarnames.length; i++) {
            if(result.loadedValues.containsKey(configVarnames[i])) {
                // Blanked rather than removed so the next loop skips fields already loaded.
                configVarnames[i] = "";
            }
        }

        for (int i = 0; i < configVarnames.length; i++) {
            if (!configVarnames[i].equals("")) {
                // Defaults come from the live defaults template and default-set names, and for
                // "system." names from the live system config, which has not been replaced yet;
                // requestVersion and requestConfig must have run.
                long value = getDefaultLongValue(configVarnames[i]);
                setLongValue(result, configVarnames[i], value);
                result.missingValues.put(configVarnames[i], value);
            }
        }

        // All four mode slots come from the import even when deviceModeCount is smaller; only the
        // first count slots are later sent or exported.
        systemconfigMessage = result.systemconfigMessage;
        modeMessage = result.modeMessage;
        fireListener(Listener.CONFIG_AVAILABLE);

        return result;
    }

    /**
     * Targets the import's own messages, not the live ones, and fires no change event; "device."
     * and "status." names throw, which importConfig counts as unknown.
     */
    public void setLongValue(ImportResult result, String varname, long value) throws MessageFieldNotFoundException, MessageFieldTypeException, MessageNotFoundException {
        GenericMessage message;
        if(varname.startsWith("system.")) {
            message = result.systemconfigMessage;
        } else if(varname.startsWith("mode1.")) {
            message = result.modeMessage[1];
        } else if(varname.startsWith("mode2.")) {
            message = result.modeMessage[2];
        } else if(varname.startsWith("mode3.")) {
            message = result.modeMessage[3];
        } else if(varname.startsWith("mode4.")) {
            message = result.modeMessage[4];
        } else {
            throw new MessageNotFoundException("variable prefix not found (" + varname + ")");
        }

        message.setLongValue(removePrefix(varname, false), value);
    }

    /**
     * Listeners run on the caller's thread. The set is copied on write, so a listener added or
     * removed meanwhile, from a callback or another thread, does not break the loop.
     */
    private void fireListener(int status) {
        for(Listener listener : listeners) {
            // Runs on the calling thread; an exception from a listener reaches the caller and
            // skips the listeners after it.
            listener.onConnectionChange(status);
        }
    }

    /**
     * Each slot 1..4 gets a fresh mode message with "mode" preset to its index, so its buffer
     * names the right mode; index 0 stays unused to match the live array.
     */
    public static class ImportResult {
        public int errorcount = 0;
        public HashMap<String, Long> loadedValues = new HashMap<String, Long>();
        public HashMap<String, Long> unknownValues = new HashMap<String, Long>();
        /**
         * Defaults filled in for Configuration fields that the file did not contain, keyed by
         * prefixed name.
         */
        public HashMap<String, Long> missingValues = new HashMap<String, Long>();
        public GenericMessage systemconfigMessage = null;
        public GenericMessage[] modeMessage = new GenericMessage[5];

        public ImportResult() throws MessageNotFoundException, MessageFieldNotFoundException, MessageFieldTypeException {
            systemconfigMessage = MessageFactory.getInstance().getMessage("SystemConfiguration");

            for (int i = 1; i < modeMessage.length; i++) {
                modeMessage[i] = MessageFactory.getInstance().getMessage("ModeConfigurationDataMessage");
                modeMessage[i].setLongValue("mode", i);
            }
        }
    }

    /**
     * Every event, transfers and config or status availability as well as connection changes, goes
     * through onConnectionChange as one of these codes; READ and WRITE codes come in START/END
     * pairs.
     */
    public interface Listener {
        int DISCONNECTED = 0;
        int CONNECTED = 1;
        int CONNECTING = 2;
        int READ_START = 3;
        int READ_END = 4;
        int WRITE_START = 5;
        int WRITE_END = 6;
        int CONFIG_AVAILABLE = 7;
        int CONFIG_VALUE_CHANGED = 8;
        int STATUS_AVAILABLE = 9;
        int ERRORLOG_AVAILABLE = 10;

        void onConnectionChange(int conn);
    }

    /**
     * Returned by requestDeviceMode.
     */
    enum DeviceMode {BOOTLOADER, APPLICATION}
}
