/*
 * Shows a read-only row of a description label next to a grey value text, both placed in a new
 * child layout added to the given root layout. Because both views sit in that one row, setVisible
 * and close act on the whole row at once. The value can be replaced, cleared by reset, and the
 * description set either directly or through a text ID that is translated first.
 */
package talnonix.mobilelauncher.ui.items;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import talnonix.mobilelauncher.ui.LocaleManager;
import talnonix.mobilelauncher.ui.UIElement;
import talnonix.mobilelauncher.util.ResourceUtil;

public class StaticTextElement extends UIElement
{	
	protected TextView description;
	protected TextView value;
	protected LinearLayout rootLayout;
	protected LinearLayout newLayout;
	
    public StaticTextElement(LinearLayout rootLayout, String description)
    {
    	// The value starts as an empty string.
    	this(rootLayout, description, "");
    }
    
    public StaticTextElement(LinearLayout rootLayout, String description, String value)
    {
    	super(description);
    	
    	this.rootLayout = rootLayout;
    	// The row uses LinearLayout's default horizontal orientation, so the value sits to the
    	// right of the description.
    	newLayout = new LinearLayout(rootLayout.getContext());
    	
    	rootLayout.addView(newLayout);
    	    	    	
    	this.description = addDescription(newLayout, description);
   
    	
    	this.value = new TextView(newLayout.getContext());
    	this.value.setTextSize(17f);
    	newLayout.addView(this.value);
    	
    	this.value.setTextColor(Color.rgb(160, 160, 160));
    	this.value.setText(value);
    }

	@Override
	public void update() {
		// Do nothing...
	}
	
	@Override
	public void setVisible(boolean visible)
    {
    	this.newLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
	
	public void setValue(String textValue)
    {
    	this.value.setText(textValue);
    }
	
	public void setDescription(String textDescription)
    {
		this.description.setText(textDescription);
    }

	/**
	 * Looks the ID up in LocaleManager first and in ResourceUtil only when that returns null.
	 */
	public void setDescriptionID(String textDescriptionID)
	{
		String translatedname = LocaleManager.getInstance().getText(textDescriptionID);
		if(translatedname == null)
		{
			translatedname = ResourceUtil.getResourceString(textDescriptionID); 
		}
		
		this.setDescription(translatedname);
	}

	public TextView getDescriptionTextView()
    {
    	return description;
    }
	
	public TextView getValueTextView()
    {
    	return value;
    }
	
	@Override
	public void close() 
	{
		this.rootLayout.removeView(newLayout);	
	}

	/**
	 * Clears only the value; the description stays.
	 */
	@Override
	public void reset() 
	{
		this.setValue("");
	}
}
