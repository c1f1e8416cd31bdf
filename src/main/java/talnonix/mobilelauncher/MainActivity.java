/*
 * Runs the start screen: on creation it picks a data directory, loads the bundled menu, message
 * and string definitions, and fills a spinner with Bluetooth devices. It may also start an online
 * update or an automatic connect. Connecting runs on a worker thread through the WingstabiDevice
 * singleton, which reports each state back through onConnectionChange; that callback stores the
 * state and posts every view change to the UI thread. After CONNECTED, a second worker queries
 * device mode and version, loads firmware-specific definitions from the data directory and
 * requests configuration and status; CONFIG_AVAILABLE then adds one button per available menu. The
 * shared currentState field decides whether the connect button and the back key connect, leave or
 * disconnect.
 */
package talnonix.mobilelauncher;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import talnonix.mobilelauncher.communication.exception.BluetoothNotConfiguredException;
import talnonix.mobilelauncher.communication.factory.MessageFactory;
import talnonix.mobilelauncher.ui.DialogManager;
import talnonix.mobilelauncher.ui.LocaleManager;
import talnonix.mobilelauncher.ui.UIElement;
import talnonix.mobilelauncher.ui.fileselector.FileOperation;
import talnonix.mobilelauncher.ui.fileselector.FileSelector;
import talnonix.mobilelauncher.ui.fileselector.OnHandleFileListener;
import talnonix.mobilelauncher.ui.items.StaticTextElement;
import talnonix.mobilelauncher.util.BaseActivity;
import talnonix.mobilelauncher.util.ConfigurationHelper;
import talnonix.mobilelauncher.util.FileUtil;
import talnonix.mobilelauncher.util.MessageDefinitionHelper;
import talnonix.mobilelauncher.util.ResourceUtil;

/**
 * Main screen: picks a paired Bluetooth device, connects, and rebuilds its controls from each
 * connection state reported by WingstabiDevice. Any currentState other than DISCONNECTED is
 * treated as a live or pending connection.
 */
public class MainActivity extends BaseActivity implements WingstabiDevice.Listener {
    private static final int PERMISSION_STORAGE = 45256;
    /**
     * Status labels keyed by the ID each StaticTextElement reports. onCreate inserts DEVICE,
     * HWVERSION, SWVERSION and TIMESTAMP, and every later lookup assumes these four keys exist,
     * since get returns null for any other key.
     */
    private HashMap<String, StaticTextElement> labels = new HashMap<String, StaticTextElement>();
    /**
     * Each entry is a string of the form name (address); the selection listener parses it back
     * into the BTDEVICE and BTDEVICE_NAME settings that onConnectClick reads.
     */
    private Spinner bluetoothDevice;
    /**
     * Starts disabled and is enabled only when a usable device entry exists. It is hidden together
     * with updateButton, settingsButton and the spinner from CONNECTING until DISCONNECTED shows
     * them again.
     */
    private Button connectButton;
    private Button settingsButton;
    private Button updateButton;
    /**
     * Absolute storage root plus /mobilelauncher/data/, or the empty string when neither candidate
     * directory is both readable and writable. It is passed to other screens as the data_dir extra
     * and prefixes the firmware definition paths.
     */
    private String dataPath;
    /**
     * Written by onConnectionChange on whatever thread WingstabiDevice calls it from. It is read
     * by onBackPressed and onConnectClick, and any value other than DISCONNECTED makes them
     * disconnect.
     */
    private int currentState = DISCONNECTED;
    /**
     * Set just before a user-requested disconnect, so that the connect worker stays silent when
     * connect fails because of that disconnect.
     */
    private boolean disconnecting = false;

