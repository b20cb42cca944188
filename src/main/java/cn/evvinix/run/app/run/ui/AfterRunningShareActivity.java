/*
 * Builds a shareable image of a finished run and collects the text and photos to publish with it.
 * Loading the map calls presenter.loadData. drawRoute then adds the route polylines and distance
 * markers and moves the camera to the route bounds. When the camera settles, a screenshot is taken
 * with the overlays hidden. A new thread paints the route onto that bare map twice, once sharp and
 * once over a blurred copy, and crops and saves both; the main thread then swaps the map for one
 * picture and enables the complete button. A words panel resizes with the soft keyboard, and an
 * image strip gathers photo paths that submitShare hands to the presenter with the two saved
 * paths.
 */
package cn.evvinix.run.app.run.ui;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.Observable;
import rx.functions.Action1;
import rx.Subscriber;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.AppConfig;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.base.LifecycleListener;
import cn.evvinix.run.app.common.ui.ImageViewerActivity;
import cn.evvinix.run.app.discover.ui.ImageChooseActivity;
import cn.evvinix.run.app.record.model.KmMarker;
import cn.evvinix.run.app.record.model.MarkerInfo;
import cn.evvinix.run.app.run.view.RunMapView;
import cn.evvinix.run.app.run.presenter.AfterRunSharePresenter;
import cn.evvinix.run.app.run.presenter.AfterRunSharePresenterImpl;
import cn.evvinix.run.customviews.EmotionPlayer;
import cn.evvinix.run.customviews.ImeFrameLayout;
import cn.evvinix.run.customviews.RoundedImageView;
import cn.evvinix.run.message.ActivityDetailBean;
import cn.evvinix.run.utils.BitmapUtil;
import cn.evvinix.run.utils.CameraPictureUtil;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.FontUtils;
import cn.evvinix.run.utils.FormatUtils;
import cn.evvinix.run.utils.KeyboardUtils;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.MD5Util;
import cn.evvinix.run.utils.MapScreenShotCallback;
import cn.evvinix.run.utils.ViewUtil;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.Projection;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;


import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the presenter's RunMapView and as the root ImeFrameLayout's keyboard listener;
 * drawRoute, showShareDialog, showTip and the other view callbacks are driven by the presenter.
 */
