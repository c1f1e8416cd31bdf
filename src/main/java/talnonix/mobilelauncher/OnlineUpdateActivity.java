/*
 * Searches the configured update feeds for components and installs them on request. onCreate
 * disables the start button, shows an optional reason text and calls searchUpdates. On a worker
 * thread, searchUpdates fills updateComponents and enables the button only when that list is
 * non-empty. The button then runs startUpdate on another worker thread over the same list. Both
 * threads change the screen only through setAction and setUpdatesFound, which hand the text to the
 * UI thread.
 */
package talnonix.mobilelauncher;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;
import java.util.Map;
import java.util.Vector;

import talnonix.mobilelauncher.util.ResourceUtil;
import talnonix.mobilelauncher.util.UpdateConfigurationFile;
import talnonix.mobilelauncher.util.UpdateManager;

public class OnlineUpdateActivity extends Activity {
	/**
	 * The search thread writes this list and the install thread reads it; the start button is
	 * enabled only after the list has been filled.
	 */
	Vector<UpdateManager.Component> updateComponents;
	/**
	 * Created by the search thread and reused by startUpdate to install and record components.
	 */
	private UpdateManager updateManager;	
	private String data_dir;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        data_dir = getIntent().getStringExtra("data_dir");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_onlineupdate);
        
        final Button btnStart = (Button)findViewById(R.id.btnStartUpdate);
        btnStart.setEnabled(false);
        btnStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startUpdate();
			}
		});
        
		String reason = getIntent().getStringExtra("reason");
		// The extra names a resource key; when it is null or empty, the layout's default hint
		// stays.
		if(reason != null && !reason.equals("")) {
	    	TextView reasonText = (TextView)findViewById(R.id.onlineupdatehint);
	    	reasonText.setText(ResourceUtil.getResourceString(reason));
		}
        
		searchUpdates();
    }
    
    /**
     * Download the update file and search for available updates
     */
    private void searchUpdates() {
    	new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					updateManager = new UpdateManager(data_dir);
					// When a new app install is needed, only a message is shown and no feed is
					// queried.
					if (updateManager.newInstallNeeded()) {
						setAction(ResourceUtil.getResourceString("ONLINEUPDATE_APPUPDATE_NEEDED"));
					}
					else {
						setAction(ResourceUtil.getResourceString("ONLINEUPDATE_SEARCH"));
						
						// Read update list
						UpdateConfigurationFile update = new UpdateConfigurationFile();
						// If the feed list file cannot be read, one built-in feed with an empty
						// name is used instead.
						if(!update.read(data_dir + "/OnlineUpdater.ini")) {	
							update.updateList.put("https://updates.example/launcher/", "");
						}
						
						updateComponents = new Vector<UpdateManager.Component>();
						// Each feed yields a component list, and each listed component is expanded
						// into its content entries; all of them go into one flat list.
						for (Map.Entry<String, String> entry : update.updateList.entrySet()){
							// Get the feed's update URL and name
							String updateUrl = entry.getKey();
							String feedName = entry.getValue();
							
							Vector<UpdateManager.Component> components = updateManager.getComponentListFromServer(updateUrl, feedName);
							for (UpdateManager.Component component : components) {
								Vector<UpdateManager.Component> cmp = updateManager.getComponentContentFromServer(component.name, updateUrl, feedName);
								for (UpdateManager.Component c : cmp) updateComponents.add(c);
							}
						}
						
						// The combined list is reversed, so the entry collected last is installed
						// first.
						Collections.reverse(updateComponents);
						if (updateComponents.size()>0) {
							final Button startDownload = (Button)findViewById(R.id.btnStartUpdate);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									startDownload.setEnabled(true);
								}
							});
							setUpdatesFound(updateComponents.size()+"");
							setAction("");
						}
						else {
							setUpdatesFound(ResourceUtil.getResourceString("ONLINEUPDATE_NO_UPDATES"));
							setAction("");
						}
					}
				} catch (Exception e) {
					// Any failure during the search leaves the button disabled and shows the
					// search error text.
					e.printStackTrace();
					setAction(ResourceUtil.getResourceString("ONLINEUPDATE_SEARCH_ERROR"));
				}					
			}
		}).start();
    }
    
    /**
     * Download and install the found update components
     */
    private void startUpdate() {
        Button startDownload = (Button)findViewById(R.id.btnStartUpdate);
        // The button is disabled first, so a second tap cannot start a parallel install.
        startDownload.setEnabled(false);
        
    	new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					int count = 1;
					// Components are installed in list order, and the version list is updated
					// right after each one, so a failure midway leaves the earlier ones already
					// recorded. For the third of five components, #CURRENT# becomes 3 and #MAX#
					// becomes 5.
					for (UpdateManager.Component comp : updateComponents) {
						String text = ResourceUtil.getResourceString("ONLINEUPDATE_INSTALLING").replaceAll("#CURRENT#", count+"").replaceAll("#MAX#", updateComponents.size()+"");
						setAction(text);
						updateManager.updateComponent(comp);
						updateManager.updateVersionList(comp.name, comp.timestamp);
						count++;
					}
					
					final String finishString = ResourceUtil.getResourceString("ONLINEUPDATE_INSTALLED").replaceAll("#MAX#", updateComponents.size()+"");
					setAction(finishString);
					final TextView status = (TextView) findViewById(R.id.lblCurrentAction);
					status.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText( getApplicationContext(), finishString, Toast.LENGTH_SHORT).show();
						}
					});
				} catch (Exception e) {
					// On failure the remaining components are skipped and the button stays
					// disabled.
					e.printStackTrace();
					setAction(ResourceUtil.getResourceString("ONLINEUPDATE_INSTALL_ERROR"));
					
					final TextView status = (TextView) findViewById(R.id.lblCurrentAction);
					status.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText( getApplicationContext(), ResourceUtil.getResourceString("ONLINEUPDATE_INSTALL_ERROR"), Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
    }
    
    /**
     * Can be called from worker threads; runOnUiThread applies the text on the UI thread.
     */
    protected void setUpdatesFound(final String text){
        final TextView updatesFound = (TextView)findViewById(R.id.lblUpdatesFound);
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updatesFound.setText(text);
			}
		});
    }
    
    /**
     * Same as setUpdatesFound, but for the current-action label; empty text clears it.
     */
    protected void setAction(final String text){
        final TextView action = (TextView)findViewById(R.id.lblCurrentAction);
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
				action.setText(text);
			}
		});
    }
}
