/*
 * Lets the user pick a firmware build and flashes it to the WingstabiDevice in fixed-size pages.
 * onCreate asks UpdateManager for the builds that match the device's update file name and the UI
 * language, fills a spinner, and enables the start button only when at least one build exists;
 * confirming the dialog calls startDownload. startDownload runs on its own thread: it reads the
 * chosen file, extracts the firmware bytes, sends each page and waits for its reply, then sends
 * the sign and start commands and disconnects. Progress text reaches the screen through setAction,
 * and failures go to ErrorViewer.
 */
package talnonix.mobilelauncher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

import talnonix.mobilelauncher.communication.Message;
import talnonix.mobilelauncher.communication.factory.GenericMessage;
import talnonix.mobilelauncher.communication.factory.MessageFactory;
import talnonix.mobilelauncher.util.FirmwareUpdateFile;
import talnonix.mobilelauncher.util.ResourceUtil;
import talnonix.mobilelauncher.util.UpdateManager;

public class FirmwareUpdateActivity extends Activity {
	/**
	 * Bytes per flashed page, and also the length of every data buffer sent, including the last,
	 * which is zero-padded.
	 */
	public static int PAGESIZE = 256;
	/**
	 * Builds offered in the spinner, in the same order, so a spinner position indexes this vector.
	 */
	private Vector<UpdateManager.Firmware> firmwareList = null;
	private String firmwareFileName;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String data_dir = getIntent().getStringExtra("data_dir");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_firmwareupdate);
        
        Button btnStart = (Button)findViewById(R.id.btnStartUpdate);
        firmwareFileName = WingstabiDevice.getInstance().getUpdateFileName();
        UpdateManager updateManager = new UpdateManager(data_dir);
        
        // Get the correct language
        String language = "english";
        // Maps the "locale" resource to the language name passed to UpdateManager: "de" gives
        // "deutsch", "fr" gives "french", and anything else stays "english".
        if(ResourceUtil.getResourceString("locale").equals("de")) {
        	language = "deutsch";
        }
        if(ResourceUtil.getResourceString("locale").equals("fr")) {
        	language = "french";
        }
        
        // Get the firmware list
        firmwareList = updateManager.getFirmwareList(firmwareFileName, language);
        
		Vector<String> firmwareVersions = new Vector<String>();
		for(UpdateManager.Firmware firmware : firmwareList) {
			firmwareVersions.add(firmware.name);
		}
        
        // Setup the spinner for available firmware
        final Spinner firmwareSelection = (Spinner)findViewById(R.id.spFirmwareList);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(firmwareSelection.getContext(), android.R.layout.simple_spinner_item, firmwareVersions.toArray(new String[firmwareVersions.size()]));
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        firmwareSelection.setAdapter(dataAdapter);
        
        // With an empty list the button stays disabled, so startDownload cannot run without a
        // selectable build.
        if(firmwareVersions.size() > 0) {
        	firmwareSelection.setSelection(0);
            btnStart.setEnabled(true);
            firmwareSelection.setEnabled(true);
        }
        else {
            btnStart.setEnabled(false);
            firmwareSelection.setEnabled(false);        	
        }
        
        // Prepare the update confirmation
        btnStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (firmwareList!=null){
					AlertDialog.Builder builder = new AlertDialog.Builder(FirmwareUpdateActivity.this);
					builder.setTitle(ResourceUtil.getResourceString("MAIN_FIRMWARE_UPDATE_CONFIRM_TITLE"));
					// ArrayAdapter item ids equal positions, so the selected id is used as an
					// index into firmwareList; <br> tags in the build's version text become line
					// breaks in the dialog.
					builder.setMessage(ResourceUtil.getResourceString("MAIN_FIRMWARE_UPDATE_CONFIRM_TEXT")+firmwareList.get((int)firmwareSelection.getSelectedItemId()).version.replaceAll("<br>", "\n"));
					
					builder.setPositiveButton(ResourceUtil.getResourceString("YES"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							startDownload();
						}
					});
					
					builder.setNegativeButton(ResourceUtil.getResourceString("NO"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					
					AlertDialog d = builder.create();
					d.show();
				}
			}
        });
	}

	/**
	 * This method will update the firmware
	 */
	private void startDownload() {
    	// Runs off the UI thread because the file read and each send-and-wait block; screen
    	// updates go through setAction or a post.
    	new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] data;
				
				// Load the firmware
				try {
					setAction(ResourceUtil.getResourceString("FIRMWARE_UPDATE_EXRACTING"));

					// Get the path to the firmware update file
			        Spinner firmwareSelection = (Spinner)findViewById(R.id.spFirmwareList);
					// The path is the selected build's directory plus the device's update file
					// name.
					String firmwareFile = firmwareList.get((int)firmwareSelection.getSelectedItemId()).directory + "/" + firmwareFileName;

					// Read the update file
					RandomAccessFile f = new RandomAccessFile(firmwareFile, "r");
		            byte[] contents = new byte[(int)f.length()];
		            f.read(contents);
		            f.close();
		            
		            // Get the firmware data
		            data = FirmwareUpdateFile.getFirmwareData(contents);
				} catch (Exception e) { 
					// Extraction errors end the thread here, before anything is sent to the
					// device.
					ErrorViewer.showError("ERRORWHILE_FIRMWARE_EXTRACT", e); 
					return;
				}

				// Send the loaded data to the device
				try {
					// The page count is rounded up: 600 bytes give 600/256 = 2, and 2*256 = 512 <
					// 600, so there are 3 pages.
					int parts = data.length / PAGESIZE;
					if (parts*PAGESIZE<data.length) parts++;
					
					// Get the message
					GenericMessage message = MessageFactory.getInstance().getMessage("BootloaderWriteFlashMessage");
					
					// Get the command id for the message
					byte wf = message.getCommandID("WRITEFLASH");
					int part = 0;
					
					// Use an ByteStream to read the pages
					ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
					
					// Send all parts
					boolean ready = false;
					byte[] buffer = new byte[PAGESIZE];
					// The flag is set before the current page is sent, so the loop ends after a
					// short read or after page parts-1. With 600 bytes, pages 0 and 1 read 256
					// bytes each and page 2 reads 88, followed by 168 zero bytes. With exactly 512
					// bytes, the part+1==parts check ends the loop after page 1. With empty data,
					// parts is 0 and the first read returns -1, so one all-zero page 0 is sent.
					while (!ready) {
						// Init the Buffer with 0x00
						for (int i=0; i<buffer.length; i++) buffer[i] = (byte)0x00;

						// Read the next page
						int size = inputStream.read(buffer);
						if (size!=PAGESIZE || part+1==parts) 
							ready = true;
								
						// Write the data for the message
						message.setLongValue("page", part);
						message.setLongValue("flags", 0x01);
						message.setBufferValue("data", buffer);
						
						// Set the action
						String update = ResourceUtil.getResourceString("FIRMWARE_UPDATE_SEND_PACKET").replace("$count", parts+"");
						update = update.replace("$part", (part+1)+"");
						setAction(update);						
						
						// Write the message and wait for an answer
						update = ResourceUtil.getResourceString("FIRMWARE_UPDATE_WAIT_ACK").replace("$count", parts+"");	
						update = update.replace("$part", (part+1)+"");
						setAction(update);
						
						// Blocks for the device's reply. A missing reply, or one whose id is not
						// the WRITEFLASH command, ends the loop with an IOException, so the later
						// pages and the sign and start commands are not sent.
						Message msg = WingstabiDevice.getInstance().sendAndReadMessage(wf, message.getBuffer());
						if (msg==null)
							throw new IOException("Could not read message");
						else if(msg.messageID != wf) {
							throw new IOException("Wingstabi sends error");
						}
						
						// Next part
						part++;
					}
					
					// Generate a BootloaderFlashSignMessage
					message = MessageFactory.getInstance().getMessage("BootloaderFlashSignMessage");
					// Runs only after every page was acknowledged; unlike the pages, this command
					// and the start command are sent without reading a reply.
					message.setLongValue("sign", (short)0x8ba5);
					byte cmd = message.getCommandID("SETFLASHSIGN");
					WingstabiDevice.getInstance().sendMessage(cmd, message.getBuffer());

					// Generate a BootloaderDeviceModeMessage
					message = MessageFactory.getInstance().getMessage("BootloaderDeviceModeMessage");
					cmd = message.getCommandID("START_APPLICATION");
					WingstabiDevice.getInstance().sendMessage(cmd);
					
					// Disconnect from the wingstabi
					WingstabiDevice.getInstance().disconnect();
					
					// Finished
					setAction(ResourceUtil.getResourceString("FIRMWARE_UPDATE_FINISHED"));
					
					// The success toast and finish are posted to the label, so they run on the UI
					// thread.
					TextView status = (TextView) findViewById(R.id.lblCurrentAction);
					status.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText( getApplicationContext(), ResourceUtil.getResourceString("FIRMWARE_UPDATE_SUCCESSFUL"), Toast.LENGTH_LONG).show();
							finish();
						}
					});
				} catch (Exception e) {
					ErrorViewer.showError("ERRORWHILE_FIRMWARE_SEND_TO_DEVICE", e);
				}
			}
		}).start();
    }
	
	/**
	 * Can be called from any thread: the text is posted to the label's message queue and applied
	 * on the UI thread.
	 */
	protected void setAction(final String text){
        final TextView action = (TextView)findViewById(R.id.lblCurrentAction);
        action.post(new Runnable() {
			@Override
			public void run() {
				action.setText(text);
			}
		});
    }
}
