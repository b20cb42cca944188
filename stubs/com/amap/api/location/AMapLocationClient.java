// Stand-in for the AMap location SDK's AMapLocationClient (location SDK not available): hands on to
// Android's LocationManager (GPS, plus the network provider unless the mode is Device_Sensors) and
// passes each fix to the app's AMapLocationListener as an AMapLocation.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

public class AMapLocationClient {
    private final LocationManager locationManager;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private boolean started;

    private final LocationListener platformListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (option.onceLocation) stopLocation();
            if (listener != null) listener.onLocationChanged(new AMapLocation(location));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public AMapLocationClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void startLocation() {
        if (started || locationManager == null) return;
        started = true;
        request(LocationManager.GPS_PROVIDER);
        if (option.mode != AMapLocationClientOption.AMapLocationMode.Device_Sensors) {
            request(LocationManager.NETWORK_PROVIDER);
        }
    }

    private void request(String provider) {
        if (!locationManager.getAllProviders().contains(provider)) return;
        try {
            locationManager.requestLocationUpdates(provider, option.interval, 0, platformListener, Looper.getMainLooper());
        } catch (SecurityException e) {
            // no location permission: no fixes, as with the real client
        }
    }

    public void stopLocation() {
        if (!started) return;
        started = false;
        locationManager.removeUpdates(platformListener);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }
}
