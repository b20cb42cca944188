/*
 * Runs a camera QR scanner and routes each decoded text to a profile lookup, a watch login
 * confirmation, an in-app web page or an error message. The camera opens on resume: at once when
 * the preview surface already exists, or later from surfaceCreated. initCamera then creates a
 * CaptureActivityHandler for decoding, and handleDecode takes each decoded Result. onPause quits
 * that handler, clears it and closes the camera, so the next resume builds a new one. The
 * hasSurface flag carries the surface state between these callbacks, and each decoded result also
 * triggers a beep and a short vibration.
 */
package cn.evvinix.run.app.contact.ui;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.common.ui.WebViewActivity;
import cn.evvinix.run.message.QueryUserRequest;
import cn.evvinix.run.message.QueryUserResponse;
import cn.evvinix.run.message.WatchLoginConfirmRequest;
import cn.evvinix.run.message.WatchLoginConfirmResponse;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.platform.AnalyticsReporter;
import cn.evvinix.run.utils.FeatureFlags;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.UrlMatcher;
import cn.evvinix.run.zxing.camera.CameraManager;
import cn.evvinix.run.zxing.decoding.CaptureActivityHandler;
import cn.evvinix.run.zxing.decoding.InactivityTimer;
import cn.evvinix.run.zxing.view.ViewfinderView;

import com.google.zxing.Result;

import java.io.IOException;
import java.util.Vector;

public class ScanCodeActivity extends BaseActivity implements SurfaceHolder.Callback
{

	/**
	 * Null while paused; initCamera creates one only when this is null, so onPause must clear it
	 * before a new one can start.
	 */
	private CaptureActivityHandler cameraHandler;
	private ViewfinderView viewfinderView;
	/**
	 * True between surfaceCreated and surfaceDestroyed; lets resumeScanning open the camera
	 * directly instead of waiting for the surface callback.
	 */
	private boolean hasSurface;
	/**
	 * Both are reset to null on every resume and passed as they are to the CaptureActivityHandler.
	 */
	private Vector<com.google.zxing.BarcodeFormat> decodeFormats;
	private String characterSet;
	private InactivityTimer inactivityTimer;
	private MediaPlayer mediaPlayer;
	/**
	 * playBeep follows the ringer mode checked on each resume; vibrate is set true on every
	 * resume.
	 */
	private boolean playBeep;
	private boolean vibrate;
	SurfaceView previewView;

	private TextView statusView;



	@Override
	protected int getLayoutId()
	{
		return R.layout.activity_capture;
	}

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		// The CameraManager singleton is set up here before initCamera uses CameraManager.get().
		CameraManager.init(getApplication());

		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
		previewView = (SurfaceView) findViewById(R.id.preview_view);


