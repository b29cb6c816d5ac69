/*
 * Starts whatever activity the manifest names as the launcher, with Bluetooth on and one bonded
 * device named "Laptop". Each test checks a dialog, a list row or a recorded intent; Robolectric
 * records started activities instead of running them. The dialog test launches twice to check that
 * the first-start flag persists across launches.
 */
package key.mouse.bluetooth.bluetoothmousekey.ui.activity;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import key.mouse.bluetooth.bluetoothmousekey.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private BluetoothAdapter mAdapter;

    @Before
    public void setUp() {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(mAdapter).setEnabled(true);
        BluetoothDevice device = mAdapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("Laptop");
        shadowOf(mAdapter).setBondedDevices(Collections.singleton(device));
    }

    /** Starts the activity that the manifest names as the launcher. */
    private Activity launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Loading the class named in the launch intent also checks that the launcher entry names a
        // loadable Activity.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    @Test
    public void infoDialogShowsOnTheFirstStartOnly() throws Exception {
        launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's button closes it.
        dialog.findViewById(R.id.forgot_pass_submit).performClick();
        assertFalse(dialog.isShowing());

        launch();
        // Still one dialog: the second launch showed none.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    private Intent tapDevice(boolean insecure) throws Exception {
        Activity activity = launch();
        ListView list = activity.findViewById(R.id.main_devices_list);
        // One bonded device gives one row, whose text is the name, a space and the address.
        assertEquals(1, list.getChildCount());
        TextView row = (TextView) list.getChildAt(0);
        assertEquals("Laptop " + ADDRESS, row.getText().toString());
        if (insecure) {
            activity.findViewById(R.id.main_insecure).performClick();
        }
        row.performClick();
        // Only the recorded intent is checked; ConnectedActivity is not started.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConnectedActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Laptop", started.getStringExtra("Name"));
        assertEquals(ADDRESS, started.getStringExtra("BlueAddress"));
        return started;
    }

    @Test
    public void tappingAPairedDeviceConnectsSecurely() throws Exception {
        // The default of -1 makes a missing extra fail the test.
        assertEquals(1, tapDevice(false).getIntExtra("TypeOfConn", -1));
    }

    @Test
    public void tappingWithTheBoxCheckedConnectsInsecurely() throws Exception {
        assertEquals(2, tapDevice(true).getIntExtra("TypeOfConn", -1));
    }

    @Test
    public void asksToTurnBluetoothOnWhenItIsOff() throws Exception {
        shadowOf(mAdapter).setEnabled(false);
        // With Bluetooth off, the first activity started for a result is the system request to
        // enable it.
        Intent request = shadowOf(launch()).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
    }
}
