/*
 * Shows the running-session chat list and lets the user send text, voice clips, replies and quick
 * emotion reactions, handing every send and all reply state to a presenter. initViews binds views
 * and listeners and builds the emotion-panel animators and the send-key listener. onResume2
 * creates the refresh Handler, reads the living id and hands this fragment to a new presenter,
 * which calls back setRecords, addRecord, updateShareInfo and the progress hooks; the presenter
 * field is only assigned there, so click and record callbacks that use it depend on onResume2
 * having run. The recording flag is written by both the voice-record and keyboard callbacks and
 * decides how addRecord shows an incoming record. Voice clips go out through FileUploadUtil, and
 * the result comes back through UploadHandler to the presenter.
 */
package cn.evvinix.run.app.run.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.Space;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.base.BaseFragment;
import cn.evvinix.run.app.common.ui.WebViewActivity;
import cn.evvinix.run.app.livingroom.adapter.ChatAdapter;
import cn.evvinix.run.app.livingroom.message.ChatMessage;
import cn.evvinix.run.app.run.view.RunDataView;
import cn.evvinix.run.app.run.presenter.RunningMsgPresenterImpl;
import cn.evvinix.run.app.run.presenter.RunningView;
import cn.evvinix.run.customviews.CoolingEmotionButton;
import cn.evvinix.run.customviews.ImeFrameLayout;
import cn.evvinix.run.customviews.VoiceRecordView;
import cn.evvinix.run.message.LiveMessageBean;
import cn.evvinix.run.message.UserBaseInfoBean;
import cn.evvinix.run.platform.AnalyticsReporter;
import android.animation.AnimatorListenerAdapter;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.FileUploadUtil;
import cn.evvinix.run.utils.KeyboardUtils;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.MediaPlayUtil;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

/**
 * 跑步消息页,负责消息展示及用户聊天发送。
 */
public class RunningMsgFragment extends BaseFragment implements ChatAdapter.MessageClickListener, RunDataView, ImeFrameLayout.SoftKeyboardListener {

    private static final String TAG = "RunningMsgFragment";

    /** 更新聊天列表 */
    private static final int MSG_REFRESH_LIST = 0;

    private ListView chatList;

    private ChatAdapter chatAdapter;

    /**
     * 输入框区
     */
    private ImageView toggleInputButton;

    /**
     * Shown only in text mode; showVoiceInput hides it and shows voiceRecordView in its place.
     */
    private EditText inputEdit;

    private VoiceRecordView voiceRecordView;

    private TextView voiceLabel;

    /**
     * The show/hide values are also written as the image level of emotionToggleButton, so level 0
     * draws the closed icon and level 1 the open one.
     */
    private static final int EMOTION_STATE_HIDE = 0;
    private static final int EMOTION_STATE_SHOW = 1;
    /** 表情面板动画中 */
    private static final int EMOTION_STATE_ANIMATING = 2;

    /**
     * Moves HIDE, ANIMATING, SHOW, ANIMATING, HIDE through the animator listeners; the toggle
     * methods only start an animation from HIDE or SHOW, so taps during ANIMATING are ignored.
     */
    private int emotionPanelState = EMOTION_STATE_HIDE;
    private ImageView emotionToggleButton;
    private LinearLayout emotionPanel;
    private ValueAnimator showAnimator;
    private ValueAnimator hideAnimator;

    /**
     * Visible only while the soft keyboard is up; tapping it runs onInputCleared.
     */
    private View imeMaskLayer;

    private Space headerSpace;

    private View enterpriseLogoPanel;
    private ImageView enterpriseLogoView;

    private View firstEmoteTip;

    private CoolingEmotionButton emotionButton1;
    private CoolingEmotionButton emotionButton2;
    private CoolingEmotionButton emotionButton3;
    private CoolingEmotionButton emotionButton4;

    /**
     * Created with the adapter on the first setRecords and passed into it; stopped in onPause and
     * released in onDestroy.
     */
    private MediaPlayUtil audioPlayer;

    /**
     * Rebuilt on every onResume2 with a RefreshCallback; onDestroy drops its pending messages.
     */
    private Handler handler;
    private RunningView presenter;
    private String userId;

    /**
     * Created on the first voice upload and reused afterwards.
     */
    private UploadHandler uploadHandler;

