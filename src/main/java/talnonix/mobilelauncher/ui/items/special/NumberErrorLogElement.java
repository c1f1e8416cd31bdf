/*
 * Shows one row with a localized label on the left and a number on the right, read from the device
 * error log under the element ID. The constructor attaches the row, registers as a device listener
 * and fills the value at once. After that, the value refreshes on every ERRORLOG_AVAILABLE event
 * until onDestroy removes the listener.
 */
package talnonix.mobilelauncher.ui.items.special;

import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import talnonix.mobilelauncher.WingstabiDevice;
import talnonix.mobilelauncher.ui.LocaleManager;
import talnonix.mobilelauncher.ui.UIElement;
import talnonix.mobilelauncher.util.ResourceUtil;

public class NumberErrorLogElement
extends
	UIElement implements WingstabiDevice.Listener {

	/**
	 * horizontalLayout is the row added to the caller's rootLayout; it holds both text views.
	 */
	private LinearLayout rootLayout, horizontalLayout;
	
	protected TextView description;
	protected TextView value;
	
	public NumberErrorLogElement(LinearLayout root, String id) {
		
		super(id);
		
		rootLayout = root;
		
		horizontalLayout = new LinearLayout(rootLayout.getContext());
		horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
		horizontalLayout.setLayoutParams(new
	    	LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
	    		LinearLayout.LayoutParams.WRAP_CONTENT));
		rootLayout.addView(horizontalLayout);
		
		description = new TextView(horizontalLayout.getContext());
		// Weight 1 lets the label take the spare width, so the value, which is right-aligned with
		// a minimum width of 60, stays at the right edge.
		LinearLayout.LayoutParams temp = new LinearLayout.LayoutParams( 
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		temp.weight = 1;
		description.setLayoutParams(temp);
		// The label text comes from LocaleManager; if it returns null, the ResourceUtil string for
		// the same ID is used instead.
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
        // Calls itself with ERRORLOG_AVAILABLE so the value is filled in as soon as the element is
        // built, without waiting for the next device event.
        onConnectionChange(ERRORLOG_AVAILABLE);
        
	}
	
	public void update() {
		
	}
	
	public void setEnabled(boolean enabled) {
		
	}
	
	/**
	 * Removing horizontalLayout detaches the whole row, but the listener stays registered until
	 * onDestroy.
	 */
	public void close() {
		rootLayout.removeView(description);
		rootLayout.removeView(horizontalLayout);
	}

	@Override
	public void onDestroy() {
		WingstabiDevice.getInstance().removeListener(this);		
	}
	
	public void onConnectionChange(int connectionstatus) {
		
		// Only ERRORLOG_AVAILABLE refreshes the counter; a failed read leaves the previous text shown.
		if (connectionstatus == ERRORLOG_AVAILABLE)
		try {
		    // The read and the post both sit inside the try, so a read that throws leaves the old
		    // text in place.
		    final long rcvalue = WingstabiDevice.getInstance().getErrorLogLongValue(getID()); 
		    value.post(new Runnable() {

				public void run() {
					// The number is shown as plain decimal with no unit, for example 3 becomes
					// "3".
					value.setText("" + rcvalue);
				}
		    	
		    });
		    
		} catch (Exception e) { 	}

	}	
	
}
