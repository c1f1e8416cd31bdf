package talnonix.mobilelauncher.communication;

/**
 * One frame read from the device: its id and its payload.
 */
public class Message {
	public byte messageID;
	public byte[] data;

	/**
	 * Fields are public and mutable. The given array is stored itself, not a copy.
	 */
	public Message(byte messageID, byte[] data) {
		this.messageID = messageID;
		this.data = data;
	}
}
