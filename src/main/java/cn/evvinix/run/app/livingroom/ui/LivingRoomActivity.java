/*
 * Runs the screen for watching a live run. It shows the runner's stats, a map with the track and
 * current position, a chat list with text, voice and reply input, an optional banner, and a queue
 * of full-screen emotion animations with sound. A ChatView presenter feeds it through the
 * LivingRoomView callbacks, and the activity sends user actions back to the same presenter. The
 * chat panel and emotion panel animators are built at runtime. While either panel is moving, all
 * touch and key events are swallowed. EmotionPlayer keeps its own queue and state machine, and it
 * is paused while the keyboard is up or a voice clip is being recorded.
 */
package cn.evvinix.run.app.livingroom.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;
import android.support.v4.widget.Space;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.base.LifecycleListener;
import cn.evvinix.run.app.common.ui.WebViewActivity;
import cn.evvinix.run.app.livingroom.adapter.ChatAdapter;
import cn.evvinix.run.app.livingroom.emotion.EmotionResources;
import cn.evvinix.run.app.livingroom.message.ChatMessage;
import cn.evvinix.run.app.livingroom.view.ChatView;
import cn.evvinix.run.app.livingroom.view.LivingRoomPresenterImpl;
import cn.evvinix.run.app.livingroom.view2.LivingRoomView;
import cn.evvinix.run.app.record.model.KmMarker;
import cn.evvinix.run.app.record.model.MarkerInfo;
import cn.evvinix.run.customviews.ImeFrameLayout;
import cn.evvinix.run.customviews.VoiceRecordView;
import cn.evvinix.run.message.GeoWayPoint;
import cn.evvinix.run.message.LiveMessageBean;
import cn.evvinix.run.platform.AnalyticsReporter;
import android.animation.AnimatorListenerAdapter;
import cn.evvinix.run.utils.BitmapUtil;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.FileUploadUtil;
import cn.evvinix.run.utils.FontUtils;
import cn.evvinix.run.utils.FormatUtils;
import cn.evvinix.run.utils.KeyboardUtils;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.MapStyleUtil;
import cn.evvinix.run.utils.MediaPlayUtil;
import cn.evvinix.run.utils.ViewUtil;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.Projection;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

/**
 * Acts as the click listener for every button, the chat adapter's message-click target, the
 * presenter's view and the soft-keyboard listener of the IME root layout.
 */
public class LivingRoomActivity extends BaseActivity implements ChatAdapter.MessageClickListener, LivingRoomView,ImeFrameLayout.SoftKeyboardListener {
	private static final String TAG = "LivingRoomActivity";
	private static final long ANIM_DURATION = 300;
	private static final long CHAT_PANEL_ANIM_DURATION = 600;

	private long userId;
	private String livingId;
	private String nickname;
	private String avatarUrl;

	private Handler messageHandler;
	private VoiceUploadHandler uploadHandler;
	private ChatAdapter chatAdapter;
	private MediaPlayUtil playerHelper;
	private EmotionPlayer emotionPlayer;

	private ChatView livingPresenter;

	/**
	 * Screen-space bottom edges, in pixels, of the run-data panel and the anchor view. Both stay 0
	 * until the one-shot pre-draw measurement in initViews runs, and showToast checks for that 0
	 * before it rebuilds the chat animators.
	 */
	private int runDataBottom = 0;
	private int anchorBottom = 0;
	private ValueAnimator chatPanelExpandAnimator;
	private ValueAnimator chatPanelCollapseAnimator;
	/**
	 * True from the start to the end of either chat-panel animator. The dispatch overrides and
	 * autoExpandChatPanel read it to block input and avoid starting a second animation.
	 */
	private boolean panelAnimating;
	/**
	 * Emotion panel state: 0 hidden, 1 shown, 2 animating. The show and hide animators set it in
	 * their start and end callbacks.
	 */
	private int emotionPanelState = 0;
	private ValueAnimator emotionPanelShowAnimator;
	private ValueAnimator emotionPanelHideAnimator;

	private ImageView avatarView;
	private TextView nicknameView;
	private TextView paceView;
	private TextView distanceView;
	private TextView altitudeView;
	private TextView durationView;
	private TextView altitudeLabelView;
	private ImageView enterpriseLogoView;

	private View runDataPanel;
	private View anchorView;
	private Space chatSpaceView;
	private FrameLayout bannerPanel;
	private ImageView bannerImage;
	private ImageView bannerCloseButton;
	private ImageView pullChatPanelButton;
	private ListView chatListView;
	private ImageView toggleInputButton;
	private EditText inputEditText;
	private VoiceRecordView voiceRecordView;
	private TextView voiceRecordLabel;
	private ImageView toggleEmotionsButton;
	private LinearLayout emotionsPanel;
	private View imeMaskLayer;
	private View bigEmotionPanel;
	private ImageView bigEmotionImage;

	private ImageView mapFakeView;
	private View mapLoadingView;
	private TextureMapView mapView;
	private AMap aMap;
	private Marker currentLocationMarker;
	private List<Polyline> polylines;
	private List<MarkerInfo> routeMarkers;
	private LatLng center;
	/**
	 * Stride used by addRouteMarkers to pick kilometre markers. drawRouteOnBitmaps reuses it to
	 * thin the text markers it paints a second time.
	 */
	private int markerStep;

	private View firstEmoteTip;

	/**
	 * The extra key written here must match the one initData reads back to get livingId.
	 */
	public static void start(Context context, String livingId) {
		Intent args = new Intent(context, LivingRoomActivity.class);
		args.putExtra("intent_living_id", livingId);
		context.startActivity(args);
	}

	@Override
	protected void initData() {
		// Handler whose message 0 refreshes the chat list and scrolls it to the bottom. onDestroy
		// clears its queue.
		messageHandler = new Handler(new ChatMessageCallback());
		livingId = getIntent().getStringExtra("intent_living_id");
		livingPresenter = new LivingRoomPresenterImpl(this);
	}

