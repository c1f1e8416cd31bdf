package talnonix.mobilelauncher.communication.exception;

/**
 * <code>BluetoothDisabledException</code> is thrown when Bluetooth is disabled and 
 * a connection to a Bluetooth device is tried.
 * 
 */
public class BluetoothDisabledException extends Exception
{
	private static final long	serialVersionUID	= 1L;


	/**
	 * This exception carries no device name, only the fixed message.
	 */
	public BluetoothDisabledException()
	{
		super( "Bluetooth disabled!" );
	}

}
