/*
 * Adds one button that clears the device error log. A tap sends the ErrorLog RESETERRORLOG command
 * through sendAndReadMessage. If that throws, the error is shown and the device is disconnected.
 * The element is not a device listener, so it has no listener to remove.
 */
package talnonix.mobilelauncher.ui.items.special;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import talnonix.mobilelauncher.ErrorViewer;
import talnonix.mobilelauncher.R;
import talnonix.mobilelauncher.WingstabiDevice;
import talnonix.mobilelauncher.communication.factory.MessageFactory;
import talnonix.mobilelauncher.ui.UIElement;

public class ResetErrorLogElement
extends
	UIElement {

	private Button reset;
	
	private LinearLayout rootLayout;
	
	public ResetErrorLogElement(final LinearLayout root, String id) {
		
		super(id);
		
		rootLayout = root;
		
		// addButton returns the button with its layout params already set, so the top margin is
		// raised by 20 on top of the existing value.
		reset = addButton(rootLayout, "ERRORLOG_ERASE", R.drawable.errorlog, 100);
        ((LinearLayout.LayoutParams)reset.getLayoutParams()).topMargin += 20;
        
        reset.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Any exception from building or sending the command lands in the catch, which
				// shows the error under the key ERRORWHILE_ERRORLOG_QUERY and then disconnects.
				try {
					WingstabiDevice.getInstance().sendAndReadMessage(
							MessageFactory.getInstance().getMessageCommandID("ErrorLog", "RESETERRORLOG"));
				} catch (Exception e) {
					ErrorViewer.showError("ERRORWHILE_ERRORLOG_QUERY", e);
					
					WingstabiDevice.getInstance().disconnect();
				}
			}
        	
        });
        
	}
	
	public void update() {
		
	}
	
	public void setEnabled(boolean enabled) {
		
	}

	/**
	 * Only the button was added to rootLayout, so removing it undoes the constructor.
	 */
	public void close() {
		rootLayout.removeView(reset);
	}
	
}
