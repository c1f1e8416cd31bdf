/*
 * Reads a number from the text field and sends it as a one-byte command through WingstabiDevice on
 * a background thread. The reply's id and payload are posted back to the UI thread for display,
 * and any failure goes to ErrorViewer.
 */
package talnonix.mobilelauncher;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import talnonix.mobilelauncher.communication.Message;
import talnonix.mobilelauncher.communication.util.NumberConvert;

/**
 * Sends one command id to the connected device and shows the reply's id and data.
 */
public class SendBluetoothCommandActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sendcommand);

		final EditText commandId = (EditText) findViewById(R.id.commandId);
		final TextView result = (TextView) findViewById(R.id.commandResult);
		findViewById(R.id.btnSendCommand).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final String command = commandId.getText().toString();
				new Thread(new Runnable() {
					public void run() {
						try {
							// parseInt followed by the byte cast keeps only the low eight bits, so
							// "200" sends -56 and "300" sends 44. Text that is not a number throws
							// and lands in the catch below.
							final Message reply = WingstabiDevice.getInstance().sendAndReadMessage((byte) Integer.parseInt(command));
							result.post(new Runnable() {
								public void run() {
									result.setText(reply.messageID + ": " + NumberConvert.dumpHex(reply.data));
								}
							});
						} catch (Exception e) {
							ErrorViewer.showError("ERRORWHILE_SEND_COMMAND", e);
						}
					}
				}).start();
			}
		});
	}
}
