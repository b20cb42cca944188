/*
 * Runs the interaction layer of a live-run viewing screen. It shows a list of barrage messages, a
 * text comment panel, a scrolling emotion pager and an animated runner scene. User input becomes
 * LiveMessageBean objects that are sent through the hosting LivingActivity. Content first comes
 * from the "init_bean" argument, which onResume2 applies after the list is laid out. Later content
 * arrives as LiveContentBean events delivered by EventBus to onEvent, and both paths go through
 * applyLiveBean. That method appends messages, updates the pager's counters and picks the runner
 * animation, while click and keyboard callbacks switch between the comment, button and emotion
 * panels.
 */
package cn.evvinix.run.app.living.ui;

import de.greenrobot.event.EventBus;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;


import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseFragment;
import cn.evvinix.run.app.living.adapter.EmotionPanelAdapter;
import cn.evvinix.run.app.living.animation.AnimationView;
import cn.evvinix.run.app.living.model.Emotion;
import cn.evvinix.run.app.run.adapter.RunnerBarrageAdapter;
import cn.evvinix.run.app.run.model.RunSession;
import cn.evvinix.run.message.LiveContentBean;
import cn.evvinix.run.message.LiveMessageBean;
import cn.evvinix.run.message.UserBaseInfoBean;
import cn.evvinix.run.customviews.EmotionPlayer;
import cn.evvinix.run.customviews.ImeFrameLayout;
import cn.evvinix.run.customviews.RecordButton;
import cn.evvinix.run.platform.AnalyticsReporter;
import cn.evvinix.run.utils.AudioUtil;
import cn.evvinix.run.utils.DisplayUtils;
import cn.evvinix.run.utils.FileUploadUtil;
import cn.evvinix.run.utils.FormatUtils;
import cn.evvinix.run.utils.KeyboardUtils;
import cn.evvinix.run.utils.LiveResourceManager;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.MediaPlayUtil;
import cn.evvinix.run.utils.PreferenceUtil;
import cn.evvinix.run.utils.TimeHelper;
import cn.evvinix.run.utils.ViewUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Also acts as the list scroll listener, the emotion and reply click target, the soft keyboard
 * listener and the voice recording listener, so each of those views calls back into this one
 * object.
 */
