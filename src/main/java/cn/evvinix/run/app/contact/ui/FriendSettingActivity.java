/*
 * Shows per-friend settings for the uid given in the intent: an entry point for the memo name and
 * two timeline switches. initData loads the friend through a FriendSearchRequest and keeps the
 * first result in friendInfo, which all three actions require; until it arrives, taps only show a
 * retry toast. Each switch sends a SetFriendMemoRequest that repeats the current memo name and the
 * other flag and inverts just its own flag. The local field and checkbox flip only after the
 * server answers with error code 0, through SetMemoListener and a MemoCallback.
 */
package cn.evvinix.run.app.contact.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.message.FriendSearchRequest;
import cn.evvinix.run.message.FriendSearchResponse;
import cn.evvinix.run.message.SetFriendMemoRequest;
import cn.evvinix.run.message.SetFriendMemoResponse;
import cn.evvinix.run.message.SimpleUserInfoBean;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.LogUtil2;

public class FriendSettingActivity extends BaseActivity {

    private TextView nicknameView;
    private CheckedTextView noSeeHisView;
    private CheckedTextView noSeeMeView;

    /**
     * Null until the search answers with at least one item. It is shared by all three actions and
     * updated in place after each successful toggle.
     */
    private SimpleUserInfoBean friendInfo;   //从服务器加载的好友信息
    /**
     * Stays -1 when the intent lacks the uid extra. The same value is used for the search and for
     * every settings request.
     */
    private long uid = -1;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_friend_setting;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        if (getIntent() != null){
            uid = getIntent().getLongExtra("uid", -1);
        }
        nicknameView = (TextView) findViewById(R.id.tv_set_nickname);
        noSeeHisView = (CheckedTextView) findViewById(R.id.ctv_no_see_his);
        noSeeMeView = (CheckedTextView) findViewById(R.id.ctv_no_see_me);

