/*
 * Shows the running route on an AMap map view. Points from MapPointEvent are drawn as connected
 * polyline segments; while the screen is off or the fragment is hidden they are kept in
 * pendingPoints and later drawn as one polyline. Once the map has loaded, the fragment becomes the
 * map's location source, so AMap calls activate, which starts a continuous location client whose
 * fixes move the current-location marker. Hiding the fragment stops that client and showing it
 * restarts it, and lastPoint joins each new line to the end of the previous one.
 */
package cn.evvinix.run.app.run.ui;

import de.greenrobot.event.EventBus;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseFragment;
import cn.evvinix.run.app.run.event.MapPointEvent;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.MapStyleUtil;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class RunningMapFragment extends BaseFragment implements AMapLocationListener, LocationSource {

	public AMapLocationClient locationClient = null;
	private TextureMapView mapView;
    private AMap aMap;
    private LatLng lastPoint;
	private OnLocationChangedListener locationListener;

	/**
	 * Read from application resources when the class loads, so MyApplication must already be
	 * initialised by then.
	 */
	private static final float mapLineWidth = MyApplication
            .getInstance().getResources().getDimensionPixelSize(R.dimen.map_line_width);
	private static final int lineColor = MyApplication
            .getInstance().getResources().getColor(R.color.red_theme);
	private PowerManager powerManager;

	private boolean hidden;
	private List<LatLng> pendingPoints = new ArrayList<>();
	private boolean mapLoaded = false;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_running_map;
	}

	public void setTopPadding(int top) {
		if(mapView != null)	{
			mapView.setPadding(0, top, 0, 0);
		}
	}

	@Override
    protected void initViews(View view, Bundle savedInstanceState) {
		// The layout's root is the map view itself, and the lifecycle calls onCreate,
		// onSaveInstanceState and onDestroy are passed on to it.
		mapView = (TextureMapView) view;
		powerManager = (PowerManager) MyApplication.getInstance().getSystemService(Context.POWER_SERVICE);
        mapView.onCreate(savedInstanceState);
	}

	@Override
    protected void onStart2() {
	}

	@Override
    protected void onResume2() {
		LogUtil2.debug("RunningMapFragment", "fillView");
        aMap = mapView.getMap();

		MapStyleUtil.applyCustomStyle(getActivity(), aMap);
		aMap.setMapType(1);
		aMap.animateCamera(CameraUpdateFactory.zoomTo(18));
		// Points that arrived before the map loaded are drawn here if the fragment is visible, and
		// location display starts only after the map has loaded.
		aMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
			@Override
			public void onMapLoaded() {
				LogUtil2.debug("RunningMapFragment", "Map Loaded");
				mapLoaded = true;
				if (!hidden && pendingPoints.size() > 0) {
					addLines(pendingPoints);
				}

                onRecordStart();
			}
		});

		EventBus.getDefault().register(this);
	}

	private void onRecordStart() {
		LogUtil2.debug("RunningMapFragment", "setUpMap");
		aMap.setLocationSource(this);// 设置定位监听
		aMap.getUiSettings().setZoomControlsEnabled(false);
		aMap.getUiSettings().setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
		aMap.setMyLocationEnabled(true);// 显示定位层并可触发定位
		MyLocationStyle style = new MyLocationStyle();
		style.myLocationType(2).radiusFillColor(Color.TRANSPARENT).strokeColor(Color.TRANSPARENT).myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.img_current_location));
		aMap.setMyLocationStyle(style);
	}

	private void addLine(LatLng newPoint) {
		LogUtil2.debug("RunningMapFragment", "addLine");
		PolylineOptions options = new PolylineOptions();
		options.width(mapLineWidth).color(lineColor).setDottedLine(false);
		// Starting each segment at the previous end keeps the route continuous, even though every
		// point adds a separate polyline.
		if (lastPoint != null) {
			options.add(new LatLng(lastPoint.latitude, lastPoint.longitude));
		}
		options.add(newPoint);
		aMap.addPolyline(options);
		lastPoint = newPoint;
	}

	/**
	 * Callers make sure the list is not empty, since its last element becomes lastPoint; clearing
	 * the buffer afterwards means each buffered point is drawn only once.
	 */
	private void addLines(List<LatLng> newPoints) {
		LogUtil2.debug("RunningMapFragment", "addline point size = " + newPoints.size());
		PolylineOptions options = new PolylineOptions();
		options.width(mapLineWidth).color(lineColor).setDottedLine(false);
		if (lastPoint != null) {
			options.add(new LatLng(lastPoint.latitude, lastPoint.longitude));
		}

		options.addAll(newPoints);
		aMap.addPolyline(options);
		lastPoint = newPoints.get(newPoints.size() - 1);
		pendingPoints.clear();
	}

	@Override
	public void activate(OnLocationChangedListener listener) {
		locationListener = listener;
		if (locationClient == null) {
			startLocation();
		}
	}

	private void startLocation() {

		if (locationClient == null) {
			LogUtil2.debug("RunningMapFragment", "开始定位");
			locationClient = new AMapLocationClient(
					MyApplication.getInstance());
			AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
			// 设置定位模式为高精度模式
			mLocationOption
					.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
			mLocationOption.setNeedAddress(false);
			// Continuous updates every 5000 ms in high-accuracy mode, with mock locations refused.
			mLocationOption.setOnceLocation(false);
			mLocationOption.setWifiActiveScan(true);
			// 不允许模拟位置
			mLocationOption.setMockEnable(false);
			// 设置定位间隔,单位毫秒
			mLocationOption.setInterval(5000);
			locationClient.setLocationOption(mLocationOption);
			// 设置定位监听
			locationClient.setLocationListener(this);

			locationClient.startLocation();
		}
	}

	private void stopLocation() {
		if (locationClient != null) {
			LogUtil2.debug("RunningMapFragment", "stopLocation");
			locationClient.stopLocation();
			// Destroying and nulling the client lets startLocation build a fresh one when the
			// fragment is shown again.
			locationClient.onDestroy();
			locationClient = null;
		}
	}

	@Override
	public void deactivate() {
		LogUtil2.debug("RunningMapFragment", "结束定位");
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onDestroy() {
		LogUtil2.debug("RunningMapFragment", "onDestroy");
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		if (mapView != null) {
			mapView.onDestroy();
		}
	}

	public void onEvent(MapPointEvent event) {
		LogUtil2.debug("RunningMapFragment", "onNewWayPoint");

		// Drawing waits while the screen is off or the fragment is hidden; the buffer is drawn
		// later from onResume, onHiddenChanged or the map-loaded callback.
		if (powerManager.isScreenOn() && !hidden) {
			addLine(event.latLng);
		} else {
			LogUtil2.debug("RunningMapFragment", "add point to list");
			pendingPoints.add(event.latLng);
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		Log.d("RunningMapFragment", "onHiddenChanged " + hidden);
		// Stored first, so onEvent and the buffer flush below see the new value.
		this.hidden = hidden;
		super.onHiddenChanged(hidden);
		if (hidden) {
			stopLocation();
		} else {
			startLocation();
			if (!this.hidden && mapLoaded && pendingPoints.size() > 0) {
				addLines(pendingPoints);
			}
		}

	}

	@Override
	public void onLocationChanged(AMapLocation aMapLocation) {
		if (locationListener != null && aMapLocation != null) {
			locationListener.onLocationChanged(aMapLocation);// 显示系统小蓝点
		}
	}

	@Override
	public void onPause() {
		LogUtil2.debug("RunningMapFragment", "onPause");
		super.onPause();
	}

	@Override
	public void onResume() {
		LogUtil2 .debug("RunningMapFragment", "onResumeisScreenOn = "+ powerManager.isScreenOn());
		super.onResume();
		// Resuming with the screen on draws the points gathered while it was off, but only once
		// the map has loaded.
		if (powerManager.isScreenOn() && !hidden && mapLoaded && pendingPoints
                .size() > 0) {
			addLines(pendingPoints);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}
}
