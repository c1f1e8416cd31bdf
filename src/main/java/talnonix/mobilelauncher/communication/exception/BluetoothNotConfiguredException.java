package talnonix.mobilelauncher.communication.exception;

/**
 * <code>BluetoothNotConfiguredException</code> is thrown when Bluetooth is not configured and 
 * a connection to a Bluetooth device is tried.
 * 
 */
public class BluetoothNotConfiguredException extends Exception
{
	private static final long	serialVersionUID	= 1L;


	/**
	 * Like BluetoothDisabledException, this carries no extra data beyond the fixed message.
	 */
	public BluetoothNotConfiguredException()
	{
		super( "Bluetooth not configured!" );
	}

}
