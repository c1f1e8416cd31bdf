/*
 * Checked exception reporting a failed connection to a named Bluetooth device; its message joins
 * the device name with the cause's localized message, and both the name and the cause stay
 * readable through getters.
 */
package talnonix.mobilelauncher.communication.exception;

/**
 * <code>BluetoothConnectException</code> is thrown when a connection to a Bluetooth device fails.
 * 
 */
public class BluetoothConnectException extends Exception
{
	private static final long	serialVersionUID	= 1L;
	private Exception				nestedException;

	private String						device;


	public BluetoothConnectException( String device, Exception e )
	{
		super( "Bluetooth connection to " + device + " failed: " + e.getLocalizedMessage() );

		nestedException = e;

		this.device = device;
	}


	public String getDevice()
	{
		return device;
	}


	public Exception getNestedException()
	{
		return nestedException;
	}

}