public class AfterRunningShareActivity extends BaseActivity
    implements RunMapView, ImeFrameLayout.SoftKeyboardListener {

  private TextureMapView mapView;
  private AMap aMap;
  private ImageView targetImageView;
  private Polygon maskPolygon; //蒙层
  private List<Polyline> polylines; //轨迹线
  private ArrayList<MarkerInfo> markers; //小里程标记
  /**
   * Stride saved by addMarkers; drawRouteOnBitmaps steps through the already thinned markers list
   * with it again.
   */
  private int markerInterval;

  private AfterRunSharePresenter presenter;
  private ImeFrameLayout rootView;
  private View publishView;
  private View addWordsTitleView;
  private View completeAddWordsButton;
  private View wordsPanel;
  /**
   * Guards expand and collapse so each one animates only out of the opposite state.
   */
  private boolean wordsExpanded = false;
  private EditText wordsEditText;

  private ImageAdapter imageAdapter;
  private TextView distanceText;
  private TextView paceText;
  private TextView durationText;

  /**
   * Last keyboard height reported by onKeyboardShown; -1 means none yet, and expandWordsPanel then
   * grows the panel to the root view's height.
   */
  private int requestedHeight = -1;
  /**
   * Index 0 holds the public image path and index 1 the private one; both stay null until
   * cropAndSave succeeds and are reset to nulls on failure, and are passed as they are to
   * quitShare and stopActivity2.
   */
  private String[] savedPaths = new String[2];

  /**
   * initData hands getIntent() to AfterRunSharePresenterImpl, so these extras reach the presenter.
   */
  public static void launch(
      Context context, ActivityDetailBean record,
      long activityId, boolean isNewActivity,
      long userId, boolean isPrivate, String livingId) {
    Intent intent = new Intent(context, AfterRunningShareActivity.class);
    intent.putExtra("record", record);
    intent.putExtra("uid", userId);
    intent.putExtra("activity_id", activityId);
    intent.putExtra("is_new_activity", isNewActivity);
    intent.putExtra("is_private", isPrivate);
    intent.putExtra("living_id", livingId);
    context.startActivity(intent);
  }

  @Override protected int getLayoutId() {
    return R.layout.activity_after_running_share;
  }

  @Override protected void initTitleBar() {
  }

  @Override protected LifecycleListener getPresenter() {
    return presenter;
  }

  /**
   * Stores the keyboard-derived height for the next expansion and resizes the panel to it at once.
   */
  @Override public void onKeyboardShown(int height, int deviation) {
    requestedHeight = height;
    wordsPanel.getLayoutParams().height = height;
    wordsPanel.requestLayout();
  }

  @Override public void onKeyboardHidden(int height, int deviation) {
    wordsPanel.getLayoutParams().height = height;
    wordsPanel.requestLayout();
  }

  /**
   * initTitleBar2 runs before initWordsPanel although its pre-draw listener reads wordsPanel; this
   * holds only because that listener fires at the first draw, after initWordsPanel has set the
   * field.
   */
  @Override protected void initViews(Bundle savedInstanceState) {
    rootView = (ImeFrameLayout) findViewById(R.id.root_view);
    rootView.setOnSoftKeyboardListener(this);
    initTitleBar2();
    initWordsPanel();
    initInfoViews();
    initMap(savedInstanceState);
  }

  /**
   * Receives the bare map bitmap from the screenshot callback. It shows the overlays hidden by
   * takeMapScreenShot again right away, runs cropAndSave on a new thread, and delivers the path
   * array, or null, to onSnapshotSaved on the main thread.
   */
  private void saveCroppedSnapshot(final Bitmap bitmap, final int width, final int height) {
    showMaskPolygon();
    setPolylinesVisible(true);
    setMarkersVisible(true);
    Observable.create(new Observable.OnSubscribe<String[]>() {
      @Override public void call(Subscriber<? super String[]> subscriber) {
        subscriber.onNext(cropAndSave(bitmap, width, height));
        subscriber.onCompleted();
      }
    })
        .subscribeOn(Schedulers.newThread())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Action1<String[]>() {
          @Override public void call(String[] strings) {
            onSnapshotSaved(strings);
          }
        });
  }

  /**
   * Keeps every added Polyline so they can be hidden for the screenshot and redrawn by hand;
   * zIndex 10002 puts them above the mask polygon at 10000.
   */
  private void addPolylines(List<PolylineOptions> polylineOptions) {
    if (polylines == null) polylines = new ArrayList<>();
    for (PolylineOptions polyline : polylineOptions) {
      Polyline line = aMap.addPolyline(polyline);
      line.setZIndex(10002.0F);
      polylines.add(line);
    }
  }

  /**
   * Adds every interval-th marker from the first, excluding the last, then always adds the last so
   * the end point exists whatever the stride. Example: 7 markers with interval 2 add indices 0, 2,
   * 4 and then 6. interval must be positive, or the loop never advances; null or empty input
   * returns before the old list is cleared.
   */
  private void addMarkers(List<KmMarker> markerOptions, int interval) {
    if (markerOptions == null || markerOptions.size() <= 0) return;
    if (markers == null) markers = new ArrayList<>();
    markers.clear();
    markerInterval = interval;
    final int size = markerOptions.size();
    //隔点标注
    for (int i = 0; i < size - 1; i += interval) {
      KmMarker m = markerOptions.get(i);
      Marker marker = aMap.addMarker(m.options);
      markers.add(new MarkerInfo(marker, m.index, m.value, m.text));
    }
    KmMarker endMarker = markerOptions.get(size - 1);
    Marker marker = aMap.addMarker(endMarker.options);//地图坐标
    markers.add(new MarkerInfo(marker, endMarker.index, endMarker.value, endMarker.text));
  }

  private void setMarkersVisible(boolean b) {
    if (markers != null) {
      for (MarkerInfo marker : markers) {
        marker.marker.setVisible(b);
      }
    }
  }

  /**
   * 将地图的轨迹和marker信息(如果需要)画到bitmap上
   *
   * @param needDrawMarkers 是否画出marker信息(标记md)
   */
  private void drawRouteOnBitmaps(boolean needDrawMarkers, Bitmap... bitmaps) {
    LogUtil2.debug("AfterRunningShareActivity", "drawMarkersAndPolylineOnBitmaps");
    // Only a null array is rejected here; an empty one just draws nothing.
    if (bitmaps == null) {
      throw new NullPointerException("bitmaps 空");
    }
    // Projection maps each LatLng to a pixel of the map view; the bitmaps are screenshots of that
    // same view, so these pixels line up with them.
    final Projection projection = aMap.getProjection();
    final Canvas[] canvases = new Canvas[bitmaps.length];
    // Route stroke is the map line width resource minus 2 px.
    int width = MyApplication.getInstance().getResources()
        .getDimensionPixelSize(R.dimen.map_line_width) - 2;
    for (int i = 0; i < bitmaps.length; i++) {
      canvases[i] = new Canvas(bitmaps[i]);
    }

    final int color = MyApplication.getInstance().getResources().getColor(R.color.red_theme);
    //====== 1.首先绘制polylines ======
    Paint paint = new Paint();
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeJoin(Paint.Join.ROUND);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setDither(true);
    paint.setAntiAlias(true);
    paint.setColor(color);
    paint.setStrokeWidth(width);

    Path path = new Path();
    // Dotted polylines get 12 px dashes with 4 px gaps; solid ones get a 20 px corner radius that
    // rounds their turns.
    final DashPathEffect dashPathEffect = new DashPathEffect(new float[] { 12.0F, 4.0F }, 1.0F);
    final CornerPathEffect cornerPathEffect = new CornerPathEffect(20);
    // Each polyline becomes one path of projected points drawn onto every canvas; a polyline with
    // no points would fail at get(0).
    for (Polyline polyline : polylines) {
      path.reset();
      Point startPoint = projection.toScreenLocation(polyline.getPoints().get(0));
      path.moveTo(startPoint.x, startPoint.y);
      for (int i = 1; i < polyline.getPoints().size(); i++) {
        Point point = projection.toScreenLocation(polyline.getPoints().get(i));
        path.lineTo(point.x, point.y);
      }

      paint.setPathEffect(polyline.isDottedLine() ? dashPathEffect : cornerPathEffect);
      for (Canvas canvas : canvases) {
        canvas.drawPath(path, paint);
      }
    }

    //====== 2.绘制标记md ======
    if (!needDrawMarkers) return;
    // Paint is reset for bitmap drawing, keeping only anti-aliasing, dither and bitmap filtering.
    paint.reset();
    paint.setAntiAlias(true);
    paint.setDither(true);
    paint.setFilterBitmap(true);
    // Needs at least a start and an end marker; with fewer, no labels or flags are drawn.
    if (markers != null && markers.size() >= 2) {
      // Skips the first and last entries, which get flags below, and strides by markerInterval
      // through a list that addMarkers already thinned by the same stride. Example: 7 markers with
      // interval 2 are stored as 4 entries, and this loop draws only entry 1.
      for (int i = 1, size = markers.size(); i < size - 1; i += markerInterval) {
        MarkerInfo markerOptions = markers.get(i);
        Bitmap bitmap = BitmapUtil.createTextBitmap(this, markerOptions.index, markerOptions.text);
        Point location = projection.toScreenLocation(markers.get(i).marker.getPosition());
        for (Canvas canvas : canvases) {
          // Labels and flags are anchored at their bottom centre, moved left by half their width
          // and up by their full height so they sit above the point.
          canvas.drawBitmap(bitmap, location.x - bitmap.getWidth() / 2,
              location.y - bitmap.getHeight(), paint);
        }
      }
      // draw start
      Bitmap startFlag = BitmapFactory.decodeResource(MyApplication.getInstance()
          .getResources(), R.drawable.img_marker_start);
      Point startLoc = projection.toScreenLocation(markers.get(0).marker.getPosition());
      for (Canvas canvas : canvases) {
        canvas.drawBitmap(startFlag, startLoc.x - startFlag.getWidth() / 2,
            startLoc.y - startFlag.getHeight(), paint);
      }

      //draw end
      Bitmap endFlag = BitmapFactory.decodeResource(
          MyApplication.getInstance().getResources(), R.drawable.img_marker_end);
      Point endLoc = projection.toScreenLocation(markers.get(markers.size() - 1).marker.getPosition());
      for (Canvas canvas : canvases) {
        canvas.drawBitmap(endFlag, endLoc.x - endFlag.getWidth() / 2,
            endLoc.y - endFlag.getHeight(), paint);
      }
      endFlag.recycle();
    }
  }

  private void animateMapToBounds(double[] bounds) {
    LogUtil2.debug("AfterRunningShareActivity", "animateMapToViewport() called with: bounds = [" + bounds + "]");
    // bounds holds two corners as latitude and longitude pairs, indices 0 and 1, then 2 and 3.
    LatLngBounds latLngBounds = new LatLngBounds.Builder()
        .include(new LatLng(bounds[0], bounds[1]))
        .include(new LatLng(bounds[2], bounds[3]))
        .build();
    // itemHeight equals the crop height of takeMapScreenShot when the view is tall enough. The
    // padding adds half the space outside that band to 40 px and applies it on every side, so the
    // route gets itemHeight minus 80 px of height. Example: a 1080 by 1500 view gives itemHeight
    // 604.8 and offset (int)(40 + 447.6) = 487.
    float itemHeight = 0.56F * mapView.getWidth();
    int offset = (int) (40 + Math.max(0, (mapView.getHeight() - itemHeight) / 2));
    CameraUpdate update = CameraUpdateFactory.newLatLngBounds(latLngBounds, offset);
    // The handler is attached before moveCamera so that the finish event of this move starts the
    // screenshot.
    aMap.setOnCameraChangeListener(new CameraChangeHandler());
    aMap.moveCamera(update);
  }

  private void onSnapshotSaved(String[] savePaths) {
    if (savePaths != null) {
      if (LogUtil2.isDebugEnabled()) {
        LogUtil2.debug("AfterRunningShareActivity", "存图成功");
        LogUtil2.debug("AfterRunningShareActivity", "publicPath = " + savePaths[0]);
        LogUtil2.debug("AfterRunningShareActivity", "privatePath = " + savePaths[1]);
      }
      savedPaths = savePaths;
      // Private runs show the blurred copy at index 1, others the public one at index 0; the saved
      // picture then replaces the map view.
      final int targetIndex = presenter.isPrivate() ? 1 : 0;
      targetImageView.setVisibility(View.VISIBLE);
      targetImageView.setImageURI(Uri.fromFile(new File(savedPaths[targetIndex])));
      mapView.setVisibility(View.GONE);
    } else {
      LogUtil2.debug("AfterRunningShareActivity", "存储跑后截图出现错误");
      // A failed save leaves two null paths for quitShare and stopActivity2.
      savedPaths = new String[2];
    }
    // Both branches unlock the complete button and fade out the loading view.
    enableCompleteButton();
    hideLoadingView();
  }

  private void initMap(Bundle savedInstanceState) {
    LogUtil2.debug("AfterRunningShareActivity", "加载地图");
    TextureMapView mapView = (TextureMapView) findViewById(R.id.map_view);
    // The map is display-only: clicks and all gestures are off, as are the compass, zoom and scale
    // controls.
    mapView.setClickable(false);
    mapView.onCreate(savedInstanceState);
    final AMap aMap = mapView.getMap();
    UiSettings uiSettings = aMap.getUiSettings();
    uiSettings.setCompassEnabled(false);
    uiSettings.setZoomControlsEnabled(false);
    uiSettings.setScaleControlsEnabled(false);
    uiSettings.setAllGesturesEnabled(false);
    // presenter.loadData is called only from here, so no route is added before the map has loaded.
    aMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
      @Override public void onMapLoaded() {
        LogUtil2.debug("AfterRunningShareActivity", "地图加载成功");
        aMap.setMapType(AMap.MAP_TYPE_NORMAL);
        aMap.showBuildings(false);
        showMaskPolygon();
        presenter.loadData();
      }
    });
    this.mapView = mapView;
    this.aMap = aMap;
    this.targetImageView = (ImageView) findViewById(R.id.iv_map_target);
  }

  private void setPolylinesVisible(boolean visible) {
    // Its callers are reached only after takeMapScreenShot has checked that polylines is
    // non-empty.
    for (Polyline polyline : polylines) {
      polyline.setVisible(visible);
    }
  }

  /**
   * 裁剪并保存图片
   *
   * @return string[0]是public path, string[1]是private path
   */
  private String[] cropAndSave(Bitmap bitmap, int width, int height) {
    // Both file names share one key made by MD5Util.md5Padded from the current time in
    // milliseconds and differ only by suffix.
    String md5Key = MD5Util.md5Padded(String.valueOf(System.currentTimeMillis()), 8, '0');
    String publicPath = md5Key + "_public.jpg"; //onlyfilename
    String privatePath = md5Key + "_private.jpg"; //onlyfilename

    // The blur is made from the bare map before any route is drawn, so the private picture keeps a
    // sharp route over a blurred background.
    Bitmap privateBitmap = BitmapUtil.blurBitmap(bitmap, 30, false);
    drawRouteOnBitmaps(true, bitmap, privateBitmap);

    String[] paths = null;
    // Any exception while cropping or saving leaves paths null, which onSnapshotSaved handles as a
    // failure.
    try {
      paths = new String[] {
          BitmapUtil.cropAndSaveBitmap(bitmap, width, height, publicPath),
          BitmapUtil.cropAndSaveBitmap(privateBitmap, width, height, privatePath) };
    } catch (Exception e) {
      LogUtil2.error("AfterRunningShareActivity", "cutBitmapAndSaveToCache 出现错误", e);
    }
    return paths;
  }

  /**
   * Shared by the back press and presenter tips: confirming calls quitShare with whatever paths
   * were saved, possibly null, and closes the activity.
   */
  private void showConfirmDialog(String message) {
    DialogUtil.showSingleActionDialog(this,
        message, "确定", new DialogUtil.OnActionClickListener() {
          @Override public void onActionClick(View v, int id) {
            presenter.quitShare(v.getContext(), savedPaths[0], savedPaths[1]);
            finish();
          }
        });
  }

  private void initInfoViews() {
    View infoLayout = findViewById(R.id.ll_outline);
    // The info row is made fully transparent and its three numbers get the custom typeface.
    infoLayout.setBackgroundColor(0x00000000);
    distanceText = (TextView) infoLayout.findViewById(R.id.tv_distance);
    paceText = (TextView) infoLayout.findViewById(R.id.tv_pace);
    durationText = (TextView) infoLayout.findViewById(R.id.tv_duration);
    FontUtils.applyTypeface(distanceText, paceText, durationText);
  }

  private void initTitleBar2() {
    int paddingTop = ViewUtil.getStatusBarHeight(getResources());
    final View titleBarLayout = findViewById(R.id.rl_titlebar);
    // Pads the title bar by the status bar height so its content sits below it.
    titleBarLayout.setPadding(0, paddingTop, 0, 0);
    publishView = titleBarLayout.findViewById(R.id.tv_title_publish);
    addWordsTitleView = titleBarLayout.findViewById(R.id.tv_title_addwords);
    completeAddWordsButton = titleBarLayout.findViewById(R.id.btn_complete_addwords);
    completeAddWordsButton.setOnClickListener(this);
    //=== 设置输入面板高度 ===
    titleBarLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
      @Override public boolean onPreDraw() {
        titleBarLayout.getViewTreeObserver().removeOnPreDrawListener(this);
        View panel = wordsPanel;
        panelHeight = panel.getHeight();
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) panel.getLayoutParams();
        // Pins the height the layout gave the panel as a fixed height with weight 0, so the height
        // animators can change it; panelHeight is where collapse returns.
        params.height = panelHeight;
        params.weight = 0;
        panel.requestLayout();
        return true;
      }
    });
  }

  /**
   * Collapsed words-panel height measured at first draw.
   */
  private int panelHeight;

  private void initWordsPanel() {
    View wordsPanel = findViewById(R.id.ll_words_panel);
    TextView hintView = (TextView) wordsPanel.findViewById(R.id.tv_limit);
    EditText wordsEditText = (EditText) wordsPanel.findViewById(R.id.et_words);
    // The edit text's only input filter is an EmotionPlayer tied to the limit hint view.
    EmotionPlayer filter = new EmotionPlayer(hintView, AppConfig.screenHeight, Color.RED);
    wordsEditText.setFilters(new InputFilter[] { filter });
    // Tapping the text box expands the words panel through onClick.
    wordsEditText.setOnClickListener(this);

    // hold
    this.wordsPanel = wordsPanel;
    this.wordsEditText = wordsEditText;

    findViewById(R.id.btn_add_image).setOnClickListener(this);
    RecyclerView imagesView = (RecyclerView) findViewById(R.id.rv_images);
    imagesView.setLayoutManager(new LinearLayoutManager(null, LinearLayoutManager.HORIZONTAL, false));
    imagesView.addItemDecoration(new RecyclerView.ItemDecoration() {
      @Override public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
          RecyclerView.State state) {
        // Every thumbnail except the first gets a 5 dp gap on its left.
        if (parent.getChildLayoutPosition(view) != 0) {
          outRect.left = ViewUtil.dipToPxInt(view.getContext(), 5);
        }
      }
    });
    imagesView.setAdapter(imageAdapter = new ImageAdapter());
  }

  private void showMaskPolygon() {
    // Builds one polygon on first use, spanning all latitudes and nearly all longitudes in Cb_23
    // at zIndex 10000 so it dims the base map under the route; later calls only show it again.
    if (maskPolygon == null) {
      final int zIndex = 10000;
      final int maskColor = getResources().getColor(R.color.Cb_23);
      PolygonOptions polygon = new PolygonOptions();
      polygon.add(new LatLng(-90, -180), new LatLng(-90, 179.999999),
          new LatLng(90, 179.999999), new LatLng(90, -180),
          new LatLng(-90, -180));
      polygon.zIndex(zIndex);
      polygon.fillColor(maskColor);
      polygon.strokeWidth(0f);
      maskPolygon = aMap.addPolygon(polygon);
    }
    maskPolygon.setVisible(true);
  }

  private void hideMaskPolygon() {
    if (maskPolygon != null) {
      maskPolygon.setVisible(false);
    }
  }

  /**
   * 调度截图线程
   */
  private void scheduleScreenShot() {
    // Waits 400 ms after the camera settles before capturing.
    mapView.postDelayed(new Runnable() {
      @Override public void run() {
        takeMapScreenShot();
      }
    }, 400);
  }

  private void takeMapScreenShot() {
    // With no polylines nothing is captured, so onSnapshotSaved is not reached from here.
    if (polylines != null && polylines.size() > 0) {
      final int width = mapView.getWidth();
      // Crop height is at most 0.56 of the width; a 1080 px wide view gives 604 px unless the map
      // is shorter.
      final int height = (int) Math.min(mapView.getHeight(), width * .56f);
      // The mask, lines and markers are hidden so the screenshot is the bare map;
      // drawRouteOnBitmaps later paints the route itself.
      hideMaskPolygon();
      setPolylinesVisible(false);
      setMarkersVisible(false);
      // Capture is posted 200 ms later, after the hidden overlays have had time to redraw.
      mapView.postDelayed(new Runnable() {
        @Override public void run() {
          aMap.getMapScreenShot(new MapScreenShotCallback() {
            @Override public void onMapScreenShot(Bitmap bitmap) {
              saveCroppedSnapshot(bitmap, width, height);
            }
          });
        }
      }, 200);
    }
  }

  private void hideLoadingView() {
    final View loadingView = findViewById(R.id.loading_view);
    // Fades the loading view out over 400 ms and removes it from its parent at the end.
    loadingView
        .animate()
        .alpha(0)
        .setDuration(400)
        .setListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            ViewUtil.removeFromParent(loadingView);
          }
        })
        .start();
  }

  private void enableCompleteButton() {
    // The only place the complete button gets its listener, so it stays inert until a snapshot
    // attempt finishes or no route exists.
    View button = findViewById(R.id.btn_complete);
    button.setOnClickListener(this);
    button.setEnabled(true);
  }

  @Override protected void initData() {
    // Gives the presenter this view and the launch intent.
    presenter = new AfterRunSharePresenterImpl(this, getIntent());
  }

  @Override public void clearRoute() {
    finish();
  }

  @Override public void onRetry() {
    DialogUtil.showProgress(this);
  }

  @Override public void refreshData() {
    DialogUtil.dismissProgress();
  }

  /**
   * Tips go through the confirm dialog, so confirming one quits the share.
   */
  @Override public void showTip(String msg) {
    showConfirmDialog(msg);
  }

  /**
   * Only fills the three text views.
   */
  @Override
  public void showShareDialog(String distance, String pace, String duration) {
    distanceText.setText(distance);
    paceText.setText(pace);
    durationText.setText(duration);
  }

  @Override public void drawRoute(double[] bounds, final List<PolylineOptions> polylineOptions,
      List<KmMarker> markers, int oneKmStep) {
    // Without bounds or polylines nothing is drawn or captured: the loading view goes and the
    // complete button is enabled at once, with savedPaths still null.
    if (bounds == null || polylineOptions == null || polylineOptions.size() <= 0) {
      hideLoadingView();
      enableCompleteButton();
      return;
    }
    addPolylines(polylineOptions);
    addMarkers(markers, oneKmStep);
    animateMapToBounds(bounds);
  }

  private static final int REQUEST_PICK_V2 = 100;
  private static final int REQUEST_CAMERA_V2 = 101;

  /**
   * Path returned by CameraPictureUtil.takePhoto, held until the camera result arrives.
   */
  private String pendingImagePath;

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (resultCode == RESULT_OK) {
      if (requestCode == REQUEST_CAMERA_V2) {
        // A successful camera result adds the held path once and clears it.
        if (!TextUtils.isEmpty(pendingImagePath)) {
          imageAdapter.addImage(pendingImagePath);
          pendingImagePath = null;
        }
      } else if (requestCode == REQUEST_PICK_V2) {
        if (data != null) {
          // The gallery returns its selected paths under result_selected_paths, appended to the
          // strip.
          imageAdapter.addImages(data.getStringArrayListExtra("result_selected_paths"));
        }
      }
    } else if (requestCode == 0) {
      pendingImagePath = null;
    }
  }

  @Override public void onBackPressed() {
    // Back never leaves directly; it goes through the confirm dialog.
    showConfirmDialog("确认退出分享？");
  }

  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btn_complete_addwords:
        collapseWordsPanel();
        return;
      case R.id.btn_complete:
        submitShare();
        return;
      case R.id.btn_add_image:
        showPicChooser();
        return;
      case R.id.et_words:
        expandWordsPanel();
        return;
    }
  }

  /**
   * Fires the screenshot once after animateMapToBounds moves the camera.
   */
  private class CameraChangeHandler implements AMap.OnCameraChangeListener {
    @Override public void onCameraChange(CameraPosition cameraPosition) {

    }

    @Override public void onCameraChangeFinish(CameraPosition cameraPosition) {
      // Detaching itself keeps later camera changes from taking more screenshots.
      aMap.setOnCameraChangeListener(null);
      scheduleScreenShot();
    }
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    // The map view is given each lifecycle callback through its matching method.
    mapView.onDestroy();
  }

  @Override public void onLowMemory() {
    super.onLowMemory();
    mapView.onLowMemory();
  }

  @Override protected void onPause() {
    super.onPause();
    mapView.onPause();
  }

  @Override protected void onResume() {
    super.onResume();
    mapView.onResume();
  }

  @Override protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    mapView.onSaveInstanceState(outState);
  }

  private void submitShare() {
    final String wordContent = wordsEditText.getEditableText().toString().trim();
    // imagePaths is null when no image was added.
    final List<String> paths = imageAdapter.imagePaths;
    presenter.stopActivity2(this, wordContent, savedPaths[0], savedPaths[1], paths);
  }

  private void expandWordsPanel() {
    if (!wordsExpanded) {
      wordsExpanded = true;
      int startHeight = wordsPanel.getHeight();
      // Grows to the keyboard height if one was reported, else to the full root height.
      int endHeight = requestedHeight == -1 ? rootView.getHeight() : requestedHeight;
      ValueAnimator animator = createHeightAnimator();
      animator.setIntValues(startHeight, endHeight);
      animator.start();

      // Swaps the title: the publish title slides up 40 dp and fades out while the add-words title
      // and its complete button slide into place.
      publishView.animate()
          .translationY(ViewUtil.dipToPxInt(this, -40))
          .alpha(0)
          .setDuration(400)
          .start();

      addWordsTitleView.animate()
          .translationY(0)
          .alpha(1)
          .setDuration(400)
          .start();

      completeAddWordsButton.animate()
          .translationX(0)
          .alpha(1)
          .setDuration(400)
          .start();
    }
  }

  private void collapseWordsPanel() {
    if (wordsExpanded) {
      wordsExpanded = false;
      // Hides the keyboard before shrinking the panel back to panelHeight.
      KeyboardUtils.hideKeyboard(this);
      ValueAnimator animator = createHeightAnimator();
      animator.setIntValues(wordsPanel.getHeight(), panelHeight);
      animator.start();

      publishView.animate()
          .translationY(0)
          .alpha(1)
          .setDuration(400)
          .start();

      // Reverses the title swap: add-words title moves down 40 dp and the complete button 100 dp
      // left as both fade out.
      addWordsTitleView.animate()
          .translationY(ViewUtil.dipToPxInt(this, 40))
          .alpha(0)
          .setDuration(400)
          .start();

      completeAddWordsButton.animate()
          .translationX(ViewUtil.dipToPxInt(this, -100))
          .alpha(0)
          .setDuration(400)
          .start();
    }
  }

  /**
   * A fresh 400 ms animator each time; the caller sets its start and end, and each frame writes
   * the current value into the panel's height.
   */
  private ValueAnimator createHeightAnimator() {
    ValueAnimator animator = new ValueAnimator();
    animator.setDuration(400);
    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        wordsPanel.getLayoutParams().height = (int) animation.getAnimatedValue();
        wordsPanel.requestLayout();
      }
    });
    return animator;
  }

  private void showPicChooser() {
    DialogUtil.showActionDialog(this, "请选择图片方式",
        getResources().getStringArray(R.array.choose_pic),
        new DialogUtil.OnActionClickListener() {
          @Override public void onActionClick(View v, int which) {
            // Option 0 launches the camera and keeps its file path; any other option opens the
            // gallery chooser with the current image count.
            if (which == 0) {
              pendingImagePath = CameraPictureUtil.takePhoto(AfterRunningShareActivity.this);
            } else {
              Intent intent = new Intent(AfterRunningShareActivity.this, ImageChooseActivity.class);
              intent.putExtra("intent_picked_count", imageAdapter.getItemCount());
              startActivityForResult(intent, REQUEST_PICK_V2);
            }
          }
        });
  }

  /**
   * Holds the chosen image file paths for the thumbnail strip; tap opens a viewer and long press
   * offers deletion.
   */
  private class ImageAdapter extends RecyclerView.Adapter
      implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Stays null until the first image is added.
     */
    private List<String> imagePaths;

    void addImage(String path) {
      if (imagePaths == null) imagePaths = new ArrayList<>(1);
      imagePaths.add(path);
      notifyDataSetChanged();
    }

    void addImages(List<String> paths) {
      if (imagePaths == null) imagePaths = new ArrayList<>(1);
      // An empty or null list adds nothing and skips the refresh.
      if (!FormatUtils.isEmptyList(paths)) {
        imagePaths.addAll(paths);
        notifyDataSetChanged();
      }
    }

    @Override public int getItemCount() {
      return FormatUtils.sizeOrZero(imagePaths);
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      ImageView imageView = (ImageView) holder.itemView;
      // The tag carries the bound position for the click and long-click handlers.
      imageView.setTag(position);
      MyApplication.displayDefault("file://" + imagePaths.get(position), imageView);
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      RoundedImageView imageView = new RoundedImageView(parent.getContext());
      float density = getResources().getDisplayMetrics().density;
      // Thumbnails are 90 by 60 dp, e.g. 270 by 180 px at density 3.
      final int itemWidth = (int) (90 * density);
      final int itemHeight = (int) (60 * density);
      imageView.setLayoutParams(new ViewGroup.LayoutParams(itemWidth, itemHeight));
      imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
      imageView.setBorderWidth(1.0F);
      imageView.setBorderColor(getResources().getColor(R.color.Cline));
      imageView.setCornerRadius(ViewUtil.dipToPx(parent.getContext(), 4.0F));
      ViewUtil.removeFromParent(imageView);
      imageView.setOnClickListener(this);
      imageView.setOnLongClickListener(this);
      // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
      return new RecyclerView.ViewHolder(imageView) {};
    }

    @Override public void onClick(View v) {
      final int index = (int) v.getTag();
      final String url = "file://" + imagePaths.get(index);
      ImageViewerActivity.open(AfterRunningShareActivity.this, (ImageView) v, url);
    }

    @Override public boolean onLongClick(final View target) {
      DialogUtil.showSingleActionDialog(target.getContext(), "提示", "删除",
          new DialogUtil.OnActionClickListener() {
            @Override public void onActionClick(View v, int which) {
              // Removes by the tag read when delete is confirmed; notifyDataSetChanged rebinds
              // every item so tags match the new positions.
              int index = (int) target.getTag();
              imagePaths.remove(index);
              notifyDataSetChanged();
            }
          });
      return true;
    }
  }
}