    /**
     * Order matters here: preferences are bound before any setting is read, the window feature is
     * requested before setContentView, ResourceUtil is initialised before any button text is
     * looked up, and the device listener is registered before an automatic connect can report a
     * state.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every later step of onCreate reads or writes Settings, so the preference store has to be
        // attached first.
        Settings.getInstance().setPrefs(this.getSharedPreferences("MULTIPLEX Launcher", MODE_PRIVATE));
        // Android only accepts requestWindowFeature before the content view is set, so this must
        // stay ahead of setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Applied here and again in onResume, so a changed SCREEN_ALWAYS_ON value also takes
        // effect when the activity returns to the front.
        if (Settings.getInstance().getBoolean("SCREEN_ALWAYS_ON", false)) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        this.setContentView(R.layout.activity_main);
        // Prefer external storage, fall back to the root directory if it is not accessible
        File extDir = Environment.getExternalStorageDirectory();
        File intDir = Environment.getRootDirectory();
        // A directory is used only if it is both readable and writable; external storage is tried
        // before the system root.
        if (extDir.canWrite() && extDir.canRead()) {
            this.dataPath = extDir.getAbsolutePath();
        } else if (intDir.canWrite() && intDir.canRead()) {
            this.dataPath = intDir.getAbsolutePath();
        } else {
            // The empty path marks that no usable storage was found; the suffix and mkdirs below
            // are then skipped.
            this.dataPath = "";
        }

        if (!this.dataPath.equals("")) {
            // Example: a storage root of /storage/emulated/0 becomes
            // /storage/emulated/0/mobilelauncher/data/, and mkdirs creates every missing level of
            // that path.
            this.dataPath = this.dataPath + "/mobilelauncher/data/";
            (new File(this.dataPath)).mkdirs();
        }

        // Only the presence of a file named development.enable in the data directory is checked;
        // it switches on the global development flag for the rest of the process.
        if (FileUtil.exists(this.dataPath + "/development.enable")) {
            ApplicationData.developmentEnable = true;
        }

        ResourceUtil.init(this.getResources());
        LinearLayout rootView = (LinearLayout)this.findViewById(R.id.rootLayout);
        ErrorViewer.setPostHandles(this.getApplicationContext(), rootView);
        UIElement.addBigDescription(rootView, "INFO");
        StaticTextElement deviceLabel = new StaticTextElement(rootView, "DEVICE");
        this.bluetoothDevice = new Spinner(rootView.getContext());
        rootView.addView(this.bluetoothDevice);
        this.bluetoothDevice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // The listener reads the spinner's current item rather than the position argument,
                // so it works on the displayed entry string.
                String device = MainActivity.this.bluetoothDevice.getSelectedItem().toString();
                // Entries have the form "name (address)"
                StringTokenizer st = new StringTokenizer(device, "()");
                // Example: MyRx (00:11:22:33:44:55) splits on both parentheses into MyRx and
                // 00:11:22:33:44:55, so the second token is the address. A name that itself
                // contains a parenthesis gives a different token count and leaves connect
                // disabled.
                if (st.countTokens() == 2) {
                    st.nextToken();
                    String deviceAddress = st.nextToken();
                    Settings.getInstance().setString("BTDEVICE", deviceAddress);
                    // The name is cut before the first parenthesis, so it keeps the trailing
                    // space; in the example above the saved BTDEVICE_NAME is MyRx followed by a
                    // space.
                    String deviceNameValue = device.substring(0, device.indexOf("("));
                    Settings.getInstance().setString("BTDEVICE_NAME", deviceNameValue);
                    MainActivity.this.connectButton.setEnabled(true);
                } else {
                    MainActivity.this.connectButton.setEnabled(false);
                }

            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Registering all four labels is what lets onConnectionChange and onConnectClick find them
        // by ID; a label created but not inserted could not be updated.
        this.insertLabel(deviceLabel);
        this.insertLabel(new StaticTextElement(rootView, "HWVERSION"));
        this.insertLabel(new StaticTextElement(rootView, "SWVERSION"));
        this.insertLabel(new StaticTextElement(rootView, "TIMESTAMP"));
        // The header save icon stays disabled until a CONFIG_AVAILABLE report enables it, and
        // DISCONNECTED disables it again.
        ImageButton saveButton = (ImageButton)this.findViewById(R.id.header_save);
        saveButton.setImageResource(R.drawable.header_save_disabled);
        saveButton.setEnabled(false);
        // The three fixed buttons are kept in fields so the removal scans in onConnectionChange
        // can compare by reference and leave them in place.
        this.connectButton = new Button(rootView.getContext());
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        param.topMargin = 20;
        this.connectButton.setLayoutParams(param);
        this.connectButton.setTextSize(UIElement.BASE_SIZE * 1.2f);
        this.connectButton.setText("   " + ResourceUtil.getResourceString("MENU_CONNECT"));
        this.connectButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_connect, 0, 0, 0);
        this.connectButton.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        this.connectButton.setPadding(30, 0, 0, 0);
        rootView.addView(this.connectButton);
        this.connectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MainActivity.this.onConnectClick(v);
            }
        });
        this.updateButton = new Button(rootView.getContext());
        param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        param.topMargin = 300;
        this.updateButton.setLayoutParams(param);
        this.updateButton.setTextSize(UIElement.BASE_SIZE * 1.2f);
        this.updateButton.setText("   " + ResourceUtil.getResourceString("MENU_ONLINEUPDATE"));
        this.updateButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_update, 0, 0, 0);
        this.updateButton.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        this.updateButton.setPadding(30, 0, 0, 0);
        rootView.addView(this.updateButton);
        this.updateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, OnlineUpdateActivity.class);
                // Each launch of OnlineUpdateActivity or FirmwareUpdateActivity in this class
                // hands over the same data directory as the data_dir extra.
                intent.putExtra("data_dir", MainActivity.this.dataPath);
                MainActivity.this.startActivity(intent);
            }
        });
        this.settingsButton = new Button(rootView.getContext());
        param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        param.topMargin = 20;
        this.settingsButton.setLayoutParams(param);
        this.settingsButton.setTextSize(UIElement.BASE_SIZE * 1.2f);
        this.settingsButton.setText("   " + ResourceUtil.getResourceString("MENU_SETTINGS"));
        this.settingsButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_settings, 0, 0, 0);
        this.settingsButton.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        this.settingsButton.setPadding(30, 0, 0, 0);
        rootView.addView(this.settingsButton);
        this.settingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                MainActivity.this.startActivity(intent);
            }
        });

        // These bundled definitions are the ones in force until firmware-specific files are loaded
        // after a connect; a load failure is reported but does not stop onCreate.
        try {
            DialogManager.getInstance().load(this.getResources().openRawResource(R.raw.menustructure));
        } catch (Exception e) {
            ErrorViewer.showError("ERRORWHILE_LOADING_MENUSTRUCTURE", e);
        }

        try {
            MessageFactory.getInstance().load(this.getResources().openRawResource(R.raw.wingstabimessages));
            // The bootloader set is loaded with the extra name Bootloader, separately from the
            // main message set; a failure in either load is reported under the same error key.
            MessageFactory.getInstance().load(this.getResources().openRawResource(R.raw.bootloader), "Bootloader");
        } catch (Exception e) {
            ErrorViewer.showError("ERRORWHILE_LOADING_DEFINITION", e);
        }

        // The version info of the bundled strings; after a successful firmware-specific load it is
        // replaced by the device's software version.
        LocaleManager.getInstance().setVersionInfo("1.1.0");
        // English is the default; the resource string locale switches to German for de or French
        // for fr, and any other value keeps English.
        int localeID = R.raw.strings_en;

        try {
            if (ResourceUtil.getResourceString("locale").equals("de")) {
                localeID = R.raw.strings_de;
            }

            if (ResourceUtil.getResourceString("locale").equals("fr")) {
                localeID = R.raw.strings_fr;
            }

            LocaleManager.getInstance().load(this.getResources().openRawResource(localeID));
        } catch (Exception e) {
            ErrorViewer.showError("ERRORWHILE_LOADING_LOCALE", e);
        }

        // The listener is registered before the automatic connect below is started, so the first
        // state change reaches onConnectionChange.
        WingstabiDevice.getInstance().addListener(this);
        // With no Bluetooth adapter the spinner never gets entries, so the button stays disabled.
        this.connectButton.setEnabled(false);
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Vector<String> bondedDevice = new Vector<String>();
        if (bluetoothAdapter != null) {
            // A disabled adapter is switched on only when AUTO_ENABLE_BT is set. The polling below
            // runs on the UI thread and can hold up onCreate for up to thirty checks of 100 ms
            // each.
            if (!bluetoothAdapter.isEnabled() && Settings.getInstance().getBoolean("AUTO_ENABLE_BT", false)) {
                bluetoothAdapter.enable();

                // Wait up to three seconds for the adapter to come up
                for (int z = 0; z < 30; ++z) {
                    // An interrupted sleep is ignored; the loop just moves on to the next check.
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                    }

                    if (bluetoothAdapter.isEnabled()) {
                        break;
                    }
                }
            }

            // While the adapter is still off and a device was saved before, only that device is
            // listed, in the same name (address) form the selection listener parses, and connect
            // is enabled for it. Without a saved address the else branch runs instead.
            if (!bluetoothAdapter.isEnabled() && !Settings.getInstance().getString("BTDEVICE", "").equals("")) {
                bondedDevice.add(Settings.getInstance().getString("BTDEVICE_NAME", "") + " (" + Settings.getInstance().getString("BTDEVICE", "") + ")");
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.bluetoothDevice.getContext(), android.R.layout.simple_spinner_item, bondedDevice.toArray(new String[bondedDevice.size()]));
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                this.bluetoothDevice.setAdapter(adapter);

                try {
                    // Index 0 is the only entry; any exception from setSelection is ignored.
                    this.bluetoothDevice.setSelection(0);
                } catch (Exception e) {
                }

                this.connectButton.setEnabled(true);
            } else {
                // The bonded set is read only on this path; a null set leaves the list empty and
                // connect disabled.
                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                String selectName = "";
                if (pairedDevices != null) {
                    String selDevice = Settings.getInstance().getString("BTDEVICE", "");
                    for (BluetoothDevice device : pairedDevices) {
                        bondedDevice.add(device.getName() + " (" + device.getAddress() + ")");
                        if (device.getAddress().equals(selDevice)) {
                            selectName = device.getName() + " (" + device.getAddress() + ")";
                        }

                        // Connect is enabled as soon as one paired device is listed, even if none
                        // matches the saved address.
                        this.connectButton.setEnabled(true);
                    }
                }

                // Sorting compares the whole entry string, so devices are ordered by name and then
                // by address, and it runs before the saved entry's index is looked up, so that
                // index refers to the sorted list.
                Collections.sort(bondedDevice);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.bluetoothDevice.getContext(), android.R.layout.simple_spinner_item, bondedDevice.toArray(new String[bondedDevice.size()]));
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                this.bluetoothDevice.setAdapter(adapter);

                try {
                    // If the saved address is not among the paired devices, selectName stays empty
                    // and indexOf gives -1; any exception setSelection throws for that is ignored.
                    this.bluetoothDevice.setSelection(bondedDevice.indexOf(selectName));
                } catch (Exception e) {
                }
            }
        }

        // The flag is set right after the update screen is started, not when it finishes, so this
        // first-run update is offered only once.
        if (!Settings.getInstance().getBoolean("INITIAL_UPDATE_DONE", false)) {
            Intent intent = new Intent(this, OnlineUpdateActivity.class);
            intent.putExtra("data_dir", this.dataPath);
            this.startActivity(intent);
            Settings.getInstance().setBoolean("INITIAL_UPDATE_DONE", true);
        }

        if (Settings.getInstance().getBoolean("AUTO_CONNECT", false)) {
            (new Thread(new Runnable() {
                // The 500 ms pause runs on its own thread so onCreate can finish first. Passing
                // null to onConnectClick skips the isPressed check meant for real taps.
                public void run() {
                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    MainActivity.this.onConnectClick(null);
                }
            })).start();
        }

        // The version labels stay hidden until a CONNECTED report fills and shows them.
        this.labels.get("HWVERSION").setVisible(false);
        this.labels.get("SWVERSION").setVisible(false);
        this.labels.get("TIMESTAMP").setVisible(false);
    }

    /**
     * Besides reapplying the keep-screen-on setting, this clears any send or receive icon left on
     * the header while another screen was in front.
     */
    protected void onResume() {
        super.onResume();
        if (Settings.getInstance().getBoolean("SCREEN_ALWAYS_ON", false)) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        ImageButton readWriteIcon = (ImageButton)this.findViewById(R.id.readwrite_icon);
        readWriteIcon.setImageDrawable(null);
        readWriteIcon.refreshDrawableState();
    }

