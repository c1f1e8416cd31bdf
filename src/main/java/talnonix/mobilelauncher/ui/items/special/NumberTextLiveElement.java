/*
 * Shows a label and a text value, where the device status number under the element ID selects a
 * localized string. The constructor builds the row and registers as a listener. On each
 * STATUS_AVAILABLE event the number is read and the lookup is posted to the UI thread, and
 * onDestroy removes the listener.
 */
package talnonix.mobilelauncher.ui.items.special;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import talnonix.mobilelauncher.WingstabiDevice;
import talnonix.mobilelauncher.ui.LocaleManager;
import talnonix.mobilelauncher.ui.UIElement;
import talnonix.mobilelauncher.util.ResourceUtil;

public class NumberTextLiveElement
extends
	UIElement implements WingstabiDevice.Listener {

	private LinearLayout rootLayout, horizontalLayout;
	
	protected TextView description;
	protected TextView value;
	
	public NumberTextLiveElement(LinearLayout root, String id) {
		
		super(id);
		
		rootLayout = root;
		
		horizontalLayout = new LinearLayout(rootLayout.getContext());
		horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
		horizontalLayout.setLayoutParams(new
	    	LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
	    		LinearLayout.LayoutParams.WRAP_CONTENT));
		rootLayout.addView(horizontalLayout);
		
		// The label uses LocaleManager with a ResourceUtil fallback, but the value lookup below
		// has no such fallback.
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
	
	public void update() {
		
	}
	
	public void setEnabled(boolean enabled) {
		
	}
	
	/**
	 * Toggles the label and the row, while rootLayout stays as it is.
	 */
	public void setVisible(boolean visible) {
		
		description.setVisibility(visible ? View.VISIBLE : View.GONE);
		horizontalLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
		
	}
	
	/**
	 * Removing horizontalLayout detaches the whole row; the listener is removed separately, in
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
		
		// Other connection events leave the shown text unchanged.
		if (connectionstatus == STATUS_AVAILABLE)
		try {
		    // If the read throws, nothing is posted.
		    final long key = WingstabiDevice.getInstance().getStatusLongValue(getID()); 
		    value.post(new Runnable() {

				public void run() {
					// The key joins the element ID, an underscore and the number; for example, ID
					// "MODE" with status 2 looks up "MODE_2".
					String text = LocaleManager.getInstance().getText(getID() + "_" + key);
					value.setText(text);
				}
		    });
		    
		} catch (Exception e) { 	}

	}
	
}
