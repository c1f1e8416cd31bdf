package stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Stand-in hook for the device stand-in (GyroDevice), not part of the app.
 * The stock shadow returns one static socket for every call, so an app that closes and
 * reconnects gets a closed socket back. This one makes a fresh socket per call and hands
 * each one to the test through a queue.
 */
@Implements(BluetoothDevice.class)
public class FreshSocketShadow extends ShadowBluetoothDevice {
    public static final BlockingQueue<BluetoothSocket> CREATED = new LinkedBlockingQueue<>();

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        CREATED.add(socket);
        return socket;
    }
}
