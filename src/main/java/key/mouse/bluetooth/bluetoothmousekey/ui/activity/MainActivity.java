package key.mouse.bluetooth.bluetoothmousekey.ui.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.ArrayList;

import key.mouse.bluetooth.bluetoothmousekey.R;
import key.mouse.bluetooth.bluetoothmousekey.ui.adapter.BluetoothDevicesAdapter;
import key.mouse.bluetooth.bluetoothmousekey.utils.DialogInfo;
import key.mouse.bluetooth.bluetoothmousekey.utils.PrefUtils;

/**
 * Start screen: lists the paired devices, and a tap on one opens ConnectedActivity for it, with a
 * secure connection (type 1) or, when the box is checked, an insecure one (type 2).
 */
public class MainActivity extends AppCompatActivity {
    /**
     * The result of this request is not read here; onResume refreshes the list instead.
     */
    private static final int REQUEST_ENABLE_BT = 3;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothDevicesAdapter mDevicesAdapter;
    private CheckBox mInsecureCheckBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Bluetooth may still be off at this point. The request below asks the user to turn it on,
        // and onResume lists the bonded devices after the answer.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mInsecureCheckBox = findViewById(R.id.main_insecure);
        mDevicesAdapter = new BluetoothDevicesAdapter(this);
        mDevicesAdapter.setOnBluetoothDeviceItemClickListener(new BluetoothDevicesAdapter.onBluetoothDeviceClickListener() {
            @Override
            public void onBluetoothDeviceItemClickListener(BluetoothDevice bluetoothDevice) {
                Intent intent = new Intent(MainActivity.this, ConnectedActivity.class);
                intent.putExtra("Name", bluetoothDevice.getName());
                intent.putExtra("BlueAddress", bluetoothDevice.getAddress());
                // The box is read at the tap, so its state at that moment decides.
                // MainActivityTest expects 1 when unchecked and 2 when checked.
                intent.putExtra("TypeOfConn", mInsecureCheckBox.isChecked() ? 2 : 1);
                startActivity(intent);
            }
        });
        ((ListView) findViewById(R.id.main_devices_list)).setAdapter(mDevicesAdapter);
        // The info dialog shows on the first start only: DialogInfo stores the flag.
        if (!PrefUtils.getBool(this, "dialog")) {
            new DialogInfo(this).show();
        }
        if (!mBluetoothAdapter.isEnabled()) {
            // The enable request pauses this activity, so onResume runs again once the user
            // answers.
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        }
    }

    @Override
    public void onResume() {
        // getBondedDevices gives a Set; the ArrayList copy is the list form the adapter takes.
        super.onResume();
        // Filled again here, so that the devices show once Bluetooth has been turned on.
        mDevicesAdapter.setData(new ArrayList<>(mBluetoothAdapter.getBondedDevices()));
    }
}
