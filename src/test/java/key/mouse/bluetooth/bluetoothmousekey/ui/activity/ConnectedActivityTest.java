/*
 * Drives ConnectedActivity under Robolectric, with Bluetooth on and one bonded device. The
 * activity's service threads run for real, so the helpers sleep and then drain the main looper to
 * deliver what those threads sent. Commands that the activity writes are read back from the shadow
 * socket's output sink, each one ending in "<!MSG>". The tests cover the delayed connect, the key
 * and mouse buttons, the held-arrow repeat, the not-connected toast, and the closing "-23"
 * message.
 */
package key.mouse.bluetooth.bluetoothmousekey.ui.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import key.mouse.bluetooth.bluetoothmousekey.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectedActivityTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final String NAME = "Laptop";
    private BluetoothSocket mSocket;
    private ActivityController<ConnectedActivity> mController;
    private ConnectedActivity mActivity;

    @Before
    public void setUp() throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // The one socket that createRfcommSocketToServiceRecord hands out
        mSocket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    /**
     * Passes the same three extras that MainActivity puts in: name, address, and type 1 (secure)
     * or 2 (insecure). setup() takes the activity through create, start and resume.
     */
    private void start(int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConnectedActivity.class)
                .putExtra("Name", NAME).putExtra("BlueAddress", ADDRESS).putExtra("TypeOfConn", type);
        mController = Robolectric.buildActivity(ConnectedActivity.class, intent).setup();
        mActivity = mController.get();
    }

    /** Runs the connect that the activity posts one second after its start, and waits for it. */
    private void connectAfterOneSecond() throws InterruptedException {
        // Moves the main looper's clock ahead by one second so the posted connect runs.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View progress = mActivity.findViewById(R.id.connected_progress_bar);
        // Polls at most 25 times at 200 ms each, which is about five seconds, until the progress
        // bar is gone. The test takes that as the end of the connect.
        for (int i = 0; i < 25 && progress.getVisibility() != View.GONE; i++) {
            settle();
        }
    }

    private void startConnected() throws Exception {
        start(1);
        connectAfterOneSecond();
    }

    /** Lets the service's threads run, then delivers what they sent to the activity. */
    private static void settle() throws InterruptedException {
        // Messages from the worker threads are only handled when the main looper is idled, so the
        // sleep comes first.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the computer received since the last call. */
    private String received() throws IOException {
        InputStream sink = shadowOf(mSocket).getOutputStreamSink();
        // Reads all available bytes, so each call empties the sink and the next call sees only
        // newer bytes. Math.max guards against read returning -1.
        byte[] bytes = new byte[sink.available()];
        int count = sink.read(bytes);
        return new String(bytes, 0, Math.max(count, 0));
    }

    private void tap(int id) {
        mActivity.findViewById(id).performClick();
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // Builds the event with down time and event time both set to now, at point (1, 1), with no
        // meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    @Test
    public void connectsSecurelyOneSecondAfterStart() throws Exception {
        start(1);
        // The progress bar is visible before the one-second connect has run.
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.connected_progress_bar).getVisibility());
        connectAfterOneSecond();
        assertEquals("connecting...", mActivity.getActionBar().getSubtitle());

        assertTrue(mSocket.isConnected());
        assertEquals(View.GONE, mActivity.findViewById(R.id.connected_progress_bar).getVisibility());
        assertEquals("Connected to " + NAME, ShadowToast.getTextOfLatestToast());
        assertEquals(NAME, ((TextView) mActivity.findViewById(R.id.connected_title_text_view)).getText().toString());
        // Also checks that the banner web view was loaded with its script.
        String banner = shadowOf((WebView) mActivity.findViewById(R.id.bannerWeb)).getLastLoadData().data;
        assertTrue(banner.contains("show_app_ad.js"));
    }

    @Test
    public void typeTwoConnectsThroughTheInsecureSocket() throws Exception {
        // With the secure socket closed, only the insecure one can connect
        mSocket.close();
        start(2);
        connectAfterOneSecond();
        assertEquals("Connected to " + NAME, ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, mActivity.findViewById(R.id.connected_progress_bar).getVisibility());
    }

    @Test
    public void keyButtonsSendTheirCommands() throws Exception {
        startConnected();
        int[] keys = {R.id.connected_backspace, R.id.connected_escape, R.id.connected_enter,
                R.id.connected_space, R.id.connected_up, R.id.connected_down, R.id.connected_right,
                R.id.connected_left, R.id.connected_ctrl, R.id.connected_tab};
        for (int key : keys) {
            tap(key);
        }
        // With shift pressed, tab sends 16 instead of 15. The expected string traces each tap:
        // backspace 3, escape 4, enter 5, space 6, the arrows 11 to 14, ctrl 17, tab 15, shift+tab
        // 16.
        mActivity.findViewById(R.id.connected_shift).setPressed(true);
        tap(R.id.connected_tab);
        assertEquals("KeyAction-3<!MSG>KeyAction-4<!MSG>KeyAction-5<!MSG>KeyAction-6<!MSG>"
                + "KeyAction-11<!MSG>KeyAction-12<!MSG>KeyAction-13<!MSG>KeyAction-14<!MSG>"
                + "KeyAction-17<!MSG>KeyAction-15<!MSG>KeyAction-16<!MSG>", received());
    }

    @Test
    public void sendAndSpaceWorkOnTheTextField() throws Exception {
        startConnected();
        EditText field = mActivity.findViewById(R.id.connected_edit_text);
        // Space on an empty field sends KeyAction-6 but leaves the field empty. With "abc" it
        // sends again and also appends a space.
        tap(R.id.connected_space);
        assertEquals("", field.getText().toString());
        field.setText("abc");
        tap(R.id.connected_space);
        assertEquals("abc ", field.getText().toString());
        // Send writes the whole field with the prefix "String-".
        tap(R.id.connected_send);
        assertEquals("KeyAction-6<!MSG>KeyAction-6<!MSG>String-abc <!MSG>", received());
    }

    @Test
    public void keyboardEnterSendsTheFieldWithoutPrefix() throws Exception {
        startConnected();
        EditText field = mActivity.findViewById(R.id.connected_edit_text);
        field.setText("hello");
        // Enter from the keyboard sends the field's text as it is, with no "String-" prefix.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals("hello<!MSG>", received());
    }

    @Test
    public void clicksSendTheirCommands() throws Exception {
        startConnected();
        tap(R.id.connected_left_click);
        tap(R.id.connected_right_click);
        assertEquals("MouseAction-1<!MSG>MouseAction-2<!MSG>", received());
    }

    @Test
    public void holdingAnArrowRepeatsUntilReleaseAndTheArrowStillWorksAfterwards() throws Exception {
        startConnected();
        int[] arrows = {R.id.connected_mouse_up, R.id.connected_mouse_down,
                R.id.connected_mouse_left, R.id.connected_mouse_right};
        String[] moves = {"Up", "Down", "Left", "Right"};
        for (int i = 0; i < arrows.length; i++) {
            View arrow = mActivity.findViewById(arrows[i]);
            String move = "MouseAction-" + moves[i] + "<!MSG>";
            // Each arrow is held twice, so the second hold checks that the repeat starts again
            // after a release.
            for (int hold = 0; hold < 2; hold++) {
                touch(arrow, MotionEvent.ACTION_DOWN);
                // The one-second idle passes the long-press delay, and the 400 ms sleep lets the
                // repeat send several moves.
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                Thread.sleep(400);
                touch(arrow, MotionEvent.ACTION_UP);
                settle();
                String held = received();
                // Requires at least two moves and nothing but moves.
                assertTrue(held, held.length() >= 2 * move.length());
                assertEquals(held, "", held.replace(move, ""));
                // No output 150 ms after the release shows that the repeat stopped.
                Thread.sleep(150);
                assertEquals("", received());

                // A short tap after a hold still sends exactly one move.
                touch(arrow, MotionEvent.ACTION_DOWN);
                touch(arrow, MotionEvent.ACTION_UP);
                settle();
                assertEquals(move, received());
            }
        }
    }

    @Test
    public void notConnectedShowsToastAndSendsNothing() throws Exception {
        // Without connectAfterOneSecond, the service is not connected.
        start(1);
        tap(R.id.connected_enter);
        assertEquals("You are not connected to a device", ShadowToast.getTextOfLatestToast());
        assertEquals("", received());
    }

    @Test
    public void bluetoothOffShowsNotConnectedInsteadOfCrashing() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        start(1);
        tap(R.id.connected_enter);
        assertEquals("You are not connected to a device", ShadowToast.getTextOfLatestToast());
        // Cleared so that the assertion below can only pass on a new toast.
        ShadowToast.reset();
        // The delayed connect runs while the request to turn Bluetooth on is still open
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("You are not connected to a device", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingSendsMinus23AndClosesTheLink() throws Exception {
        startConnected();
        // Leaving the screen writes "-23" before the link is closed.
        mController.pause().stop().destroy();
        assertEquals("-23<!MSG>", received());
        assertFalse(mSocket.isConnected());
    }
}
