/*
 * Builds a device settings page at run time from the menu that DialogManager holds under the name
 * passed in the "menuname" extra. parseUI turns the menu's items into widgets: sub-menus become
 * buttons that open another instance of this activity, descriptions become headed sections, and
 * the other item kinds become UIElement widgets. Elements go into elements, visibility rules for
 * plain views go into otherElements, and loaded controllers go into controller. Device events
 * reach onConnectionChange and are handled on the UI thread. Pages marked autoupdate run one
 * background poller, which ends when the volatile stopUpdateThread flag is set. Every element's
 * store() runs before saving, before any menu action and on destroy, so edited values reach the
 * shared configuration first.
 */
package talnonix.mobilelauncher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import talnonix.mobilelauncher.ui.DialogManager;
import talnonix.mobilelauncher.ui.UIController;
import talnonix.mobilelauncher.ui.UIElement;
import talnonix.mobilelauncher.ui.fileselector.FileOperation;
import talnonix.mobilelauncher.ui.fileselector.FileSelector;
import talnonix.mobilelauncher.ui.fileselector.OnHandleFileListener;
import talnonix.mobilelauncher.ui.items.CheckBoxElement;
import talnonix.mobilelauncher.ui.items.EditNumberElement;
import talnonix.mobilelauncher.ui.items.ImageNumberElement;
import talnonix.mobilelauncher.ui.items.SelectionElement;
import talnonix.mobilelauncher.ui.items.SendMessageButtonElement;
import talnonix.mobilelauncher.ui.items.special.ChannelLiveElement;
import talnonix.mobilelauncher.ui.items.special.ErrorLiveElement;
import talnonix.mobilelauncher.ui.items.special.NumberErrorLogElement;
import talnonix.mobilelauncher.ui.items.special.NumberLiveElement;
import talnonix.mobilelauncher.ui.items.special.NumberTextLiveElement;
import talnonix.mobilelauncher.ui.items.special.ResetErrorLogElement;
import talnonix.mobilelauncher.util.BaseActivity;
import talnonix.mobilelauncher.util.ConfigurationHelper;
import talnonix.mobilelauncher.util.ResourceUtil;