		hasSurface = false;
		inactivityTimer = new InactivityTimer(this);
		statusView=(TextView) findViewById(R.id.tv_info);
		// Tapping the info text is handled in onClick, which opens MyCodeActivity.
		statusView.setOnClickListener(this);
	}

	@Override
	protected void initTitleBar()
	{
		titleBar.setLeftViewAsBack(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		titleBar.setTitle("扫一扫");
	}

	@Override
	protected void initData() {

	}

	public ViewfinderView getViewfinderView()
	{
		return viewfinderView;
	}

	public Handler getHandler()
	{
		return cameraHandler;
	}

	public void drawViewfinder()
	{
		viewfinderView.drawViewfinder();
	}

	public void handleDecode(Result rawResult, Bitmap barcode)
	{
		// The inactivity timer is told of activity before the result is handled; an empty text
		// gets only the beep and vibration and leaves the screen open.
		inactivityTimer.onActivity();
		playBeepAndVibrate();

		String resultString = rawResult.getText();
		if (!TextUtils.isEmpty(resultString))
		{
			if(LogUtil2.isDebugEnabled()){
				LogUtil2.error("ScanCodeActivity", "[scan result] = "+resultString);
				LogUtil2.error("ScanCodeActivity", "start with prefix = "+resultString.startsWith(FeatureFlags.enabled?"http://www.app.example/html/user.jsp?id=":"http://dist.app.example/html/user.jsp?id="));
			}
			// The profile link prefix depends on FeatureFlags.enabled; other codes fall through to
			// the watch-login prefix, then any http or https URL, and finally the error toast.
			if (resultString.startsWith(FeatureFlags.enabled?"http://www.app.example/html/user.jsp?id=":"http://dist.app.example/html/user.jsp?id=")) {
				// Example: "...user.jsp?id=123" passes "123", because the first '=' is the one
				// inside the prefix.
				try {
					// the user id follows the '=' of the profile link
					getUserInfo2(resultString.substring(resultString.indexOf("=") + 1));
					AnalyticsReporter.logEventId(this, "contactQRCodeScanSuccess");
				} catch (Exception e) {
					if(LogUtil2.isErrorEnabled()){
						LogUtil2.error("ScanCodeActivity", "scan error", e);
					}
					showToastMessage("未识别的用户二维码");
					finish();
				}
			} else if (resultString.startsWith("runagainwatchlogin")) {
				// The whole scanned text is sent as the watch login payload.
				loginWatch(resultString);
			}else if (isHttpUrl(resultString)) {
				LogUtil2.debug("ScanCodeActivity", "open url");

				// Any other http or https URL opens in WebViewActivity, and the scanner closes.
				Intent intent = new Intent(this,WebViewActivity.class);
				intent.putExtra("url", resultString);
				startActivity(intent);
				finish();
			}else {
				showToastMessage("未识别的用户二维码");
				finish();
			}
			// A profile or watch-login code ends the scan screen once its reply has arrived, so
			// the pending request is not dropped with this activity.
		}
	}

	private void loginWatch(String url) {
		LogUtil2.debug("ScanCodeActivity", "loginWatch: ");
		WatchLoginConfirmRequest request = new WatchLoginConfirmRequest(url);
		// A timeout does nothing here, so the scanner stays open; a reply always closes it, with a
		// success toast for error code 0 or the server message when one is present.
		request.setListener(new TimeoutListener<WatchLoginConfirmResponse>("ScanCodeActivity") {
			@Override
			public void onTimeout() {

			}

			@Override
			public void onResponse(WatchLoginConfirmResponse response) {
				LogUtil2.debug("ScanCodeActivity", "handleMessage: " + response.getType());

				if(response.getErrCode() == 0){
					showToastMessage("登录成功");
				}else {
					if(!TextUtils.isEmpty(response.getMsg())){
						showToastMessage(response.getMsg());
					}
				}
				finish();
			}
		});

		unregisterEvent(request);

	}



	@Override
	public void onClick(View v) {
		// Opening MyCodeActivity from the info text logs two analytics events and closes the
		// scanner.
		switch (v.getId()) {
			case R.id.tv_info:
				AnalyticsReporter.reportOp309();
				AnalyticsReporter.logEventId(this, "contactMyCard");
				startActivity(new Intent(this,MyCodeActivity.class));
				finish();

				break;
		}
	}

	private void getUserInfo2(String data)
	{
		LogUtil2.debug("ScanCodeActivity","getUserInfo() called with: id = ["  + data + "]");

		QueryUserRequest request = new QueryUserRequest(-1L, data);
		// A timeout shows the error toast and closes; a reply opens ProfileActivity with the
		// returned user id only for error code 0, and closes the scanner either way.
		request.setListener(new TimeoutListener<QueryUserResponse>("ScanCodeActivity") {
			@Override
			public void onTimeout() {
				showToastMessage("未识别的用户二维码");
				finish();
			}

			@Override
			public void onResponse(QueryUserResponse response) {
				if (response.getErrCode() == 0) {
					long userId = response.getUserInfo().userid;
					Intent intent = new Intent(ScanCodeActivity.this, ProfileActivity.class);
					intent.putExtra("intent_uid", userId);
					startActivity(intent);
				}
				finish();
			}
		});

		unregisterEvent(request);
	}

	/**
	 * The scheme check is delegated to a UrlMatcher limited to http and https.
	 */
	private boolean isHttpUrl(String url) {
		String[] schemes = new String[]{"http","https"};
		UrlMatcher urlMatcher = new UrlMatcher(schemes);
		return urlMatcher.matches(url);
	}

	@Override
	protected void onDestroy()
	{
		inactivityTimer.shutdown();
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Clearing the handler lets initCamera build a new one on the next resume; closing the
		// camera frees it while paused.
		if (cameraHandler != null)
		{
			cameraHandler.quit();
			cameraHandler = null;
		}
		CameraManager.get().closeCamera();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		resumeScanning();
	}

	private void resumeScanning()
	{

		SurfaceHolder surfaceHolder = previewView.getHolder();
		// Without a surface, registering the callback defers opening the camera to surfaceCreated.
		if (hasSurface)
		{
			initCamera(surfaceHolder);
		}
		else
		{
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		decodeFormats = null;
		characterSet = null;

		// only beep when the ringer is in normal mode
		playBeep = true;
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)
		{
			playBeep = false;
		}

		// initBeep builds a player only when beeping is allowed and none exists yet, so one player
		// is kept across resumes.
		initBeep();
		vibrate = true;
	}


	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		// The flag stops a second camera init if the surface is reported as created again.
		if (!hasSurface)
		{
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// Clearing the flag makes the next resume register for the surface callback instead of
		// opening the camera at once.
		hasSurface = false;
	}

	private void initCamera(SurfaceHolder surfaceHolder)
	{
		LogUtil2.debug("ScanCodeActivity","init camera");
		try
		{
			// If opening fails with an IOException or a RuntimeException, the method returns
			// without creating a handler, so no decoding runs until a later resume.
			CameraManager.get().openCamera( surfaceHolder);
		}
		catch (IOException ioe)
		{
			return;
		}
		catch (RuntimeException e)
		{
			return;
		}
		if (cameraHandler == null)
		{
			cameraHandler = new CaptureActivityHandler(this, decodeFormats, characterSet);
		}

	}

	private void initBeep()
	{
		if (playBeep && mediaPlayer == null)
		{
			// The hardware volume keys then adjust the music stream, which the beep also plays on.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);

			AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
			try
			{
				mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
				file.close();
				// Beep volume is fixed at 10% of the stream volume on both channels.
				mediaPlayer.setVolume(0.10f, 0.10f);
				mediaPlayer.prepare();
			}
			catch (IOException e)
			{
				// On a load failure the player is dropped, so scans stay silent but still vibrate.
				mediaPlayer = null;
			}
		}
	}

	/**
	 * Vibration length in milliseconds for each decoded result.
	 */
	private static final long VIBRATE_DURATION = 200L;

	private void playBeepAndVibrate()
	{
		if (playBeep && mediaPlayer != null)
		{
			mediaPlayer.start();
		}
		if (vibrate)
		{
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}

	// rewinds the beep so it can be played again
	private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener()
	{
		public void onCompletion(MediaPlayer mediaPlayer)
		{
			mediaPlayer.seekTo(0);
		}
	};
}
