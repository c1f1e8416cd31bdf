package talnonix.mobilelauncher.ui.items;

import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import talnonix.mobilelauncher.WingstabiDevice;
import talnonix.mobilelauncher.ui.UIElement;

/**
 * A CheckBoxElement is a simple on/off CheckBox with text element. (See base class "UIElement" for more information!)
 */
public class CheckBoxElement extends UIElement {
	/**
	 * Set while update() writes the device value into the box, so the change listener does not
	 * write it back.
	 */
	protected boolean updating=false;

	protected LinearLayout rootLayout, newLayout;
	protected TextView description;
	protected CheckBox value;

	/**
	 * Construct a new element and add it to a base layout
	 * @param rootLayout Layout to add the new control to
	 * @param id Name of the element
	 * @param itemtext Text / Tag to show. If null, the element name will be shown.
	 */
	public CheckBoxElement(LinearLayout rootLayout, String id, String itemtext) {
		super(id);

		this.rootLayout=rootLayout;

		rootLayout.addView(newLayout=new LinearLayout(rootLayout.getContext()));

		description=addDescription(newLayout, itemtext!=null ? itemtext : getID());
		((LinearLayout.LayoutParams)description.getLayoutParams()).gravity=Gravity.CENTER_VERTICAL;
		description.setGravity(Gravity.CENTER_VERTICAL);

		value=new CheckBox(newLayout.getContext());
		newLayout.addView(value);

		value.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Without this guard, update() would echo the value it just read back to the
				// device.
				if(!updating) {
					try {
						// Stores 1 for checked and 0 for unchecked; errors are printed and the box
						// stays as the user left it.
						WingstabiDevice.getInstance().setLongValue(getID(), value.isChecked() ? 1 : 0);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

			}
		});
	}

	@Override
	public void setVisible(boolean bVisible) {
		if(bVisible)
			newLayout.setVisibility(View.VISIBLE);
		else
			newLayout.setVisibility(View.GONE);
	}

	@Override
	public void update() {
		try {
			updating=true;
			long v=WingstabiDevice.getInstance().getLongValue(getID());
			// Only exactly 1 counts as checked; any other stored value shows unchecked.
			value.setChecked(v==1);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Reset outside the try, so an exception cannot leave user changes ignored.
		updating=false;
	}

}