public class DialogManagerActivity extends BaseActivity implements WingstabiDevice.Listener
{
	/**
	 * Menu name taken from the intent extra; it is also used to name the poller thread.
	 */
	private String dialogName;
	/**
	 * Written from the UI thread and read by the poller thread, so it is volatile and each change
	 * is seen inside the loop.
	 */
	private volatile boolean stopUpdateThread;
	/**
	 * Widgets in the order they were built, nested sections included; store, update and
	 * checkVisible are each run over this list.
	 */
	private Vector<UIElement> elements = new Vector<UIElement>();
	/**
	 * Maps buttons, section headers and section bodies to their converted visibility expression,
	 * so config events can evaluate it again and set VISIBLE or GONE.
	 */
	private HashMap<View, String> otherElements = new HashMap<View, String>();
	/**
	 * Controllers created by name from Controller items; each gets onPageFinished once the page is
	 * built.
	 */
	private Vector<UIController> controller = new Vector<UIController>();
	private boolean autoupdate = false;
	/**
	 * The poller acts on "status" (the empty string counts as "status") and "errorlog", compared
	 * without regard to case.
	 */
	private String autoUpdateType = "";
	/**
	 * Non-null while a poller thread runs; doAutoUpdate sets it and the thread clears it when it
	 * exits.
	 */
	private Thread updateThread = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Without extras the lookup below uses this initial value, and dialogName stays unset.
		String defaultMenu = "";
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			defaultMenu = extras.getString("menuname");
			dialogName = defaultMenu;
		}

		// A window feature must be requested before setContentView, so this runs first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Keep-screen-on follows the stored setting; onResume checks it again so a change made on
		// another page applies when returning.
		if (Settings.getInstance().getBoolean("SCREEN_ALWAYS_ON", false))
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_dialogmanager);
		((ImageButton) findViewById(R.id.connect_icon)).setImageResource(WingstabiDevice.getInstance().isConnected() ? R.drawable.header_disconnect : R.drawable.header_connect);
		((ImageButton) findViewById(R.id.header_save)).setImageResource(WingstabiDevice.getInstance().isConnected() ? R.drawable.header_save : R.drawable.header_save_disabled);
		((ImageButton) findViewById(R.id.header_save)).setEnabled(WingstabiDevice.getInstance().isConnected());

		final LinearLayout rootLayout = (LinearLayout) findViewById(R.id.rootLayout);
		try
		{
			DialogManager.Menu fmenu = DialogManager.getInstance().getMenu(defaultMenu);
			if (fmenu != null)
			{
				// Auto-updating pages send one status request before the widgets are built; a
				// failure is shown and the link dropped, but the page is still built.
				if (fmenu.autoupdate)
				{
					try
					{
						WingstabiDevice.getInstance().requestStatus();
					}
					catch (Exception err)
					{
						Log.e("wingstabi", "Error while getting device state", err);
						ErrorViewer.showError("ERRORWHILE_DEVICEMODE_QUERY",err);
						WingstabiDevice.getInstance().disconnect();
					}
				}
				// autoupdate and its type are copied only after parseUI returns, so a build
				// exception leaves polling off.
				parseUI(fmenu, rootLayout);
				this.autoupdate = fmenu.autoupdate;
				autoUpdateType = fmenu.autoupdateType;
			}
		}
		catch (Exception e)
		{
			// An exception here leaves the widgets built so far on screen; controllers and
			// elements below still run over whatever was collected.
			e.printStackTrace();
		}
		// Controllers see the complete element list before any element loads its first value.
		for (UIController control : controller)
		{
			control.onPageFinished(elements);
		}
		for (UIElement element : elements)
		{
			element.update();
		}

		if (this.autoupdate)
		{
			stopUpdateThread = false;
			doAutoUpdate();
		}

		// The listener is added after building, so callbacks iterate fully built lists.
		WingstabiDevice.getInstance().addListener(this);

		// Together with SOFT_INPUT_STATE_HIDDEN, this keeps the first input field from grabbing
		// focus and opening the keyboard.
		topLevelFocus(this);		
		DialogManager.getInstance().addActivity(this);
	}

	@Override
	protected void onDestroy()
	{
		// Every element stores its value before any element is torn down, so a teardown cannot
		// lose values not yet stored.
		for (UIElement element : elements)
		{
			element.store();
		}
		for (UIElement element : elements)
		{
			element.onDestroy();
		}

		// The poller checks this flag every 10 ms during its waits, so it ends soon after the page
		// goes away.
		stopUpdateThread = true;
		WingstabiDevice.getInstance().removeListener(this);
		DialogManager.getInstance().removeActivity(this);
		super.onDestroy();
	}

	@Override
	protected void onResume() 
	{
	    super.onResume();
	    if(Settings.getInstance().getBoolean("SCREEN_ALWAYS_ON", false))
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// If the thread stopped by onPause has not exited yet, doAutoUpdate returns at once, and
		// clearing the flag lets that same thread keep polling.
		if (this.autoupdate)
		{
			stopUpdateThread = false;
			doAutoUpdate();
		}

		// Clears the read/write indicator, because an end event may have come while the page was
		// paused.
		ImageButton iconlogo = ((ImageButton) findViewById(R.id.readwrite_logo));
		iconlogo.setImageDrawable(null);
		iconlogo.refreshDrawableState();		
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		stopUpdateThread = true;
	}

	/**
	 * Depth-first search in child order that fully searches a nested group before later siblings.
	 * For [TextView, LinearLayout[EditText A], EditText B] it returns A; it returns null when the
	 * view is not a group or holds no EditText.
	 */
	public View findFirstEditText(View currentLayout)
	{
		if (currentLayout instanceof ViewGroup)
		{
			ViewGroup currentViewGroup = (ViewGroup) currentLayout;
			for (int t = 0; t < currentViewGroup.getChildCount(); t++)
			{
				if (currentViewGroup.getChildAt(t) instanceof EditText)
				{
					return currentViewGroup.getChildAt(t);
				}
				else if (currentViewGroup.getChildAt(t) instanceof ViewGroup)
				{
					View childrensSubview = findFirstEditText(currentViewGroup.getChildAt(t));
					if (childrensSubview != null)
					{
						return childrensSubview;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Walks a container's items in order and adds one widget per item to rootLayout. Descriptions
	 * with children recurse into their own section, so nested widgets join the same elements and
	 * otherElements collections.
	 */
	private void parseUI(DialogManager.ContainerItem fmenu, LinearLayout rootLayout)
	{
		int count = 0;
		for (DialogManager.DialogItem item : fmenu.items)
		{
			if (item instanceof DialogManager.Menu)
			{
				DialogManager.Menu menu = (DialogManager.Menu) item;
				Button button = UIElement.addButton(rootLayout, menu.name, ResourceUtil.getResourceIcon(menu.icon), menu.size);
				final String nextMenu = menu.name;
				// count grows for every item, so only a sub-menu button that is the very first
				// item gets the extra 20 px top margin.
				if (count == 0)
				{
					LinearLayout.LayoutParams button_params = (LinearLayout.LayoutParams) button.getLayoutParams();
					button_params.topMargin += 20;
				}
				button.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Each sub-menu opens a new instance stacked on this one, and Back returns
						// to this page.
						Intent intent = new Intent(DialogManagerActivity.this, DialogManagerActivity.class);
						intent.putExtra("menuname", nextMenu);
						startActivity(intent);
					}
				});
				try
				{
					if (menu.visible != null)
					{
						// Visibility rules use the words AND and OR, which are turned into && and
						// || before they are evaluated; names that contain those letters stay as
						// they are. The converted expression is kept so it can be evaluated again
						// on CONFIG_AVAILABLE and CONFIG_VALUE_CHANGED.
						String expr = menu.visible.replaceAll("\\bAND\\b", "&&").replaceAll("\\bOR\\b", "||");
						if (!new UIElement.Expression(expr).getValue())
						{
							button.setVisibility(View.GONE);
						}
						this.otherElements.put(button, expr);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else if (item instanceof DialogManager.Description)
			{
				final DialogManager.Description description = (DialogManager.Description) item;
				View view = null;
				// A description without children is a single text line; one with children becomes
				// a dark header plus an indented section that holds them.
				if (description.items.isEmpty())
				{
					view = UIElement.addBigDescription(rootLayout, description.name, description.size);
				}
				else
				{
					TextView header = UIElement.addBigDescription(rootLayout, description.name, description.size);
					// Header gray (60,60,60) is lighter than the section body (40,40,40), so the
					// two read as one block.
					header.setBackgroundColor(Color.rgb(60, 60, 60));
					LinearLayout.LayoutParams headerParams = (LinearLayout.LayoutParams) header.getLayoutParams();
					headerParams.setMargins(0, 0, 0, 0);
					headerParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
					header.setLayoutParams(headerParams);
					try
					{
						if (description.visible != null)
						{
							String expr = description.visible.replaceAll("\\bAND\\b", "&&").replaceAll("\\bOR\\b", "||");
							if (!new UIElement.Expression(expr).getValue())
							{
								header.setVisibility(View.GONE);
							}
							this.otherElements.put(header, expr);
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					LinearLayout linearLayout = new LinearLayout(rootLayout.getContext());
					view = linearLayout;
					linearLayout.setOrientation(LinearLayout.VERTICAL);
					linearLayout.setBackgroundColor(Color.rgb(40, 40, 40));
					// The section fills the width, leaves 30 px below it and indents its children
					// by 51 px.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
					params.setMargins(0, 0, 0, 30);
					linearLayout.setPadding(51, 10, 0, 0);
					linearLayout.setLayoutParams(params);
					rootLayout.addView(view);

					parseUI(description, linearLayout);
				}

				// view is the lone text line or the section body. For a section, both header and
				// body carry the same expression, so they hide and show together.
				try
				{
					if (description.visible != null)
					{
						String expr = description.visible.replaceAll("\\bAND\\b", "&&").replaceAll("\\bOR\\b", "||");
						if (!new UIElement.Expression(expr).getValue())
						{
							view.setVisibility(View.GONE);
						}
						this.otherElements.put(view, expr);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else if (item instanceof DialogManager.Selection)
			{
				DialogManager.Selection selection = (DialogManager.Selection) item;
				// Each widget receives its item's visibility rule and runs checkVisible at once,
				// so it starts in the right state; config events repeat checkVisible.
				SelectionElement selement = new SelectionElement(rootLayout, selection.name, selection.values, selection.text, selection.itemtext);
				selement.setVisible(selection.visible);
				selement.checkVisible();
				insertElement(selement);
			}
			else if (item instanceof DialogManager.Number)
			{
				DialogManager.Number number = (DialogManager.Number) item;
				EditNumberElement element = new EditNumberElement(rootLayout, number.name, number.itemtext, number.indent);
				element.setVisible(number.visible);
				element.checkVisible();
				element.setType(number.type);

				insertElement(element);
			}
			else if (item instanceof DialogManager.ImageNumber)
			{
				DialogManager.ImageNumber number = (DialogManager.ImageNumber) item;
				ImageNumberElement element = new ImageNumberElement(rootLayout, number.name, number.path, number.imagename, number.text);
				element.setVisible(number.visible);
				element.checkVisible();

				insertElement(element);
			}
			else if (item instanceof DialogManager.Check)
			{
				DialogManager.Check check = (DialogManager.Check) item;
				CheckBoxElement element = new CheckBoxElement(rootLayout, check.name, check.itemtext);
				element.setVisible(check.visible);
				element.checkVisible();

				insertElement(element);
			}
			else if (item instanceof DialogManager.LiveError)
			{
				DialogManager.LiveError check = (DialogManager.LiveError) item;
				ErrorLiveElement element = new ErrorLiveElement(rootLayout, check.name);
				element.setVisible(check.visible);
				element.checkVisible();

				insertElement(element);
			}
			else if (item instanceof DialogManager.LiveChannel)
			{
				DialogManager.LiveChannel channel = (DialogManager.LiveChannel) item;
				ChannelLiveElement element = new ChannelLiveElement(rootLayout, channel.name, channel.processed);
				element.setVisible(channel.visible);
				element.checkVisible();

				insertElement(element);
			}
			else if (item instanceof DialogManager.LiveNumber)
			{
				DialogManager.LiveNumber number = (DialogManager.LiveNumber) item;
				NumberLiveElement element = new NumberLiveElement(rootLayout, number.name);
				element.setType(number.type);
				element.setVisible(number.visible);
				element.checkVisible();

				insertElement(element);
			}
			else if (item instanceof DialogManager.LiveNumberText)
			{
				DialogManager.LiveNumberText number = (DialogManager.LiveNumberText) item;
				NumberTextLiveElement element = new NumberTextLiveElement(rootLayout, number.name);
				element.setVisible(number.visible);
				element.checkVisible();

				insertElement(element);
			}
			else if (item instanceof DialogManager.ErrorLogNumber)
			{
				// Error-log number and reset items get no visibility rule, so checkVisible is not
				// called for them here.
				DialogManager.ErrorLogNumber number = (DialogManager.ErrorLogNumber) item;
				NumberErrorLogElement element = new NumberErrorLogElement(rootLayout, number.name);

				insertElement(element);
			}
			else if (item instanceof DialogManager.ErrorLogReset)
			{
				DialogManager.ErrorLogReset number = (DialogManager.ErrorLogReset) item;
				ResetErrorLogElement element = new ResetErrorLogElement(rootLayout, number.name);

				insertElement(element);
			}
			else if (item instanceof DialogManager.SendMessageButton)
			{
				DialogManager.SendMessageButton buttonItem = (DialogManager.SendMessageButton) item;
				SendMessageButtonElement element = new SendMessageButtonElement(rootLayout, buttonItem.name, buttonItem.messageID, buttonItem.messageData, buttonItem.postSendAction, buttonItem.messageresult);
				element.setVisible(buttonItem.visible);
				element.checkVisible();

				insertElement(element);
			}
			else if (item instanceof DialogManager.Controller)
			{
				try
				{
					// The class name is a fixed package prefix plus the item's name; the class is
					// created with its no-argument constructor.
					Class<?> controllerClass = Class.forName("sthtech.wingstabiconsole.ui.controller." + item.name);

					Object controllerObject = controllerClass.newInstance();
					// Objects that are not UIController are dropped without notice; any Throwable,
					// such as a class that is not found, is logged and that item is skipped.
					if (controllerObject instanceof UIController)
					{
						controller.add((UIController) controllerObject);
					}
				}
				catch (Throwable e)
				{
					Log.i("wingstabi", "object error", e);
				}
			}
			count++;
		}
	}

	/**
	 * Values are stored on the UI thread, then sendConfig runs on a new thread so the UI is not
	 * held while sending. The success toast is posted back through rootLayout; on failure the
	 * error is shown and the device disconnected.
	 */
	private void saveSettingsWingstabi()
	{
		final LinearLayout rootLayout = (LinearLayout) findViewById(R.id.rootLayout);
		for (UIElement element : elements)
			element.store();

		new Thread(new Runnable()
		{
			
			@Override
			public void run()
			{
				try
				{
					WingstabiDevice.getInstance().sendConfig(true);
					rootLayout.post(new Runnable() 
					{
			            public void run() 
			            {
							Toast.makeText(getApplicationContext(), ResourceUtil.getResourceString("SAVE_CONFIG_SUCCESS"), Toast.LENGTH_SHORT ).show();
			            }
					});
				}
				catch (Exception err2)
				{
					ErrorViewer.showError("ERRORWHILE_CONFIGURATION_SAVE",err2);
					WingstabiDevice.getInstance().disconnect();
				}
			}
		}).start();
	}

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu)
	{
		getMenuInflater().inflate(R.menu.activity_normal, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(android.view.Menu menu)
	{
		LinearLayout rootLayout = (LinearLayout) findViewById(R.id.rootLayout);
		// hide the keyboard - just in case
		try
		{
			// getCurrentFocus() can be null when no view has focus; the resulting exception is
			// caught, and the menu is still prepared.
			InputMethodManager imm = (InputMethodManager) rootLayout.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		catch (Exception err)
		{
			// ignore
		}

		// Indices follow the item order in R.menu.activity_normal: items 0 and 1 swap visibility,
		// and items 2 to 5 are usable only while connected.
		if (WingstabiDevice.getInstance().isConnected())
		{
			menu.getItem(0).setVisible(false);
			menu.getItem(1).setVisible(true);
			menu.getItem(2).setEnabled(true);
			menu.getItem(3).setEnabled(true);
			menu.getItem(4).setEnabled(true);
			menu.getItem(5).setEnabled(true);
		}
		else
		{
			menu.getItem(0).setVisible(true);
			menu.getItem(1).setVisible(false);
			menu.getItem(2).setEnabled(false);
			menu.getItem(3).setEnabled(false);
			menu.getItem(4).setEnabled(false);
			menu.getItem(5).setEnabled(false);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// first store the values of all elements
		for (UIElement element : elements)
			element.store();

		switch (item.getItemId())
		{
		case R.id.about:
			// Shown in the about title when the package info cannot be read.
			String versionName = "unknown";
			try {
				versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException ex) { }
			
			AlertDialog alertDlg = new AlertDialog.Builder(this).create();
			alertDlg.setCancelable(false);
			alertDlg.setTitle(ResourceUtil.getResourceString("ABOUT_TITLE") + " " + versionName );
			alertDlg.setMessage(ResourceUtil.getResourceString("ABOUT_TEXT"));
			alertDlg.setIcon(R.drawable.header_disconnect);
			alertDlg.setButton(ResourceUtil.getResourceString("OK"), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});
			alertDlg.show();
			return true;

		case R.id.connect:
			// Connect and disconnect both pass a null view, which skips the pressed check in
			// onConnectClick.
			onConnectClick(null);
			return true;

		case R.id.disconnect:
			onConnectClick(null);
			return true;
			
		case R.id.exportconfig:
			String[] filter1 = {"*.wcf"};
			OnHandleFileListener handler = new OnHandleFileListener()
			{
				@Override
				public void handleFile(String filePath)
				{
					// The extension check ignores case: "backup" becomes "backup.wcf", while
					// "A.WCF" stays as it is.
					if (!filePath.toLowerCase(Locale.getDefault()).endsWith(".wcf"))
					{
						filePath = filePath + ".wcf";
					}
					File file = new File(filePath);

					// An existing file is overwritten only after OK; Cancel leaves it untouched
					// and exports nothing.
					if (file.exists())
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(DialogManagerActivity.this);
						AlertDialog alertDialog = builder.create();
						alertDialog.setTitle(ResourceUtil.getResourceString("EXPORT_CONFIG"));
						alertDialog.setMessage(ResourceUtil.getResourceString("EXPORT_CONFIG_OVERRIDE"));
						alertDialog.setIcon(R.drawable.icon);
						final String newFilePath = filePath;
						alertDialog.setButton("OK", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								try
								{
									WingstabiDevice.getInstance().exportConfig(newFilePath);
									Toast.makeText(getApplicationContext(), ResourceUtil.getResourceString("EXPORT_CONFIG_SUCCESS"), Toast.LENGTH_SHORT).show();
								}
								catch (Exception err2)
								{
									ErrorViewer.showError("EXPORT_CONFIG_FAILED",err2);
								}
							}
						});
						alertDialog.setButton2("Cancel", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
							}
						});

						alertDialog.show();
					}
					else
					{
						try
						{
							WingstabiDevice.getInstance().exportConfig(filePath);
							Toast.makeText(getApplicationContext(), ResourceUtil.getResourceString("EXPORT_CONFIG_SUCCESS"), Toast.LENGTH_SHORT).show();
						}
						catch (Exception err2)
						{
							ErrorViewer.showError("EXPORT_CONFIG_FAILED",err2);
						}
					}
				}
			};
			// The save dialog opens in the settings directory and lists only .wcf files; the
			// chosen path goes to handleFile above.
			FileSelector ls = new FileSelector(this, FileOperation.SAVE, ConfigurationHelper.prepareSettingsDir(), handler, filter1);
			ls.show();
			return true;

		case R.id.importconfig:
			String[] filter2 = {"*.wcf"};
			OnHandleFileListener loadhandler = new OnHandleFileListener()
			{
				@Override
				public void handleFile(final String filePath)
				{
					try
					{
						// The result of importConfig is handed to ImportInformation for display,
						// and the success toast follows.
						new ImportInformation(DialogManagerActivity.this, WingstabiDevice.getInstance().importConfig(filePath));
						Toast.makeText(getApplicationContext(), ResourceUtil.getResourceString("IMPORT_CONFIG_SUCCESS"), Toast.LENGTH_SHORT).show();
					}
					catch (Exception err)
					{
						ErrorViewer.showError("IMPORT_CONFIG_FAILED",err);
					}
				}
			};
			FileSelector ls2 = new FileSelector(this, FileOperation.LOAD, ConfigurationHelper.prepareSettingsDir(), loadhandler, filter2);
			ls2.show();
			return true;

		case R.id.save:
			saveSettingsWingstabi();
			return true;
			
		case R.id.send:
			saveSettingsWingstabi();
			return true;
			
		}
		return super.onOptionsItemSelected(item);
	}

	public void onMenuClick(final View v)
	{
		openOptionsMenu();
	}

	public void onSaveClick(final View v)
	{
		// A null view means a call from code and always saves. A view only counts while it reports
		// pressed, so the test reduces to v == null || v.isPressed().
		if ((v == null) || ((v != null) && (v.isPressed())))
		{
			saveSettingsWingstabi();
		}
	}

	public void onConnectClick(final View v)
	{
		if ((v == null) || ((v != null) && (v.isPressed())))
		{
			// The poller flag is set before the disconnect, so the loop sends no more requests
			// once the link is being closed.
			stopUpdateThread = true;
			WingstabiDevice.getInstance().disconnect();
		}
	}

	/**
	 * Called on a device thread, so all view work is posted to the UI thread. DISCONNECTED finishes
	 * the page, CONNECTED restarts polling, CONFIG_AVAILABLE and CONFIG_VALUE_CHANGED refresh every
	 * element and visibility rule, and CONFIG_AVAILABLE also enables saving.
	 */
	@Override
	public void onConnectionChange(final int status)
	{
		// rootLayout.post moves all view changes below onto the UI thread.
		LinearLayout rootLayout = (LinearLayout) findViewById(R.id.rootLayout);
		rootLayout.post(new Runnable()
		{
			public void run()
			{
				ImageButton connectIcon = (ImageButton) findViewById(R.id.connect_icon);
				ImageButton saveIcon = (ImageButton) findViewById(R.id.header_save);
				ImageButton iconlogo = ((ImageButton) findViewById(R.id.readwrite_logo));

				switch (status)
				{
					case CONNECTED:
						connectIcon.setImageResource(R.drawable.header_disconnect);
						if (autoupdate)
						{
							stopUpdateThread = false;
							doAutoUpdate();
						}
						break;

					case CONNECTING:
						connectIcon.setImageResource(R.drawable.header_connecting);
						break;
	
					case WRITE_START:
						// The send or receive icon is only set while isActive() holds, but
						// READ_END and WRITE_END clear it unconditionally.
						if (isActive())
						{
							iconlogo.setImageResource(R.drawable.header_send);
							iconlogo.refreshDrawableState();		
						}
						break;

					case READ_END:
					case WRITE_END:
						iconlogo.setImageDrawable(null);
						iconlogo.refreshDrawableState();		
						break;
						
					case READ_START:
						if (isActive())
						{
							iconlogo.setImageResource(R.drawable.header_receive);
							iconlogo.refreshDrawableState();		
						}
						break;
	
					case DISCONNECTED:
						connectIcon.setImageResource(R.drawable.header_connect);
						saveIcon.setEnabled(false);
						saveIcon.setImageResource(R.drawable.header_save_disabled);
						// if the device is disconnected we must return
						finish();
						break;
						
					case CONFIG_AVAILABLE:
						{
							for (UIElement element : elements)
							{
								element.update();
								element.checkVisible();
							}
							for (View view : otherElements.keySet())
							{
								// Each event parses the stored expression again, so rules always
								// use the current configuration values.
								UIElement.Expression expr = new UIElement.Expression(otherElements.get(view));

								view.setVisibility(expr.getValue() ? View.VISIBLE : View.GONE);
							}
							saveIcon.setEnabled(true);
							saveIcon.setImageResource(R.drawable.header_save);
						}
						break;
						
					case CONFIG_VALUE_CHANGED:						
						for (UIElement element :  elements)
						{
							element.update();
							element.checkVisible();
						}
						for (View view : otherElements.keySet())
						{
							UIElement.Expression expr = new UIElement.Expression(otherElements.get(view));

							view.setVisibility(expr.getValue() ? View.VISIBLE : View.GONE);
						}
						break;

					default:
						break;
				}
			}
		});
	}

	/**
	 * Starts at most one poller at a time: a call while updateThread is set returns at once, so
	 * calls from onCreate, onResume and a CONNECTED change never stack threads. The loop runs until
	 * stopUpdateThread is set, and the thread clears updateThread itself on exit so a later call
	 * can start a new one.
	 */
	public synchronized void doAutoUpdate()
	{
		if (updateThread != null)
			return;
		updateThread = new Thread()
		{
			public void run()
			{
				while (!stopUpdateThread)
				{
					try
					{
						// Status polling: one request, then 50 sleeps of 10 ms, about 500 ms per
						// round; a 10 ms step lets a stop take effect within about 10 ms.
						if (autoUpdateType.equalsIgnoreCase("status") || autoUpdateType.equalsIgnoreCase(""))
						{
							if (!stopUpdateThread)
								WingstabiDevice.getInstance().requestStatus();
							for (int t = 0; t < 50; t++)
							{
								Thread.sleep(10);
								if (stopUpdateThread)
									break;
							}
						}
						if (autoUpdateType.equalsIgnoreCase("errorlog"))
						{
							if (!stopUpdateThread)
								WingstabiDevice.getInstance().requestErrorLog();
							// Error-log polling waits 150 × 10 ms, about 1.5 s, between requests.
							for (int t = 0; t < 150; t++)
							{
								Thread.sleep(10);
								if (stopUpdateThread)
									break;
							}
						}
					}
					catch (Exception err)
					{
						Log.e("wingstabi", "Error while getting device state", err);
						ErrorViewer.showError("ERRORWHILE_DEVICEMODE_QUERY", err);
						WingstabiDevice.getInstance().disconnect();
						stopUpdateThread = true;
					}
				}
				// Cleared by the thread itself so a later doAutoUpdate call can start a new
				// poller.
				updateThread = null;
			}
		};
		// Named after the menu so each page's poller can be told apart in thread listings.
		updateThread.setName("AutoUpdate "+dialogName);
		updateThread.start();
	}

	private void insertElement(UIElement element)
	{
		// Only append point for elements, so the list keeps the build order of parseUI.
		elements.add(element);
	}

	public static void topLevelFocus(Context _context) 
	{
	    // Let the top level view take focus before any of its children.
		if (Activity.class.isAssignableFrom(_context.getClass()))
		{
			ViewGroup topView = (ViewGroup) ((Activity) _context).getWindow().getDecorView();
	    	if (topView != null) 
	    	{
	    		topView.setFocusable(true);
	    		topView.setFocusableInTouchMode(true);
	    		topView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
	    	}
		}
	}
}