public class LivingInteractionFragment extends BaseFragment implements AbsListView.OnScrollListener, EmotionPanelAdapter.EmotionClickListener,
		RunnerBarrageAdapter.OnGroupClickListener, ImeFrameLayout.SoftKeyboardListener, RecordButton.RecordListener {


	private LinearLayout mCommentPanel;//弹幕输入控制面板
	private LinearLayout mButtonsPanel;//底部按钮面板
	private CustomEmotionsPager mEmotionsPager;//底部滚动表情面板
	private EditText mCommentInput;//弹幕输入文本框
	private TextView mUnreadTips;//未读消息提醒
	private ListView mRunnerBarrageList;//跑者弹幕列表
	private LiveStateLabel mLiveStateLabel;//直播状态标签
	/**
	 * Counts unread messages from the end of the adapter. addUnreadCount raises it, and
	 * handleBackPressed or onScroll reset it once the first unread row has been reached.
	 */
	private int mUnreadCount = 0;//未读弹幕数目
	private LivingActivity mLivingActivity;//直播界面容器
	private RunnerBarrageAdapter mListAdapter;//直播弹幕列表UI转接器
	/**
	 * Created on the first upload and reused afterwards; its duration field is overwritten before
	 * each upload.
	 */
	private AudioUploadHandler mAudioFileUploadHandler;//语音上传结果处理器
	private MediaPlayUtil mAudioPlayer;//短语音播放器
	private Observer mResChangeObserver;//表情资源更新监听器
	/**
	 * Mirrors the "has_new_live_resource" preference and selects image level 1 (new) or 0 on the
	 * emotion button.
	 */
	private boolean mHasNewEmotionAvailable;//是否含有新下载的表情
	/** 直播状态 */
	private LivingActivity.SignalState mLiveState = LivingActivity.SignalState.UN_START;
	private AnimationView mAnimationView;
	private ImeFrameLayout mImeRoot;
	private ImageView mEmotionButton;
	/**
	 * Reply target set by showCommentPanel; while it is non-null, sendComment sends a reply
	 * message instead of a plain text message.
	 */
	private RunSession mSession;//已@对象
	/**
	 * Parsed from contentType 4 messages in applyLiveBean. Values 1 and 2 pick special runner
	 * actions, and the value is reset to 0 whenever the bean state is not 1.
	 */
	private int mRunnerState;

	/**
	 * Plays "cheers" raw sounds from onEmotionClick; it is set back to null once it is released.
	 */
	private MediaPlayer player;
	private AudioManager mAudioManager;
	private AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener;
    /**
     * Distinct sender ids collected across every applyLiveBean call; its size drives the pager's
     * counter.
     */
    private List<Long> mEmotions;

	/**
	 * The bean is stored under "init_bean" and read back unchanged in onResume2, which assumes the
	 * argument is present.
	 */
	public static BaseFragment newInstance(LiveContentBean initBean) {
		BaseFragment fragment = new LivingInteractionFragment();
		Bundle args = new Bundle();
		args.putSerializable("init_bean", initBean);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Adds to mEmotions each senderUserid whose message has state 0 and a contentType other than
	 * 1, skipping ids already collected, and returns the running total. Example: emotions from
	 * users 5, 5 and 7 plus a content message from user 7 leave {5, 7} and return 2; a later call
	 * adding user 9 returns 3.
	 */
	private int getMessageType(List<LiveMessageBean> emotionLists, List<LiveMessageBean> messageLists) {
        // Lazy creation means the first call also works with two null lists, returning 0.
        if (mEmotions == null) {
            mEmotions = new ArrayList<>();
        }
        if (emotionLists != null && emotionLists.size() > 0) {
            for (int i = 0; i < emotionLists.size(); i++) {
                LiveMessageBean emotionBean = emotionLists.get(i);
                if (emotionBean.state == 0 && emotionBean.contentType != 1 && !mEmotions.contains(emotionBean.senderUserid)) {
                    mEmotions.add(emotionBean.senderUserid);
                }
            }
        }

        if (messageLists != null && messageLists.size() > 0) {
            for (int i = 0; i < messageLists.size(); i++) {
                LiveMessageBean messageBean = messageLists.get(i);
                if (messageBean.state == 0 && messageBean.contentType != 1 && !mEmotions.contains(messageBean.senderUserid)) {
                    mEmotions.add(messageBean.senderUserid);
                }
            }
        }
        return mEmotions.size();
    }

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_living_interaction;
	}

	@Override
	protected void initViews(View fragmentRootLayout, Bundle savedState) {
		mImeRoot = (ImeFrameLayout) fragmentRootLayout.findViewById(R.id.ifl_root);
		mCommentPanel = (LinearLayout) fragmentRootLayout.findViewById(R.id.ll_comment_panel);
		mButtonsPanel = (LinearLayout) fragmentRootLayout.findViewById(R.id.ll_buttons_panel);
		mEmotionsPager = (CustomEmotionsPager) fragmentRootLayout.findViewById(R.id.ll_emotions_panel);
		mCommentInput = (EditText) fragmentRootLayout.findViewById(R.id.et_comment);
		mEmotionButton = (ImageView) fragmentRootLayout.findViewById(R.id.btn_open_emotions);
		mUnreadTips = (TextView) fragmentRootLayout.findViewById(R.id.tv_unread_count_label);
		mRunnerBarrageList = (ListView) fragmentRootLayout.findViewById(R.id.lv_barrages);
		mLiveStateLabel = (LiveStateLabel) fragmentRootLayout.findViewById(R.id.tv_live_state);
		mAnimationView = (AnimationView) fragmentRootLayout.findViewById(R.id.av_animation);
		TextView limitTextView = (TextView) fragmentRootLayout.findViewById(R.id.tv_limit);
		// The limit label is handed only to this filter and is not kept as a field.
		mCommentInput.setFilters(new InputFilter[] { new EmotionPlayer(limitTextView, 140, Color.RED) });
		// Must run after every findViewById above, because the listeners are attached to the
		// fields assigned here.
		setupListeners(fragmentRootLayout);
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a LivingActivity, otherwise this cast throws; every outgoing message
		// goes through mLivingActivity.
		mLivingActivity = (LivingActivity) activity;
	}

	@Override
	protected void onStart2() {}

	@Override
	protected void onResume2() {
		// onResume2 can run many times, and EventBus rejects a second registration of the same
		// subscriber.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		// Restores the new-emotion badge that the observer below persists.
		mHasNewEmotionAvailable = PreferenceUtil.getBoolean("has_new_live_resource", false);
		mEmotionButton.setImageLevel(mHasNewEmotionAvailable ? 1 : 0);
		mAnimationView.setRunnerSpeed(0);
		// The transition height is the emotion panel height minus 10dp converted to pixels; for
		// example, a 200px panel at density 2 gives 200 - 20 = 180.
		float pixel = getResources().getDimension(R.dimen.emotion_panel_height) - 10 * getResources().getDisplayMetrics().density;
		mAnimationView.setTransitionHeight((int) pixel);
		// When the resource manager notifies, the pager reloads its groups and the badge turns on
		// and is saved, so it survives to the next resume.
		mResChangeObserver = new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				mEmotionsPager.setPagerData(LiveResourceManager.getInstance().getEmotionGroups());
				mHasNewEmotionAvailable = true;
				mEmotionButton.setImageLevel(1);
				PreferenceUtil.putBoolean("has_new_live_resource", mHasNewEmotionAvailable);
			}
		};
		LiveResourceManager.getInstance().addObserver(mResChangeObserver);
		// Unboxes the bean that newInstance stored; applyLiveBean below reads its contents,
		// emotions and detail.
		final LiveContentBean initBean = (LiveContentBean) getArguments().getSerializable("init_bean");
		mEmotionsPager.setPagerData(LiveResourceManager.getInstance().getEmotionGroups());
		mAudioPlayer = new MediaPlayUtil();
		// The adapter is rebuilt on each resume with a fresh MediaPlayUtil, so the list refills
		// from initBean and later events.
		mListAdapter = new RunnerBarrageAdapter(getActivity(), mAudioPlayer, initBean.liveID, this);
		mRunnerBarrageList.setAdapter(mListAdapter);
		getResources().getAssets();
		mEmotionsPager.setOnEmotionClickListener(this);
		// Posting delays applyLiveBean until the list has been laid out, and runs it after
		// mListAdapter has been set above.
		mRunnerBarrageList.post(new Runnable() {
			@Override
			public void run() {
				applyLiveBean(initBean);
				LogUtil2.debug("ViewerInteractiveFragment", "cacheBean.contents.size = " + initBean.contents.size() + ", cacheBean.emotions.size = "
						+ "cacheBean.emotions.size = " + initBean.emotions.size());
			}
		});
		// Every resume starts with the emotion pager collapsed.
		mEmotionsPager.collapse();
	}

	/**
	 * Acts only in pager state 1, just as openEmotionPanel acts only in state 2. Any other state
	 * makes both calls no-ops, which keeps the animation view's transition from running twice.
	 */
	private void collapseEmotionPanel() {
		if (mEmotionsPager.getVisState() == 1) {
			mEmotionsPager.collapse();
			mAnimationView.startTransition(mEmotionsPager.getInterpolator(), false);
		}
	}
	private void openEmotionPanel() {
		if (mEmotionsPager.getVisState() == 2) {
			mEmotionsPager.expand();
			mAnimationView.startTransition(mEmotionsPager.getInterpolator(), true);
		}
	}
	/** 启用文本评论控制面板 */
	private void showCommentPanel(RunSession toRunner) {
		// The comment panel replaces the buttons panel completely (GONE). The other two panel
		// methods only make the comment panel INVISIBLE.
		mCommentPanel.setVisibility(View.VISIBLE);
		mButtonsPanel.setVisibility(View.GONE);
		collapseEmotionPanel();
		mCommentInput.requestFocus();
		KeyboardUtils.showKeyboard(getActivity(), mCommentInput);
		// A plain comment drops any pending reply target and clears its draft text. With no target
		// pending, the earlier draft is kept.
		if (toRunner == null) {
			mCommentInput.setHint("输入评论");
			if(mSession != null) {
				mSession = null;
				mCommentInput.setText(null);
			}
		} else {
			//回复对象变化时清空评论内容
			if(mSession == null || mSession.id != toRunner.id) {
				// Reopening for the same runner id keeps the draft; switching from runner 3 to
				// runner 8, or from no target to a runner, empties it.
				mCommentInput.setText(null);
			}
			mCommentInput.setHint("回复: " + toRunner.path);
			mSession = toRunner;
		}
	}
	/** 启用表情发送控制面板 */
	private void showEmotionsPanel() {
		// Opening emotions hides the text panel but leaves the buttons visible, so the emotion
		// button can still toggle state.
		mCommentPanel.setVisibility(View.INVISIBLE);
		mButtonsPanel.setVisibility(View.VISIBLE);
		openEmotionPanel();
	}
	/** 启用按钮面板 */
	private void showButtonsPanel() {
		mCommentPanel.setVisibility(View.INVISIBLE);
		mButtonsPanel.setVisibility(View.VISIBLE);
		collapseEmotionPanel();
	}

	/**
	 * Also wired to the unread label click. It computes the first unread row as count minus
	 * unread, for example 50 - 6 = 44, and scrolls there only if row 44 is outside the visible
	 * range. It then clears the counter either way.
	 */
	public void handleBackPressed() {
		if (mUnreadCount > 0) {
			int pos = mListAdapter.getCount() - mUnreadCount;
			if(pos >= 0) {
				int first = mRunnerBarrageList.getFirstVisiblePosition();
				int last = mRunnerBarrageList.getLastVisiblePosition();
				if(pos < first || pos > last) {
					mRunnerBarrageList.smoothScrollToPosition(pos);
				}
			}
		}
		mUnreadCount = 0;
		mUnreadTips.setVisibility(View.GONE);
	}

	/**
	 * Fetches the AudioManager lazily from the application context and returns the focus request
	 * result; onEmotionClick ignores that result and starts playback anyway.
	 */
	private int requestAudioFocus() {
		if (mAudioManager == null) {
			mAudioManager = (AudioManager) MyApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
		}
        //申请声音焦点:
		return mAudioManager.requestAudioFocus(mAudioFocusChangeListener, // 监听声音焦点改变
				AudioManager.STREAM_MUSIC, // 使用音乐播放通道
				AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK); // 短暂占用声音焦点, 其他音频可降低音量
	}


	/**
	 * Once the state reaches RUN_END, later states are ignored. The label is updated only on a
	 * real change, but the runner state is pushed to the animation on every call.
	 */
	public void setLiveState(LivingActivity.SignalState currentLiveState) {
		if (mLiveState != LivingActivity.SignalState.RUN_END) {
			if (mLiveState != currentLiveState) {
				LogUtil2.debug("ViewerInteractiveFragment", "直播状态变化[" + mLiveState.name() + "]=>[" + currentLiveState.name() + "]");
				mLiveState = currentLiveState;
				if (mLiveStateLabel != null) {
					mLiveStateLabel.setLiveState(mLiveState);
				}
			}
		}
		if (mAnimationView != null) {
			mAnimationView.setRunnerState(mRunnerState);
		}
	}

	/**
	 * Sends the emoji message first, then plays its sound only when the ringer mode is 2 (normal),
	 * and finally adds the emotion animation and clears the emotion's new status.
	 */
	@Override
	public void onEmotionClick(EmotionPanelAdapter.EmotionViewHolder holder, Emotion emotion) {
		int emotionId = emotion.getEmotionID();
		LiveResourceManager resManager = LiveResourceManager.getInstance();
		LiveMessageBean message = buildEmojiMessage(emotionId, null);
		mLivingActivity.sendMessage(message);
		AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
		int ringerMode = audioManager.getRingerMode();
		LogUtil2.debug("ViewerInteractiveFragment", "ring mode = " + ringerMode);
		if (ringerMode == 2) {
			String audioName = LiveResourceManager.getBgmPath(emotionId);
			// Names starting with "cheers" are raw resources played through this fragment's own
			// MediaPlayer. Any other name goes to the short voice player.
			if(audioName.startsWith("cheers")) {
				try {
					int resId = AudioUtil.getRawResourceId(audioName);
					LogUtil2.debug("ViewerInteractiveFragment", "[resId] = " + resId);
					// An unresolved resource returns here, before the animation and status updates
					// further down.
					if(resId <= 0) {
						return;
					}
					// A cheer that is still playing is stopped, released and its audio focus given
					// up before the new one starts. A player that exists but is not playing is
					// reused.
					if(player != null && player.isPlaying()) {
						player.stop();
						player.release();
						player = null;
						if(mAudioManager != null) {
							mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
						}
					}
					if(player == null) {
						player = MediaPlayer.create(mLivingActivity, resId);
					}
					// On completion the player is released and cleared, and focus is abandoned, so
					// the next click creates a new player.
					player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							player.release();
							player = null;
							if(mAudioManager != null) {
								mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
							}
						}
					});
					requestAudioFocus();
					player.start();
				} catch (Exception e) {}
			} else {
				mAudioPlayer.play(audioName);
			}
		}
		// Reached when the ringer is not normal and after successful or caught playback, so the
		// animation does not depend on sound.
		String animationPath = LiveResourceManager.getEmotionDataPath(emotionId);
		mAnimationView.addEmotionAnimation(animationPath, emotion.getAnimationRule(), emotion.getShowRule(), emotion.getLoop(), emotion.getDuration());
		resManager.setEmotionStatus(emotionId, false, false);
		// 8 is View.GONE, which hides the "new" marker on the clicked cell.
		holder.newTipView.setVisibility(8);
	}

	@Override
	public void onClick(View view) {
		// tv_unread_count_label reuses handleBackPressed so that a tap jumps to the first unread
		// message.
		switch (view.getId()) {
		case R.id.btn_open_comment: showCommentPanel(null); break;
		case R.id.v_mask_layer: showButtonsPanel(); break;
		case R.id.btn_open_emotions: showEmotionsPanel(); break;
		case R.id.btn_post_comment: sendComment(); break;
		case R.id.tv_unread_count_label: handleBackPressed(); break;
		case R.id.ifl_root: onRootTapped(); break;
		default: break;
		}
	}

	private void onRootTapped() {
		collapseEmotionPanel();
	}

	/**
	 * Empty input only shows a toast. Otherwise it sends a reply when mSession is set (clearing it
	 * afterwards) or a plain text message, then empties the input and hides the keyboard.
	 */
	private void sendComment() {
		String content = mCommentInput.getText().toString();
		if (TextUtils.isEmpty(content)) {
			showToastMessage("不能为空");
			return;
		}
		if (mSession == null) {
			mLivingActivity.sendMessage(buildTextMessage(content));
		} else {
			mLivingActivity.sendMessage(buildReplyMessage(content, mSession.id, mSession.path));
			mSession = null;
		}
		mCommentInput.setText("");
		KeyboardUtils.hideKeyboard(mLivingActivity);
		LogUtil2.debug("ViewerInteractiveFragment", "sendComment = " + content);
	}

	/**
	 * EventBus delivers each posted LiveContentBean here while the fragment is registered in
	 * onResume2.
	 */
	public void onEvent(LiveContentBean increLive) {
		LogUtil2.debug("ViewerInteractiveFragment", "onEvent");
		applyLiveBean(increLive);
	}
	
	/**
	 * Appends contents and emotions to the list, updates the pager with the distinct sender count
	 * and distance, loads scene resources until they are ready, and then chooses speed and action
	 * from bean.state.
	 */
	public void applyLiveBean(LiveContentBean bean) {
		LogUtil2.debug("ViewerInteractiveFragment", "increLive.contents.size = " + bean.contents.size() + ", initBean.emotions.size = "
				+ "increLive.emotions.size = " + bean.emotions.size());
		if(bean.contents != null && bean.contents.size() > 0) {
			submitMessages(bean.contents);
			// The last contentType 4 message in the batch wins; an unparsable emotionURL gives 0.
			for(LiveMessageBean messageBean : bean.contents) {
				if(messageBean.contentType == 4) {
					mRunnerState = FormatUtils.parseIntOr(messageBean.emotionURL, 0);
				}
			}
		}
		if (bean.emotions != null && bean.emotions.size() > 0) {
			submitMessages(bean.emotions);
		}
		int nNumber = getMessageType(bean.emotions, bean.contents);
		// totalDistance is divided by 1000, so 5230 becomes 5.23; a missing detail or metrics
		// object gives 0.
		float distance = bean.detail != null && bean.detail.metrics != null ? bean.detail.metrics.totalDistance / 1000f : 0;
		mEmotionsPager.updateScroll(nNumber, distance);

		// Scene paths come from bean.background and the person path from bean.figure. They are set
		// only while the animation view reports its resources as not ready.
		if(!mAnimationView.isResourcesReady()) {
			LiveResourceManager resourceManager = LiveResourceManager.getInstance();
			String mBackgroundVoicePath = resourceManager.getSceneBgPath(bean.background);
			String mEngineConfigPath = resourceManager.getSceneFgPath(bean.background);
			String mEmotionDataPath = resourceManager.getNewFgPath(bean.background);
			String mTouchIconPath = resourceManager.getRoadPath(bean.background);
			String mPersonAniDataPath = resourceManager.getPersonDatPath(bean.figure);
			mAnimationView.setResourcePaths(mBackgroundVoicePath, mEngineConfigPath, mEmotionDataPath, mTouchIconPath, mPersonAniDataPath);
		}

		// Only state 1 animates running; state 2 and every other state stop the runner, play
		// "ns-r" and reset mRunnerState to 0.
		if(bean.state == 2) {
			mAnimationView.setRunnerSpeed(0f);
			mAnimationView.playPersonAction("ns-r");
			mRunnerState = 0;
			mAnimationView.setRunnerState(mRunnerState);
		} else if(bean.state == 1) {
			float speed = bean.speed;
			// A negative speed is clamped to 0 before it is used both as the runner speed and for
			// the speed threshold.
			if(speed < 0) {
				speed = 0;
			}
			mAnimationView.setRunnerSpeed(speed);
			// Runner states 1 and 2 override speed. Otherwise a speed below 3 plays "fs-r", so 2.5
			// gives "fs-r" and 4 gives "rn-r".
			if(mRunnerState == 1) {
				mAnimationView.playPersonAction("sa1-r");
			} else if(mRunnerState == 2) {
				mAnimationView.playPersonAction("sa2-r");
			} else if(speed < 3) {
				mAnimationView.playPersonAction("fs-r");
			} else {
				mAnimationView.playPersonAction("rn-r");
			}
			mAnimationView.setRunnerState(mRunnerState);
		} else {
			mAnimationView.setRunnerSpeed(0f);
			mAnimationView.playPersonAction("ns-r");
			mRunnerState = 0;
			mAnimationView.setRunnerState(mRunnerState);
		}
	}

	@Override
	public void onRecordStart() {
		LogUtil2.debug("ViewerInteractiveFragment", "recordStarted");
		// Stops any short voice playing through MediaPlayUtil before recording begins.
		MediaPlayUtil.stopCurrent();
	}

	@Override
	public void onRecordCancel() {
		LogUtil2.debug("ViewerInteractiveFragment", "recordCancelled");
	}

	@Override
	public void onRecordFinish(String audioPath, int audioDuration) {
		LogUtil2.debug("ViewerInteractiveFragment",
				String.format("recordStopped audioPath[%s],audioDuration[%d]", audioPath == null ? "null" : audioPath, audioDuration));
		// A null path means nothing was recorded, so there is no analytics event and no upload.
		if (audioPath != null) {
			AnalyticsReporter.logEventId(getActivity(), "runVoiceSend");
			uploadAudio(audioPath, audioDuration);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes the registration made in onResume2 and removes the observer stored last.
		EventBus.getDefault().unregister(this);
		LiveResourceManager.getInstance().deleteObserver(mResChangeObserver);
		mAudioPlayer.release();
		if (mAudioFileUploadHandler != null) {
			// Drops the handler so that a later upload starts with a new one.
			mAudioFileUploadHandler.removeCallbacks(null);
			mAudioFileUploadHandler = null;
		}
		mLiveStateLabel.stopAnimation();
		mAnimationView.destroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pauses the scene and stops short voice playback; onResume below only resumes the scene.
		mAnimationView.onPause();
		mAudioPlayer.stop();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mAnimationView.onResume();
	}
	
	/**
	 * Returns false when it consumed the back press, first by collapsing an open pager and
	 * otherwise by leaving the comment panel. It returns true when the caller may continue,
	 * including before the views exist.
	 */
	public boolean onBackPressedHandled() {
		if (mEmotionsPager != null && mAnimationView != null) {
			if (mEmotionsPager.getVisState() == 1) {
				collapseEmotionPanel();
				return false;
			}
			if (mCommentPanel.getVisibility() == View.VISIBLE) {
				showButtonsPanel();
				return false;
			}
			return true;
		}
		return true;
	}
	
	/**
	 * Counts accumulate between resets, and the label shows only from 4 upward; for example,
	 * adding 2 and then 3 gives 5 and shows "5条未读消息".
	 */
	public void addUnreadCount(int unreadCount) {
		mUnreadCount += unreadCount;
		if (mUnreadTips != null) {
			if(mUnreadCount >= 4) {
				mUnreadTips.setVisibility(View.VISIBLE);
				mUnreadTips.setText(mUnreadCount + "条未读消息");
			} else {
				mUnreadTips.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onKeyboardShown(int keyBoardHeight, int visibleHeight) {
		LogUtil2.debug("ViewerInteractiveFragment", "onImeShown");
	}

	@Override
	public void onKeyboardHidden(int keyBoardHeight, int visibleHeight) {
		LogUtil2.debug("ViewerInteractiveFragment", "onImeHidden");
		showButtonsPanel();
	}

	/**
	 * Holds the fragment only weakly, so a late upload result does not keep it alive and is
	 * dropped if it has been collected.
	 */
	private static class AudioUploadHandler extends Handler {

		/**
		 * Read when the result arrives, so it carries whatever value the most recent uploadAudio
		 * set.
		 */
		public int duration;

        WeakReference<LivingInteractionFragment> fragmentRef;

        AudioUploadHandler(LivingInteractionFragment fragment) {
           fragmentRef = new WeakReference<LivingInteractionFragment>(fragment);
        }
		@Override
		public void handleMessage(Message msg) {
			LivingInteractionFragment mFrag = fragmentRef.get();
			// msg.obj must be a String; it becomes the audio message's content through
			// buildAudioMessage. A null obj sends nothing.
			if (mFrag != null && msg.obj != null) {
				String result = (String) msg.obj;
				LiveMessageBean message = mFrag.buildAudioMessage(result, duration);
				LogUtil2.debug("ViewerInteractiveFragment", "AudioUploadedHandler.sendLiveMessage = " + message);
				mFrag.mLivingActivity.sendMessage(message);
			}
		}
	}
	
	private void setupListeners(View layout) {
		ViewUtil.setClickListenerById(layout, R.id.btn_open_comment, this);
		ViewUtil.setClickListenerById(layout, R.id.btn_post_comment, this);
		ViewUtil.setClickListenerById(layout, R.id.v_mask_layer, this);
		ViewUtil.setClickListener(mEmotionButton, this);
		ViewUtil.setClickListener(mUnreadTips, this);
		((RecordButton) layout.findViewById(R.id.rb_touch_to_speak)).setOnRecordListener(this);
		mImeRoot.setOnSoftKeyboardListener(this);
		mImeRoot.setOnClickListener(this);
		// On the first ACTION_DOWN this listener swaps itself for the scroll listener, so onScroll
		// only starts clearing unread counts after the user touches the list. Returning false lets
		// the list still handle the touch.
		mRunnerBarrageList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					LogUtil2.debug("ViewerInteractiveFragment", "register on scroll listener & remove on touch listener");
					mRunnerBarrageList.setOnScrollListener(LivingInteractionFragment.this);
					mRunnerBarrageList.setOnTouchListener(null);
				}
				return false;
			}
		});
		
		// Removes itself first so that it runs once, then stretches the animation view to the full
		// screen height in pixels.
		mImeRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				mImeRoot.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				int screenHeight = DisplayUtils.getScreenSizePx(getActivity()).y;
				ViewGroup.LayoutParams params = mAnimationView.getLayoutParams();
				params.height = screenHeight;
				mAnimationView.setLayoutParams(params);
			}
		});
	}

	private void submitMessages(List<LiveMessageBean> messages) {
		mListAdapter.addMessages(messages);
	}

	@Override
	public void onGroupClick(RunSession toRunner) {
		showCommentPanel(toRunner);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mUnreadCount > 0) {
			int pos = mListAdapter.getCount() - mUnreadCount;
			if (pos >= 0 && pos >= firstVisibleItem && pos <= firstVisibleItem + visibleItemCount - 1) {
				mUnreadCount = 0;
				mUnreadTips.setVisibility(View.GONE);
				LogUtil2.debug("ViewerInteractiveFragment", "滑动消息列表到了未读消息的首地址，清楚未读消息");
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Persists the emotion status changes made in onEmotionClick.
		LiveResourceManager.getInstance().saveEmotionStatus();
	}

	//构建文本类消息
	private LiveMessageBean buildTextMessage(String content) {
		// Type 0 carries the text as content with an empty image slot and zero duration.
		return buildMessage((byte) 0, content, "", 0);
	}
	//构建语音类消息
	private LiveMessageBean buildAudioMessage(String url, int duration) {
		// Type 2 carries the uploaded result as content and the recorded duration.
		return buildMessage((byte) 2, url, "", duration);
	}
	//构造表情消息
	private LiveMessageBean buildEmojiMessage(int code, String drawableName) {
		// Type 3 carries the emotion id as a decimal string, so 12 becomes "12", and the drawable
		// name goes in the image slot, defaulting to "".
		return buildMessage((byte) 3, "" + code, drawableName == null ? "" : drawableName, 0);
	}
	//构造带有@的评论消息
	private LiveMessageBean buildReplyMessage(String content, long runnerId, String runnerName) {
		// Builds a type 0 message whose target user is filled only with the runner id and name;
		// every other field is zero or null.
		UserBaseInfoBean toRunner = new UserBaseInfoBean(runnerId, null, runnerName, (byte)0, (short)0, (byte)0, (byte)0, 0f, 0f, null, (byte)0, 0, null, null, (short)0, null, 0);
		UserBaseInfoBean user = MyApplication.getUserProfile();
		LiveMessageBean message = new LiveMessageBean(user.userid, user.iconUrl, user.nickname, user.from, (byte) 0, TimeHelper.currentMillis(), "", content, 0, 0l, (byte)0, 0, toRunner);
		return message;
	}
	//构造消息对象
	private LiveMessageBean buildMessage(byte messageType, String input, String img, int msDuration) {
		// Sender fields come from the current user profile, and the timestamp is taken at build
		// time.
		UserBaseInfoBean user = MyApplication.getUserProfile();
		LiveMessageBean message = new LiveMessageBean(user.userid, user.iconUrl, user.nickname, user.from, messageType, TimeHelper.currentMillis(), img, input, msDuration, 0l, (byte)0, 0, null);
		return message;
	}

	/**
	 * 上传短语音到服务器
	 * @param audioPath 语音文件路径
	 * @param duration 语音时长
	 */
	private void uploadAudio(String audioPath, int duration) {
		//文件上传采用异步操作, 上传完成后发送语音消息
		try {
			// Reusing the handler means results from several uploads all arrive at the same
			// instance.
			if(mAudioFileUploadHandler == null) {
				mAudioFileUploadHandler = new AudioUploadHandler(this);
			}
			// Must be set before uploadFile so that the result handler builds the message with
			// this clip's duration.
			mAudioFileUploadHandler.duration = duration;
			// Only exceptions thrown synchronously by this call reach the catch block and its
			// failure toast; the result itself arrives later through the handler.
			FileUploadUtil.uploadFile(mLivingActivity, FileUploadUtil.audioType, audioPath, null, mAudioFileUploadHandler);
		} catch (Exception err) {
			showToastMessage("发送失败");
			LogUtil2.error("ViewerInteractiveFragment", String.format("upload audio fail path[%s]", audioPath), err);
		}
	}
}
