/*
 * Feeds a list view with Bluetooth devices, one row per distinct device, each showing the device
 * name (or a fallback string when the name is null or empty) and its address. A progress bar is
 * visible only on the row whose index equals selectedPosition. setSelectedPosition redraws the
 * list itself, while addDevice and clear only change the data, so callers refresh the list after
 * them.
 */
package cn.evvinix.run.app.setting.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.evvinix.run.R;

import java.util.ArrayList;

/**
 * 蓝牙设备列表的数据适配器
 */
public class DeviceListAdapter extends BaseAdapter {

    /**
     * -1 matches no row, because row indices start at 0, so no progress bar shows until a position
     * is set.
     */
    private int selectedPosition = -1;
    private LayoutInflater inflater;

    public DeviceListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * Resets the marked row as well, so a new device at index 0 is not shown as connecting because
     * of an earlier selection.
     */
    public void clear() {
        selectedPosition = -1;
        devices.clear();
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    private ArrayList<BluetoothDevice> devices = new ArrayList<>();

    public void addDevice(BluetoothDevice device) {
        // The contains check uses equals, so a device reported again keeps its single row and its
        // index.
        if (!devices.contains(device)) {
            devices.add(device);
        }
    }

    public BluetoothDevice getDevice(int position) {
        return devices.get(position);
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int i) {
        return devices.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the index, so ids change when clear empties the list and devices are
        // added again.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // General ListView optimization code.
        if (view == null) {
            view = inflater.inflate(R.layout.listitem_device, viewGroup, false);
            holder = new ViewHolder();
            holder.addressView = (TextView) view.findViewById(R.id.device_address);
            holder.nameView = (TextView) view.findViewById(R.id.device_name);
            holder.progressBar = (ProgressBar) view.findViewById(R.id.pb_connecting);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        BluetoothDevice device = devices.get(i);
        final String deviceName = device.getName();
        if (deviceName != null && deviceName.length() > 0)
            holder.nameView.setText(deviceName);
        else
            holder.nameView.setText(R.string.unknown_device);

        if (selectedPosition == i) {
            holder.progressBar.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the bar's space, so rows keep the same layout whether or not they
            // are marked.
            holder.progressBar.setVisibility(View.INVISIBLE);
        }
        holder.addressView.setText(device.getAddress());

        return view;
    }

    static class ViewHolder {
        TextView nameView;
        TextView addressView;
        ProgressBar progressBar;
    }
}
