/*
 * Feeds a list of Bluetooth devices to a list view and reports which row was tapped. setData swaps
 * the backing list and asks the view to redraw. getCount and getItem treat a missing list as
 * empty. getView builds or reuses a row, shows the device's name and address, and passes taps to
 * whatever listener is registered at the moment of the tap, so the listener can be set before or
 * after the data.
 */
package key.mouse.bluetooth.bluetoothmousekey.ui.adapter;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import key.mouse.bluetooth.bluetoothmousekey.R;

public class BluetoothDevicesAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private List<BluetoothDevice> mBluetoothDevice;
    private onBluetoothDeviceClickListener mOnBluetoothDeviceClickListener;

    public BluetoothDevicesAdapter(Activity mContext) {
        this.mContext = mContext;
        this.mInflater = LayoutInflater.from( mContext );
    }

    public void setData(List<BluetoothDevice> data) {
        this.mBluetoothDevice = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so the view asks for no rows until setData supplies a
        // list.
        return mBluetoothDevice != null ? mBluetoothDevice.size(): 0;
    }

    @Override
    public BluetoothDevice getItem(int position) {
        return (mBluetoothDevice != null) ? mBluetoothDevice.get( position ) : null;
    }

    @Override
    public long getItemId(int position) {
        return 1;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        // A fresh row is inflated only when there is no recycled view; the holder stored as the
        // tag saves looking up the text view again on later binds.
        if( convertView == null ) {
            holder = new ViewHolder();
            convertView = mInflater.inflate( R.layout.item_bluetooth_devices, viewGroup, false );
            holder.mNameTextView = convertView.findViewById( R.id.bluetooth_item_name  );
            convertView.setTag( holder );
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The device is captured per bind, and the click listener is replaced on every bind, so a
        // recycled row always reports the device it currently shows.
        final BluetoothDevice bluetoothDevice = getItem( pos );
        // getName() can be null for devices whose name is unknown, in which case String.format
        // prints "null" before the address.
        holder.mNameTextView.setText( String.format("%s %s",bluetoothDevice.getName(), bluetoothDevice.getAddress()));
        convertView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps made while no listener is registered are silently ignored.
                if (mOnBluetoothDeviceClickListener != null)
                    mOnBluetoothDeviceClickListener.onBluetoothDeviceItemClickListener(bluetoothDevice);
            }
        } );
        return convertView;
    }

    public void setOnBluetoothDeviceItemClickListener(onBluetoothDeviceClickListener listener) {
        mOnBluetoothDeviceClickListener = listener;
    }

    public class ViewHolder {
        TextView mNameTextView;
    }

    public interface onBluetoothDeviceClickListener {
        void onBluetoothDeviceItemClickListener(BluetoothDevice bluetoothDevice);
    }
}