    /** 录音中或键盘弹出时为 true */
    private boolean recording = false;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_running_msg;
    }

    /**
     * Also registers this fragment as click listener for the toggle buttons, mask layer and all
     * four emotion buttons, so onClick dispatches on view id.
     */
    @Override
    protected void initViews(View myView, Bundle savedInstanceState) {
        ImeFrameLayout imeRoot = (ImeFrameLayout) myView.findViewById(R.id.ime_root);
        imeRoot.setOnSoftKeyboardListener(this);

        chatList = (ListView) myView.findViewById(R.id.lv_chat_list);

        toggleInputButton = (ImageView) myView.findViewById(R.id.btn_toggle_input);
        inputEdit = (EditText) myView.findViewById(R.id.et_words);
        voiceRecordView = (VoiceRecordView) myView.findViewById(R.id.btn_voice_record);
        voiceLabel = (TextView) myView.findViewById(R.id.tv_voice_record_label);
        emotionToggleButton = (ImageView) myView.findViewById(R.id.btn_toggle_emotions);
        emotionPanel = (LinearLayout) myView.findViewById(R.id.ll_emotions_panel);
        imeMaskLayer = myView.findViewById(R.id.ime_mask_layer);

        headerSpace = (Space) myView.findViewById(R.id.space_header);

        enterpriseLogoPanel = myView.findViewById(R.id.fl_enterprise_logo_panel);
        enterpriseLogoView = (ImageView) myView.findViewById(R.id.iv_enterprise_logo);

        firstEmoteTip = myView.findViewById(R.id.iv_first_emote_tip);
        emotionButton1 = (CoolingEmotionButton) myView.findViewById(R.id.btn_emotion_1);
        emotionButton1.setOnClickListener(this);
        emotionButton2 = (CoolingEmotionButton) myView.findViewById(R.id.btn_emotion_2);
        emotionButton2.setOnClickListener(this);
        emotionButton3 = (CoolingEmotionButton) myView.findViewById(R.id.btn_emotion_3);
        emotionButton3.setOnClickListener(this);
        emotionButton4 = (CoolingEmotionButton) myView.findViewById(R.id.btn_emotion_4);
        emotionButton4.setOnClickListener(this);

        voiceRecordView.setOnRecordListener(new RecordListener());
        toggleInputButton.setOnClickListener(this);
        emotionToggleButton.setOnClickListener(this);
        imeMaskLayer.setOnClickListener(this);

        initEmotionAnimators();
        initEditorListener();
    }

    @Override
    protected void onStart2() {

    }

    @Override
    protected void onResume2() {
        LogUtil2.debug(TAG, "fillView");
        // Messages sent here are handled by RefreshCallback, which only acts on MSG_REFRESH_LIST.
        handler = new Handler(new RefreshCallback());
        userId = MyApplication.getLivingId();

        // A new presenter is built on each resume, and showFragment passes it this fragment as its
        // view.
        presenter = new RunningMsgPresenterImpl(this);
        presenter.showFragment(this);
    }

    public void setHeaderHeight(int with) {
        if (headerSpace != null) {
            // The space is made one pixel shorter than the value passed in, e.g. 200 gives a
            // height of 199; nothing happens before initViews has found the view.
            headerSpace.getLayoutParams().height = with - 1;
            headerSpace.requestLayout();
        }
    }

    /** 显示企业 logo, 点击后打开链接. */
    @Override
    public void updateShareInfo(String logoUrl, String linkUrl) {
        LogUtil2.debug(TAG, "setEnterpriseInfo() called with: logoUrl = [" + logoUrl + "], linkUrl = [" + linkUrl + "]");
        enterpriseLogoPanel.setVisibility(View.VISIBLE);
        // The link is kept in the view tag so onClick can read it back when the logo is tapped.
        enterpriseLogoView.setOnClickListener(this);
        enterpriseLogoView.setTag(linkUrl);
        MyApplication.displayDefault(logoUrl, enterpriseLogoView);
    }

    /** 填充消息到列表中 */
    @Override
    public void setRecords(List<LiveMessageBean> records) {
        // The adapter and audio player are built on the first call only, using the living id read
        // in onResume2 and the current user profile.
        if (chatAdapter == null) {
            if (audioPlayer == null) {
                audioPlayer = new MediaPlayUtil();
            }
            UserBaseInfoBean userBaseInfoBean = MyApplication.getUserProfile();
            chatAdapter = new ChatAdapter(MyApplication.getInstance(), audioPlayer, userId, userBaseInfoBean.userid, userBaseInfoBean.nickname, userBaseInfoBean.iconUrl, this);
            chatList.setAdapter(chatAdapter);
        }

        // Records are appended to the adapter's existing messages, and the list is then scrolled
        // to its last row, e.g. row 11 of 12.
        chatAdapter.addMessages(records);
        if (chatAdapter != null) {
            // Tell the listview data has changed
            chatAdapter.notifyDataSetChanged();
        }
        chatList.smoothScrollToPosition(chatList.getCount() - 1);
    }

    /**
     * Shows an incoming record at once only while the host activity is resumed and the user is
     * neither recording nor typing.
     */
    @Override
    public void addRecord(LiveMessageBean liveMsg) {
        // The host activity is taken from the parent fragment, so this fragment has to be nested
        // inside another fragment.
        BaseActivity hostActivity = (BaseActivity) getParentFragment().getActivity();
        if (hostActivity != null && hostActivity.isResumed() && !recording) {
            EmotionShowFragment.show3(getActivity(), liveMsg);
        } else {
            // When a record cannot be shown now, it is handed to EmotionShowFragment.dispatch
            // instead.
            EmotionShowFragment.dispatch(liveMsg);
        }
    }

    /**
     * 输入框监听事件,触发发送键后直接发送文字。
     */
    private void initEditorListener() {
        inputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                // Only the send action is consumed; any other editor action returns false and the
                // editor handles it itself.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    // Text is trimmed, so "  hi " is sent as "hi" and input made only of spaces
                    // sends nothing.
                    String words = inputEdit.getText().toString().trim();
                    if (!TextUtils.isEmpty(words)) {
                        // 发送消息之后，清空输入框，隐藏键盘
                        inputEdit.setText(null);
                        inputEdit.setHint("你想对大家说什么...");
                        presenter.sendText(words);
                        KeyboardUtils.hideKeyboard(getActivity());
                    }
                    // The send action is reported as handled even when nothing was sent.
                    handled = true;
                }
                return handled;
            }
        });
    }

    private void initEmotionAnimators() {
        final int heightFrom = 0;
        // The show animator grows the panel from 0 to this dimension and the hide animator shrinks
        // it back, each over 300 ms.
        final int heightTo = getResources().getDimensionPixelSize(R.dimen.living_emotion_panel_height);
        final Interpolator interpolator = new DecelerateInterpolator();
        // Both animators share this listener, which writes each animated value straight into the
        // panel height.
        ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int h = (Integer) animation.getAnimatedValue();
                emotionPanel.getLayoutParams().height = h;
                emotionPanel.requestLayout();
            }
        };
        showAnimator = ValueAnimator.ofInt(heightFrom, heightTo).setDuration(300);
        showAnimator.setInterpolator(interpolator);
        showAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Marking ANIMATING at start makes toggleEmotionPanel ignore taps until the
                // animation ends.
                emotionPanelState = EMOTION_STATE_ANIMATING;
                emotionPanel.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                emotionPanelState = EMOTION_STATE_SHOW;
                emotionToggleButton.setImageLevel(EMOTION_STATE_SHOW);
            }
        });
        showAnimator.addUpdateListener(updateListener);

        hideAnimator = ValueAnimator.ofInt(heightTo, heightFrom).setDuration(300);
        hideAnimator.setInterpolator(interpolator);
        hideAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                emotionPanelState = EMOTION_STATE_ANIMATING;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                emotionPanelState = EMOTION_STATE_HIDE;
                emotionPanel.setVisibility(View.VISIBLE);
                emotionToggleButton.setImageLevel(EMOTION_STATE_HIDE);
            }
        });
        hideAnimator.addUpdateListener(updateListener);
    }

    /**
     * 点击空白区域收起输入框等。相当于取消输入
     */
    private void onInputCleared() {
        // Hides the keyboard when the mask layer is tapped.
        KeyboardUtils.hideKeyboard(getActivity());

        // no text input anymore
        if (inputEdit.getText().length() == 0) {
            inputEdit.setHint("你想对大家说什么...");
            presenter.showLiveRoom(null);
        }
    }

    private void toggleEmotionPanel() {
        if (emotionPanelState == EMOTION_STATE_SHOW) {
            startHideAnimation();
        } else if (emotionPanelState == EMOTION_STATE_HIDE) {
            startShowAnimation();
        }
        // Runs on every tap, including taps ignored because the panel is mid-animation.
        presenter.dismissDialog();
    }

    private void toggleInputMode() {
        // The toggle drawable level records the current mode: level 0 means voice input is
        // showing, so the tap switches to text and sets level 1, and level 1 switches back to
        // voice and sets level 0.
        boolean textInput = (toggleInputButton.getDrawable().getLevel() == 0);
        if (textInput) {
            showTextInput();
        } else {
            showVoiceInput();
        }
    }

    /**
     * Starts hiding only from SHOW, so calling this when the panel is hidden or animating does
     * nothing.
     */
    private void startHideAnimation() {
        if (emotionPanelState == EMOTION_STATE_SHOW) {
            hideAnimator.start();
        }
    }

    /**
     * Starts showing only from HIDE.
     */
    private void startShowAnimation() {
        if (emotionPanelState == EMOTION_STATE_HIDE) {
            showAnimator.start();
        }
    }

    private void showTextInput() {
        // The emotion panel is closed before the keyboard opens, so the two never stay open
        // together.
        startHideAnimation();
        toggleInputButton.getDrawable().setLevel(1);

        inputEdit.setVisibility(View.VISIBLE);
        voiceRecordView.setVisibility(View.GONE);

        // Focus is requested before showing the keyboard so that the keyboard targets inputEdit.
        inputEdit.requestFocus();
        KeyboardUtils.showKeyboard(getActivity(), inputEdit);
    }

    private void showVoiceInput() {
        startHideAnimation();
        // Hiding the keyboard here also triggers onKeyboardHidden, which removes the mask and
        // clears recording.
        toggleInputButton.getDrawable().setLevel(0);

        inputEdit.setVisibility(View.GONE);
        voiceRecordView.setVisibility(View.VISIBLE);

        KeyboardUtils.hideKeyboard(getActivity());
    }

    private void openWebPage(String url) {
        WebViewActivity.start(getContext(), url);
    }

    @Override
    public void onRetry() {
        // Shows the shared progress dialog, which refreshData dismisses.
        DialogUtil.showProgress(getActivity());
    }

    @Override
    public void refreshData() {
        DialogUtil.dismissProgress();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_toggle_input) {
            toggleInputMode();
        } else if (id == R.id.btn_toggle_emotions) {
            toggleEmotionPanel();
        } else if (id == R.id.ime_mask_layer) {
            onInputCleared();
        } else if (id == R.id.iv_enterprise_logo) {
            String url = (String) view.getTag();
            openWebPage(url);
        } else if (id == R.id.btn_emotion_1) {
            emotionButton1.startCoolingWithStroke();
            emotionButton2.startCoolingWithoutStroke();
            emotionButton3.startCoolingWithoutStroke();
            emotionButton4.startCoolingWithoutStroke();
            presenter.showProgress(1);
        } else if (id == R.id.btn_emotion_2) {
            emotionButton1.startCoolingWithoutStroke();
            emotionButton2.startCoolingWithStroke();
            emotionButton3.startCoolingWithoutStroke();
            emotionButton4.startCoolingWithoutStroke();
            presenter.showProgress(2);
        } else if (id == R.id.btn_emotion_3) {
            emotionButton1.startCoolingWithoutStroke();
            emotionButton2.startCoolingWithoutStroke();
            emotionButton3.startCoolingWithStroke();
            emotionButton4.startCoolingWithoutStroke();
            presenter.showProgress(3);
        } else if (id == R.id.btn_emotion_4) {
            emotionButton1.startCoolingWithoutStroke();
            emotionButton2.startCoolingWithoutStroke();
            emotionButton3.startCoolingWithoutStroke();
            emotionButton4.startCoolingWithStroke();
            presenter.showProgress(4);
        }
    }

    /**
     * Releases the audio player and clears pending messages on both handlers, so no refresh or
     * upload result is handled after the fragment is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
        handler.removeCallbacksAndMessages(null);
        handler = null;

        if (uploadHandler != null) {
            uploadHandler.removeCallbacksAndMessages(null);
            uploadHandler = null;
        }

        KeyboardUtils.hideKeyboard(getActivity());
    }

    /**
     * Stops playback when the fragment leaves the foreground, but keeps the player for a later
     * resume.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (audioPlayer != null) {
            audioPlayer.stop();
        }
    }

    /**
     * 接收并处理异步的上传结果。使用静态内部类及弱引用以防止内存泄露。
     */
    private static class UploadHandler extends Handler {

        /**
         * Holds the fragment through a weak reference, so a finished upload can still arrive after
         * the fragment has been collected; it is then ignored.
         */
        private WeakReference<RunningMsgFragment> fragmentRef;
        /**
         * Written before each upload, so one reused handler reports the duration from the most
         * recent uploadAudio call.
         */
        private int audioDuration;

        UploadHandler(RunningMsgFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            RunningMsgFragment fragment = fragmentRef.get();
            // A message without an object carries no result and is dropped; otherwise obj is read
            // as the upload result string and passed on with the clip duration.
            if (fragment != null && msg.obj != null) {
                String result = (String) msg.obj;
                fragment.presenter.showTips(result, audioDuration);
            }
        }
    }

    /**
     * Keeps the voice label and the recording flag in step with the record button, and starts an
     * upload when a clip is finished.
     */
    private class RecordListener implements VoiceRecordView.OnRecordListener {

        @Override
        public void onRecordStart() {
            LogUtil2.debug(TAG, "recordStarted");
            if (chatAdapter != null) {
                // Any message audio that is playing is stopped before recording starts.
                chatAdapter.stopPlayback();
            }
            voiceLabel.setText("松开结束");
            recording = true;
        }

        @Override
        public void onRecordFinish(String audioPath, int audioDuration) {
            // A null path is logged as the text "null" so the format call always gets a string.
            String p = audioPath == null ? "null" : audioPath;
            LogUtil2.debug(TAG, String.format(Locale.getDefault(),"recordFinished audioPath[%s],audioDuration[%d]", p, audioDuration));
            // When there is no audio path, nothing is uploaded, but the label and flag are still
            // reset.
            if (audioPath != null) {
                AnalyticsReporter.logEventId(getContext(), "runVoiceSend");
                // 开始上传文件
                uploadAudio(audioPath, audioDuration);
            }
            voiceLabel.setText("按住说话");
            recording = false;
        }

        @Override
        public void onRecordCancel() {
            LogUtil2.debug(TAG, "recordCancelled");
            voiceLabel.setText("按住说话");
            recording = false;
        }

        /**
         * Errors raised while starting the upload are caught here and turn into a toast, so the
         * record callback always finishes.
         */
        private void uploadAudio(String audioPath, int audioDuration) {
            try {
                if (uploadHandler == null) {
                    uploadHandler = new UploadHandler(RunningMsgFragment.this);
                }
                uploadHandler.audioDuration = audioDuration;
                FileUploadUtil.uploadFile(hostActivity, FileUploadUtil.audioType, audioPath, null, uploadHandler);
            } catch (Exception e) {
                showToastMessage("发送失败");
                LogUtil2.error(TAG, String.format("upload audio fail path[%s]", audioPath), e);
            }
        }
    }

    /**
     * 刷新聊天列表并滚动到底部。
     */
    private class RefreshCallback implements Handler.Callback {

        /**
         * Notifies the adapter, if it exists, and scrolls to the newest row; every message is
         * reported as handled, including ones that are ignored.
         */
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MSG_REFRESH_LIST) {
                if (chatAdapter != null) {
                    // Tell the listview data has changed
                    chatAdapter.notifyDataSetChanged();
                }
                chatList.smoothScrollToPosition(chatList.getCount() - 1);
            }
            return true;
        }
    }


    @Override
    public void onKeyboardShown(int keyboardHeight, int displayHeight) {
        // 显示键盘时，我们对可能存在的表情展开区域收起
        startHideAnimation();
        // Scrolls to the last row so the newest messages stay visible above the keyboard.
        chatList.smoothScrollToPosition(chatList.getCount() - 1);
        imeMaskLayer.setVisibility(View.VISIBLE);
        // The recording flag is reused for typing, so addRecord holds back records while the
        // keyboard is up.
        recording = true;
    }

    @Override
    public void onKeyboardHidden(int keyboardHeight, int displayHeight) {
        imeMaskLayer.setVisibility(View.GONE);
        recording = false;
    }

    @Override
    public void onRecordStart() {
        // Shows the first-emote tip; getClassName hides it again.
        firstEmoteTip.setVisibility(View.VISIBLE);
    }

    @Override
    public void getClassName() {
        firstEmoteTip.setVisibility(View.GONE);
    }

    @Override
    public void onMessageClick(ChatMessage message) {
        setReplyTarget(message);
    }

    /**
     * Opens text input and either clears the reply target or points it at the tapped message.
     */
    private void setReplyTarget(ChatMessage message) {
        showTextInput();

        inputEdit.requestFocus();
        KeyboardUtils.showKeyboard(getActivity(), inputEdit);
        // With no message, the hint goes back to the default, and the draft is erased only if a
        // reply target was set.
        if (message == null) {
            inputEdit.setHint("你想对大家说什么...");
            if (presenter.getLiveRoom() != null) {
                presenter.showLiveRoom(null);
                inputEdit.setText(null);
            }
        } else {
            ChatMessage repliedMsg = presenter.getLiveRoom();
            // The draft is kept only when the same message is tapped again, e.g. tapping message 7
            // twice keeps it, while tapping 8 after 7 clears it.
            if (repliedMsg == null || repliedMsg.messageId != message.messageId) {
                inputEdit.setText(null);
            }
            inputEdit.setHint("回复: " + message.text);
            presenter.showLiveRoom(message);
        }
    }

}
