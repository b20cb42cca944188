/*
 * Sends a friend request to the user id passed in the launching intent, with a greeting prefilled
 * from the current user's nickname. The send view in the title bar routes taps to onClick, which
 * hides the keyboard and builds the request. ContactBiz reports the outcome through
 * RequestCallback, where a null error means success. On success the screen broadcasts a
 * ContactResult on EventBus, reports the add scene and finishes with RESULT_OK carrying the
 * trimmed greeting. On failure it broadcasts a failed ContactResult and shows the error message.
 */
package cn.evvinix.run.app.contact.ui;

import android.content.Intent;
import android.app.Activity;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.contact.biz.ContactBiz;
import cn.evvinix.run.app.contact.biz.ErrorCallback;
import cn.evvinix.run.app.contact.e.ContactResult;
import cn.evvinix.run.app.contact.e.FriendRequest;
import cn.evvinix.run.platform.AnalyticsReporter;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.KeyboardUtils;
import cn.evvinix.run.utils.LogUtil2;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;

/**
 * 添加好友时，发送添加好友请求
 */
public class FriendRequestActivity extends BaseActivity {

    private EditText greetingInput;
    /**
     * Id of the user being asked, read in initData. It is -1 when the extra is absent, and then
     * sendFriendRequest refuses to send.
     */
    private long requestorId;
    /**
     * Scene code from the intent, or -1 if missing. It is passed unchanged to AnalyticsReporter
     * after a successful request.
     */
    private short addSceneType;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_friend_request;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        greetingInput = (EditText) findViewById(R.id.et_request_greeting);
    }

    @SuppressLint("InflateParams")
    @Override
    protected void initTitleBar() {
        titleBar.setTitle(R.string.friends_request);
        titleBar.setLeftViewAsBack(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView btnSend = (TextView) LayoutInflater.from(this).inflate(R.layout.layout_btn_send, null);
        // Passing this as the listener routes taps on the send view to onClick below.
        titleBar.setRightCustomView(btnSend, this);
    }

    @Override
    protected void initData() {
        requestorId = getIntent().getLongExtra("intent_extra_been_requestor_id", -1);
        addSceneType = getIntent().getShortExtra("intent_friend_add_scene_type", (short) -1);

        // For a nickname of Tom this gives "我是 Tom". The cursor is then placed after the last
        // character so that typing appends to the greeting.
        String text = "我是 " + MyApplication.getUserProfile().nickname;
        greetingInput.setText(text);
        greetingInput.setSelection(text.length());
    }

    @Override
    public void onClick(View v) {
        KeyboardUtils.hideKeyboard(this);
        sendFriendRequest();
    }

    /**
     * 向服务器发送跑友申请
     */
    private void sendFriendRequest() {
        String greeting = greetingInput.getText().toString();
        // Both the current user id and the target id must differ from -1. Otherwise nothing is
        // sent and a failure toast is shown instead.
        long userId = MyApplication.getSyncedAtUnused();
        if (userId != -1 && requestorId != -1) {
            DialogUtil.showProgress(this);
            FriendRequest request = new FriendRequest();
            request.requesterId = userId;
            request.beenRequestorId = requestorId;
            // The greeting is trimmed here, so the same trimmed text reaches the server, the
            // EventBus event and the result intent.
            request.greetingWords = greeting.trim();
            if (LogUtil2.isDebugEnabled()) {
                LogUtil2.debug("FriendRequestActivity", "发送跑友申请 " + request.toString());
            }
            // The callback holds this activity only through a weak reference, so a pending request
            // does not keep a closed screen reachable.
            ContactBiz.getInstance().addFriendRequest("FriendRequestActivity", request, new RequestCallback(this, request));
        } else {
            showToast(R.string.toast_fail);
            LogUtil2.debug("FriendRequestActivity", "发送跑友申请失败");
        }
    }

    /**
     * 跑友请求错误回调
     */
    private static class RequestCallback implements ErrorCallback {

        /**
         * Weak so the activity can be collected; once it has been, onError returns at once and
         * does nothing.
         */
        private WeakReference<FriendRequestActivity> activityRef;
        private FriendRequest request;

        public RequestCallback(FriendRequestActivity activity, FriendRequest request) {
            this.activityRef = new WeakReference<>(activity);
            this.request = request;
        }

        /**
         * Called for both outcomes; a null error means the request succeeded.
         */
        @Override
        public void onError(Exception error) {
            FriendRequestActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            DialogUtil.dismissProgress();
            if (error == null) {
                if (LogUtil2.isDebugEnabled()) {
                    LogUtil2.debug("FriendRequestActivity", "跑友申请成功");
                }
                // The success event carries the target id and the greeting, while the failure
                // event below carries only the id.
                EventBus.getDefault().post(new ContactResult(true, request.beenRequestorId, request.greetingWords));
                activity.showToast(R.string.toast_success);
                AnalyticsReporter.reportFriendAddScene(activity.addSceneType);
                // The caller receives the greeting under intent_greeting_words together with
                // RESULT_OK.
                Intent result = new Intent();
                result.putExtra("intent_greeting_words", request.greetingWords);
                activity.setResult(Activity.RESULT_OK, result);
                activity.finish();
            } else {
                if (LogUtil2.isDebugEnabled()) {
                    LogUtil2.debug("FriendRequestActivity", "跑友申请失败: " + error.getMessage());
                }
                EventBus.getDefault().post(new ContactResult(false, request.beenRequestorId));
                // The exception's own message is shown to the user as the failure text.
                activity.showToastMessage(error.getMessage());
            }
        }
    }
}
