/*
 * Shows a label and a live number from the device status, read under the element ID. The optional
 * type field chooses the number's format: a degree sign for temperature, volts for voltage, h/m/s
 * text for duration, or plain digits otherwise. The constructor builds the row and registers as a
 * listener. Each STATUS_AVAILABLE event then reads the value and posts the formatted text to the
 * UI thread, and onDestroy removes the listener.
 */
package talnonix.mobilelauncher.ui.items.special;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import talnonix.mobilelauncher.WingstabiDevice;
import talnonix.mobilelauncher.ui.LocaleManager;
import talnonix.mobilelauncher.ui.UIElement;
import talnonix.mobilelauncher.util.ResourceUtil;

public class NumberLiveElement
extends
	UIElement implements WingstabiDevice.Listener {
	
	/**
	 * The type is read inside the posted runnable, so a setType call takes effect at the next
	 * status update; the comparison ignores case.
	 */
	protected String type; //temperature / voltage / duration / null
	
	private LinearLayout rootLayout, horizontalLayout;
	
	protected TextView description;
	protected TextView value;
	
	public NumberLiveElement(LinearLayout root, String id) {
		
		super(id);
		
		rootLayout = root;
		
		horizontalLayout = new LinearLayout(rootLayout.getContext());
		horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
		horizontalLayout.setLayoutParams(new
	    	LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
	    		LinearLayout.LayoutParams.WRAP_CONTENT));
		rootLayout.addView(horizontalLayout);
		
		// The label takes weight 1 and the spare width; its text comes from LocaleManager, falling
		// back to ResourceUtil when that returns null.
		description = new TextView(horizontalLayout.getContext());
		LinearLayout.LayoutParams temp = new LinearLayout.LayoutParams( 
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		temp.weight = 1;
		description.setLayoutParams(temp);
		String text = LocaleManager.getInstance().getText(id);
		if (text == null)
			text = ResourceUtil.getResourceString(id);
		description.setText(text);
		description.setTextColor(Color.WHITE);
		description.setMinimumWidth(110);
		horizontalLayout.addView(description);
	
		value = new TextView(horizontalLayout.getContext());
		value.setLayoutParams(new
			    	LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
			    		LinearLayout.LayoutParams.WRAP_CONTENT));
		value.setText("");
		value.setTextColor(Color.WHITE);
		value.setMinimumWidth(60);
		value.setGravity(Gravity.RIGHT);
		horizontalLayout.addView(value);
		
		WingstabiDevice.getInstance().addListener(this);
        
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public void update() {
		
	}
	
	public void setEnabled(boolean enabled) {
		
	}
	
	/**
	 * Both the label and its row are toggled, and rootLayout is left untouched.
	 */
	public void setVisible(boolean visible) {
		
		description.setVisibility(visible ? View.VISIBLE : View.GONE);
		horizontalLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
		
	}
	
	public void close() {
		rootLayout.removeView(description);
		rootLayout.removeView(horizontalLayout);
	}

	@Override
	public void onDestroy() {
		WingstabiDevice.getInstance().removeListener(this);		
	}
	
	/**
	 * These are millisecond units; formatDuration divides by them step by step.
	 */
	public static final long ONE_SECOND = 1000;
	public static final long SECONDS_IN_A_MINUTE = 60;
	public static final long ONE_MINUTE = ONE_SECOND * SECONDS_IN_A_MINUTE;
	public static final long MINUTES_IN_AN_HOUR = 60;
	public static final long ONE_HOUR = ONE_MINUTE * MINUTES_IN_AN_HOUR;
	public static final long HOURS_IN_A_DAY = 24;
	public static final long ONE_DAY = ONE_HOUR * HOURS_IN_A_DAY;
	public static final long DAYS_IN_A_YEAR = 365;

	// Shows days only when the day part is non-zero; durations of a year or more yield ""
	public static String formatDuration(long duration) {
	    // Each step takes the remainder for its own field and carries the quotient upward; for
	    // example, 3,725,000 ms gives 3725 s, which is 5 s, 62 min and 2 min, 1 h, so the result
	    // is "01h02m05s".
	    long totalSeconds = duration / ONE_SECOND;
	    int seconds = (int) (totalSeconds % SECONDS_IN_A_MINUTE);
	    long totalMinutes = totalSeconds / SECONDS_IN_A_MINUTE;
	    int minutes = (int) (totalMinutes % MINUTES_IN_AN_HOUR);
	    long totalHours = totalMinutes / MINUTES_IN_AN_HOUR;
	    int hours = (int) (totalHours % HOURS_IN_A_DAY);
	    long totalDays = totalHours / HOURS_IN_A_DAY;
	    int days = (int) (totalDays % DAYS_IN_A_YEAR);
	    int years = (int) (totalDays / DAYS_IN_A_YEAR);

	    if (days == 0 && years == 0)
	        return String.format(Locale.getDefault(), "%02dh%02dm%02ds", hours, minutes, seconds);
	    // Example: 90,000,000 ms is 25 hours, so days is 1 and hours is 1, giving "1 01h00m00s".
	    if (years == 0)
	        return String.format(Locale.getDefault(), "%d %02dh%02dm%02ds", days, hours, minutes, seconds);
	    return "";
	}

	public void onConnectionChange(int connectionstatus) {
		
		// Refreshes only on STATUS_AVAILABLE, like the other live elements.
		if (connectionstatus == STATUS_AVAILABLE)
		try {
		    // A read that throws skips the post, and the previous text stays.
		    final long rcvalue = WingstabiDevice.getInstance().getStatusLongValue(getID()); 
		    value.post(new Runnable() {

				public void run() {
					if (type != null) {
						// Voltage divides by 20.0 and uses the default locale, for example 240
						// gives "12.0V". Duration divides by 30 in integer arithmetic before
						// scaling to milliseconds, so 5400 gives 180 s, shown as "00h03m00s", and
						// 59 is cut to 1 s. An unknown type falls back to plain digits.
						if (type.equalsIgnoreCase("temperature"))
							value.setText("" + rcvalue + "°");
						else if (type.equalsIgnoreCase("voltage"))
							value.setText(String.format("%.1f", rcvalue/20.0) + "V");
						else if (type.equalsIgnoreCase("duration"))
							value.setText(formatDuration(rcvalue/30*1000));
						else
							value.setText("" + rcvalue);
					} else {
						value.setText("" + rcvalue);
					}
				}
		    	
		    });
		    
		} catch (Exception e) { 	}

	}
	
}
