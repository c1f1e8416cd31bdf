package talnonix.mobilelauncher.communication.exception;

/**
 * <code>MessageCRCException</code> signals that a CRC value of a message is not correct. 
 */
public class MessageCRCException extends Exception
{
	private static final long	serialVersionUID	= 1L;

	private int						messageID;																		//!< ID of the message with the incorrect CRC



	/**
	 * The ID is kept so the caller can tell which message failed its CRC check.
	 */
	public MessageCRCException( int messageID )
	{
		super( "Message crc failed!" );

		this.messageID = messageID;
	}


	public int getMessageID()
	{
		return messageID;
	}

}
