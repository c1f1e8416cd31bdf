/*
 * Builds an error panel inside the given layout: a header row with a title, an error-log icon, a
 * restart icon and a bootloader icon, and below it a column of error lines that start hidden. The
 * constructor registers the element as a device listener. When STATUS_AVAILABLE arrives,
 * onConnectionChange reads a status value keyed by the element ID and posts a runnable that shows
 * each line whose bit is set, and shows the ready line only when the value is zero. Both the
 * restart and bootloader icons ask for confirmation. On yes, each tries to finish the host
 * activity, sends a device mode command and disconnects. onDestroy removes the listener.
 */
package talnonix.mobilelauncher.ui.items.special;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import talnonix.mobilelauncher.DialogManagerActivity;
import talnonix.mobilelauncher.R;
import talnonix.mobilelauncher.WingstabiDevice;
import talnonix.mobilelauncher.communication.factory.MessageFactory;
import talnonix.mobilelauncher.ui.UIElement;
import talnonix.mobilelauncher.util.ResourceUtil;

public class ErrorLiveElement
extends
	UIElement implements WingstabiDevice.Listener {

	/**
	 * Bit masks tested against the status value, one per error line; together they use bits 0 to
	 * 7.
	 */
	private static int ERRORMODE_UNCONFIGURED = 1 << 6;
	private static int ERRORMODE_BROWNOUT = 1 << 0;
	private static int ERRORMODE_WATCHDOG = 1 << 1;
	private static int ERRORMODE_I2C = 1 << 2;
	private static int ERRORMODE_MSB_SENSOR = 1 << 7;
	private static int ERRORMODE_RCINPUT = 1 << 5;
	private static int ERRORMODE_RCCALIB = 1 << 4;
	private static int ERRORMODE_GYROCALIB = 1 << 3;
	
	/**
	 * rootLayout is the caller's container and receives both sub-layouts: iconLayout is the
	 * horizontal header row, and textLayout is the vertical column of error lines.
	 */
	private LinearLayout rootLayout, iconLayout, textLayout;
	
	/**
	 * error_ready is the green line for a zero status; the other fields are red lines, each tied
	 * to one ERRORMODE bit.
	 */
	protected TextView error_ready;
	protected TextView error_noconfig;
	protected TextView error_rcinput;
	protected TextView error_rccalib;
	protected TextView error_gyrocalib;
	protected TextView error_brownout;
	protected TextView error_watchdog;
	protected TextView error_msb_sensor;
	protected TextView error_i2c;
	
	public ErrorLiveElement(final LinearLayout root, String id) {
		
		super(id);
		
		rootLayout = root;
		
		iconLayout = new LinearLayout(rootLayout.getContext());
		iconLayout.setOrientation(LinearLayout.HORIZONTAL);
		iconLayout.setLayoutParams(new
	    	LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
	    		LinearLayout.LayoutParams.WRAP_CONTENT));
		// After the row is attached, the title gets weight 0 and an empty description gets weight
		// 1, so the blank text takes the spare width and pushes the icons to the right end.
		rootLayout.addView(iconLayout);

		((LinearLayout.LayoutParams)addBigDescription(iconLayout, "ERRORELEMENT").getLayoutParams()).weight = 0;
		((LinearLayout.LayoutParams)addDescription(iconLayout, "").getLayoutParams()).weight = 1;
		
		ImageView erroricon = new ImageView(iconLayout.getContext());
		erroricon.setImageResource(R.drawable.errorlog);
		// addView gives the icon default LinearLayout.LayoutParams, which the casts that set
		// margin and gravity rely on; before addView, getLayoutParams would return null.
		iconLayout.addView(erroricon);
		((LinearLayout.LayoutParams)erroricon.getLayoutParams()).leftMargin = 40;
		((LinearLayout.LayoutParams)erroricon.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;

		// Tapping the log icon opens DialogManagerActivity with the menu name MAIN_ERRORLOG,
		// starting it from the root layout's context.
		erroricon.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intent = new Intent(rootLayout.getContext(), DialogManagerActivity.class);
				intent.putExtra("menuname", "MAIN_ERRORLOG");
				rootLayout.getContext().startActivity(intent);
			}
				
		});

		ImageView restarticon = new ImageView(iconLayout.getContext());
		restarticon.setImageResource(R.drawable.restart);
		iconLayout.addView(restarticon);
		((LinearLayout.LayoutParams)restarticon.getLayoutParams()).leftMargin = 20;
		((LinearLayout.LayoutParams)restarticon.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;

		
		// The restart icon asks for confirmation first; only the positive button contacts the
		// device.
		restarticon.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(iconLayout.getContext());
				builder.setTitle(ResourceUtil.getResourceString("REBOOT_DEVICE_CONFIRM_TITLE"));
				builder.setMessage(ResourceUtil.getResourceString("REBOOT_DEVICE_CONFIRM_TEXT"));
				
				builder.setPositiveButton(ResourceUtil.getResourceString("YES"), new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						// The finish attempt casts the dialog's context to DialogManagerActivity;
						// if the context is some other type, the cast fails and the exception is
						// swallowed so the restart still goes ahead.
						dialog.dismiss();
						try {
							((DialogManagerActivity)iconLayout.getContext()).finish();
						} catch (Exception e2) { }
						// A failing send is ignored, so the disconnect below runs whether or not
						// the RESTART_APPLICATION command went out.
						try {
							WingstabiDevice.getInstance().sendMessage(MessageFactory.getInstance().getMessageCommandID("DeviceModeMessage", "RESTART_APPLICATION"));
						} catch (Exception e) {	}
						WingstabiDevice.getInstance().disconnect();
					}
				});
				
				// No only closes the dialog and leaves the device untouched.
				builder.setNegativeButton(ResourceUtil.getResourceString("NO"), new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				
				AlertDialog ad = builder.create();
				ad.show();
				
					
			}
				
		});

		ImageView bootloadericon = new ImageView(iconLayout.getContext());
		bootloadericon.setImageResource(R.drawable.bootloader);
		iconLayout.addView(bootloadericon);
		((LinearLayout.LayoutParams)bootloadericon.getLayoutParams()).leftMargin = 20;
		((LinearLayout.LayoutParams)bootloadericon.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;

		
		// Same confirm, finish, send and disconnect sequence as the restart icon, but the command
		// sent is START_BOOTLOADER.
		bootloadericon.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(iconLayout.getContext());
				builder.setTitle(ResourceUtil.getResourceString("REBOOT_DEVICE_BOOTLOADER_CONFIRM_TITLE"));
				builder.setMessage(ResourceUtil.getResourceString("REBOOT_DEVICE_BOOTLOADER_CONFIRM_TEXT"));
				
				builder.setPositiveButton(ResourceUtil.getResourceString("YES"), new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						try {
							((DialogManagerActivity)iconLayout.getContext()).finish();
						} catch (Exception e2) { }
						try {
							WingstabiDevice.getInstance().sendMessage(MessageFactory.getInstance().getMessageCommandID("DeviceModeMessage", "START_BOOTLOADER"));
						} catch (Exception e) { }
						WingstabiDevice.getInstance().disconnect();
					}
				});
				
				builder.setNegativeButton(ResourceUtil.getResourceString("NO"), new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				
				AlertDialog ad = builder.create();
				ad.show();
				
					
			}
				
		});
		
		// The order of the addDescription calls below sets the top-to-bottom order of the error
		// lines.
		textLayout = new LinearLayout(rootLayout.getContext());
		textLayout.setOrientation(LinearLayout.VERTICAL);
		textLayout.setLayoutParams(new
	    	LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
	    		LinearLayout.LayoutParams.WRAP_CONTENT));
		rootLayout.addView(textLayout);

		// Each error line starts GONE, so it takes no space until its bit is reported.
		error_brownout = addDescription(textLayout, "ERRORELEMENT_BROWNOUT");
		error_brownout.setVisibility(View.GONE);
		error_brownout.setTextColor(Color.rgb(200, 40, 40));

		error_watchdog = addDescription(textLayout, "ERRORELEMENT_WATCHDOG");
		error_watchdog.setVisibility(View.GONE);
		error_watchdog.setTextColor(Color.rgb(200, 40, 40));
		
		error_i2c = addDescription(textLayout, "ERRORELEMENT_I2C");
		error_i2c.setVisibility(View.GONE);
		error_i2c.setTextColor(Color.rgb(200, 40, 40));
		
		error_gyrocalib = addDescription(textLayout, "ERRORELEMENT_GYROCALIB");
		error_gyrocalib.setVisibility(View.GONE);
		error_gyrocalib.setTextColor(Color.rgb(200, 40, 40));
		
		error_msb_sensor = addDescription(textLayout, "ERRORELEMENT_MSB_SENSOR");
		error_msb_sensor.setVisibility(View.GONE);
		error_msb_sensor.setTextColor(Color.rgb(200, 40, 40));
       
		error_rccalib = addDescription(textLayout, "ERRORELEMENT_RCCALIB");
		error_rccalib.setVisibility(View.GONE);
		error_rccalib.setTextColor(Color.rgb(200, 40, 40));
        
		error_rcinput = addDescription(textLayout, "ERRORELEMENT_RCINPUT");
		error_rcinput.setVisibility(View.GONE);
		error_rcinput.setTextColor(Color.rgb(200, 40, 40));
        
		error_noconfig = addDescription(textLayout, "ERRORELEMENT_NOCONFIG");
		error_noconfig.setVisibility(View.GONE);
		error_noconfig.setTextColor(Color.rgb(200, 40, 40));
       
		// The ready line starts INVISIBLE rather than GONE, so it keeps its space before the first
		// status arrives; it is green while the error lines are red.
		error_ready = addDescription(textLayout, "ERRORELEMENT_READY");
		error_ready.setVisibility(View.INVISIBLE);
		error_ready.setTextColor(Color.rgb(40, 200, 40));
       
		// The device singleton keeps this element as a listener until onDestroy removes it.
		WingstabiDevice.getInstance().addListener(this);
        
	}
	
	public void update() {
		
	}
	
	public void setEnabled(boolean enabled) {
		
	}
	
	/**
	 * Hides or shows both sub-layouts; rootLayout itself is left as it is.
	 */
	public void setVisible(boolean visible) {
		
		iconLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
		textLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
		
	}
	
	public void close() {
		
	}

	@Override
	public void onDestroy() {
		WingstabiDevice.getInstance().removeListener(this);		
	}
	
	public void onConnectionChange(int connectionstatus) {
		
		// Only STATUS_AVAILABLE carries a status snapshot; any other connection change leaves the
		// lines as they are.
		if (connectionstatus == STATUS_AVAILABLE)
		try {
		    // If this read throws, the catch below skips the update entirely, and every line keeps
		    // its previous visibility.
		    final long errormode = WingstabiDevice.getInstance().getStatusLongValue(getID()); 
		    // The views are changed only inside the runnable, which View.post runs on the UI
		    // thread; errormode is final so the runnable can capture it.
		    rootLayout.post(new Runnable() {

				public void run() {
					
					// Each line is VISIBLE exactly when its bit is set; for example, errormode
					// 0x24 sets bits 2 and 5, so the I2C and RC input lines show and all the
					// others go GONE.
					error_noconfig.setVisibility(((errormode & ERRORMODE_UNCONFIGURED)==0)?View.GONE:View.VISIBLE);
					error_brownout.setVisibility(((errormode & ERRORMODE_BROWNOUT)==0)?View.GONE:View.VISIBLE);
					error_watchdog.setVisibility(((errormode & ERRORMODE_WATCHDOG)==0)?View.GONE:View.VISIBLE);
					error_i2c.setVisibility((   (errormode & ERRORMODE_I2C)   ==0)?View.GONE:View.VISIBLE);
					error_msb_sensor.setVisibility((   (errormode & ERRORMODE_MSB_SENSOR)   ==0)?View.GONE:View.VISIBLE);
					error_gyrocalib.setVisibility((   (errormode & ERRORMODE_GYROCALIB)   ==0)?View.GONE:View.VISIBLE);
					error_rccalib.setVisibility((   (errormode & ERRORMODE_RCCALIB)   ==0)?View.GONE:View.VISIBLE);
					error_rcinput.setVisibility((   (errormode & ERRORMODE_RCINPUT)   ==0)?View.GONE:View.VISIBLE);					
					error_noconfig.setVisibility((   (errormode & ERRORMODE_UNCONFIGURED)   ==0)?View.GONE:View.VISIBLE);
					
					// The ready test compares the whole value with zero, so a value of 0 hides
					// every error line and shows ready, and any set bit, including one above bit
					// 7, hides it.
					error_ready.setVisibility((errormode == 0) ? View.VISIBLE : View.GONE);
					
				}
		    	
		    });
		    
		} catch (Exception e) { 	}

	}	
	
}
