/*
 * Handles GPS for runs. It caches an accuracy limit and a gap threshold read lazily from the app
 * settings, with fixed fallbacks. It maps a reported accuracy to a quality level from 1 to 5,
 * prompts the user to turn GPS on, and starts or stops location tracking. startGpsRequest
 * registers the caller's system listeners on the GPS provider and also starts an AMap location
 * client held by the singleton. stopGpsRequest removes those listeners and destroys that client,
 * so the two calls are meant to be paired with the same listener objects.
 */
package cn.evvinix.run.app.run.biz;

import android.support.v7.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.LocationListener;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.Toast;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.message.SystemPreferenceMessage;
import cn.evvinix.run.utils.LogUtil2;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import java.util.Locale;

public class GpsManager {
    /**
     * Created on the first getInstance call, with no locking.
     */
    private static GpsManager instance;

    private AMapLocationListener locationListener;
    /**
     * 0 means not yet resolved. Once set, the value stays cached, so later changes to the settings
     * are not picked up.
     */
    private float allowedMaxAccuracy = 0;
    /**
     * Uses the same 0-means-unresolved caching as allowedMaxAccuracy.
     */
    private float gpsGapThreshold = 0;

    /**
     * Non-null only between startLocation and stopLocation.
     */
    private AMapLocationClient locationClient = null;

    private GpsManager() {
    }

    public static GpsManager getInstance() {
        if (instance == null) {
            instance = new GpsManager();
        }
        return instance;
    }

    public float getAllowedMaxGpsAccuracy() {
        // Resolved only once, with 40 as the default whenever the settings give nothing usable.
        if (allowedMaxAccuracy == 0) {
            allowedMaxAccuracy = 40;
            SystemPreferenceMessage settings = MyApplication.getSettings();
            if (settings != null) {
                Float[] gp = settings.getGpsAccuracyThreshold();
                // The settings array must have exactly four entries, and its third entry becomes
                // the filter limit. For example, thresholds [10, 20, 50, 70] give a limit of 50. A
                // non-positive entry keeps the default of 40.
                if (gp != null && gp.length == 4) {
                    float temp = gp[2]; // 目前选取2作为过滤的精度
                    if (temp > 0) {
                        allowedMaxAccuracy = temp;
                    }
                }
            }
        }
        LogUtil2.debug("GPSBiz", "getAllowedMaxGPSAccuracy() returned: " + allowedMaxAccuracy);
        return allowedMaxAccuracy;
    }

    /**
     * Higher levels mean better accuracy, that is, a smaller radius. A non-positive accuracy is
     * treated as the worst level, 1.
     */
    public static int getAccuracyLevel(float accuracy) {
        LogUtil2.debug("GPSBiz", "[accuracy] = " + accuracy);
        Float[] levels;
        if (MyApplication.getSettings() != null) {
            levels = MyApplication.getSettings().getGpsAccuracyThreshold();
        } else {
            levels = null;
        }
        int status = 2;
        // Unlike getAllowedMaxGpsAccuracy, this branch does not check the array length, so the
        // settings array needs at least four entries.
        if (levels != null) {
            LogUtil2.debug("GPSBiz", String
                    .format(Locale.getDefault(), "levels = [%f] [%f] [%f] [%f]", levels[0],
                            levels[1], levels[2], levels[3]));

            // The thresholds must ascend from index 0 to index 3 for the levels to fall in order.
            // Each branch tests whether accuracy is greater than the next-lower bound.
            if (accuracy > levels[3] || accuracy <= 0) {
                status = 1;
            } else if (accuracy > levels[2]) {
                status = 2;
            } else if (accuracy > levels[1]) {
                status = 3;
            } else if (accuracy > levels[0]) {
                status = 4;
            } else {
                status = 5;
            }
        } else {
            // Fixed bounds used when no settings are available. Example: accuracy 15 exceeds 10
            // but not 20, so it gets level 4; accuracy 80 gets level 1.
            if (accuracy > 70 || accuracy <= 0) {
                status = 1;
            } else if (accuracy > 50) {
                status = 2;
            } else if (accuracy > 20) {
                status = 3;
            } else if (accuracy > 10) {
                status = 4;
            } else {
                status = 5;
            }
        }

        LogUtil2.debug("GPSBiz", "[status] = " + status);
        return status;
    }

    public float getGpsGapThreshold() {
        // The setting is used only when it is positive; otherwise 100 is used. Either way the
        // result is cached after the first call.
        if (gpsGapThreshold == 0) {
            SystemPreferenceMessage settings = MyApplication.getSettings();
            if (settings != null && settings.getGpsGapThreshold() > 0) {
                gpsGapThreshold = settings.getGpsGapThreshold();
            } else {
                gpsGapThreshold = 100;
            }
        }
        LogUtil2.debug("GPSBiz", "getGPSGapThreshold() returned: " + gpsGapThreshold);
        return gpsGapThreshold;
    }

