/*
 * Drives BluetoothChatService against Robolectric's shadow socket and records every message its
 * Handler receives. Message.obtain copies each message because the looper recycles the original
 * after handleMessage. settle sleeps so the service threads can run, then idles the main looper,
 * and last(what) returns the newest recorded message of one kind, or null.
 */
package key.mouse.bluetooth.bluetoothmousekey.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothChatServiceTest {
    private final List<Message> mMessages = new ArrayList<>();
    private BluetoothDevice mDevice;
    private BluetoothSocket mSocket;
    private BluetoothChatService mService;

    @Before
    public void setUp() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        mDevice = adapter.getRemoteDevice("00:11:22:33:44:55");
        // Created before the service connects, so this is the socket the connect thread uses.
        mSocket = mDevice.createRfcommSocketToServiceRecord(UUID.randomUUID());
        mService = new BluetoothChatService(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                mMessages.add(Message.obtain(msg));
            }
        });
    }

    private void settle() throws InterruptedException {
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Message last(int what) {
        Message found = null;
        for (Message msg : mMessages) {
            if (msg.what == what) {
                found = msg;
            }
        }
        return found;
    }

    @Test
    public void failedConnectToastsAndListensAgain() throws Exception {
        // A closed socket makes connect() throw inside the connect thread.
        mSocket.close();
        mService.connect(mDevice, true);
        settle();
        assertEquals("Unable to connect device", last(5).getData().getString("toast"));
        assertEquals(BluetoothChatService.STATE_LISTEN, mService.getState());
    }

    @Test
    public void peerDataIsReadAndItsCloseIsALostLink() throws Exception {
        mService.connect(mDevice, true);
        settle();
        assertEquals(BluetoothChatService.STATE_CONNECTED, mService.getState());
        // Bytes written to the feeder are what the service reads as coming from the peer.
        OutputStream peer = shadowOf(mSocket).getInputStreamFeeder();
        peer.write("hi!".getBytes());
        peer.flush();
        settle();
        Message read = last(2);
        assertEquals(3, read.arg1);
        assertEquals("hi!", new String((byte[]) read.obj, 0, read.arg1));

        // Closing the feeder ends the stream, so read returns -1 and the link counts as lost.
        peer.close();
        settle();
        assertEquals("Device connection was lost", last(5).getData().getString("toast"));
        assertEquals(BluetoothChatService.STATE_LISTEN, mService.getState());
    }

    @Test
    public void stopLeavesStateNone() throws Exception {
        mService.connect(mDevice, true);
        settle();
        mService.stop();
        // The link that stop() ended is not reported as lost
        shadowOf(mSocket).getInputStreamFeeder().close();
        settle();
        assertEquals(BluetoothChatService.STATE_NONE, mService.getState());
        // The newest state message has arg1 0, which is STATE_NONE. No toast was sent, so last(5)
        // is null.
        assertEquals(0, last(1).arg1);
        assertEquals(null, last(5));
    }
}
