package cn.evvinix.run.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Bluetooth LE checks and scanning for the heart-rate belt.
 */
public class BluetoothUtil {

    public static boolean isBleSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                && getAdapter(context) != null;
    }

    public static boolean isBluetoothEnabled(Context context) {
        BluetoothAdapter adapter = getAdapter(context);
        return adapter != null && adapter.isEnabled();
    }

    /** Asks the user to turn Bluetooth on; the answer comes to onActivityResult(requestCode). */
    public static void requestEnable(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), requestCode);
    }

    @SuppressWarnings("deprecation")
    public static boolean startLeScan2(Context context, BluetoothAdapter.LeScanCallback callback) {
        BluetoothAdapter adapter = getAdapter(context);
        return adapter != null && adapter.startLeScan(callback);
    }

    @SuppressWarnings("deprecation")
    public static void stopLeScan2(Context context, BluetoothAdapter.LeScanCallback callback) {
        BluetoothAdapter adapter = getAdapter(context);
        if (adapter != null) {
            adapter.stopLeScan(callback);
        }
    }

    private static BluetoothAdapter getAdapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager != null ? manager.getAdapter() : null;
    }
}