    /**
     * The positive button opens the system location settings. The negative button only dismisses
     * the dialog.
     */
    public static void showGpsDialog(final BaseActivity activity) {
        new AlertDialog.Builder(activity).setMessage(R.string.please_enable_gps)
                .setPositiveButton(R.string.set_gps, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Intent gpsIntent =
                                    new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            // Before starting the intent, the code checks that some activity can
                            // handle it. If none can, a toast asks the user to turn GPS on in the
                            // phone settings instead.
                            if (activity.getPackageManager()
                                    .queryIntentActivities(gpsIntent, 0)
                                    .size() > 0) {
                                activity.startActivity(gpsIntent);
                            } else {
                                activity.showToastMessage("请在手机设置中打开GPS");
                            }
                        } catch (Exception ex) {
                            activity.showToastMessage("请在手机设置中打开GPS");
                            //Since we can't peek properly which activity
                            //can handle the redirect to gps managements,
                            //we'll catch the exception here, and display a toast.
                        }
                    }
                }).setNegativeButton(R.string.i_see, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).create().show();
    }

    /**
     * Any exception from the service lookup or the provider query is reported as disabled.
     */
    public static boolean isGpsEnabled(Context context) {
        boolean enable;
        try {
            LocationManager locationManager =
                    (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            enable = locationManager != null && locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            enable = false;
        }
        return enable;
    }

    /**
     * The client is built and configured only on the first call after a stop: high accuracy, GPS
     * first, a 3000 ms interval, repeated fixes and mock locations off. Later calls only restart
     * it.
     */
    private void startLocation(Context context) {
        if (locationClient == null) {
            LogUtil2.debug("GPSBiz", "开始定位");
            locationClient = new AMapLocationClient(context);
            //初始化定位参数
            AMapLocationClientOption locationOption = new AMapLocationClientOption();
            //设置定位模式为高精度模式
            locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            //设置是否返回地址信息
            locationOption.setNeedAddress(false);
            //设置是否只定位一次
            locationOption.setOnceLocation(false);
            //设置是否强制刷新WIFI
            locationOption.setWifiActiveScan(true);
            //设置是否允许模拟位置
            locationOption.setMockEnable(false);
            //设置定位间隔,单位毫秒
            locationOption.setInterval(3000);
            // 设置 GPS优先
            locationOption.setGpsFirst(true);
            //给定位客户端对象设置定位参数
            locationClient.setLocationOption(locationOption);

            // This listener only logs AMap fixes. The points the caller acts on arrive through the
            // system LocationListener passed to startGpsRequest.
            if (locationListener == null) {
                locationListener = new AMapLocationListener() {
                    @Override
                    public void onLocationChanged(AMapLocation amapLocation) {
                        LogUtil2.debug("GPSBiz",
                                "onLocationChanged() called with: [Accuracy] = " + amapLocation
                                        .getAccuracy() + " [Latitude] = " + amapLocation
                                        .getLatitude() + " [Longitude] = " + amapLocation
                                        .getLongitude() + " [provider] = " + amapLocation
                                        .getProvider());
                    }
                };
            }
            locationClient.setLocationListener(locationListener);
        }
        locationClient.startLocation();
    }

    /**
     * Does nothing if the client was never started. Both fields are cleared so that the next
     * startLocation builds a new client and listener.
     */
    private void stopLocation() {
        if (locationClient != null) {
            LogUtil2.debug("GPSBiz", "stopLocation");
            locationClient.stopLocation();
            locationClient.onDestroy();
            locationClient = null;
            locationListener = null;
        }
    }

    public void startGpsRequest(Context context, LocationListener locationListener,
                                GpsStatus.Listener gpsStatusListener) {
        LogUtil2.debug("GPSBiz", "startRequestGPS() called with:");
        LocationManager locationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // 开始注册LocationListener，开始获取GPS的提示
        try {
            // Asks for GPS updates at least 3000 ms and 3 m apart. If this call throws, for
            // example when location permission is missing, the AMap client and the status listener
            // after it are not started either, and only the toast is shown.
            locationManager
                    .requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 3, locationListener);
            startLocation(context);
            if (gpsStatusListener != null) {
                locationManager.addGpsStatusListener(gpsStatusListener);
            }
        } catch (Exception ex) {
            // The toast asks the user to allow the GPS permission in the permission settings.
            Toast.makeText(context, "请在权限管理中允许示例应用使用GPS权限", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Expects the same listener instances that were given to startGpsRequest. As on the start
     * path, a system without the GpsStatus APIs (Android 12 and later) only skips that listener.
     */
    public void stopGpsRequest(Context context, LocationListener locationListener,
                               GpsStatus.Listener gpsStatusListener) {
        LogUtil2.debug("GPSBiz", "stopRequestGPS() called with:");
        LocationManager locationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The listener must be the same instance that was registered, or the updates keep
        // arriving.
        locationManager.removeUpdates(locationListener);
        try {
            locationManager.removeGpsStatusListener(gpsStatusListener);
        } catch (UnsupportedOperationException ex) {
        }
        // The AMap client is destroyed last, after the system listeners are removed.
        stopLocation();
    }

}
