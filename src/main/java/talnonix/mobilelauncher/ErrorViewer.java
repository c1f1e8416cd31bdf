/*
 * Builds an error text from a message key plus a detail line chosen by the exception's type, and
 * shows it as a long red toast. Every call shares the two static handles: setPostHandles stores
 * them, and showError posts its work through the stored view and builds the toast with the stored
 * context, so setPostHandles must run before the first showError. Because of the post, worker
 * threads can report errors while the text and toast are built on the view's thread.
 */
package talnonix.mobilelauncher;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;

import talnonix.mobilelauncher.communication.exception.BluetoothConnectException;
import talnonix.mobilelauncher.communication.exception.BluetoothDeviceNotAvailableException;
import talnonix.mobilelauncher.communication.exception.BluetoothDisabledException;
import talnonix.mobilelauncher.communication.exception.BluetoothNotConfiguredException;
import talnonix.mobilelauncher.communication.exception.MessageCRCException;
import talnonix.mobilelauncher.communication.factory.exception.MessageFieldNotFoundException;
import talnonix.mobilelauncher.communication.factory.exception.MessageFieldTypeException;
import talnonix.mobilelauncher.communication.factory.exception.MessageNotFoundException;
import talnonix.mobilelauncher.communication.factory.exception.MessageSizeException;
import talnonix.mobilelauncher.communication.factory.exception.MessageVersionException;
import talnonix.mobilelauncher.util.ResourceUtil;

public class ErrorViewer {
	/**
	 * Context used to build the toast; set by setPostHandles and kept until the next call replaces
	 * it.
	 */
	private static Context postContext;
	/**
	 * View whose message queue runs the toast code; while it is null, showError fails before
	 * anything is shown.
	 */
	private static View postView;
	
	/**
	 * The result is the resource text for errorStringID, a blank line, then one detail text whose
	 * $placeholders are filled from the exception's getters.
	 */
	public static void showError(final String errorStringID, final Exception e){
		postView.post( new Runnable() {
			@Override
			public void run() {
				String text = ResourceUtil.getResourceString(errorStringID);
				text+="\n\n";
				
				// The first matching type wins, so order matters: FileNotFoundException must stay
				// ahead of IOException, which it extends, or it would get the generic I/O text. A
				// null exception matches no instanceof test and reaches the e==null branch; any
				// other type gets the unknown text. $fieldtype is replaced before $field because
				// $field is its prefix; in the other order, "$fieldtype" would become the field
				// name followed by "type".
				if (e instanceof MessageNotFoundException) text += ResourceUtil.getResourceString("ERROR_MESSAGE_NOT_FOUND").replace("$message", ((MessageNotFoundException)e).getMessageName());
				else if (e instanceof MessageSizeException) text += ResourceUtil.getResourceString("ERROR_MESSAGE_SIZE")
																	.replace("$message", ((MessageSizeException)e).getMessageName())
																	.replace("$size", ((MessageSizeException)e).getMessageSize()+"")
																	.replace("$issize", ((MessageSizeException)e).getBufferSize()+"");
				else if (e instanceof MessageVersionException) text += ResourceUtil.getResourceString("ERROR_MESSAGE_VERSION")
																	   .replace("$message", ((MessageVersionException)e).getMessageName())
																	   .replace("$version", ((MessageVersionException)e).getMessageVersion()+"")
																	   .replace("$isversion", ((MessageVersionException)e).getBufferVersion()+"");
				else if (e instanceof MessageFieldNotFoundException) text += ResourceUtil.getResourceString("ERROR_MESSAGE_FIELD_NOT_FOUND")
																			.replace("$message", ((MessageFieldNotFoundException)e).getMessageName())
																			.replace("$field", ((MessageFieldNotFoundException)e).getFieldName());
				else if (e instanceof MessageFieldTypeException) text += ResourceUtil.getResourceString("ERROR_MESSAGE_FIELD_TYPE")
																			.replace("$message", ((MessageFieldTypeException)e).getMessageName())
																			.replace("$fieldtype", ((MessageFieldTypeException)e).getFieldType())
																			.replace("$filedistype", ((MessageFieldTypeException)e).getFoundType())
																			.replace("$field", ((MessageFieldTypeException)e).getFieldName());
				else if (e instanceof MessageCRCException) text += ResourceUtil.getResourceString("ERROR_MESSAGE_CRC")
																   .replace("$messageid", ((MessageCRCException)e).getMessageID()+"");
				else if (e instanceof BluetoothDisabledException) text += ResourceUtil.getResourceString("ERROR_BLUETOOTH_DISABLED");
				else if (e instanceof BluetoothNotConfiguredException) text += ResourceUtil.getResourceString("ERROR_BLUETOOTH_NOT_CONFIGURED");
				else if (e instanceof BluetoothDeviceNotAvailableException) text += ResourceUtil.getResourceString("ERROR_BLUETOOTH_DEVICE_NOT_AVAILABLE").replace("$device", ((BluetoothDeviceNotAvailableException)e).getDevice());
				else if (e instanceof BluetoothConnectException) text += ResourceUtil.getResourceString("ERROR_BLUETOOTH_CONNECT").replace("$device", ((BluetoothConnectException)e).getDevice());
				else if (e instanceof FileNotFoundException) text += ResourceUtil.getResourceString("ERROR_FILE_NOT_FOUND");
				else if (e instanceof IOException) text += ResourceUtil.getResourceString("ERROR_IO");
				else if (e==null) text += ResourceUtil.getResourceString("ERROR_NO_INFO");
				else text += ResourceUtil.getResourceString("ERROR_UNKNOWN");
				
				// Any failure while colouring the toast view is ignored, so the uncoloured toast
				// still shows.
				Toast toast = Toast.makeText(postContext, text, Toast.LENGTH_LONG);
				try {
					toast.getView().setBackgroundColor(Color.RED);
				} catch (Exception ee) {}
				toast.show();
				
			}
		});
	}

	/**
	 * Stores the context and view used by later error toasts; each call replaces the previous
	 * pair.
	 */
	public static void setPostHandles(Context context, View view) {
		postContext = context;
		postView = view;
	}
	
}
