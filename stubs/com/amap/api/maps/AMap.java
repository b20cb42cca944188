// Stand-in for the AMap SDK's AMap controller (map SDK not available). It keeps what the app adds
// (markers, lines, shapes, images), moves a simple Web Mercator camera, tells the app's listeners,
// and draws the overlays plainly on its view. Screenshots are a bitmap of that view.
package com.amap.api.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.GroundOverlay;
import com.amap.api.maps.model.GroundOverlayOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Overlay;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    private final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<GroundOverlay> groundOverlays = new ArrayList<>();
    private final Runnable redraw;
    private CameraPosition camera = new CameraPosition(new LatLng(39.9, 116.4), 10, 0, 0);
    private OnCameraChangeListener cameraChangeListener;
    private LocationSource locationSource;
    private MyLocationStyle myLocationStyle;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled, buildings = true;

    AMap(View view) {
        this.view = view;
        redraw = new Runnable() {
            @Override
            public void run() {
                AMap.this.view.postInvalidate();
            }
        };
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface OnMapScreenShotListener {
        void onMapScreenShot(Bitmap bitmap);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, redraw);
        markers.add(marker);
        redraw.run();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline line = new Polyline(options, polylines, redraw);
        polylines.add(line);
        redraw.run();
        return line;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options, polygons, redraw);
        polygons.add(polygon);
        redraw.run();
        return polygon;
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        GroundOverlay overlay = new GroundOverlay(options, groundOverlays, redraw);
        groundOverlays.add(overlay);
        redraw.run();
        return overlay;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        polygons.clear();
        groundOverlays.clear();
        redraw.run();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight());
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update);
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 250, null);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        animateCamera(update, 250, callback);
    }

    /** Moves at once; the callback hears the end after the given time, as an animation would end. */
    public void animateCamera(CameraUpdate update, long duration, final CancelableCallback callback) {
        setCamera(update);
        if (callback != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    callback.onFinish();
                }
            }, duration);
        }
    }

    public void stopAnimation() {
        handler.removeCallbacksAndMessages(null);
    }

    private void setCamera(CameraUpdate update) {
        camera = update.apply(camera, view.getWidth(), view.getHeight());
        redraw.run();
        final OnCameraChangeListener listener = cameraChangeListener;
        if (listener != null) {
            final CameraPosition position = camera;
            listener.onCameraChange(position);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onCameraChangeFinish(position);
                }
            });
        }
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    /** The stand-in has no tiles to fetch: the map counts as loaded once its view is laid out. */
    public void setOnMapLoadedListener(final OnMapLoadedListener listener) {
        if (listener == null) return;
        view.post(new Runnable() {
            @Override
            public void run() {
                listener.onMapLoaded();
            }
        });
    }

    public void getMapScreenShot(final OnMapScreenShotListener listener) {
        view.post(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                        Bitmap.Config.ARGB_8888);
                view.draw(new Canvas(bitmap));
                listener.onMapScreenShot(bitmap);
            }
        });
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    private String customMapStylePath;
    private boolean mapCustomEnabled;

    public void setCustomMapStylePath(String path) {
        customMapStylePath = path;
    }

    public void setMapCustomEnable(boolean enabled) {
        mapCustomEnabled = enabled;
    }

    public void showBuildings(boolean show) {
        buildings = show;
    }

    public void setLocationSource(LocationSource source) {
        locationSource = source;
    }

    /** Turning the own-position layer on activates the app's LocationSource, as the map SDK does. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == myLocationEnabled) return;
        myLocationEnabled = enabled;
        if (locationSource == null) return;
        if (enabled) {
            locationSource.activate(new LocationSource.OnLocationChangedListener() {
                @Override
                public void onLocationChanged(android.location.Location location) {
                    myLocation = location;
                    redraw.run();
                }
            });
        } else {
            locationSource.deactivate();
        }
    }

    private android.location.Location myLocation;

    public android.location.Location getMyLocation() {
        return myLocation;
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        myLocationStyle = style;
    }

    void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (myLocationEnabled && locationSource != null) locationSource.deactivate();
        myLocationEnabled = false;
    }

    /** Plain drawing: background, shapes, lines and markers by z-index, the own position last. */
    void draw(Canvas canvas) {
        canvas.drawColor(mapType == MAP_TYPE_SATELLITE ? 0xff3b4a3b : 0xffeeeae2);
        Projection projection = getProjection();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        List<Overlay> all = new ArrayList<>();
        all.addAll(groundOverlays);
        all.addAll(polygons);
        all.addAll(polylines);
        all.addAll(markers);
        Collections.sort(all, new Comparator<Overlay>() {
            @Override
            public int compare(Overlay a, Overlay b) {
                return Float.compare(a.getZIndex(), b.getZIndex());
            }
        });
        for (Overlay o : all) {
            if (!o.isVisible()) continue;
            if (o instanceof Polyline) {
                Polyline line = (Polyline) o;
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(line.getWidth());
                paint.setColor(line.getColor());
                canvas.drawPath(path(projection, line.getPoints(), false), paint);
            } else if (o instanceof Polygon) {
                Polygon polygon = (Polygon) o;
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(polygon.getFillColor());
                canvas.drawPath(path(projection, polygon.getPoints(), true), paint);
            } else if (o instanceof GroundOverlay) {
                GroundOverlay overlay = (GroundOverlay) o;
                Bitmap image = bitmap(overlay.getImage());
                if (image == null || overlay.getBounds() == null) continue;
                Point sw = projection.toScreenLocation(overlay.getBounds().southwest);
                Point ne = projection.toScreenLocation(overlay.getBounds().northeast);
                canvas.drawBitmap(image, null, new RectF(sw.x, ne.y, ne.x, sw.y), paint);
            } else if (o instanceof Marker) {
                Marker marker = (Marker) o;
                if (marker.getPosition() == null) continue;
                Point p = projection.toScreenLocation(marker.getPosition());
                Bitmap icon = bitmap(marker.getIcon());
                if (icon != null) {
                    canvas.drawBitmap(icon, p.x - icon.getWidth() / 2f, p.y - icon.getHeight(), paint);
                } else {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(Color.RED);
                    canvas.drawCircle(p.x, p.y, 8, paint);
                }
            }
        }
        if (myLocationEnabled && myLocation != null) {
            Point p = projection.toScreenLocation(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
            Bitmap icon = myLocationStyle != null ? bitmap(myLocationStyle.getMyLocationIcon()) : null;
            if (icon != null) {
                canvas.drawBitmap(icon, p.x - icon.getWidth() / 2f, p.y - icon.getHeight() / 2f, paint);
            } else {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.BLUE);
                canvas.drawCircle(p.x, p.y, 10, paint);
            }
        }
    }

    private Bitmap bitmap(BitmapDescriptor descriptor) {
        return descriptor == null ? null : descriptor.getBitmap(view.getContext());
    }

    private static Path path(Projection projection, List<LatLng> points, boolean close) {
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            Point p = projection.toScreenLocation(points.get(i));
            if (i == 0) path.moveTo(p.x, p.y);
            else path.lineTo(p.x, p.y);
        }
        if (close) path.close();
        return path;
    }
}
