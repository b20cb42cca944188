/*
 * Runs a live-room screen. It reads the room id from the launching intent and sends an enter
 * request. The answer becomes comment rows in messageContainer and emotion bubbles in emotionBar.
 * The user can switch between a text panel with the keyboard and a voice panel with a record
 * button. A finished recording is uploaded, and the upload's answer is sent to the room as a voice
 * chat message, so enter and chat answers come back through the same ChatRequestListener. The
 * callbacks are static nested classes that hold the activity, and voiceDuration carries the
 * recording length from the record listener to the upload callback.
 */
package cn.evvinix.run.app.live.ui;

import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.living.adapter.CommentAdapter;
import cn.evvinix.run.app.living.ui.LivingActivity;
import cn.evvinix.run.customviews.RecordButton;
import cn.evvinix.run.customviews.RoundedImageView;
import cn.evvinix.run.message.EnterTeletoriumRequest;
import cn.evvinix.run.message.LiveContentBean;
import cn.evvinix.run.message.LiveMessageBean;
import cn.evvinix.run.message.TeletoriumChatRequest;
import cn.evvinix.run.message.TeletoriumMessage;
import cn.evvinix.run.message.UserBaseInfoBean;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.BackNavigationListener;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.DisplayUtils;
import cn.evvinix.run.utils.FileUploadUtil;
import cn.evvinix.run.utils.KeyboardUtils;
import cn.evvinix.run.utils.MediaPlayUtil;
import cn.evvinix.run.utils.TimeHelper;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class LiveActivity extends BaseActivity {

    private TextView titleText;
    private RoundedImageView avatarImage;
    private TextView subtitleText;
    private TextView viewerText;
    private TextView likeCountText;
    private TextView hintText;
    private TextView timeText;
    private ImageView inputToggle;
    private ImageView shareButton;
    private ImageView likeButton;
    private ImageView emojiButton;
    private ImageView closeButton;
    private ImageView inputButton;
    private TextView onlineCountText;
    private LinearLayout emotionBar;

    private LinearLayout headerView;
    private LinearLayout messageContainer;
    private PullToRefreshListView messageList;
    /**
     * Created with a null data list and given the same audioManager instance the activity releases
     * in onDestroy.
     */
    CommentAdapter messageAdapter;

    private ImageView voiceToggle;
    private RecordButton recordButton;
    private ImageView headerIcon;
    private EditText inputField;

    private LinearLayout textInputPanel;
    private LinearLayout voiceInputPanel;

    /**
     * Created in initViews and released in onDestroy; the comment adapter receives this same
     * instance.
     */
    private MediaPlayUtil audioManager;

    /**
     * Taken from the intent extra in initData and sent with both the enter and the chat requests.
     */
    private String roomId;
    private long sessionId;
    /**
     * Running total of emotions received and shown in onlineCountText; it grows by a batch's full
     * size even when some bubbles are skipped for lack of room.
     */
    private int messageCount;

    int teamId;
    int seatIndex;
    long startOffset;
    int sequence;
    private LinearLayout emptyLayout;
    /** Length of the last finished recording, sent with its voice message. */
    private int voiceDuration;

    /**
     * Shows the progress dialog, which ChatRequestListener dismisses on answer or timeout. The
     * answer's contents are then appended just like those of the enter request.
     */
    private void sendChatMessage(LiveMessageBean message) {
        DialogUtil.showProgress(this);
        TeletoriumChatRequest request = new TeletoriumChatRequest(roomId, 0, 0, message, 0L, sessionId, 0, 0);
        request.setListener(new ChatRequestListener(this, "LiveActivity"));
        sendRequest(request);
    }

    /**
     * Only one input panel is visible at a time; the keyboard is opened on inputField so typing
     * can start at once.
     */
    private void showTextInput() {
        voiceInputPanel.setVisibility(View.GONE);
        textInputPanel.setVisibility(View.VISIBLE);
        KeyboardUtils.showKeyboard(this, inputField);
    }

    /**
     * The keyboard is hidden as well, since the voice panel takes no typed input.
     */
    private void showVoicePanel() {
        textInputPanel.setVisibility(View.GONE);
        voiceInputPanel.setVisibility(View.VISIBLE);
        KeyboardUtils.hideKeyboard(this);
    }

    /**
     * Appends one inflated row per bean to messageContainer in list order, without removing
     * earlier rows, so rows from repeated answers accumulate.
     */
    private void addMessageViews(List<LiveMessageBean> messageBeans) {
        for (LiveMessageBean bean : messageBeans) {
            LinearLayout fragment = (LinearLayout) getLayoutInflater().inflate(R.layout.item_live_message, messageContainer, false);
            RoundedImageView headView = (RoundedImageView) fragment.findViewById(R.id.avatar_imageview);
            TextView textView = (TextView) fragment.findViewById(R.id.barrage_content_text);
            // Type 0 shows the text itself; any other type shows a fixed voice-message label
            // instead of the content.
            String content = bean.contentType == 0 ? bean.content: "发来一段语音";
            MyApplication.displayAvatar(bean.senderIconUrl, headView);
            textView.setText(content);

            messageContainer.addView(fragment);
        }
    }

    /**
     * Starts the upload of the recorded file. AudioUploadCallback dismisses the progress dialog
     * when the upload answers. An exception thrown while starting is only logged.
     */
    private void uploadAudio(String filename) {
        try {
            DialogUtil.showProgress(this);
            FileUploadUtil.uploadFile(this, FileUploadUtil.audioType, filename, null, new AudioUploadCallback(this));
        } catch (Exception e) {
            LogUtil2.info("LiveActivity", "upload audio fail");
        }
    }

    private void addEmotionBubbles(List<LiveMessageBean> messageBeans) {
        // The counter adds the whole batch before any bubble is placed, so a batch of 3 followed
        // by one of 2 shows 5.
        messageCount += messageBeans.size();
        onlineCountText.setText(messageCount + "");

        for (LiveMessageBean messageBean : messageBeans) {
            FrameLayout frameLayout = (FrameLayout) getLayoutInflater().inflate(R.layout.emotion_bubble_fragment, emotionBar, false);
            // The limit is the screen width in dp converted back to pixels; the space already used
            // is the bar's width plus the counter's.
            Point size = DisplayUtils.getScreenSizeDp(this);
            int width = DisplayUtils.dpToPx(this, size.x);
            int visibleWidth = emotionBar.getWidth() + onlineCountText.getWidth();

            int bubbleWidth = frameLayout.getWidth();
            // A bubble that would pass the screen width is skipped and the counter hidden. On a
            // 1080 px screen with 1000 px used, a 100 px bubble is dropped and later bubbles in
            // the batch are still tried.
            if(visibleWidth + bubbleWidth > width) {
                onlineCountText.setVisibility(View.INVISIBLE);
                continue;
            }

            // Shown again as soon as one bubble fits.
            onlineCountText.setVisibility(View.VISIBLE);

            RoundedImageView roundedImageView = (RoundedImageView) frameLayout.findViewById(R.id.avatar_imageview);
            ImageView imageView = (ImageView) frameLayout.findViewById(R.id.icon_image_view);
            MyApplication.displayAvatar(messageBean.senderIconUrl, roundedImageView);

            String content = messageBean.content;

            // Content "1" picks the heart, "2" the praise icon, and any other value the five-point
            // star.
            int resId = content.equals("1") ? R.drawable.emotion_heart : content.equals("2") ?
                    R.drawable.emotion_praise : R.drawable.emotion_five_point_star;

            imageView.setImageResource(resId);

            emotionBar.addView(frameLayout);
        }
    }

    private void closePanel() {

    }

    private void onLikeClick() {

    }


    private void onShareClick() {

    }

    private void enterRoom() {
        EnterTeletoriumRequest request = new EnterTeletoriumRequest(roomId, teamId, seatIndex, startOffset, sessionId, 0, 0);
        request.setListener(new ChatRequestListener(this, "LiveActivity"));
        sendRequest(request);
    }

    /**
     * Finds the views, sizes the list header and wires every button to onClick. The record button
     * also gets RecordFinishedListener for finished recordings.
     */
    @Override
    protected void initViews(Bundle savedInstanceState) {
        audioManager = new MediaPlayUtil();

        messageList = (PullToRefreshListView) findViewById(R.id.message_list);
        // The header is inflated with the list's inner ListView as parent, so it receives
        // AbsListView layout params, which the cast below relies on.
        headerView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.live_header, (ViewGroup)messageList.getRefreshableView(), false);
        ((ListView)messageList.getRefreshableView()).addHeaderView(headerView, null, false);

        AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) headerView.getLayoutParams();
        Point size = DisplayUtils.getScreenSizeDp(this);
        int width = DisplayUtils.dpToPx(this, size.y);
        // Header height is the screen height in pixels minus twice margin100. With 1920 px and a
        // 150 px margin, the header is 1620 px.
        int height = (int) (width - getResources().getDimension(R.dimen.margin100) * 2);
        layoutParams.height = height;
        headerView.setLayoutParams(layoutParams);

        List<String> list = new ArrayList<String>();
        for(int i = 0; i< 10; i++) {
            list.add("item " + i);
        }
        messageAdapter = new CommentAdapter(this, null, audioManager);
        messageList.setAdapter(messageAdapter);

        avatarImage = (RoundedImageView) findViewById(R.id.avatar_imageview);
        titleText = (TextView) findViewById(R.id.title_textview);
        subtitleText = (TextView) findViewById(R.id.subtitle_textview);
        viewerText = (TextView) findViewById(R.id.audience_count);
        likeCountText = (TextView) findViewById(R.id.like_count_textview);
        timeText = (TextView) findViewById(R.id.time_textview);
        hintText = (TextView) findViewById(R.id.hint_text);
        headerIcon = (ImageView) findViewById(R.id.header_icon);
        shareButton = (ImageView) findViewById(R.id.share);
        likeButton = (ImageView) findViewById(R.id.like_button);
        emojiButton = (ImageView) findViewById(R.id.emoji_button);
        closeButton = (ImageView) findViewById(R.id.close_button);
        inputButton = (ImageView) findViewById(R.id.input_button);
        onlineCountText = (TextView) findViewById(R.id.online_number_text);
        emotionBar = (LinearLayout) findViewById(R.id.emotion_bar);
        messageContainer = (LinearLayout) findViewById(R.id.message_container);

        inputToggle = (ImageView) findViewById(R.id.input_toggle);
        inputField = (EditText) findViewById(R.id.input_field);

        voiceToggle = (ImageView) findViewById(R.id.voice_toggle);
        recordButton = (RecordButton) findViewById(R.id.record_button);

        emptyLayout = (LinearLayout) findViewById(R.id.empty_layout);

        textInputPanel = (LinearLayout) findViewById(R.id.input_layout);
        voiceInputPanel = (LinearLayout) findViewById(R.id.voice_input_layout);

        shareButton.setOnClickListener(this);
        likeButton.setOnClickListener(this);
        emojiButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        inputButton.setOnClickListener(this);
        inputToggle.setOnClickListener(this);
        voiceToggle.setOnClickListener(this);
        recordButton.setOnClickListener(this);

        recordButton.setOnRecordListener(new RecordFinishedListener(this));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_live;
    }

    @Override
    protected void initTitleBar() {
        titleBar.setLeftViewAsBack(new BackNavigationListener(this));
        titleBar.setTitle("XXX的跑步直播");
    }

    /**
     * roomId must be read before enterRoom, because the enter request is built from it.
     */
    @Override
    protected void initData() {
        roomId = getIntent().getStringExtra(LivingActivity.LIVING_ID_EXTRA);
        enterRoom();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share:
                onShareClick();
                break;
            case R.id.like_button:
                onLikeClick();
                break;
            case R.id.emoji_button:
            // The emoji and voice buttons both open the voice panel.
            case R.id.voice_toggle:
                showVoicePanel();
                break;
            case R.id.close_button:
                closePanel();
                break;
            case R.id.input_toggle:
            case R.id.input_button:
                showTextInput();
                break;
            case R.id.record_button:
                // Tapping record stops whatever MediaPlayUtil is currently playing.
                MediaPlayUtil.stopCurrent();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        audioManager.release();
    }

    /**
     * Leaving the screen stops current playback.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // performClick reaches this activity's onClick through the record button's click listener,
        // and that case stops current playback.
        recordButton.performClick();
    }

    /**
     * Answer to the room's enter and chat requests: hides the loading indicator and adds the
     * room's comments as rows and its emotions as bubbles.
     */
    private static class ChatRequestListener extends TimeoutListener<TeletoriumMessage> {
        private final LiveActivity activity;

        ChatRequestListener(LiveActivity activity, Object owner) {
            super(owner);
            this.activity = activity;
        }

        /**
         * The dialog is dismissed first so it closes on failure too. An error code or missing
         * content ends here after logging. Comments and emotions are each optional and handled
         * separately.
         */
        @Override
        public void onResponse(TeletoriumMessage message) {
            DialogUtil.dismissProgress();
            LiveContentBean content = message.getLiveContent();
            if (message.getErrCode() != 0 || content == null) {
                LogUtil2.info("LiveActivity", "chat request fail " + message.getErrCode());
                return;
            }
            if (content.contents != null) {
                activity.addMessageViews(content.contents);
            }
            if (content.emotions != null) {
                activity.addEmotionBubbles(content.emotions);
            }
        }

        @Override
        public void onTimeout() {
            DialogUtil.dismissProgress();
            LogUtil2.info("LiveActivity", "chat request timeout");
        }
    }

    /** A finished recording is uploaded; a cancelled or failed one (null path) is dropped. */
    private static class RecordFinishedListener implements RecordButton.RecordListener {
        private final LiveActivity activity;

        RecordFinishedListener(LiveActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onRecordStart() {
        }

        @Override
        public void onRecordFinish(String path, int duration) {
            // A null path means nothing was kept. Otherwise the length is stored before the upload
            // starts, because the upload callback reads it.
            if (path != null) {
                activity.voiceDuration = duration;
                activity.uploadAudio(path);
            }
        }

        @Override
        public void onRecordCancel() {
        }
    }

    /** The upload answers with the voice file's url (null on failure), sent as a voice message. */
    private static class AudioUploadCallback extends Handler {
        private final LiveActivity activity;

        AudioUploadCallback(LiveActivity activity) {
            this.activity = activity;
        }

        /**
         * Runs on the handler's looper when the upload finishes; a non-null msg.obj is cast to the
         * uploaded file's url string.
         */
        @Override
        public void handleMessage(Message msg) {
            DialogUtil.dismissProgress();
            if (msg.obj == null) {
                LogUtil2.info("LiveActivity", "upload audio fail");
                return;
            }
            // The sender fields come from the current user profile. Type byte 2 is the voice type,
            // which addMessageViews shows as the voice label.
            UserBaseInfoBean user = MyApplication.getUserProfile();
            // voiceDuration is read only now, so it holds the length of the latest finished
            // recording at the moment the upload answers.
            activity.sendChatMessage(new LiveMessageBean(user.userid, user.iconUrl, user.nickname, user.from, (byte) 2,
                    TimeHelper.currentMillis(), "", (String) msg.obj, activity.voiceDuration, 0L, (byte) 0, 0, null));
        }
    }
}
