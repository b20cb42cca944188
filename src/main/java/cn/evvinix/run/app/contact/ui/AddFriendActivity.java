/*
 * Screen for finding and inviting friends. Typing in the search box schedules a server friend
 * search, and while the box is empty an operation panel offers phone contacts, a QR scanner and
 * four social share targets. The text watcher debounces input through one shared Handler and
 * SearchRunnable, which builds a FriendSearchRequest. Its FriendSearchCallback fills the result
 * list or shows the empty view. The operation, loading, empty and result views are switched by the
 * watcher, the callback and the back handler. The activity registers on the default EventBus in
 * onCreate and unregisters in onDestroy, and ContactResult events update rows already shown.
 */
package cn.evvinix.run.app.contact.ui;

import de.greenrobot.event.EventBus;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.contact.adapter.FriendListAdapter;
import cn.evvinix.run.app.contact.e.ContactResult;
import cn.evvinix.run.message.FriendSearchRequest;
import cn.evvinix.run.message.FriendSearchResponse;
import cn.evvinix.run.message.SimpleUserInfoBean;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.platform.AnalyticsReporter;
import cn.evvinix.run.thirdsocial.QqHelper;
import cn.evvinix.run.thirdsocial.UserInfoHelper;
import cn.evvinix.run.thirdsocial.WeiboHelper;
import cn.evvinix.run.thirdsocial.WeixinHelper;
import cn.evvinix.run.utils.BitmapUtil;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.LogUtil2;

import java.util.List;

public class AddFriendActivity extends BaseActivity {

    private EditText searchView;
    private View operationView;
    private View loadingView;
    private View emptyView;
    private ListView searchFriendList;
    private View phoneContactHeader;


    private View weiboView;
    private View weixinView;
    private View weixinTimelineView;
    private View qqView;

    /**
     * Link passed to every share channel, taken from UserInfoHelper in initData.
     */
    private String inviteId;
    /**
     * Created lazily on the first non-empty input, so it stays null until the user types, and
     * every reader checks for null first.
     */
    private Handler searchHandler;
    private SearchRunnable searchRunnable;
    /**
     * Built on the first non-empty search result and reused afterwards, so onEvent does nothing
     * until a search has returned rows.
     */
    private FriendListAdapter friendAdapter;

    private TextWatcher searchTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {}

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after every edit, including the setText("") done in onBackPressed, so clearing
            // the box always goes through the else branch below.
            String keyword = s.toString();
            if (!TextUtils.isEmpty(keyword)) {
                // The handler and runnable are created together, so a non-null handler also means
                // searchRunnable is set.
                if (searchHandler == null) {
                    searchHandler = new Handler();
                    searchRunnable = new SearchRunnable();
                }
                // One runnable instance is shared, so a pending post must be cancelled before its
                // keyword is overwritten and reposted; otherwise a stale post would still fire and
                // search twice.
                searchHandler.removeCallbacks(searchRunnable);
                searchRunnable.setKeyword(keyword);
                // Debounce: typing "a" then "ab" within 300 ms cancels the "a" post, so only one
                // search for "ab" runs, 300 ms after the last keystroke.
                searchHandler.postDelayed(searchRunnable, 300);

                // The panel is made INVISIBLE rather than GONE, so it keeps its place in the
                // layout while the spinner is shown.
                operationView.setVisibility(View.INVISIBLE);
                loadingView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            } else {
                // Cancels any search still waiting, so a cleared box never triggers a late
                // request.
                if (searchHandler != null) {
                    searchHandler.removeCallbacks(searchRunnable);
                }
                loadingView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                searchFriendList.setVisibility(View.GONE);
                operationView.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Holds the latest keyword set by the watcher and sends it when the handler runs it on the
     * main thread.
     */
    private class SearchRunnable implements Runnable {
        private String keyword;

        public void setKeyword(String keyword) {
            this.keyword = keyword;
        }

        @Override
        public void run() {
            if (keyword != null) {
                // -1 is passed as the page number argument of the request.
                searchFriend(keyword, -1);
                LogUtil2.debug("AddFriendActivity", "Friend Search Work send");

                AnalyticsReporter.logEventId(AddFriendActivity.this, "contactStrangerSearch");
            }
        }
    }

    /**
     * The callback is attached before the request is handed to the inherited unregisterEvent, so
     * the response is delivered to FriendSearchCallback.
     */
    private void searchFriend(String keyword, int pageNum) {
        FriendSearchRequest request = new FriendSearchRequest(keyword,
                pageNum, null);
        request.setListener(new FriendSearchCallback("AddFriendActivity"));
        unregisterEvent(request);
    }

    private void openPhoneContacts() {
        // A non-empty bound mobile number opens the contact-matching screen directly; otherwise
        // the user goes through BindIdentityPhoneNumActivity and the verify screen, which then
        // opens FriendInPhoneContactActivity itself.
        boolean isMobileBinded = !TextUtils.isEmpty(MyApplication.getLoginInfo()
                .getMobileBinded());
        if (isMobileBinded) {
            startActivity(new Intent(this, FriendInPhoneContactActivity.class));
        } else {
            startActivity(new Intent(this, BindIdentityPhoneNumActivity.class));
        }

        AnalyticsReporter.logEventId(this, "contactMobile");
    }

    private void openScanCode() {
        startActivity(new Intent(this, ScanCodeActivity.class));
        AnalyticsReporter.reportOp308();

        AnalyticsReporter.logEventId(this, "contactQRCodeScan");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_add_friend;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        searchView = (EditText) findViewById(R.id.search_view);
        operationView = findViewById(R.id.sv_operation);
        loadingView = findViewById(R.id.loading_view);
        emptyView = findViewById(R.id.empty_view);
        searchFriendList = (ListView) findViewById(R.id.search_friend_list);
        phoneContactHeader = findViewById(R.id.rl_header_item_phone_contact);
        weiboView = findViewById(R.id.tv_weibo);
        weixinView = findViewById(R.id.tv_weixin);
        weixinTimelineView = findViewById(R.id.tv_weixin_timeline);
        qqView = findViewById(R.id.tv_qq);
    }

    @SuppressLint("InflateParams")
    @Override
    protected void initTitleBar() {
        titleBar.setTitle(R.string.contact_add_friends);
        titleBar.setLeftViewAsBack(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The scan menu item opens the scanner and returns true to mark the click as handled.
        titleBar.setMenuAction(R.menu.menu_scan, new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                openScanCode();
                return true;
            }
        });
    }

