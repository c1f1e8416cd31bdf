/*
 * Builds a full-width button that sends a single-byte message to the device and then runs a
 * comma-separated list of follow-up actions. Each click starts a new thread, so the send and any
 * delays run off the UI thread. Toasts are posted back to the UI thread, while "show", "close" and
 * "closeall" act on activities directly from that thread. A send failure shows an error,
 * disconnects, and skips every follow-up action.
 */
package talnonix.mobilelauncher.ui.items;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.IOException;
import java.util.StringTokenizer;

import talnonix.mobilelauncher.DialogManagerActivity;
import talnonix.mobilelauncher.ErrorViewer;
import talnonix.mobilelauncher.WingstabiDevice;
import talnonix.mobilelauncher.ui.DialogManager;
import talnonix.mobilelauncher.ui.LocaleManager;
import talnonix.mobilelauncher.ui.UIElement;
import talnonix.mobilelauncher.util.ResourceUtil;

public class SendMessageButtonElement extends UIElement
{	
	/**
	 * Comma-separated actions run in order after a successful send: "reload", "delay:<ms>",
	 * "toast:<text id>", "show:<menu name>", "close" and "closeall", e.g.
	 * "reload,delay:500,toast:saved".
	 */
	protected String postaction = "";
	protected Button sendButton;
	protected LinearLayout rootLayout;
	protected int messageID;
	protected String messageData;
					
	public SendMessageButtonElement(final LinearLayout parentlayout, String description, final int messageID, final String data, final String postaction, final String messageresult)
	{
		super(description);
				
		this.rootLayout = parentlayout;
		this.messageID = messageID;
		this.messageData = data;
		this.postaction = postaction;
		
		sendButton = new Button(parentlayout.getContext());
        LinearLayout.LayoutParams params =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Leading spaces in the label and left padding of 30 keep the text off the button's edge.
        params.topMargin = 20;
		sendButton.setLayoutParams(params);
		sendButton.setTextSize(BASE_SIZE * 1.2f);
		
		String translatedname = LocaleManager.getInstance().getText(description);				
		if(translatedname == null)
		{
			translatedname = ResourceUtil.getResourceString(description); 
		}
		
		sendButton.setText("   " + translatedname);
		sendButton.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL );
		sendButton.setPadding(30, 0, 0, 0);
		
		parentlayout.addView(sendButton);
		
		sendButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				new Thread() 
				{
					@Override
					public void run()
					{
						try {
							// Only the exact string "true" selects the mode that waits for a
							// reply; a null reply is turned into an IOException so it takes the
							// same error path as a send failure.
							if(messageresult.equals("true"))
							{
								if(WingstabiDevice.getInstance().sendAndReadMessage((byte)messageID) == null)
								{
									throw new IOException("Could not send message");
								}
							}
							else
							{
								// Fire and forget mode								
								WingstabiDevice.getInstance().sendMessage((byte)messageID);
							}
						}
						catch(Exception e)
						{
							 ErrorViewer.showError("ERRORWHILE_CONFIGURATION_QUERY", e);
							 WingstabiDevice.getInstance().disconnect();
							 return;
						}
						
						// Tokens are handled one at a time; an exception inside one token is
						// swallowed and the loop goes on to the next.
						StringTokenizer tokenizer = new StringTokenizer(postaction, ",");
						while (tokenizer.hasMoreElements()) 
						{
							String currentaction = tokenizer.nextToken();
							
							try
							{															
								if(currentaction.equals("reload"))
								{
									try
									{
										// A failed reload shows an error, disconnects and returns,
										// so the remaining tokens are not run.
										WingstabiDevice.getInstance().requestConfig();
									}
									catch(Exception e)
									{
										 ErrorViewer.showError("ERRORWHILE_CONFIGURATION_QUERY", e);
										 WingstabiDevice.getInstance().disconnect();
										 return;										
									}
									
									continue;
								}
								else if(currentaction.startsWith("delay:"))
								{
									// The text after "delay:" is milliseconds, e.g. "delay:250"
									// sleeps this thread 250 ms before the next token; a
									// non-numeric value throws and that token is skipped.
									int ms = Integer.parseInt(currentaction.substring(6));
									Thread.sleep(ms);
									
									continue;
								}
								else if(currentaction.startsWith("toast:"))
								{
									final String text; 
									final String textid = currentaction.substring(6);						
									text = LocaleManager.getInstance().getText(textid);
									
									// The toast is posted to the layout's UI thread because this
									// code runs on the worker thread.
									rootLayout.post
									(
										new Runnable() 
										{
											@Override
											public void run()
											{
												Toast.makeText(sendButton.getContext(), text, Toast.LENGTH_LONG).show();						
											}
										}
									);
									
									continue;
								}
								else if(currentaction.startsWith("show:"))
								{
									String menuname = currentaction.substring(5);
									
									// The menu name travels to DialogManagerActivity as the
									// "menuname" extra.
									Intent intent = new Intent(parentlayout.getContext(), DialogManagerActivity.class);
									intent.putExtra("menuname", menuname);
									parentlayout.getContext().startActivity(intent);									
									
									continue; 
								}
								else if(currentaction.equals("close"))
								{
									// Nothing is finished when the layout's context is not an
									// Activity.
									if(parentlayout.getContext() instanceof Activity)
									{
										((Activity)parentlayout.getContext()).finish();
									}
									
									continue;
								}
								else if(currentaction.equals("closeall"))
								{
									// Each tracked activity is finished in its own try, so one
									// failure does not stop the rest.
									for(Activity activity : DialogManager.getInstance().getActivities())
									{
										try
										{
											activity.finish();
										}
										catch(Exception e)
										{
											e.toString();
										}										
									}
								}
							}
							catch(Exception e)
							{
								e.toString();
							}
						}						
					}
				}.start();
			}
		});
	}
	
	/**
	 * The button keeps no value of its own, so store() and update() have nothing to do.
	 */
	@Override
	public void store() 
	{
		// Do Nothing
	}

	@Override
	public void update() 
	{
		// Do Nothing
	}

	@Override
	public void setVisible(boolean visible) {
		sendButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}		
}
