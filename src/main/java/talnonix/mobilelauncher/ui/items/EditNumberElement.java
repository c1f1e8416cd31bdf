package talnonix.mobilelauncher.ui.items;

import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import talnonix.mobilelauncher.R;
import talnonix.mobilelauncher.WingstabiDevice;
import talnonix.mobilelauncher.ui.NumberPicker;
import talnonix.mobilelauncher.ui.UIElement;

/**
 * A NumberElement is a numeric input field with text. (See base class "UIElement" for more information!)
 */
public class EditNumberElement extends UIElement {

	/**
	 * True only inside update(), so text set from the device is not stored on focus loss.
	 */
	protected boolean updating=false;
	/**
	 * Set by a text change outside update() and cleared after a store or focus change, so only
	 * edited text is written.
	 */
	protected boolean changed=false;
	protected String type="";

	protected LinearLayout rootLayout, newLayout;
	protected TextView description;
	protected EditText value;

	/**
	 * Construct a new element and add it to a base layout
	 * @param rootLayout Layout to add the new control to
	 * @param id Name of the element
	 * @param itemtext Text / Tag to show. If null, the element name will be shown.
	 * @param indent Indentation level (used to display groups/categories of elements)
	 */
	public EditNumberElement(LinearLayout rootLayout, String id, final String itemtext, float indent) {
		super(id);

		this.rootLayout=rootLayout;

		rootLayout.addView(newLayout=new LinearLayout(rootLayout.getContext()));

		description=addDescription(newLayout, itemtext!=null ? itemtext : getID());
		LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)newLayout.getLayoutParams();
		// Each indent level adds 34 to the left margin, e.g. indent 2 adds 68.
		params.leftMargin=(int)(params.leftMargin+indent*34);

		ImageView icon=new ImageView(newLayout.getContext());
		icon.setImageResource(R.drawable.infohint);
		newLayout.addView(icon);
		((LinearLayout.LayoutParams)icon.getLayoutParams()).leftMargin+=5;
		((LinearLayout.LayoutParams)icon.getLayoutParams()).rightMargin+=5;
		((LinearLayout.LayoutParams)icon.getLayoutParams()).topMargin+=10;
		((LinearLayout.LayoutParams)icon.getLayoutParams()).bottomMargin+=5;
		icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty field or a lone sign opens the picker at 0.
				int chgValue = 0;
				try {
					chgValue = Integer.parseInt(value.getText().toString());
				} catch (NumberFormatException e) {
				}

				NumberPicker np=new NumberPicker(newLayout.getContext(), getID(), itemtext!=null ? itemtext : getID(), type);
				np.setNumber(chgValue);
				np.setListener(new NumberPicker.Listener() {
					@Override
					public void onNumberPickerResult(int resultValue) {
						value.setText(""+resultValue);
						store();
						// Cleared after storing so the next focus loss does not store the same
						// value again.
						changed=false;
					}
				});
				np.show();
			}
		});

		value=new EditText(newLayout.getContext());
		value.setTextSize(17);
		value.setMinWidth(150);
		value.setGravity(Gravity.RIGHT);
		value.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);

		newLayout.addView(value);
		value.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Stores only when focus leaves, the text was edited, no device update is running
				// and the field is not empty.
				if(!hasFocus && changed && !updating && value.getText().toString().length()>0)
					store();
				changed=false;
			}
		});
		value.addTextChangedListener(new TextWatcher() {
			@Override public void onTextChanged(CharSequence s, int start, int before,int count) { }
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {  }

			@Override
			public void afterTextChanged(Editable s) {
				if(!updating)
					changed=true;
			}
		});
		value.setTextColor(Color.rgb(160,160,160));
		value.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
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
			// For "servopos" the device value is twice the shown value, e.g. 300 shows as 150; odd
			// values round toward zero.
			if(type.equalsIgnoreCase("servopos"))
				v=v/2;
			value.setText(""+v);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		updating=false;
	}

	@Override
	public void store() {
		try {
			long minV=WingstabiDevice.getInstance().getLongValueMinimum(id);
			long maxV=WingstabiDevice.getInstance().getLongValueMaximum(id);
			// Parsed as int, so text beyond int range or an empty field throws and nothing is
			// stored.
			long curV=Integer.parseInt(value.getText().toString());
			if(type.equalsIgnoreCase("servopos"))
				curV*=2;
			// Clamped into the device range: below minimum becomes minimum, then above maximum
			// becomes maximum.
			if(curV>=minV) {
			} else {
				curV=minV;
			}
			if(curV<=maxV) {
			} else {
				curV=maxV;
			}
			WingstabiDevice.getInstance().setLongValue(getID(), curV);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public String getType() {
		return type;
	}

	public void setType(String _type) {
		type=_type;
	}

}