    @Override
    protected void initData() {
        searchView.addTextChangedListener(searchTextWatcher);

        // Clicks on these views go to this activity's onClick, which dispatches on the view id.
        searchView.setOnClickListener(this );
        phoneContactHeader.setOnClickListener(this );

        weiboView.setOnClickListener(this );
        weixinView.setOnClickListener(this );
        weixinTimelineView.setOnClickListener(this );
        qqView.setOnClickListener(this );

        inviteId = UserInfoHelper.getUserInfoPageUrl();
    }

    @Override
    public void onBackPressed() {
        // While results or the empty view are visible, back returns to the operation panel instead
        // of leaving the screen.
        if (searchFriendList.getVisibility() == View.VISIBLE
                || emptyView.getVisibility() == View.VISIBLE) {
            searchFriendList.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);

            operationView.setVisibility(View.VISIBLE);
            // Clearing the text runs afterTextChanged with an empty string, which also cancels any
            // pending search.
            searchView.setText("");
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_header_item_phone_contact:
                openPhoneContacts();
                break;

            case R.id.search_view:
                AnalyticsReporter.reportOp310();
                break;

            case R.id.tv_weibo:
                // The progress dialog stays up until the avatar callback dismisses it, because the
                // share needs the loaded bitmap.
                DialogUtil.showCancelableProgress(this, true);
                // Requests the profile avatar at 400 by 400 and shares it once the bitmap is
                // ready.
                UserInfoHelper.loadAvatarWithSize(MyApplication.getUserProfile().iconUrl, new com.nostra13.universalimageloader.core.assist.ImageSize(400, 400), 2048 * 1024, new UserInfoHelper.BitmapCallback() {
                            @Override
                            public void onBitmapReady(Bitmap bitmap) {
                                // Draws the nickname plus a fixed suffix onto the avatar at size
                                // 12 in the theme red before sharing.
                                bitmap = BitmapUtil.addTextToBitmap(bitmap,
                                        MyApplication.getUserProfile().nickname + "@阿甘跑步",
                                        12,
                                        getResources().getColor(R.color.red_theme),
                                        false);
                                DialogUtil.dismissProgress();
                                WeiboHelper.shareMultiMessage(AddFriendActivity.this
                                        , inviteId
                                        , "邀请你使用阿甘跑步，加我好友，一起跑!"
                                                + "#阿甘跑步一起跑#"
                                        , bitmap);
                                // The second argument tells the share channels apart in analytics:
                                // 1 and 2 for the two Weixin entries, 3 for Weibo, 4 for QQ.
                                AnalyticsReporter.reportShortIntEvent((short) 4, 3);
                            }
                        }
                );
                break;

            case R.id.tv_weixin:
                DialogUtil.showCancelableProgress(this, true);
                UserInfoHelper.loadAvatar(MyApplication.getUserProfile().iconUrl
                        , new UserInfoHelper.BitmapCallback() {
                    @Override
                    public void onBitmapReady(Bitmap bitmap) {
                        DialogUtil.dismissProgress();
                        WeixinHelper.shareWebpageTimeline(inviteId
                                , "邀请你使用阿甘跑步"
                                , "加我好友，一起跑!"
                                , bitmap);
                        AnalyticsReporter.reportShortIntEvent((short) 4, 1);
                    }
                });
                break;

            case R.id.tv_weixin_timeline:
                DialogUtil.showCancelableProgress(this, true);
                UserInfoHelper.loadAvatar(MyApplication.getUserProfile().iconUrl, new UserInfoHelper.BitmapCallback() {
                    @Override
                    public void onBitmapReady(Bitmap bitmap) {
                        DialogUtil.dismissProgress();
                        WeixinHelper.shareWebpageSession(inviteId
                                , "邀请你使用阿甘跑步，加我好友，一起跑!"
                                , "description"
                                , bitmap);
                        AnalyticsReporter.reportShortIntEvent((short) 4, 2);
                    }
                });
                break;

            case R.id.tv_qq:
                // QQ receives the avatar URL instead of a bitmap, so this branch loads nothing and
                // shows no progress dialog.
                QqHelper.shareWebPageWithImageToQq(this
                        , inviteId
                        , "邀请你使用阿甘跑步"
                        , "加我好友，一起跑!"
                        , MyApplication.getUserProfile().iconUrl);
                AnalyticsReporter.reportShortIntEvent((short) 4, 4);
                break;

            default:
                break;
        }
    }

    /**
     * Tagged with the activity name, and runs on timeout or on a response to the search request.
     */
    private class FriendSearchCallback extends TimeoutListener<FriendSearchResponse> {
        public FriendSearchCallback(Object tag) {
            super(tag);
        }

        @Override
        public void onTimeout() {
            emptyView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onResponse(FriendSearchResponse response) {
            // A null response or any non-zero error code returns before anything is changed, so
            // the views keep their current state.
            if (response == null || response.getErrCode() != 0) return;

            if (LogUtil2.isDebugEnabled()) {
                LogUtil2.debug("AddFriendActivity", "[FriendSearchResponse] = "
                        + response.toString());
            }
            loadingView.setVisibility(View.GONE);
            List<SimpleUserInfoBean> contacts = response
                    .getItems();
            if (contacts != null && contacts.size() > 0) {
                emptyView.setVisibility(View.GONE);
                searchFriendList.setVisibility(View.VISIBLE);

                // The first result builds the adapter, which also serves as the list's item click
                // listener; later searches only replace its contacts.
                if (friendAdapter == null) {
                    friendAdapter = new FriendListAdapter(AddFriendActivity.this, contacts);
                    searchFriendList.setAdapter(friendAdapter);
                    searchFriendList
                            .setOnItemClickListener(friendAdapter);
                } else {
                    friendAdapter.setContacts(contacts);
                }
            } else {
                // An empty or null item list shows the empty view and hides the list.
                emptyView.setVisibility(View.VISIBLE);
                searchFriendList.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This call in onCreate is paired with the unregister call in onDestroy.
        EventBus.getDefault().register(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removes a search still waiting so the runnable cannot fire after the screen is gone.
        if (searchHandler != null)
            searchHandler.removeCallbacks(searchRunnable);

        AnalyticsReporter.resetScene();

        EventBus.getDefault().unregister(this);
    }

    /**
     * Called by EventBus for posted ContactResult events while the activity is registered. Failed
     * results or a missing adapter are ignored.
     */
    public void onEvent(ContactResult result) {
        if (!result.success || friendAdapter == null) return;

        SimpleUserInfoBean contact = null;
        // Looks for the first shown row whose userId matches the event, updates only that row and
        // returns.
        for (int i = 0; i < friendAdapter.getCount(); ++i) {
            contact = friendAdapter.getContact(i);
            if (contact.userId == result.userId) {
                // State transitions traced from the switch: 0 or 5 becomes 3, 2 becomes 1, and 1,
                // 3 or any other value stays as it is.
                switch (contact.contactState) {
                    case 0:
                    case 5:

                        contact.contactState = 3;
                        break;

                    case 2:
                        contact.contactState = 1;
                        break;

                    case 1:
                    case 3:

                        break;

                    default:
                        break;
                }

                // The adapter is refreshed even when the state did not change.
                friendAdapter.notifyDataSetChanged();
                return;
            }

        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Sets analytics scene 2 on every resume; onDestroy resets it.
        AnalyticsReporter.setScene((short) 2);
    }

}
