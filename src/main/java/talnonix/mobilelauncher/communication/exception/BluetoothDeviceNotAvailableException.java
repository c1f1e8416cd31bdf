package talnonix.mobilelauncher.communication.exception;

/**
 * <code>BluetoothDeviceNotAvailableException</code> is thrown when a connection to a Bluetooth device
 * is tried without an available device.
 * 
 */
public class BluetoothDeviceNotAvailableException extends Exception
{
	private static final long	serialVersionUID	= 1L;
	private String						device;


	/**
	 * The text is built by plain concatenation, so the word "Bluetooth" runs straight into
	 * "device" with no space between them.
	 */
	public BluetoothDeviceNotAvailableException( String device )
	{
		super( "Bluetooth" + "device " + device + " not available!" );

		this.device = device;
	}


	public String getDevice()
	{
		return device;
	}
}