    /**
     * WingstabiDevice.dispose runs first, before Bluetooth may be switched off under
     * AUTO_DISABLE_BT; the DialogManager menus are removed last.
     */
    protected void onDestroy() {
        WingstabiDevice.dispose();
        super.onDestroy();
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled() && Settings.getInstance().getBoolean("AUTO_DISABLE_BT", false)) {
            bluetoothAdapter.disable();
        }

        DialogManager.getInstance().removeAll();
    }

    public void onBackPressed() {
        // While a connection is live or pending, back only disconnects and the activity stays.
        // Once the state is back to DISCONNECTED, a further back press leaves.
        if (this.currentState != DISCONNECTED) {
            WingstabiDevice.getInstance().disconnect();
        } else {
            super.onBackPressed();
            this.finish();
        }

    }

    /**
     * Sends the configuration with sendConfig(true) on a worker thread; both the save and send
     * menu items and the header save icon end up here.
     */
    private void saveSettingsWingstabi() {
        final LinearLayout rootView = (LinearLayout)this.findViewById(R.id.rootLayout);
        (new Thread(new Runnable() {
            public void run() {
                try {
                    // sendConfig runs on this worker thread, and the success toast is posted back
                    // to the UI thread through rootView.
                    WingstabiDevice.getInstance().sendConfig(true);
                    rootView.post(new Runnable() {
                        public void run() {
                            Toast.makeText(MainActivity.this.getApplicationContext(), ResourceUtil.getResourceString("SAVE_CONFIG_SUCCESS"), Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (Exception e) {
                    // A failed send shows the error and then closes the connection, which resets
                    // the screen through the usual state reports.
                    ErrorViewer.showError("ERRORWHILE_CONFIGURATION_SAVE", e);
                    WingstabiDevice.getInstance().disconnect();
                }

            }
        })).start();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu is shown and hidden item by item in onPrepareOptionsMenu, by position.
        this.getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        // Items are addressed by position, so their order in the activity_main menu resource must
        // match. Connected shows position 1 and enables 2, 3, 5 and 6; disconnected shows position
        // 0 and enables only 7 of these. Position 4 is hidden in both cases.
        if (WingstabiDevice.getInstance().isConnected()) {
            menu.getItem(0).setVisible(false);
            menu.getItem(1).setVisible(true);
            menu.getItem(2).setEnabled(true);
            menu.getItem(3).setEnabled(true);
            menu.getItem(4).setVisible(false);
            menu.getItem(5).setEnabled(true);
            menu.getItem(6).setEnabled(true);
            menu.getItem(7).setEnabled(false);
        } else {
            menu.getItem(0).setVisible(true);
            menu.getItem(1).setVisible(false);
            menu.getItem(2).setEnabled(false);
            menu.getItem(3).setEnabled(false);
            menu.getItem(4).setVisible(false);
            menu.getItem(5).setEnabled(false);
            menu.getItem(6).setEnabled(false);
            menu.getItem(7).setEnabled(true);
        }

        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.about:
                // The app version comes from the package manager; if the package lookup fails, the
                // dialog title shows unknown.
                String appVersion = "unknown";

                try {
                    appVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                }

                AlertDialog helpDialog = (new AlertDialog.Builder(this)).create();
                // The dialog cannot be cancelled with back; it closes only through its OK button.
                helpDialog.setCancelable(false);
                helpDialog.setTitle(ResourceUtil.getResourceString("ABOUT_TITLE") + " " + appVersion);
                helpDialog.setMessage(ResourceUtil.getResourceString("ABOUT_TEXT"));
                helpDialog.setIcon(R.drawable.icon);
                helpDialog.setButton(ResourceUtil.getResourceString("OK"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                helpDialog.show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
            case R.id.selectbt:
                Intent intent = new Intent(this, SendBluetoothCommandActivity.class);
                this.startActivity(intent);
                return true;
            case R.id.settings:
                Intent settingsintent = new Intent(this, SettingsActivity.class);
                this.startActivity(settingsintent);
                return true;
            case R.id.save:
                // Save and send run the same device write.
                this.saveSettingsWingstabi();
                return true;
            case R.id.send:
                this.saveSettingsWingstabi();
                return true;
            case R.id.connect:
                // Connect and disconnect both go through onConnectClick with a null view; whether
                // it connects or disconnects depends on currentState, not on which item was
                // chosen.
                this.onConnectClick(null);
                return true;
            case R.id.disconnect:
                this.onConnectClick(null);
                return true;
            case R.id.onlineupdate:
                Intent updateintent = new Intent(this, OnlineUpdateActivity.class);
                updateintent.putExtra("data_dir", this.dataPath);
                this.startActivity(updateintent);
                return true;
            case R.id.importconfig:
                // Configuration files use .rxc when the device type is rx-16-dr_master and .wcf
                // for every other type; the file selector filters on the pattern * plus that
                // extension, e.g. *.wcf.
                String fileExtension = ".rxc";
                if (!WingstabiDevice.getInstance().getDeviceType().equals("rx-16-dr_master")) {
                    fileExtension = ".wcf";
                }

                String[] typeArray = new String[]{"*" + fileExtension};
                OnHandleFileListener importcl = new OnHandleFileListener() {
                    public void handleFile(final String filePath) {
                        try {
                            // The result of importConfig is handed to a new ImportInformation for
                            // this activity; the success toast shows only when neither call
                            // throws.
                            new ImportInformation(MainActivity.this, WingstabiDevice.getInstance().importConfig(filePath));
                            Toast.makeText(MainActivity.this.getApplicationContext(), ResourceUtil.getResourceString("IMPORT_CONFIG_SUCCESS"), Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                            ErrorViewer.showError("IMPORT_CONFIG_FAILED", e);
                        }

                    }
                };
                // The selector opens in the directory returned by
                // ConfigurationHelper.prepareSettingsDir and calls importcl with the chosen path.
                new FileSelector(this, FileOperation.LOAD, ConfigurationHelper.prepareSettingsDir(), importcl, typeArray).show();
                return true;
            case R.id.exportconfig:
                fileExtension = ".rxc";
                if (!WingstabiDevice.getInstance().getDeviceType().equals("rx-16-dr_master")) {
                    fileExtension = ".wcf";
                }

                String[] typeArray2 = new String[]{"*" + fileExtension};
                // A final copy of the chosen extension, so the listener below can read it.
                final String selectedExtension = fileExtension;
                final OnHandleFileListener exportcl = new OnHandleFileListener() {
                    public void handleFile(String filePath) {
                        // The test ignores case, so backup.WCF is kept as typed, while backup
                        // becomes backup.wcf, or backup.rxc for rx-16-dr_master.
                        if (!filePath.toLowerCase(Locale.getDefault()).endsWith(selectedExtension)) {
                            filePath = filePath + selectedExtension;
                        }

                        if ((new File(filePath)).exists()) {
                            // Ask before overwriting an existing file
                            AlertDialog overwriteDialog = (new AlertDialog.Builder(MainActivity.this)).create();
                            overwriteDialog.setTitle(ResourceUtil.getResourceString("EXPORT_CONFIG"));
                            overwriteDialog.setMessage(ResourceUtil.getResourceString("EXPORT_CONFIG_OVERRIDE"));
                            overwriteDialog.setIcon(R.drawable.icon);
                            // The completed path is copied into a final variable so the OK handler
                            // can use it after this method has returned.
                            final String newFilePath = filePath;
                            // The file is written only from OK; Cancel does nothing, so an
                            // existing file stays untouched.
                            overwriteDialog.setButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        WingstabiDevice.getInstance().exportConfig(newFilePath);
                                        Toast.makeText(MainActivity.this.getApplicationContext(), ResourceUtil.getResourceString("EXPORT_CONFIG_SUCCESS"), Toast.LENGTH_SHORT).show();
                                    } catch (Exception e) {
                                        ErrorViewer.showError("EXPORT_CONFIG_FAILED", e);
                                    }

                                }
                            });
                            overwriteDialog.setButton2("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            overwriteDialog.show();
                        } else {
                            try {
                                // For a new file the export runs at once, with the same toast and
                                // error handling as the OK path.
                                WingstabiDevice.getInstance().exportConfig(filePath);
                                Toast.makeText(MainActivity.this.getApplicationContext(), ResourceUtil.getResourceString("EXPORT_CONFIG_SUCCESS"), Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                ErrorViewer.showError("EXPORT_CONFIG_FAILED", e);
                            }
                        }

                    }
                };
                FileSelector fileSelector = new FileSelector(this, FileOperation.SAVE, ConfigurationHelper.prepareSettingsDir(), exportcl, typeArray2);
                fileSelector.show();
                return true;
        }
    }

    public void onSaveClick(View v) {
        // A null view means a call from code and always saves; a real view must report isPressed
        // before the save runs.
        if (v == null || v != null && v.isPressed()) {
            this.saveSettingsWingstabi();
        }

    }

    public void onMenuClick(View v) {
        // Opens the same options menu whose items onPrepareOptionsMenu sets up.
        this.openOptionsMenu();
    }

    public void onConnectClick(View v) {
        // Same null-or-pressed rule as onSaveClick, so menu items and the auto-connect thread can
        // call this with null.
        if (v == null || v != null && v.isPressed()) {
            if (this.currentState != DISCONNECTED) {
                // The flag is raised before disconnect, so the connect worker can tell that a
                // later failure came from this request.
                this.disconnecting = true;
                WingstabiDevice.getInstance().disconnect();
            } else {
                this.disconnecting = false;
                (new Thread(new Runnable() {
                    // connect blocks until it succeeds or fails, so the whole attempt runs on a
                    // worker thread.
                    public void run() {
                        try {
                            LinearLayout rootView = (LinearLayout)MainActivity.this.findViewById(R.id.rootLayout);
                            String btAddress = Settings.getInstance().getString("BTDEVICE", "");
                            // An empty saved address raises BluetoothNotConfiguredException, which
                            // the catch below reports under ERRORWHILE_CONNECT.
                            if (btAddress.length() == 0) {
                                throw new BluetoothNotConfiguredException();
                            }

                            rootView.post(new Runnable() {
                                public void run() {
                                    // The DEVICE label shows the saved name, or the saved address
                                    // if no name is stored; it is posted because this code runs
                                    // off the UI thread.
                                    MainActivity.this.labels.get("DEVICE").setValue(Settings.getInstance().getString("BTDEVICE_NAME", Settings.getInstance().getString("BTDEVICE", "")));
                                }
                            });
                            // The progress of the attempt reaches the screen only through
                            // onConnectionChange reports, not through a return value.
                            WingstabiDevice.getInstance().connect(rootView.getContext(), btAddress);
                        } catch (Exception e) {
                            // A failure caused by a user-requested disconnect ends here without
                            // logging, a second disconnect or an error dialog.
                            if (MainActivity.this.disconnecting) {
                                return;
                            }

                            Log.e("wingstabi", "Error while connect: " + e.toString());
                            WingstabiDevice.getInstance().disconnect();
                            ErrorViewer.showError("ERRORWHILE_CONNECT", e);
                        }

                    }
                })).start();
            }

        }
    }

    /**
     * Called by WingstabiDevice, possibly off the UI thread; state is stored at once and all view
     * work is posted to the UI thread. READ_START and WRITE_START show the receive and send icons,
     * READ_END and WRITE_END clear the icon, CONFIG_AVAILABLE builds the menu.
     */
    public void onConnectionChange(final int state) {
        // Stored before any UI work is posted, so onBackPressed and onConnectClick already see the
        // new state while the posted update is still pending.
        this.currentState = state;
        final LinearLayout rootView = (LinearLayout)this.findViewById(R.id.rootLayout);
        rootView.post(new Runnable() {
            public void run() {
                // This local ImageButton is the header connect icon; the Button field of the same
                // name is always written as MainActivity.this.connectButton inside this runnable.
                ImageButton connectButton = (ImageButton)MainActivity.this.findViewById(R.id.connect_icon);
                ImageButton saveButton = (ImageButton)MainActivity.this.findViewById(R.id.header_save);
                ImageButton readWriteIcon = (ImageButton)MainActivity.this.findViewById(R.id.readwrite_icon);
                switch(state) {
                    // Restores the pre-connection screen: controls shown again, version labels
                    // hidden, every label reset, including DEVICE, and all per-connection views
                    // removed.
                    case DISCONNECTED:
                        saveButton.setEnabled(false);
                        saveButton.setImageResource(R.drawable.header_save_disabled);
                        connectButton.setImageResource(R.drawable.header_connect);
                        MainActivity.this.connectButton.setVisibility(View.VISIBLE);
                        MainActivity.this.updateButton.setVisibility(View.VISIBLE);
                        MainActivity.this.settingsButton.setVisibility(View.VISIBLE);
                        MainActivity.this.bluetoothDevice.setVisibility(View.VISIBLE);
                        MainActivity.this.labels.get("HWVERSION").setVisible(false);
                        MainActivity.this.labels.get("SWVERSION").setVisible(false);
                        MainActivity.this.labels.get("TIMESTAMP").setVisible(false);
                        for (UIElement element : MainActivity.this.labels.values()) {
                            element.reset();
                        }

                        // Remove dynamically added views, restarting the scan after each removal
                        for(int i = 0; i < rootView.getChildCount(); ++i) {
                            // Button is a subclass of TextView, so the Button test has to come
                            // first. The three fixed buttons fail it and fall into the TextView
                            // branch, where they stay because this code never gives them the
                            // remove hint.
                            if (rootView.getChildAt(i) instanceof Button && rootView.getChildAt(i) != MainActivity.this.connectButton && rootView.getChildAt(i) != MainActivity.this.settingsButton && rootView.getChildAt(i) != MainActivity.this.updateButton) {
                                rootView.removeView(rootView.getChildAt(i));
                                i = 0;
                            } else if (rootView.getChildAt(i) instanceof TextView) {
                                CharSequence hint = ((TextView)rootView.getChildAt(i)).getHint();
                                if (hint != null && hint.toString().equals("remove")) {
                                    rootView.removeView(rootView.getChildAt(i));
                                    i = 0;
                                }
                            }
                        }
                        break;
                    // Only the header icon changes here; the device queries block and run on a
                    // fresh worker thread.
                    case CONNECTED:
                        connectButton.setImageResource(R.drawable.header_disconnect);
                        (new Thread(new Runnable() {
                            // Waits 300 ms before the first query; an interrupted sleep just moves
                            // on to the queries.
                            public void run() {
                                try {
                                    Thread.sleep(300L);
                                } catch (InterruptedException e) {
                                }

                                WingstabiDevice.DeviceMode deviceMode;
                                try {
                                    // Each query that fails shows its error, disconnects and ends
                                    // the worker, so nothing below runs on a half-known device.
                                    deviceMode = WingstabiDevice.getInstance().requestDeviceMode();
                                } catch (Exception e) {
                                    Log.e("wingstabi", "Error while getting device mode", e);
                                    ErrorViewer.showError("ERRORWHILE_DEVICEMODE_QUERY", e);
                                    WingstabiDevice.getInstance().disconnect();
                                    return;
                                }

                                try {
                                    // The version query receives the data directory as its
                                    // argument; the labels below are filled from the values read
                                    // afterwards.
                                    WingstabiDevice.getInstance().requestVersion(MainActivity.this.dataPath);
                                } catch (Exception e) {
                                    ErrorViewer.showError("ERRORWHILE_VERSION_QUERY", e);
                                    WingstabiDevice.getInstance().disconnect();
                                    return;
                                }

                                rootView.post(new Runnable() {
                                    public void run() {
                                        try {
                                            // If reading the Bluetooth name throws, the DEVICE
                                            // label keeps the name set when the connect started.
                                            MainActivity.this.labels.get("DEVICE").setValue(WingstabiDevice.getInstance().getBTDeviceName());
                                        } catch (Exception e) {
                                        }

                                        MainActivity.this.labels.get("HWVERSION").setValue(WingstabiDevice.getInstance().getHardwareName());
                                        MainActivity.this.labels.get("HWVERSION").setVisible(true);
                                        // SWVERSION joins the firmware type name and the software
                                        // version with one space.
                                        MainActivity.this.labels.get("SWVERSION").setValue(WingstabiDevice.getInstance().getFirmwareTypeName() + " " + WingstabiDevice.getInstance().getSoftwareVersionString());
                                        MainActivity.this.labels.get("SWVERSION").setVisible(true);
                                        MainActivity.this.labels.get("TIMESTAMP").setValue(WingstabiDevice.getInstance().getSoftwareDateString());
                                        MainActivity.this.labels.get("TIMESTAMP").setVisible(true);
                                    }
                                 });
                                // In bootloader mode the screen gets a description, a firmware
                                // update button and a reboot button. The description carries the
                                // remove hint and the two buttons are not fixed buttons, so either
                                // removal scan clears all three.
                                if (deviceMode == WingstabiDevice.DeviceMode.BOOTLOADER) {
                                    rootView.post(new Runnable() {
                                        public void run() {
                                            TextView text = new TextView(rootView.getContext());
                                            text.setTextSize(15.0F);
                                            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0F);
                                            param.setMargins(0, 50, 0, 0);
                                            text.setLayoutParams(param);
                                            rootView.addView(text);
                                            text.setTextColor(Color.rgb(255, 255, 255));
                                            text.setText(ResourceUtil.getResourceString("MAIN_FIRMWARE_UPDATE_DESCRIPTION"));
                                            // Marks this view for removal by the scans in states
                                            // DISCONNECTED and CONFIG_AVAILABLE.
                                            text.setHint("remove");
                                            Button button = new Button(rootView.getContext());
                                            param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                            param.topMargin = 20;
                                            button.setLayoutParams(param);
                                            button.setTextSize(UIElement.BASE_SIZE * 1.2f);
                                            button.setText("   " + ResourceUtil.getResourceString("MAIN_FIRMWARE_UPDATE"));
                                            button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.main_configure, 0, 0, 0);
                                            button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                                            button.setPadding(30, 0, 0, 0);
                                            rootView.addView(button);
                                            button.setOnClickListener(new View.OnClickListener() {
                                                public void onClick(View v) {
                                                    Intent intent = new Intent(MainActivity.this, FirmwareUpdateActivity.class);
                                                    intent.putExtra("data_dir", MainActivity.this.dataPath);
                                                    MainActivity.this.startActivity(intent);
                                                }
                                            });
                                            Button reset = new Button(rootView.getContext());
                                            param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                            param.topMargin = 20;
                                            reset.setLayoutParams(param);
                                            reset.setTextSize(UIElement.BASE_SIZE * 1.2f);
                                            reset.setText("   " + ResourceUtil.getResourceString("MAIN_REBOOT_APPLICATION"));
                                            reset.setCompoundDrawablesWithIntrinsicBounds(R.drawable.main_configure, 0, 0, 0);
                                            reset.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                                            reset.setPadding(30, 0, 0, 0);
                                            rootView.addView(reset);
                                            reset.setOnClickListener(new View.OnClickListener() {
                                                public void onClick(View v) {
                                                    try {
                                                        // The command ID is looked up by message and command
                                                        // name. Lookup or send errors are ignored, and the
                                                        // connection is closed either way.
                                                        byte commandID = MessageFactory.getInstance().getMessageCommandID("BootloaderDeviceModeMessage", "START_APPLICATION");
                                                        WingstabiDevice.getInstance().sendMessage(commandID);
                                                    } catch (Exception e) {
                                                    }

                                                    WingstabiDevice.getInstance().disconnect();
                                                }
                                            });
                                        }
                                    });
                                    // Returning here skips the firmware definition loading below,
                                    // which only the application mode uses.
                                    return;
                                }

                                LocaleManager.getInstance().getVersionInfo();
                                String version = WingstabiDevice.getInstance().getSoftwareVersion();
                                String deviceType = WingstabiDevice.getInstance().getDeviceType();
                                String firmwareType = WingstabiDevice.getInstance().getFirmwareType();
                                // For rx-16-dr_master the ModeConfiguration message definition is
                                // removed from MessageFactory before the firmware files are read.
                                if (deviceType.equals("rx-16-dr_master")) {
                                    MessageFactory.getInstance().remove("ModeConfiguration");
                                }

                                if (Settings.getInstance().getBoolean("DEV_MESSAGE_PREFETCH_ENABLE", false) && !Settings.getInstance().getString("DEV_MESSAGE_PREFETCH_SERVER", "").isEmpty()) {
                                    String server = Settings.getInstance().getString("DEV_MESSAGE_PREFETCH_SERVER", "");
                                    if (!server.startsWith("http://")) {
                                        server = "http://" + server;
                                    }

                                    try {
                                        // Definitions are downloaded into the same
                                        // dataPath/firmwareType/version directory read below; a
                                        // download error is only printed, and the check below
                                        // proceeds with whatever files exist.
                                        MessageDefinitionHelper.downloadDefinition(server, MainActivity.this.dataPath + "/" + firmwareType + "/" + version, firmwareType, version);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                // With firmware type F and version V, all four files must exist
                                // and be readable under dataPath/F/V/, although only one strings
                                // file is used afterwards.
                                File messagesFile = new File(MainActivity.this.dataPath + "/" + firmwareType + "/" + version + "/messages.xml");
                                File menuFile = new File(MainActivity.this.dataPath + "/" + firmwareType + "/" + version + "/menustructure.xml");
                                File enDefinitionFile = new File(MainActivity.this.dataPath + "/" + firmwareType + "/" + version + "/strings_en.xml");
                                File deDefinitionFile = new File(MainActivity.this.dataPath + "/" + firmwareType + "/" + version + "/strings_de.xml");
                                File activeLocaleFile = enDefinitionFile;
                                if (messagesFile.exists() && messagesFile.canRead() && menuFile.exists() && menuFile.canRead() && deDefinitionFile.exists() && deDefinitionFile.canRead() && enDefinitionFile.exists() && enDefinitionFile.canRead()) {
                                    try {
                                        // The menu, messages and strings are loaded in this order,
                                        // and the first failure shows its error, disconnects and
                                        // ends the worker.
                                        DialogManager.getInstance().load(new FileInputStream(menuFile));
                                    } catch (Exception e) {
                                        ErrorViewer.showError("ERRORWHILE_LOADING_MENUSTRUCTURE", e);
                                        WingstabiDevice.getInstance().disconnect();
                                        return;
                                    }

                                    try {
                                        MessageFactory.getInstance().load(new FileInputStream(messagesFile));
                                        // The device's dataPath is pointed at the firmware
                                        // directory only after its messages loaded successfully.
                                        WingstabiDevice.getInstance().dataPath = MainActivity.this.dataPath + "/" + firmwareType + "/" + version;
                                    } catch (Exception e) {
                                        ErrorViewer.showError("ERRORWHILE_LOADING_DEFINITION", e);
                                        WingstabiDevice.getInstance().disconnect();
                                        return;
                                    }

                                    try {
                                        // Only German has its own firmware strings file here;
                                        // every other locale, fr included, uses the English file.
                                        if (ResourceUtil.getResourceString("locale").equals("de")) {
                                            activeLocaleFile = deDefinitionFile;
                                        }

                                        LocaleManager.getInstance().load(new FileInputStream(activeLocaleFile));
                                        // After this, the version info names the device software
                                        // version instead of the bundled one.
                                        LocaleManager.getInstance().setVersionInfo(version);
                                    } catch (Exception e) {
                                        ErrorViewer.showError("ERRORWHILE_LOADING_LOCALE", e);
                                        WingstabiDevice.getInstance().disconnect();
                                        return;
                                    }

                                    try {
                                        // Configuration and status are requested only once all
                                        // three definition sets have loaded; a failure here still
                                        // disconnects.
                                        WingstabiDevice.getInstance().requestConfig();
                                        WingstabiDevice.getInstance().requestStatus();
                                    } catch (Exception e) {
                                        ErrorViewer.showError("ERRORWHILE_CONFIGURATION_QUERY", e);
                                        WingstabiDevice.getInstance().disconnect();
                                    }

                                } else {
                                    // No definitions for this firmware available locally, suggest an online update
                                    rootView.post(new Runnable() {
                                        public void run() {
                                            Intent intent = new Intent(MainActivity.this, OnlineUpdateActivity.class);
                                            intent.putExtra("data_dir", MainActivity.this.dataPath);
                                            intent.putExtra("reason", "ONLINEUPDATE_HINT_WINGSTABI");
                                            MainActivity.this.startActivity(intent);
                                        }
                                    });
                                    // The connection is closed right after the update screen is
                                    // posted, since without these files the configuration cannot
                                    // be read.
                                    WingstabiDevice.getInstance().disconnect();
                                }
                            }
                        })).start();
                        break;
                    case CONNECTING:
                        // The pre-connection controls are hidden while connecting; only the
                        // DISCONNECTED branch shows them again.
                        connectButton.setImageResource(R.drawable.header_connecting);
                        MainActivity.this.connectButton.setVisibility(View.GONE);
                        MainActivity.this.updateButton.setVisibility(View.GONE);
                        MainActivity.this.settingsButton.setVisibility(View.GONE);
                        MainActivity.this.bluetoothDevice.setVisibility(View.GONE);
                        break;
                    case READ_START:
                        // Send and receive icons are only drawn while the activity is active;
                        // clearing them on READ_END and WRITE_END has no such check.
                        if (MainActivity.this.isActive()) {
                            readWriteIcon.setImageResource(R.drawable.header_receive);
                            readWriteIcon.refreshDrawableState();
                        }
                        break;
                    // Clearing the icon runs regardless of isActive, so an icon drawn earlier is
                    // always removed.
                    case READ_END:
                    case WRITE_END:
                        readWriteIcon.setImageDrawable(null);
                        readWriteIcon.refreshDrawableState();
                        break;
                    case WRITE_START:
                        if (MainActivity.this.isActive()) {
                            readWriteIcon.setImageResource(R.drawable.header_send);
                            readWriteIcon.refreshDrawableState();
                        }
                        break;
                    case CONFIG_AVAILABLE:
                        // Same removal scan as DISCONNECTED: clears the previous dynamic buttons and
                        // "remove"-hinted text views before the menu buttons are added again, so
                        // repeated CONFIG_AVAILABLE reports do not stack duplicates.
                        for(int i = 0; i < rootView.getChildCount(); ++i) {
                            // Each removal restarts the scan, because removeView shifts the
                            // children behind the removed one to lower indices.
                            if (rootView.getChildAt(i) instanceof Button && rootView.getChildAt(i) != MainActivity.this.connectButton && rootView.getChildAt(i) != MainActivity.this.settingsButton && rootView.getChildAt(i) != MainActivity.this.updateButton) {
                                rootView.removeView(rootView.getChildAt(i));
                                i = 0;
                            } else if (rootView.getChildAt(i) instanceof TextView) {
                                CharSequence hint = ((TextView)rootView.getChildAt(i)).getHint();
                                if (hint != null && hint.toString().equals("remove")) {
                                    rootView.removeView(rootView.getChildAt(i));
                                    i = 0;
                                }
                            }
                        }

                        // The header save icon is enabled only while a configuration is available.
                        saveButton.setEnabled(true);
                        saveButton.setImageResource(R.drawable.header_save);
                        // Each MAIN_CONFIG and MAIN_MODE button is added only when the loaded menu
                        // structure defines that menu, so the set of buttons follows the firmware
                        // definitions. Each one opens DialogManagerActivity with its menu name.
                        if (DialogManager.getInstance().existsMenu("MAIN_CONFIG")) {
                            final Button confButton = UIElement.addButton(rootView, "MAIN_CONFIG", R.drawable.main_configure, 70);
                            ((LinearLayout.LayoutParams)confButton.getLayoutParams()).topMargin += 20;
                            ((LinearLayout.LayoutParams)confButton.getLayoutParams()).weight = 1.0F;
                            confButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    Intent intent = new Intent(MainActivity.this, DialogManagerActivity.class);
                                    intent.putExtra("menuname", "MAIN_CONFIG");
                                    MainActivity.this.startActivity(intent);
                                }
                            });
                        }

                        if (DialogManager.getInstance().existsMenu("MAIN_MODE1")) {
                            final Button mode1Button = UIElement.addButton(rootView, "MAIN_MODE1", R.drawable.main_mode1, 70);
                            ((LinearLayout.LayoutParams)mode1Button.getLayoutParams()).topMargin += 20;
                            ((LinearLayout.LayoutParams)mode1Button.getLayoutParams()).weight = 1.0F;
                            mode1Button.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    Intent intent = new Intent(MainActivity.this, DialogManagerActivity.class);
                                    intent.putExtra("menuname", "MAIN_MODE1");
                                    MainActivity.this.startActivity(intent);
                                }
                            });
                        }

                        if (DialogManager.getInstance().existsMenu("MAIN_MODE2")) {
                            final Button mode2Button = UIElement.addButton(rootView, "MAIN_MODE2", R.drawable.main_mode2, 70);
                            ((LinearLayout.LayoutParams)mode2Button.getLayoutParams()).topMargin += 20;
                            ((LinearLayout.LayoutParams)mode2Button.getLayoutParams()).weight = 1.0F;
                            mode2Button.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    Intent intent = new Intent(MainActivity.this, DialogManagerActivity.class);
                                    intent.putExtra("menuname", "MAIN_MODE2");
                                    MainActivity.this.startActivity(intent);
                                }
                            });
                        }

                        if (DialogManager.getInstance().existsMenu("MAIN_MODE3")) {
                            final Button mode3Button = UIElement.addButton(rootView, "MAIN_MODE3", R.drawable.main_mode3, 70);
                            ((LinearLayout.LayoutParams)mode3Button.getLayoutParams()).topMargin += 20;
                            ((LinearLayout.LayoutParams)mode3Button.getLayoutParams()).weight = 1.0F;
                            mode3Button.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    Intent intent = new Intent(MainActivity.this, DialogManagerActivity.class);
                                    intent.putExtra("menuname", "MAIN_MODE3");
                                    MainActivity.this.startActivity(intent);
                                }
                            });
                        }

                        if (DialogManager.getInstance().existsMenu("MAIN_MODE4")) {
                            final Button mode4Button = UIElement.addButton(rootView, "MAIN_MODE4", R.drawable.main_mode4, 70);
                            ((LinearLayout.LayoutParams)mode4Button.getLayoutParams()).topMargin += 20;
                            ((LinearLayout.LayoutParams)mode4Button.getLayoutParams()).weight = 1.0F;
                            mode4Button.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    Intent intent = new Intent(MainActivity.this, DialogManagerActivity.class);
                                    intent.putExtra("menuname", "MAIN_MODE4");
                                    MainActivity.this.startActivity(intent);
                                }
                            });
                        }

                        // The status button is added on every CONFIG_AVAILABLE report without an
                        // existsMenu check.
                        final Button statusButton = UIElement.addButton(rootView, "MAIN_STATUS", R.drawable.main_livedata, 70);
                        ((LinearLayout.LayoutParams)statusButton.getLayoutParams()).topMargin += 20;
                        ((LinearLayout.LayoutParams)statusButton.getLayoutParams()).weight = 1.0F;
                        statusButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Intent intent = new Intent(MainActivity.this, DialogManagerActivity.class);
                                intent.putExtra("menuname", "MAIN_STATUS");
                                MainActivity.this.startActivity(intent);
                            }
                        });
                }

            }
        });
    }

    private void insertLabel(StaticTextElement label) {
        // The key is whatever getID returns. A second label with the same ID replaces the first in
        // the map.
        this.labels.put(label.getID(), label);
    }
}