        nicknameView.setOnClickListener(this);
        noSeeHisView.setOnClickListener(this);
        noSeeMeView.setOnClickListener(this);
    }

    @Override
    protected void initTitleBar() {
        titleBar.setTitle("好友设置");
        titleBar.setLeftViewAsBack(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FriendSettingActivity.this.finish();
            }
        });
    }

    @Override
    protected void initData() {
        loadFriendInfo(uid);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id){
            case R.id.tv_set_nickname: 		//设置昵称
                openSetMemo();
                break;
            case R.id.ctv_no_see_his : 		//不看ta的
                toggleNoSeeHis();
                break;
            case R.id.ctv_no_see_me: 		//不让ta看我的
                toggleNoSeeMe();
                break;
        }
    }

    /**
     * 加载好友信息，如是否屏蔽对方
     * @param friendUid 需加载的好友id
     */
    private void loadFriendInfo(long friendUid) {
        DialogUtil.showProgress(this);
        // Searches by uid alone, with an empty first argument and a null third; the first item of
        // the reply is taken as the friend.
        FriendSearchRequest request = new FriendSearchRequest("", friendUid, null);
        request.setListener(new TimeoutListener<FriendSearchResponse>("FriendSettingActivity") {
            @Override
            public void onTimeout() {
                DialogUtil.dismissProgress();
            }

            @Override
            public void onResponse(FriendSearchResponse response) {
                DialogUtil.dismissProgress();
                // A non-zero error code or a null or empty item list leaves friendInfo null, so
                // later taps show the retry toast.
                if (response.getErrCode() != 0 || response.getItems() == null || response.getItems().size() <= 0){
                    return;
                }
                if (LogUtil2.isDebugEnabled()){
                    LogUtil2.debug("FriendSettingActivity", "[FriendSearchResponse] = " + response.toString());
                }
                friendInfo = response.getItems().get(0);
                // The checkboxes mirror the server flags: ignoreHisTimeLine drives "不看ta的" and
                // blockHimFromTimeLine drives "不让ta看我的".
                noSeeHisView.setChecked(friendInfo.ignoreHisTimeLine);
                noSeeMeView.setChecked(friendInfo.blockHimFromTimeLine);
            }
        });
        sendRequest(request);
    }

    /**
     * 打开备注名设置界面
     */
    private void openSetMemo() {
        if (friendInfo != null){
            Intent intent = new Intent(this, SetMemoActivity.class);
            // The whole bean is handed to SetMemoActivity under this key.
            intent.putExtra("simpleuserinfobean", friendInfo);
            startActivity(intent);
        }else {
            showToast(R.string.toast_operation_fail_try_again);
        }
    }

    /**
     * 开启或关闭 ‘不让他（她）看我的’
     */
    private void toggleNoSeeMe() {
        if (friendInfo != null){
            // The request carries the full settings, so the memo name and ignoreHisTimeLine are
            // resent unchanged and only blockHimFromTimeLine is inverted. For example, with the
            // flag currently false, the request asks for true.
            SetFriendMemoRequest request = new SetFriendMemoRequest(uid, friendInfo.memoName, friendInfo.ignoreHisTimeLine, !friendInfo.blockHimFromTimeLine);
            request.setListener(new SetMemoListener("FriendSettingActivity", new MemoCallback() {
                @Override
                public void onMemoSet(SetFriendMemoResponse response) {
                    DialogUtil.dismissProgress();
                    // Local state flips only after success. The checkbox is toggled from its own
                    // current state rather than set from friendInfo.
                    friendInfo.blockHimFromTimeLine = !friendInfo.blockHimFromTimeLine;
                    noSeeMeView.setChecked(!noSeeMeView.isChecked());
                }
            }));
            sendRequest(request);
        }else {
            showToast(R.string.toast_operation_fail_try_again);
        }
    }

    /**
     * 开启或关闭 ‘不看他（她）的’
     */
    private void toggleNoSeeHis() {
        if (friendInfo != null){
            // Same pattern as toggleNoSeeMe, but here ignoreHisTimeLine is inverted while the memo
            // name and blockHimFromTimeLine are resent as they are.
            SetFriendMemoRequest request = new SetFriendMemoRequest(uid, friendInfo.memoName, !friendInfo.ignoreHisTimeLine, friendInfo.blockHimFromTimeLine);
            request.setListener(new SetMemoListener("FriendSettingActivity", new MemoCallback() {
                @Override
                public void onMemoSet(SetFriendMemoResponse response) {
                    DialogUtil.dismissProgress();
                    friendInfo.ignoreHisTimeLine = !friendInfo.ignoreHisTimeLine;
                    noSeeHisView.setChecked(!noSeeHisView.isChecked());
                }
            }));
            sendRequest(request);
        } else {
            showToast(R.string.toast_operation_fail_try_again);
        }
    }

    /**
     * An inner, non-static class so it can show toasts on this activity. A timeout or a non-zero
     * error code becomes the retry toast, and the callback runs only on error code 0.
     */
    private class SetMemoListener extends TimeoutListener<SetFriendMemoResponse> {

        private MemoCallback callback;

        public SetMemoListener(Object tag, MemoCallback callback) {
            super(tag);
            this.callback = callback;
        }

        @Override
        public void onTimeout() {
            showToast(R.string.toast_operation_fail_try_again);
        }

        @Override
        public void onResponse(SetFriendMemoResponse response) {
            if (response.getErrCode() == 0) {
                if (LogUtil2.isDebugEnabled()) {
                    LogUtil2.debug("FriendSettingActivity", "[SetFriendMemoResponse] = " + response.toString());
                    LogUtil2.debug("FriendSettingActivity", "[version] = " + response.getVersion());
                    LogUtil2.debug("FriendSettingActivity", "[contactListVersion] = " + response.getContactListVersion());
                }
                callback.onMemoSet(response);
            } else {
                showToast(R.string.toast_operation_fail_try_again);
            }
        }
    }

    /**
     * Success hook supplied by each toggle, so one listener type can be shared while the flag it
     * updates differs per switch.
     */
    private interface MemoCallback {
        void onMemoSet(SetFriendMemoResponse response);
    }
}