	/**
	 * Adds every step-th kilometre marker, plus the last one, to the map and records them in
	 * routeMarkers, replacing any earlier list. A null or empty list leaves routeMarkers
	 * unchanged.
	 */
	private void addRouteMarkers(List<KmMarker> kmMarkers, int step) {
		if (kmMarkers != null && kmMarkers.size() > 0) {
			if (routeMarkers == null) {
				routeMarkers = new ArrayList<>();
			}
			routeMarkers.clear();
			markerStep = step;
			int size = kmMarkers.size();
			// With 10 markers and step 3, the loop takes indices 0, 3 and 6 (i < 9), and index 9
			// is added below. routeMarkers then holds 4 entries. Stopping before size - 1 keeps
			// the final marker from being added twice.
			for (int i = 0; i < size - 1; i += step) {
				KmMarker marker = kmMarkers.get(i);
				Marker m = aMap.addMarker(marker.options);
				routeMarkers.add(new MarkerInfo(m, marker.index, marker.value, marker.text));
			}
			KmMarker marker = kmMarkers.get(size - 1);
			Marker m = aMap.addMarker(marker.options);
			routeMarkers.add(new MarkerInfo(m, marker.index, marker.value, marker.text));
		}
	}

	/**
	 * Bounds are read as two corners: [lat0, lng0, lat1, lng1].
	 */
	private void animateMapToViewport(double[] bounds) {
		LogUtil2.debug(TAG, "animateMapToViewport() called with: " + "bounds = [" + Arrays.toString(bounds) + "]");
		LatLngBounds latLngBounds = new LatLngBounds.Builder().include(new LatLng(bounds[0], bounds[1]))
												.include(new LatLng(bounds[2], bounds[3])).build();
		// The camera fits the bounds with 60 px padding over a 1 ms animation, so the callback
		// fires almost at once with the projection already updated for the route.
		aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 60), 1, new AMap.CancelableCallback() {
			@Override
			public void onFinish() {
				// When the presenter reports the live map as not shown, the route and markers are
				// painted onto a bitmap the size of the placeholder image, using the projection
				// just set, so the static image matches what the map would show.
				if (!livingPresenter.isMapShown()) {
					final ImageView imageView = mapFakeView;
					Bitmap fakeBitmap = BitmapUtil.createBitmapFromView(imageView, imageView.getWidth(), imageView.getHeight());
					drawRouteOnBitmaps(true, fakeBitmap);
					imageView.setImageBitmap(fakeBitmap);
				}
			}

			@Override
			public void onCancel() {

			}
		});

	}

	/**
	 * Projects every polyline and route marker to screen points with the current map projection
	 * and paints them onto each bitmap given. Results therefore depend on the camera state when
	 * this is called. Passing no bitmaps draws nothing; a null array throws.
	 */
	private void drawRouteOnBitmaps(boolean withMarker, Bitmap... bitmaps) {
		LogUtil2.debug(TAG, "drawMarkersAndPolylineOnBitmaps");
		if (bitmaps == null) {
			throw new NullPointerException("bitmaps 空");
		}

		Projection projection = aMap.getProjection();

		Canvas[] bitmapCanvas = new Canvas[bitmaps.length];
		// The stroke is 2 px thinner than the map_line_width dimension.
		int lineWidth = MyApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.map_line_width) - 2;

		for (int i = 0; i < bitmaps.length; i++) {
			bitmapCanvas[i] = new Canvas(bitmaps[i]);
		}

		int drawStyleColor = MyApplication.getInstance().getResources().getColor(R.color.red_theme);
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setDither(true);
		paint.setAntiAlias(true);
		paint.setColor(drawStyleColor);
		paint.setStrokeWidth(lineWidth);

		Path rectPath = new Path();

		// Each polyline is rebuilt as a path starting at its first projected point. A polyline
		// with no points would fail on get(0).
		for (Polyline polyline : polylines) {
			rectPath.reset();
			Point point = projection.toScreenLocation(polyline.getPoints().get(0));
			rectPath.moveTo(point.x, point.y);
			for (int i = 1; i < polyline.getPoints().size(); i++) {
				point = projection.toScreenLocation(polyline.getPoints().get(i));
				rectPath.lineTo(point.x, point.y);
			}
			// Dotted polylines get the 12-on/4-off dash. Others get 20 px rounded corners.
			paint.setPathEffect(polyline.isDottedLine() ? dottedPathEffect : cornerPathEffect);
			for (Canvas canvas : bitmapCanvas) {
				canvas.drawPath(rectPath, paint);
			}
		}

		// Markers are drawn after every line so they sit on top. The paint is reset first so the
		// stroke style and path effect don't carry over to the bitmaps.
		if(withMarker) {
			paint.reset();
			paint.setAntiAlias(true);
			paint.setDither(true);
			paint.setFilterBitmap(true);

			if (routeMarkers != null && routeMarkers.size() >= 2) {
				// The loop skips the first and last entries, which get start and end icons below,
				// and steps by markerStep through the already thinned list. With 4 entries and
				// step 3, only index 1 is drawn. Each icon is anchored with its bottom centre on
				// the marker point.
				for (int i = 1; i < routeMarkers.size() - 1; i = i + markerStep) {
					MarkerInfo markerInfo = routeMarkers.get(i);
					Bitmap bitmap = BitmapUtil.createTextBitmap(this, markerInfo.index, markerInfo.text);

					Point point = projection.toScreenLocation(routeMarkers.get(i).marker.getPosition());

					for (Canvas canvas : bitmapCanvas) {
						canvas.drawBitmap(bitmap, point.x - bitmap.getWidth() / 2, point.y - bitmap.getHeight(), paint);
					}
				}

				// Start and end icons use the same bottom-centre anchoring as the text markers.
				Bitmap bitmap = BitmapFactory.decodeResource(MyApplication.getInstance().getResources(), R.drawable.img_marker_start);
				Point point = projection.toScreenLocation(routeMarkers.get(0).marker.getPosition());
				for (Canvas canvas : bitmapCanvas) {
					canvas.drawBitmap(bitmap, point.x - bitmap.getWidth() / 2, point.y - bitmap.getHeight(), paint);
				}

				bitmap = BitmapFactory.decodeResource(MyApplication.getInstance().getResources(), R.drawable.img_marker_end);
				point = projection.toScreenLocation(routeMarkers.get(routeMarkers.size() - 1).marker.getPosition());
				for (Canvas canvas : bitmapCanvas) {
					canvas.drawBitmap(bitmap, point.x - bitmap.getWidth() / 2, point.y - bitmap.getHeight(), paint);
				}

				bitmap.recycle();
			}
		}
	}

	/**
	 * Shared path effects: a dash of 12 px on and 4 px off with phase 1, and 20 px corner
	 * rounding.
	 */
	private PathEffect dottedPathEffect = new DashPathEffect(new float[]{12, 4}, 1);
	private PathEffect cornerPathEffect = new CornerPathEffect(20);

	/**
	 * Midpoint of the two bound corners. For example, (30, 120) and (32, 122) give (31, 121).
	 */
	private void updateCenter(double[] bounds) {
		center = new LatLng((bounds[0] + bounds[2])/2, (bounds[1] + bounds[3])/2);
	}

	/**
	 * Connects the hold-to-talk view to chat playback, the emotion queue and upload. Chat audio is
	 * stopped and emotion auto-play is paused while recording, then auto-play resumes on finish or
	 * cancel.
	 */
	private class VoiceRecordListener implements VoiceRecordView.OnRecordListener {
		@Override
		public void onRecordStart() {
			LogUtil2.debug(TAG, "recordStarted");
			if (chatAdapter != null) {
				chatAdapter.stopPlayback();
			}
			voiceRecordLabel.setText("松开结束");
			emotionPlayer.pauseAuto();
		}

		@Override
		public void onRecordFinish(String audioPath, int audioDuration) {
			LogUtil2.debug(TAG, String.format(Locale.getDefault(), "recordFinished audioPath[%s],audioDuration[%d]",
					audioPath == null ? "null" : audioPath, audioDuration));
			// A null path means nothing was recorded, so nothing is logged or uploaded, but the
			// label and auto-play are still restored.
			if (audioPath != null) {
				// 统计事件
				AnalyticsReporter.logEventId(LivingRoomActivity.this, "runVoiceSend");
				uploadAudio(audioPath, audioDuration);
			}
			voiceRecordLabel.setText("按住说话");
			emotionPlayer.resumeAuto();
		}

		@Override
		public void onRecordCancel() {
			LogUtil2.debug(TAG, "recordCancelled");
			voiceRecordLabel.setText("按住说话");
			emotionPlayer.resumeAuto();
		}

		/**
		 * Reuses one upload handler for the life of the activity. Any exception thrown while
		 * starting the upload is shown as a toast and logged rather than propagated.
		 */
		private void uploadAudio(String localAudioPath, int audioDuration) {
			try {
				if (uploadHandler == null) {
					uploadHandler = new VoiceUploadHandler(LivingRoomActivity.this);
				}
				// The duration is kept on the handler because the upload result message carries
				// only the audio URL. Each new upload overwrites it.
				uploadHandler.audioDuration = audioDuration;
				FileUploadUtil.uploadFile(currentActivity, FileUploadUtil.audioType, localAudioPath, null, uploadHandler);
			} catch (Exception e) {
				showToastMessage("发送失败");
				LogUtil2.error(TAG, String.format("upload audio fail path[%s]", localAudioPath), e);
			}
		}
	}

	/**
	 * Static, with only a weak reference to the activity, so a queued upload result does not keep
	 * a finished activity in memory.
	 */
	private static class VoiceUploadHandler extends Handler {
		private WeakReference<LivingRoomActivity> activityRef;
		private int audioDuration;

		VoiceUploadHandler(LivingRoomActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// Results with no URL in msg.obj, or arriving after the activity has been collected,
			// are dropped.
			LivingRoomActivity activity = activityRef.get();
			if (activity != null && msg.obj != null) {
				String audioUrl = (String) msg.obj;
				activity.livingPresenter.showEmotion(audioUrl, audioDuration);
			}
		}
	}

	/**
	 * Only message 0 is acted on. Every message is reported as handled.
	 */
	private class ChatMessageCallback implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 0) {
				if (chatAdapter != null) {
					chatAdapter.notifyDataSetChanged();
				}
				chatListView.smoothScrollToPosition(chatListView.getCount() - 1);
			}
			return true;
		}
	}

	@Override
	public void onMessageClick(ChatMessage msg) {
		showInputForReply(msg);
	}
	/**
	 * Switches to text input with the keyboard up, then sets the reply target. A null message
	 * means a plain message. A non-null one sets the hint to "回复: " plus its text.
	 */
	private void showInputForReply(ChatMessage msg) {
		showTextInput();
		inputEditText.requestFocus();
		KeyboardUtils.showKeyboard(this, inputEditText);
		ChatView presenter = livingPresenter;
		// Returning to plain mode clears the draft only if a reply target was set, so a plain
		// draft survives repeated calls.
		if (msg == null) {
			inputEditText.setHint("快给跑者鼓励吧...");
			ChatMessage oldMessage = presenter.getReplyMessage();
			if (oldMessage != null) {
				presenter.setReplyMessage(null);
				inputEditText.setText(null);
			}
		} else {
			// The draft is kept only when the same message, compared by messageId, is chosen
			// again. A new target starts with empty text.
			ChatMessage oldMessage = presenter.getReplyMessage();
			// 如果新选中的消息有变更,则清空
			if (oldMessage == null || oldMessage.messageId != msg.messageId) {
				inputEditText.setText(null);
			}

			inputEditText.setHint("回复: " + msg.text);
			presenter.setReplyMessage(msg);
		}
	}

	/**
	 * Appends to any polylines already drawn rather than replacing them, and keeps handles so
	 * drawRouteOnBitmaps can read their points.
	 */
	private void addPolylines(List<PolylineOptions> polylines) {
		if (this.polylines == null) {
			this.polylines = new ArrayList<>();
		}

		Polyline line;
		for (PolylineOptions opt: polylines) {
			line = aMap.addPolyline(opt);
			// z-index 10002 places the track above map overlays with a lower z-index.
			line.setZIndex(10002);
			this.polylines.add(line);
		}
	}

	/**
	 * Builds the expand and collapse animators for the chat spacer height. A smaller spacer means
	 * a taller chat area, so expanding goes from fullHeight down to height. Both share one update
	 * listener. Their end callbacks set the pull button drawable level, 1 expanded and 0
	 * collapsed, which togglePullChatPanel later reads. Calling this again replaces both
	 * animators.
	 */
	private void animateChatPanel(final int height, final int fullHeight) {
		ValueAnimator.AnimatorUpdateListener listener = new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				chatSpaceView.getLayoutParams().height = (int) animation.getAnimatedValue();
				chatSpaceView.requestLayout();
			}
		};

		// AnticipateOvershoot makes the height briefly pass its target before settling over the
		// 600 ms run.
		ValueAnimator anim = ValueAnimator.ofInt(fullHeight, height) // 展开高度聊天区域,应为数值小
				.setDuration(CHAT_PANEL_ANIM_DURATION);
		anim.setInterpolator(new AnticipateOvershootInterpolator());

		anim.addUpdateListener(listener);

		anim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				panelAnimating = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				pullChatPanelButton.getDrawable().setLevel(1);
				panelAnimating = false;
			}
		});
		chatPanelExpandAnimator = anim;

		// Reverse range for collapsing.
		anim = ValueAnimator.ofInt(height, fullHeight) // 收缩高度聊天区域,应为数值大
				.setDuration(CHAT_PANEL_ANIM_DURATION);
		anim.setInterpolator(new AnticipateOvershootInterpolator());
		anim.addUpdateListener(listener);

		anim.addListener(new AnimatorListenerAdapter() {
			@Override public void onAnimationStart(Animator animation) {
				panelAnimating = true;
			}

			@Override public void onAnimationEnd(Animator animation) {
				pullChatPanelButton.getDrawable().setLevel(0);
				panelAnimating = false;
			}
		});
		chatPanelCollapseAnimator = anim;
	}

	/**
	 * Empty or null links are ignored, so a banner tap without a link does nothing.
	 */
	private void openBannerLink(String linkUrl) {
		if (!TextUtils.isEmpty(linkUrl)) {
			WebViewActivity.start(this, linkUrl);
		}
	}

	/**
	 * Binds views, wires listeners, builds the emotion-panel animators and input listener, and
	 * sets up the map. The chat-panel animators wait for the first layout because they need
	 * measured positions.
	 */
	@Override
	protected void initViews(Bundle savedInstanceState) {
		((ImeFrameLayout) findViewById(R.id.ime_root)).setOnSoftKeyboardListener(this);
		paceView = (TextView) findViewById(R.id.tv_pace);
		distanceView = (TextView) findViewById(R.id.tv_distance);
		altitudeView = (TextView) findViewById(R.id.tv_altitude);
		durationView = (TextView) findViewById(R.id.tv_duration);
		altitudeLabelView = (TextView) findViewById(R.id.tv_altitude_label);
		FontUtils.applyTypeface(paceView, distanceView, altitudeView, durationView);

		avatarView = (ImageView) findViewById(R.id.iv_avatar);
		nicknameView = (TextView) findViewById(R.id.tv_nickname);
		enterpriseLogoView = (ImageView) findViewById(R.id.iv_enterprise_logo);

		runDataPanel = findViewById(R.id.run_data_panel);
		anchorView = findViewById(R.id.anchor_view);
		chatSpaceView = (Space) findViewById(R.id.chat_space_view);

		bannerPanel = (FrameLayout) findViewById(R.id.fl_banner_panel);
		bannerImage = (ImageView) findViewById(R.id.iv_banner);
		bannerCloseButton = (ImageView) findViewById(R.id.btn_banner_close);

		pullChatPanelButton = (ImageView) findViewById(R.id.btn_pull_chat_panel);
		chatListView = (ListView) findViewById(R.id.lv_chat_list);

		toggleInputButton = (ImageView) findViewById(R.id.btn_toggle_input);
		inputEditText = (EditText) findViewById(R.id.et_words);
		voiceRecordView = (VoiceRecordView) findViewById(R.id.btn_voice_record);
		voiceRecordLabel = (TextView) findViewById(R.id.tv_voice_record_label);

		toggleEmotionsButton = (ImageView) findViewById(R.id.btn_toggle_emotions);
		emotionsPanel = (LinearLayout) findViewById(R.id.ll_emotions_panel);
		imeMaskLayer = findViewById(R.id.ime_mask_layer);

		bigEmotionPanel = findViewById(R.id.fl_big_emotion_panel);
		bigEmotionImage = (ImageView) findViewById(R.id.iv_big_emotion);

		mapView = (TextureMapView)findViewById(R.id.map_view);
		mapFakeView = (ImageView)findViewById(R.id.map_fake_view);
		mapLoadingView = findViewById(R.id.map_loading_view);
		firstEmoteTip = findViewById(R.id.iv_first_emote_tip);

		// The four emotion buttons route through onClick, which sends emotion numbers 1 to 4.
		findViewById(R.id.btn_emotion_1).setOnClickListener(this);
		findViewById(R.id.btn_emotion_2).setOnClickListener(this);
		findViewById(R.id.btn_emotion_3).setOnClickListener(this);
		findViewById(R.id.btn_emotion_4).setOnClickListener(this);

		voiceRecordView.setOnRecordListener(new VoiceRecordListener());

		bigEmotionPanel.setOnClickListener(this);

		findViewById(R.id.btn_back).setOnClickListener(this);
		pullChatPanelButton.setOnClickListener(this);
		toggleInputButton.setOnClickListener(this);
		toggleEmotionsButton.setOnClickListener(this);
		imeMaskLayer.setOnClickListener(this);

		// TextureMapView must receive the activity's onCreate state before getMap is used in
		// initMap.
		mapView.onCreate(savedInstanceState);

		// Runs once, right after the first layout, when view positions are known. The listener
		// removes itself so later frames don't re-measure.
		anchorView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				anchorView.getViewTreeObserver().removeOnPreDrawListener(this);
				Point p = ViewUtil.getViewLocation(runDataPanel);
				runDataBottom = p.y + runDataPanel.getHeight();

				p = ViewUtil.getViewLocation(anchorView);
				anchorBottom = p.y + anchorView.getHeight();

				// With the banner visible, the collapsed spacer stops at the anchor's top (p.y) to
				// leave room for the banner. Otherwise it stops at the anchor's bottom.
				if (bannerPanel.getVisibility() == View.VISIBLE) {
					animateChatPanel(runDataBottom, p.y);
					chatSpaceView.getLayoutParams().height = p.y;
				} else {
					animateChatPanel(runDataBottom, anchorBottom);
					chatSpaceView.getLayoutParams().height = anchorBottom;
				}
				chatSpaceView.requestLayout();
				// Returning false cancels this draw pass, so the first visible frame already uses
				// the new spacer height.
				return false;
			}
		});
		setupEmotionPanel();
		setupInputListener();
		emotionPlayer = new EmotionPlayer();
		initMap();
	}

	/**
	 * On the IME send action, trimmed non-empty text is handed to the presenter, the field and
	 * hint are reset and the keyboard is hidden. Blank input is consumed without sending.
	 */
	private void setupInputListener() {
		inputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
				if (i == EditorInfo.IME_ACTION_SEND) {
					String input = inputEditText.getText().toString().trim();
					if (!TextUtils.isEmpty(input)) {
						inputEditText.setText(null);
						inputEditText.setHint("快给跑者鼓励吧...");
						livingPresenter.setInputText(input);
						KeyboardUtils.hideKeyboard(LivingRoomActivity.this);
					}
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Builds the show and hide animators for the emotions panel height (0 up to the
	 * living_emotion_panel_height dimension over 300 ms) and keeps emotionPanelState in step with
	 * them.
	 */
	private void setupEmotionPanel() {
		final int fullEmotionsPanelHeight = getResources().getDimensionPixelSize(R.dimen.living_emotion_panel_height);
		DecelerateInterpolator interpolator = new DecelerateInterpolator();

		ValueAnimator.AnimatorUpdateListener anim = new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				emotionsPanel.getLayoutParams().height = (int) animation.getAnimatedValue();
				emotionsPanel.requestLayout();
			}
		};
		ValueAnimator animator = ValueAnimator.ofInt(0, fullEmotionsPanelHeight)
								.setDuration(ANIM_DURATION);
		animator.setInterpolator(interpolator);
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				// The panel is made visible at the start of the show, so it is on screen while it
				// grows.
				emotionPanelState = 2;
				emotionsPanel.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				emotionPanelState = 1;
				toggleEmotionsButton.setImageLevel(1);
			}
		});
		animator.addUpdateListener(anim);
		emotionPanelShowAnimator = animator;

		animator = ValueAnimator.ofInt(fullEmotionsPanelHeight, 0)
				.setDuration(ANIM_DURATION);
		animator.setInterpolator(interpolator);
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				emotionPanelState = 2;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				emotionPanelState = 0;
				emotionsPanel.setVisibility(View.VISIBLE);
				toggleEmotionsButton.setImageLevel(0);
			}
		});
		animator.addUpdateListener(anim);
		emotionPanelHideAnimator = animator;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_living_room;
	}

	@Override
	protected void initTitleBar() {
	}

	/**
	 * Single dispatcher for every view that registered the activity as its click listener, chosen
	 * by view id.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_back) {
			finish();
		} else if (id == R.id.iv_banner) {
			openBannerLink((String) v.getTag());
		} else if (id == R.id.btn_banner_close) {
			closeBanner();
		} else if (id == R.id.btn_pull_chat_panel) {
			togglePullChatPanel();
		} else if (id == R.id.btn_toggle_input) {
			toggleInputMode();
		} else if (id == R.id.btn_toggle_emotions) {
			onEmotionToggleClick();
		} else if (id == R.id.ime_mask_layer) {
			onImeMaskClick();
		} else if (id == R.id.fl_big_emotion_panel) {
			emotionPlayer.clearAndStop();
		} else if (id == R.id.btn_emotion_1) {
			livingPresenter.sendEmotion(1);
		} else if (id == R.id.btn_emotion_2) {
			livingPresenter.sendEmotion(2);
		} else if (id == R.id.btn_emotion_3) {
			livingPresenter.sendEmotion(3);
		} else if (id == R.id.btn_emotion_4) {
			livingPresenter.sendEmotion(4);
		}
	}

	/**
	 * Tapping the mask behind the keyboard hides it. With an empty draft, any reply target is also
	 * dropped and the hint reset.
	 */
	private void onImeMaskClick() {
		KeyboardUtils.hideKeyboard(this);
		if (inputEditText.getText().length() == 0) {
			inputEditText.setHint("快给跑者鼓励吧...");
			livingPresenter.setReplyMessage(null);
		}
	}

	/**
	 * Clicks while the panel is animating (state 2) change nothing on the panel, but the presenter
	 * is still notified.
	 */
	private void onEmotionToggleClick() {
		if (emotionPanelState == 1) {
			hideEmotionPanel();
		} else if (emotionPanelState == 0) {
			showEmotionPanel();
		}
		livingPresenter.onEmotionPanelToggled();
	}

	@Override
	protected LifecycleListener getPresenter() {
		return livingPresenter;
	}

	/**
	 * Drawable level 0 means the voice recorder is showing, so a tap switches to text, and level 1
	 * switches back.
	 */
	private void toggleInputMode() {
		boolean voiceMode = toggleInputButton.getDrawable().getLevel() == 0;
		if (voiceMode) {
			showTextInput();
		} else {
			showVoiceInput();
		}

	}

	/**
	 * Slides the banner off to the left, then hides it and rebuilds the chat animators so the
	 * collapsed spacer reaches the anchor bottom again, filling the banner's space.
	 */
	private void closeBanner() {
		// Detaching the close listener first stops a second tap from starting the slide again.
		bannerCloseButton.setOnClickListener(null);
		bannerPanel.animate()
				.translationX(-bannerPanel.getWidth())
				.setInterpolator(new AnticipateOvershootInterpolator())
				.setDuration(400)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						bannerPanel.setVisibility(View.GONE);
						animateChatPanel(runDataBottom, anchorBottom);
						chatSpaceView.getLayoutParams().height = anchorBottom;
						chatSpaceView.requestLayout();
					}
				})
				.start();
	}

	/**
	 * Level 0 on the pull button means collapsed, so the tap expands. Otherwise it collapses.
	 */
	private void togglePullChatPanel() {
		boolean expand = pullChatPanelButton.getDrawable().getLevel() == 0;
		if (expand) {
			chatPanelExpandAnimator.start();
		} else {
			chatPanelCollapseAnimator.start();
		}
	}

	/**
	 * Expands only from the fully collapsed state with no animation running, so repeated keyboard
	 * events don't restart the animator.
	 */
	private void autoExpandChatPanel() {
		boolean canExpand = pullChatPanelButton.getDrawable().getLevel() == 0 && !panelAnimating;
		if (canExpand) {
			chatPanelExpandAnimator.start();
		}
	}

	@Override
	public void refreshData() {
		DialogUtil.dismissProgress();
	}

	/**
	 * Despite its name, this shows the banner: it loads the image, stores the link in the image
	 * tag for onClick, and enables the close button.
	 */
	@Override
	public void showToast(String bannerUrl, String linkUrl) {
		LogUtil2.debug(TAG, "setBannerInfo() called " + "with: bannerUrl = [" + bannerUrl + "], linkUrl = [" + linkUrl + "]");
		// 显示
		bannerPanel.setVisibility(View.VISIBLE);
		// 图片
		MyApplication.displayWithDefaults(bannerUrl, bannerImage);
		// 图片的回调
		bannerImage.setOnClickListener(this);
		bannerImage.setTag(linkUrl);

		bannerCloseButton.setOnClickListener(this);

		// Before the first layout runs, the pre-draw listener handles banner spacing itself by
		// checking banner visibility.
		if (runDataBottom > 0) {
			// anchorBottom minus the anchor's height is the anchor's top, the same collapsed
			// height the pre-draw listener uses when the banner is visible.
			int chatEmptyHolderHeight = anchorBottom - anchorView.getHeight(); // 给Banner留出足够空间

			animateChatPanel(runDataBottom, chatEmptyHolderHeight);

			// The spacer is resized now only when collapsed and idle. When expanded, the new
			// collapse animator applies the banner height the next time the panel collapses.
			boolean panelExpanding = pullChatPanelButton.getDrawable().getLevel() == 0;
			if (panelExpanding && !panelAnimating) {
				chatSpaceView.getLayoutParams().height = chatEmptyHolderHeight;
				chatSpaceView.requestLayout();
			}
		}
	}

	/**
	 * The user id, nickname and avatar are kept so the chat adapter, created later in showMembers,
	 * can tell the runner's messages apart.
	 */
	@Override
	public void showRecordMessage(long userId, String nickname, String avatarUrl) {
		this.userId = userId;
		this.nickname = nickname;
		this.avatarUrl = avatarUrl;
		MyApplication.displayThumbnail(avatarUrl, avatarView);
		nicknameView.setText(nickname);
	}

	/**
	 * An empty URL hides the logo view. Otherwise the image is loaded with memory and disk caching
	 * and without clearing the view first.
	 */
	@Override
	public void showTitle(String enterpriseLogoUrl) {
		LogUtil2.debug(TAG, "setEnterpriseLogo() called with: enterpriseLogoUrl = [" + enterpriseLogoUrl + "]");
		if (TextUtils.isEmpty(enterpriseLogoUrl)) {
			enterpriseLogoView.setVisibility(View.GONE);
		} else {
			enterpriseLogoView.setVisibility(View.VISIBLE);
			com.nostra13.universalimageloader.core.DisplayImageOptions options = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).resetViewBeforeLoading(false).showImageOnLoading(0).showImageOnFail(0).showImageForEmptyUri(0).build();
			MyApplication.displayImage(enterpriseLogoUrl, enterpriseLogoView, options);
		}
	}

	@Override
	public void showShareInfo(String pace, String distance, String altitude, String duration) {
		paceView.setText(pace);
		distanceView.setText(distance);
		altitudeView.setText(altitude);
		durationView.setText(duration);
		altitudeLabelView.setText("海拔");
	}

	/**
	 * Each incoming emotion message goes to the player queue and plays at once if auto-play is on.
	 */
	@Override
	public void showMember(LiveMessageBean msg) {
		emotionPlayer.enqueue(msg);
	}

	@Override
	public void showError(String error) {
		altitudeView.setText(error);
		altitudeLabelView.setText("攀升");
	}

	/**
	 * The adapter is created lazily on the first batch, using the runner identity set by
	 * showRecordMessage. Later batches are appended, then the list scrolls to the last row.
	 */
	@Override
	public void showMembers(List<LiveMessageBean> messages) {
		if (chatAdapter == null) {
			if (playerHelper == null) {
				playerHelper = new MediaPlayUtil();
			}

			chatAdapter = new ChatAdapter(this, playerHelper, livingId, userId, nickname, avatarUrl, this);
			chatListView.setAdapter(chatAdapter);
		}

		chatAdapter.addMessages(messages);
		if (chatAdapter != null) {
			chatAdapter.notifyDataSetChanged();
		}
		chatListView.smoothScrollToPosition(chatListView.getCount() - 1);
	}

	/**
	 * Only a true argument acts. It removes the placeholder map image for good, and later calls
	 * find it null and skip.
	 */
	@Override
	public void setLoading(boolean loading) {
		if (!loading) {
			return;
		}

		if (mapFakeView != null) {
			ViewUtil.removeFromParent(mapFakeView); // 地图可见
			mapFakeView = null;
		}
	}

	/**
	 * Clears the runner's live marker, then draws the track. Lines and markers must be added
	 * before animateMapToViewport, because its camera callback paints them onto the placeholder
	 * bitmap.
	 */
	@Override
	public void drawTrack(double[] bounds, List<PolylineOptions> polylines, List<KmMarker> kmMarkers, int step) {
		// 先清除跑者当前的Marker
		removeCurrentLocationMarker();

		// Null bounds or no polylines leave the map untouched apart from the cleared marker.
		if(bounds != null && polylines != null && polylines.size() > 0) {
			// 更新中点
			updateCenter(bounds);
			//添加路线
			addPolylines(polylines);

			//添加Marker
			addRouteMarkers(kmMarkers, step);

			//地图中心化
			animateMapToViewport(bounds);
		}
	}

	/**
	 * Centres the camera on the runner at zoom 18. The location marker is created on the first
	 * call and only moved after that.
	 */
	@Override
	public void showRoomInfo(GeoWayPoint value) {
		LatLng latLng = new LatLng(value.latitude, value.longitude);

		CameraUpdate location = CameraUpdateFactory.newCameraPosition(
				new CameraPosition.Builder().target(latLng).zoom(18).build());
		aMap.animateCamera(location);

		if(currentLocationMarker == null) {
			currentLocationMarker = aMap.addMarker(new MarkerOptions().
					icon(BitmapDescriptorFactory.fromResource(R.drawable.img_current_location)));
		}
		currentLocationMarker.setPosition(latLng);
	}

	/**
	 * Places the first-emotion tip horizontally centred on the emotions button's left edge, with
	 * its top aligned to the button's top (the two half-height terms cancel), then shows it.
	 */
	@Override
	public void dismissDialog() {
		Point p = ViewUtil.getViewLocation(toggleEmotionsButton);
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) firstEmoteTip.getLayoutParams();
		lp.leftMargin = p.x - firstEmoteTip.getWidth()/2;
		lp.topMargin = p.y + firstEmoteTip.getHeight()/2 - firstEmoteTip.getHeight()/2;
		firstEmoteTip.requestLayout();
		firstEmoteTip.setVisibility(View.VISIBLE);
	}

	@Override
	public void refresh() {
		firstEmoteTip.setVisibility(View.GONE);
	}

	/**
	 * While typing, the pull button is disabled and the chat panel is forced open. A mask layer
	 * catches taps outside the keyboard, and emotion playback pauses so it doesn't cover the chat.
	 */
	@Override
	public void onKeyboardShown(int keyboardSize, int decorHeight) {
		pullChatPanelButton.setClickable(false);
		autoExpandChatPanel();
		hideEmotionPanel();
		chatListView.smoothScrollToPosition(chatListView.getCount() - 1);
		imeMaskLayer.setVisibility(View.VISIBLE);
		emotionPlayer.pauseAuto();
	}

	/**
	 * Undoes the keyboard-shown state. resumeAuto also starts any emotions queued while typing.
	 */
	@Override
	public void onKeyboardHidden(int keyboardSize, int decorHeight) {
		pullChatPanelButton.setClickable(true);
		imeMaskLayer.setVisibility(View.GONE);
		emotionPlayer.resumeAuto();
	}

	@Override
	public void onRetry() {
		DialogUtil.showProgress(this);
	}

	/**
	 * Every key and touch event is swallowed while a panel animation runs, so no click can start a
	 * competing animator or read a drawable level mid-change.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (panelAnimating || emotionPanelState == 2) {
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (panelAnimating || emotionPanelState == 2) {
			return true;
		}
		return super.dispatchTouchEvent(event);
	}

	/**
	 * Plays queued emotion messages one by one on a full-screen panel. The cycle is IDLE, then
	 * SHOWING (fade in), then SHOWED (frames and sound play, one message after another), then
	 * HIDING (fade out), then IDLE. After hiding, it checks the queue again.
	 */
	private class EmotionPlayer {
		private Queue<LiveMessageBean> pendingEmotions = new LinkedList<>();
		private static final int IDLE = 0;
		private static final int SHOWING = 1;
		private static final int SHOWED = 2;
		private static final int HIDING = 3;

		/**
		 * Only IDLE allows a new show to start, which keeps the panel animations from overlapping.
		 */
		private int playState = IDLE;

		private boolean autoPlay = true;
		private AudioManager audioManager;
		private MediaPlayer mediaPlayer;

		/**
		 * Empties the queue and stops any sound playing now. If the panel is fully shown, it
		 * starts hiding.
		 */
		void clearAndStop() {
			pendingEmotions.clear();
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
				if (audioManager != null) {
					audioManager.abandonAudioFocus(null);
				}
			}
			if(playState == SHOWED){
				endShow();
			}
		}

		/**
		 * With auto-play paused, messages only queue until resumeAuto.
		 */
		void enqueue(LiveMessageBean message) {
			pendingEmotions.offer(message);
			if (autoPlay) {
				tryStartNext();
			}
		}

		void pauseAuto() {
			autoPlay = false;
			if (playState == SHOWED) {
				endShow();
			}
		}

		void resumeAuto() {
			autoPlay = true;
			tryStartNext();
		}

		/**
		 * Starts a show only from IDLE with something queued. Calls made during another state are
		 * no-ops, and endShow calls this again once it reaches IDLE.
		 */
		private void tryStartNext() {
			if (!pendingEmotions.isEmpty() && playState == IDLE) {
				startShow();
			}
		}

		/**
		 * The panel animates to full opacity and scale. Once that ends, the state becomes SHOWED
		 * and the first queued message plays.
		 */
		private void startShow() {
			// 状态标记
			playState = SHOWING;
			// 显示面板
			bigEmotionPanel.setVisibility(View.VISIBLE);
			bigEmotionPanel.animate()
					.alpha(1)
					.scaleX(1)
					.scaleY(1)
					.setDuration(ANIM_DURATION)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							playState = SHOWED;
							playNext();
						}
					});
		}

		/**
		 * Fades the panel out while scaling it to 1.2, then marks it IDLE and rechecks the queue.
		 */
		private void endShow() {
			playState = HIDING;
			bigEmotionPanel.animate() // 隐藏面板
					.alpha(0)
					.scaleX(1.2f)
					.scaleY(1.2f)
					.setDuration(ANIM_DURATION)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							bigEmotionPanel.setVisibility(View.GONE);
							playState = IDLE;
							tryStartNext();
						}
					})
					.start();
		}

		/**
		 * Plays the next queued message, or starts hiding when the queue is empty. Each play
		 * schedules this again, so a burst of messages runs in one show.
		 */
		private void playNext() {
			LiveMessageBean emotion = pendingEmotions.poll();
			if (emotion != null) {
				playEmotionAnimation(emotion);
			} else {
				endShow();
			}
		}

		/**
		 * Requests transient, duck-allowed focus on the music stream with no focus listener. The
		 * audio manager is created once and reused for abandoning focus.
		 */
		private int requestAudioFocus() {
			if (audioManager == null) {
				audioManager = (AudioManager) MyApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
			}
			return audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
		}

		/**
		 * The frame count of the chosen drawable sets the timing. With 10 frames of 80 ms (800 ms
		 * total), the image is cleared at 900 ms and playNext runs at 1100 ms. An unparsable
		 * emotion number falls back to 1.
		 */
		private void playEmotionAnimation(LiveMessageBean emotion) {
			// content type 4 is an emotion sent by the runner
			boolean runnerEmotion = emotion.contentType == 4;

			bigEmotionPanel.setVisibility(View.VISIBLE);
			AnimationDrawable anim = runnerEmotion
					? EmotionResources.getRunnerEmotionDrawable(FormatUtils.parseIntOr(emotion.emotionURL, 1))
					: EmotionResources.getWatcherEmotionDrawable(FormatUtils.parseIntOr(emotion.content, 1));

			bigEmotionImage.setImageDrawable(anim);
			anim.setOneShot(true);
			// Summed per-frame durations give the one-shot animation's total running time.
			long totalDuration = 0;
			for (int i = 0;i < anim.getNumberOfFrames(); i++) {
				totalDuration += anim.getDuration(i);
			}
			anim.start();

			long additionalDuration = 100;

			// Clearing the drawable 100 ms after the last frame leaves the panel empty until the
			// next message or the fade-out.
			bigEmotionImage.postDelayed(new Runnable() {
				@Override
				public void run() {
					bigEmotionImage.setImageDrawable(null);
				}
			}, totalDuration + additionalDuration);

			// The 300 ms margin after the animation gives the cleared panel a short gap before the
			// next emotion.
			bigEmotionImage.postDelayed(new Runnable() {
				@Override public void run() {
					playNext();
				}
			}, totalDuration + ANIM_DURATION);

			playSound(runnerEmotion, runnerEmotion ? FormatUtils.parseIntOr(emotion.emotionURL, 1)
												: FormatUtils.parseIntOr(emotion.content, 1));
		}

		/**
		 * Sound plays only in normal ringer mode and only when a raw resource exists for the
		 * emotion. A clip already playing is stopped and released first, so only one plays at a
		 * time. Any exception is ignored and the animation continues.
		 */
		private void playSound(boolean runnerEmotion, int imageSrc) {
			Context context = LivingRoomActivity.this;
			AudioManager audiomanage = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			int ringerMode = audiomanage.getRingerMode();
			LogUtil2.debug(TAG, "ring mode = " + ringerMode);
			try {
				if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
					int resId = runnerEmotion ?  EmotionResources.getRunnerResId(imageSrc)
							: EmotionResources.getCheersResId(imageSrc);
					LogUtil2.debug(TAG, "[resId] = " + resId);
					if (resId > 0) {
						if (mediaPlayer != null && mediaPlayer.isPlaying()) {
							mediaPlayer.stop();
							mediaPlayer.release();
							mediaPlayer = null;
							if (audioManager != null) {
								audioManager.abandonAudioFocus(null);
							}
						}
						if (mediaPlayer == null) {
							mediaPlayer = MediaPlayer.create(currentActivity, resId);
						}
						// When the clip completes, the player is released and focus is abandoned,
						// leaving mediaPlayer null for the next clip.
						mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								mediaPlayer.release();
								mediaPlayer = null;
								if (audioManager != null) {
									audioManager.abandonAudioFocus(null);
								}
							}
						});
						requestAudioFocus();
						mediaPlayer.start();
					}
				}
			} catch (Exception e) {
			}
		}

		void release() {
		}

	}

	/**
	 * The map view needs each activity lifecycle call forwarded to it. Chat voice playback is also
	 * stopped when the activity pauses.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (mapView != null) {
			mapView.onPause();
		}

		if (playerHelper != null) {
			playerHelper.stop();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mapView != null) {
			mapView.onResume();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
		super.onSaveInstanceState(outState, outPersistentState);
		if (mapView != null) {
			mapView.onSaveInstanceState(outState);
		}
	}

	/**
	 * Clears both handlers' queues so no pending chat refresh or upload result reaches the
	 * destroyed activity, and hides the keyboard.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mapView != null) {
			mapView.onDestroy();
		}
		if (playerHelper != null) {
			playerHelper.release();
			playerHelper = null;
		}
		messageHandler.removeCallbacksAndMessages(null);
		messageHandler = null;
		if (uploadHandler != null) {
			uploadHandler.removeCallbacksAndMessages(null);
			uploadHandler = null;
		}
		emotionPlayer.release();
		KeyboardUtils.hideKeyboard(this);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (mapView != null) {
			mapView.onLowMemory();
		}
	}


	/**
	 * The map is display-only: all gestures, the compass and zoom controls are off. When the map
	 * finishes loading, the presenter is given the living id, and the loading cover fades out over
	 * 500 ms and is removed.
	 */
	private void initMap() {
		aMap = mapView.getMap();
		MapStyleUtil.applyCustomStyle(this, aMap);
		mapLoadingView = findViewById(R.id.map_loading_view);
		UiSettings uiSettings = aMap.getUiSettings();
		uiSettings.setCompassEnabled(false);
		uiSettings.setAllGesturesEnabled(false);
		uiSettings.setZoomControlsEnabled(false);
		aMap.setMapType(AMap.MAP_TYPE_NORMAL);
		aMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
			@Override
			public void onMapLoaded() {
				livingPresenter.showToast(livingId);
				mapLoadingView.animate().alpha(0).setDuration(500).setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						ViewUtil.removeFromParent(mapLoadingView);
						mapLoadingView = null;
					}
				}).start();
			}
		});
	}

	private void removeCurrentLocationMarker() {
		if(currentLocationMarker != null) {
			currentLocationMarker.remove();
			currentLocationMarker = null;
		}
	}

	/**
	 * Acts only from the fully shown state, so calling it while hidden or animating does nothing.
	 */
	private void hideEmotionPanel() {
		if(emotionPanelState == 1) { // showed state
			emotionPanelHideAnimator.start();
		}
	}

	/**
	 * Acts only from the fully hidden state.
	 */
	private void showEmotionPanel() {
		if(emotionPanelState == 0) { // hidden state
			emotionPanelShowAnimator.start();
		}
	}

	/**
	 * Switches the input to the text field, with the drawable at level 1, and raises the keyboard.
	 * The emotions panel is closed first so it doesn't compete with the keyboard for space.
	 */
	private void showTextInput() {
		hideEmotionPanel();
		toggleInputButton.getDrawable().setLevel(1);
		inputEditText.setVisibility(View.VISIBLE);
		voiceRecordView.setVisibility(View.GONE);
		inputEditText.requestFocus();
		KeyboardUtils.showKeyboard(this, inputEditText);
	}

	/**
	 * Switches the input to hold-to-talk, with the drawable at level 0, and hides the keyboard and
	 * emotions panel.
	 */
	private void showVoiceInput() {
		hideEmotionPanel();
		toggleInputButton.getDrawable().setLevel(0);
		inputEditText.setVisibility(View.GONE);
		voiceRecordView.setVisibility(View.VISIBLE);
		KeyboardUtils.hideKeyboard(this);
	}
}
