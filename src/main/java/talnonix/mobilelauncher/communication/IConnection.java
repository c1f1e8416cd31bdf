/*
 * Contract for a device link: open it by address, exchange framed messages through sendMessage and
 * readMessage, and close it. The two getters report the device that open reached.
 */
package talnonix.mobilelauncher.communication;

import java.io.IOException;

import talnonix.mobilelauncher.communication.exception.MessageCRCException;

/**
 * A link to the device that carries framed messages.
 */
public interface IConnection {
	void open(String address) throws Exception;

	void close();

	boolean isConnected();

	void sendMessage(byte commandid, byte[] data) throws IOException;

	Message readMessage() throws IOException, MessageCRCException;

	String getBTDeviceName();

	String getBTDeviceAdress();
}
