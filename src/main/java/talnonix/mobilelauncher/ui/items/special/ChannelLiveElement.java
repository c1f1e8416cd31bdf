/*
 * Shows one live channel reading as a row with a label, a horizontal progress bar and a
 * right-aligned number. The element registers itself as a device listener when built and must be
 * removed through onDestroy. On each report of STATUS_AVAILABLE it reads the channel's status
 * value, either the processed variant or the raw one, and posts the text and bar update to the UI
 * thread. update() does nothing, because new readings arrive only through the listener.
 */
package talnonix.mobilelauncher.ui.items.special;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import talnonix.mobilelauncher.WingstabiDevice;
import talnonix.mobilelauncher.ui.LocaleManager;
import talnonix.mobilelauncher.ui.UIElement;
import talnonix.mobilelauncher.util.ResourceUtil;

public class ChannelLiveElement extends UIElement implements WingstabiDevice.Listener
{		
	protected TextView description;
	protected TextView value;
	protected ProgressBar progress;
	private LinearLayout rootLayout;
	private LinearLayout horizontalLayout;
	
	/**
	 * Chooses the "<id>_processed" status key and the matching scaling of the text and the bar.
	 */
	boolean processed;
	
    public ChannelLiveElement(LinearLayout rootLayout, String description, boolean processed)
    {
    	super(description);
    	this.rootLayout = rootLayout;
    	this.processed = processed;
    	
    	horizontalLayout = new LinearLayout(rootLayout.getContext());
    	horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
    	
    	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	horizontalLayout.setLayoutParams(params);
    	
    	rootLayout.addView(horizontalLayout);    	
    	
    	this.description = new TextView(horizontalLayout.getContext()); 
    	this.description.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    	
    	String translatedname = LocaleManager.getInstance().getText(description);    	
		if(translatedname == null)
		{
			translatedname = ResourceUtil.getResourceString(description); 
		}
		
    	this.description.setText(translatedname);
    	this.description.setTextColor(Color.WHITE);    	    	    	
    	// Sizing the label from a fixed sample word plus 20 pixels gives every row the same
    	// minimum label width, so the bars line up.
    	float w = this.description.getPaint().measureText("Hohenruder");
    	this.description.setMinimumWidth((int)w + 20);
    	
    	horizontalLayout.addView(this.description);
    	    	
    	progress = new ProgressBar(horizontalLayout.getContext(), null, android.R.attr.progressBarStyleHorizontal);
    	params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	params.weight = 1.0f;
    	params.leftMargin = 10;
    	params.rightMargin = 10;
    	params.bottomMargin = 5;
    	progress.setLayoutParams(params);
    	// The bar runs from 0 to 2000, so each mode shifts its reading into that range before
    	// setting progress.
    	progress.setMax(2000);
    	progress.setProgress(0);
    	
    	horizontalLayout.addView(progress);
    	
    	this.value = new TextView(horizontalLayout.getContext()); 
    	this.value.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    	this.value.setText("");
    	this.value.setTextColor(Color.WHITE);
    	this.value.setMinimumWidth(60);
    	this.value.setGravity(Gravity.RIGHT); // Right align
    	
    	horizontalLayout.addView(this.value);
    	
    	// Registering here means the element gets connection events as soon as it exists;
    	// onDestroy is the only place that unregisters it.
    	WingstabiDevice.getInstance().addListener(this);
    }
    
    public void setEnabled(boolean enabled)
    {
    }
    
    @Override
    public void onDestroy() 
    {
    	WingstabiDevice.getInstance().removeListener(this);    	
    }
    	
	@Override
	public void onConnectionChange(int state) 
	{
		// Only STATUS_AVAILABLE triggers a refresh; all other connection states are ignored.
		if(state == STATUS_AVAILABLE)
		{
			try 
			{				
				// Read on the calling thread; any failure is swallowed below, so the row keeps its
				// last shown value.
				final long rcvalue = processed ? WingstabiDevice.getInstance().getStatusLongValue(getID() + "_processed") : WingstabiDevice.getInstance().getStatusLongValue(getID());
			
				value.post(new Runnable() 
				{									
					@Override
					public void run() 
					{		
						if(processed)
						{
							// Left-pads with spaces to at least five characters so the column
							// stays aligned, e.g. -200 becomes " -200", and the bar is offset by
							// 1000, giving 800.
							String strValue = "" + rcvalue;
							
							while(strValue.length() < 5)
							{
								strValue = " " + strValue;
							}
							
							value.setText(strValue);
							progress.setProgress((int)rcvalue + 1000);
						}
						else
						{
							// The raw value is shown halved and the bar is offset by -2000, e.g.
							// 3000 shows "1500" and sets progress 1000.
							value.setText("" + (rcvalue / 2));
							progress.setProgress((int)rcvalue - 2000);
						}
					}
				});
			}
			catch(Exception e)
			{
			}			
		}		
	}

	@Override
	public void close() 
	{
		rootLayout.removeView(description);			
		rootLayout.removeView(horizontalLayout);
	}

	@Override
	public void update() 
	{
		// Do Nothing
	}
	
	/**
	 * Toggles the row along with the label.
	 */
	@Override
	public void setVisible(boolean visible) 
	{
		description.setVisibility(visible ? View.VISIBLE : View.GONE);
		horizontalLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
