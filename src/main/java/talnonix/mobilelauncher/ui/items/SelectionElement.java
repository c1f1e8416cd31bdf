/*
 * Shows one labelled dropdown of numeric choices for a device parameter and keeps it in step with
 * the device. The constructor adds a description and a Spinner to the parent layout and fills the
 * Spinner with KeyValue items whose keys come from the given value strings and whose labels come
 * from localized text. Picking an item writes its key to the device under this element's ID.
 * update() reads the device value back and selects the matching item, raising the updating flag so
 * the selection handler skips the write while it is set.
 */
package talnonix.mobilelauncher.ui.items;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Vector;

import talnonix.mobilelauncher.WingstabiDevice;
import talnonix.mobilelauncher.ui.LocaleManager;
import talnonix.mobilelauncher.ui.UIElement;
import talnonix.mobilelauncher.util.ResourceUtil;

public class SelectionElement extends UIElement
{
	private Spinner spinner;			
	private AdapterView.OnItemSelectedListener listener;
	private LinearLayout rootLayout;
	/**
	 * Set only for the span of update(); the selection handler skips the device write whenever it
	 * runs while this is true.
	 */
	protected boolean updating = false;
	protected TextView description;
	
    public SelectionElement(LinearLayout parentlayout, String paramid, String[] values, String description, String localeprefix)
    {
    	super(paramid);
    	
    	this.rootLayout = parentlayout;
    	
    	// Add Description
		this.description = addDescription(parentlayout, description != null && description.equals("")==false ? description : paramid,
				false, false, false, false, 17.0f);
    	
		
		spinner = new Spinner(parentlayout.getContext());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		spinner.setLayoutParams(params);		
		parentlayout.addView(spinner);
		

		Vector<KeyValue> data = new Vector<KeyValue>();
		for(String value : values)
		{
			// The lookup key is the prefix (or the parameter ID when the prefix is null) plus "_"
			// plus the value, e.g. ID "mode" and value "2" give "mode_2"; LocaleManager is tried
			// first and ResourceUtil only when it returns null.
			String locale = localeprefix != null ? localeprefix : paramid;
			String translatedname = LocaleManager.getInstance().getText(locale + "_" + value);
			
			if(translatedname == null)
			{
				translatedname = ResourceUtil.getResourceString(locale + "_" + value); 
			}
			
			// Each value string must parse as an int, or the constructor fails with
			// NumberFormatException.
			data.add(new KeyValue(Integer.parseInt(value), translatedname));
		}
       
		// ArrayAdapter shows each item through toString(), so the Spinner displays the translated
		// label while the key stays in the item.
		ArrayAdapter<KeyValue> adapter = new ArrayAdapter<KeyValue>
	   		(
	   			spinner.getContext(), android.R.layout.simple_spinner_item, data.toArray(new KeyValue[data.size()])
	   		); 
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
		spinner.setAdapter(adapter);
    	
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
			{
				// The outside listener is called before the updating check, so it also hears
				// selections made from update().
				if(listener != null)
				{
					listener.onItemSelected(parent, view, position, id);
				}

				if(updating == true)
				{
					return;
				}
				
				if (spinner.getSelectedItem() instanceof KeyValue)
				{
					KeyValue value = (KeyValue)spinner.getSelectedItem();
										
					// A failed device write is only printed; the Spinner keeps the new selection.
					try 
					{
						WingstabiDevice.getInstance().setLongValue(getID(), value.key);						
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}				
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
    }
    
    @Override
    public void setVisible(boolean visible)
    {
    	this.description.setVisibility(visible ? View.VISIBLE : View.GONE);
    	this.spinner.setVisibility(visible ? View.VISIBLE : View.GONE);    	
    }
    
    public static class KeyValue
    {
    	public KeyValue(int key, String value)
    	{
    		this.key = key;
    		this.value = value;
    	}
    	
    	/**
    	 * Returns the label, which is what the Spinner shows for this entry.
    	 */
    	@Override
    	public String toString() {
    		return this.value;    		
    	} 	
    	
    	public int key;
    	public String value;
    }
    
    @Override
	public void update() 
    {   	
    	try {
    		updating = true;    		
    		// The device stores a long; it is narrowed to int to match KeyValue keys.
    		setSelectedItem((int)WingstabiDevice.getInstance().getLongValue(getID()));
    	}
    	catch(Exception e) {
    		Log.e("wingstabi", "Error update", e);
    	}

		updating = false;
	}

	@Override
	public void close() 
	{
		this.rootLayout.removeView(description);
		rootLayout.removeView(spinner);
	}
	
	public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener)
	{
		this.listener = listener; 
	}
	
	/**
	 * Scans the adapter in order and selects the first item whose key equals value; when no key
	 * matches, the current selection stays as it is. Errors such as a non-KeyValue item are logged
	 * instead of thrown.
	 */
	public void setSelectedItem(int value)
	{
		try
		{
			for(int i = 0; i < this.spinner.getAdapter().getCount(); ++i)
			{
				if(((KeyValue)this.spinner.getAdapter().getItem(i)).key == value)
				{
					this.spinner.setSelection(i);
					return;
				}
			}
		}
		catch(Exception e)
		{
			Log.e("wingstabi", "Error setSelectedItem", e);
		}
	}

	public void setEnabled(boolean enabled)
	{
		this.spinner.setEnabled(enabled);
	}
}
