/*
 * Shows the signed-in user's friend list as letter-grouped, pinned sections, with a header for new
 * friends, phone contacts and recommended users, and a search box that filters the same friends.
 * On resume, CacheLoadTask reads the cached relation and potential friend lists into the shared
 * static lists. It then compares local and server versions held in MyApplication and either
 * requests fresh data or builds the list straight from cache. The two response listeners merge
 * server records into those static lists, update the new-friend counts and badge, save the caches
 * and, for relation friends, rerun PopulateListTask. PopulateListTask builds the sectioned rows
 * and letter positions; onVisibilityChanged switches the header to recommendations when no friend
 * remains.
 */
package cn.evvinix.run.app.contact.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.base.BaseFragment;
import cn.evvinix.run.app.base.PhoneInputActivity;
import cn.evvinix.run.app.contact.adapter.CompactFriendListAdapter;
import cn.evvinix.run.app.contact.adapter.ContactAdapter;
import cn.evvinix.run.app.contact.adapter.RecommendedUsersAdapter;
import cn.evvinix.run.app.contact.biz.ContactBiz;
import cn.evvinix.run.app.contact.biz.IntentCallback;
import cn.evvinix.run.app.contact.biz.ListCallback;
import cn.evvinix.run.app.contact.cache.FriendListCache;
import cn.evvinix.run.app.contact.cache.PotentialFriendListCache;
import cn.evvinix.run.app.contact.e.FriendInfoUpdatedEvent;
import cn.evvinix.run.app.main.ui.MainActivity;
import cn.evvinix.run.customviews.BladeView;
import cn.evvinix.run.customviews.PinnedSectionListView;
import cn.evvinix.run.message.ContactInfoBean;
import cn.evvinix.run.message.FriendListRequest;
import cn.evvinix.run.message.FriendListResponse;
import cn.evvinix.run.message.RecommendFriendInfo;
import cn.evvinix.run.message.SimpleUserInfoBean;
import cn.evvinix.run.message.UserInMyContactListRequest;
import cn.evvinix.run.message.UserInMyContactListResponse;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.platform.AnalyticsReporter;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.KeyboardUtils;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.PreferenceUtil;
import cn.evvinix.run.utils.TimeHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Receives clicks from the header rows through onClick, and receives recommendation intents
 * through onIntent, which routes their results back through onActivityResult.
 */
public class ContactFragment extends BaseFragment implements IntentCallback {

    /**
     * Static and public, so these lists outlive a fragment instance; CacheLoadTask replaces
     * relationFriends and potentialFriends wholesale, and PopulateListTask replaces friends with
     * the filtered result.
     */
    public static List<SimpleUserInfoBean> relationFriends = new ArrayList<SimpleUserInfoBean>();
    public static List<SimpleUserInfoBean> potentialFriends = new ArrayList<SimpleUserInfoBean>();
    public static List<SimpleUserInfoBean> friends = new ArrayList<SimpleUserInfoBean>();
    private static final String TAG = "ContactFragment";
    private EditText searchView;
    private ProgressBar loadingView;
    private TextView emptyView;
    private PinnedSectionListView contactList;
    private ContactAdapter contactAdapter;
    private BladeView letterView;
    /**
     * Last version requested for relation friends, reused by the retry button in showLoadError;
     * potentialPage plays the same role for potential friends.
     */
    private int relationPage;
    private int potentialPage;
    /**
     * Same list object as friends after each PopulateListTask run; ContactFilter searches it on
     * the filter worker thread.
     */
    private List<SimpleUserInfoBean> allFriends = new ArrayList<SimpleUserInfoBean>();
    private ContactFilter contactFilter;
    private CompactFriendListAdapter searchAdapter;
    private RelativeLayout contactLayout;
    private ListView searchList;
    /**
     * Indexes into listItems where a section header sits, handed to the adapter together with
     * listItems.
     */
    private List<Integer> sectionPositions = new ArrayList<Integer>();
    /**
     * Flattened rows where the first friend of each letter appears twice, once for the header slot
     * and once as a normal row.
     */
    private List<SimpleUserInfoBean> listItems = new ArrayList<SimpleUserInfoBean>();
    private List<String> sectionLetters = new ArrayList<String>();
    private List<SimpleUserInfoBean> tempFriends = new ArrayList<SimpleUserInfoBean>();

    private LinearLayout headerView;
    private View newFriendsItem;
    private View phoneContactItem;
    private View recommendedItem;
    private View phoneContactLabel;
    private TextView newFriendsTip;
    private TextView phoneContactTip;
    private TextView recommendedTip;
    private ViewPager recommendPager;
    private RecommendedUsersAdapter recommendAdapter;
    private View emptyRecommendView;
    private View recommendLoadingView;
    /**
     * Maps a section letter to the listItems index of its header, used by the letter index to jump
     * the list; letters with no friends have no entry.
     */
    private Map<String, Integer> letterPositions = new HashMap<String, Integer>();
    /**
     * Starts from the counts in MyApplication when the fragment is built, is increased by each
     * merged response, and is written back to MyApplication; the new-friends click resets both
     * counts to zero.
     */
    private int newRelationCount = MyApplication.getNewRelationUserCount();
    private int newPotentialCount = MyApplication.getNewPotentialFriendCount();

    public ContactFragment() {
    }


    public static BaseFragment newInstance() {
        return new ContactFragment();
    }

    /**
     * Returns a new list holding only entries whose contactState is 1, iterating over a copy so
     * the caller's list is left unchanged. As a side effect, every kept friend with a memo name
     * has it stored in preferences under its userId.
     */
    private List<SimpleUserInfoBean> filterFriends(List<SimpleUserInfoBean> relationFriends) {

        List<SimpleUserInfoBean> tempFriends = new ArrayList<SimpleUserInfoBean>(relationFriends);
        List<SimpleUserInfoBean> resultList = new ArrayList<SimpleUserInfoBean>();
        for (SimpleUserInfoBean b : tempFriends) {
            if (b.contactState == 1) {
                resultList.add(b);
                if (!TextUtils.isEmpty(b.memoName)) {
                    LogUtil2.debug(TAG, "[userid] = " + b.userId + " [memo] = " + b.memoName);
                    PreferenceUtil.putUserString(b.userId, b.memoName);
                }
            }
        }
        tempFriends.clear();
        LogUtil2.debug(TAG, "[friend list cout] = " + resultList.size());
        return resultList;
    }

    /**
     * Shows the blocking progress dialog, which FriendListResponseListener dismisses on response
     * or timeout.
     */
    private void loadRelationFriends(int version, long time) {
        DialogUtil.showProgress(getActivity());
        // A requested version newer than the last known server version is treated as invalid and
        // turned into a full reload; for example, version 5 with server version 3 becomes 0.
        if (version > MyApplication.getRelationFriendServerVersion()) {
            version = 0;
        }
        // Remembered so that showLoadError can retry from the same version.
        relationPage = version;
        FriendListRequest req = new FriendListRequest(version, time);
        FriendListResponseListener friendListListener = new FriendListResponseListener(TAG);

        req.setListener(friendListListener);
        // The request is passed to the base class's unregisterEvent; its reply arrives in
        // FriendListResponseListener.
        unregisterEvent(req);
    }

    /**
     * The argument is true when the friend list is empty (see PopulateListTask and
     * FriendListResponseListener): the phone-contact row and the recommendation pager are shown
     * and the letter index is hidden; false reverses that.
     */
    private void onVisibilityChanged(boolean showContact) {
        int visibility = showContact ? View.VISIBLE : View.GONE;
        phoneContactLabel.setVisibility(visibility);
        phoneContactItem.setVisibility(visibility);

        // 根据此条件显示/隐藏推荐好友
        recommendPager.setVisibility(visibility);
        // 显示推荐好友时隐藏字母索引
        letterView.setVisibility(showContact ? View.GONE : View.VISIBLE);
        // 显示推荐好友的时候不响应推荐与推荐好友
        recommendedItem.setClickable(!showContact);

        // An adapter already set only needs a refresh; otherwise recommendations come from memory
        // first, and only when none are cached are they requested, with a loading view shown until
        // the callback runs.
        if (showContact) {
            PagerAdapter adapter = recommendPager.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            } else {
                List<RecommendFriendInfo> users = ContactBiz.getInstance().getRecommendUsersFromMemory();
                if (users == null || users.size() <= 0) {
                    recommendLoadingView.setVisibility(View.VISIBLE);
                    ContactBiz.getInstance().loadRecommendUsers(TAG, new ListCallback<RecommendFriendInfo>() {
                        @Override
                        public void onResult(List<RecommendFriendInfo> data, Exception e) {
                            recommendLoadingView.setVisibility(View.GONE);
                            // The list is shown even when the callback carries an error, and the
                            // error message is then shown as a toast.
                            showRecommendList(data);
                            if (e != null)
                                showToastMessage(e.getMessage());
                        }
                    });
                } else {
                    showRecommendList(users);
                }
            }
            // While the pager itself is visible the recommended-row tip is redundant, so it is
            // hidden.
            recommendedTip.setVisibility(View.GONE);
        } else {
            // The pager has already been hidden above, so updateRecommendTip reads it as not
            // visible and decides the tip only from today's click.
            emptyRecommendView.setVisibility(View.GONE);
            updateRecommendTip();
        }
    }

    /**
     * Works like loadRelationFriends, but without a progress dialog, and its timeout shows no
     * error.
     */
    private void loadPotentialFriends(int version) {
        if (version > MyApplication.getPotentialFriendServerVersion())
            version = 0;

        // Remembered for the retry in showLoadError.
        potentialPage = version;
        UserInMyContactListRequest req = new UserInMyContactListRequest(version);
        PotentialFriendListener potentialListener = new PotentialFriendListener(TAG);
        req.setListener(potentialListener);
        unregisterEvent(req);
    }

    /**
     * Builds a fresh adapter on each call; passing this as the IntentCallback routes the adapter's
     * intents into onIntent.
     */
    private void showRecommendList(List<RecommendFriendInfo> users) {
        recommendAdapter = new RecommendedUsersAdapter(users, (BaseActivity) hostActivity, this);
        // Keeps the empty-recommendation view in step with the adapter: for example, a count of 0
        // after the adapter reports a change shows the empty view.
        recommendAdapter.setListener(new RecommendedUsersAdapter.DataChangeListener() {
            @Override
            public void onDataChanged(RecommendedUsersAdapter adapter) {
                emptyRecommendView.setVisibility(adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
            }
        });
        recommendPager.setAdapter(recommendAdapter);
        recommendAdapter.notifyDataSetChanged();
    }

    /**
     * Refreshes the new-friends badge and the recommended-row tip; onResume calls it so both
     * reflect counts and clicks changed while the fragment was in the background.
     */
    @SuppressLint("SetTextI18n")
    private void getClassName() {
        updateNewFriendBadge();
        updateRecommendTip();
    }

    private void openAddFriend() {
        Intent addFriendIntent = new Intent(getActivity(), AddFriendActivity.class);
        startActivity(addFriendIntent);
    }

    /**
     * Hands the flattened rows and header positions from the last PopulateListTask to the adapter.
     */
    private void updateListAdapter() {
        LogUtil2.debug(TAG, "setListAdaptor");
        LogUtil2.debug(TAG, "[items size] = " + listItems.size());
        LogUtil2.debug(TAG, "[mListSectionPos] = " + sectionPositions.size());
        contactAdapter.setData(listItems, sectionPositions);

    }

    /**
     * Inflates the three header rows with the contact list as parent but unattached, then adds
     * them as a list header, so they scroll with the friends.
     */
    private void initHeader() {
        headerView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.layout_list_header_contact, contactList, false);
        newFriendsItem = headerView.findViewById(R.id.rl_header_item_new_friends);
        phoneContactItem = headerView.findViewById(R.id.rl_header_item_phone_contact);
        recommendedItem = headerView.findViewById(R.id.rl_header_item_recommended_users);
        phoneContactLabel = headerView.findViewById(R.id.tv_label_for_item_phone_contact);
        newFriendsTip = (TextView) newFriendsItem.findViewById(R.id.tv_new_friends_tip);
        phoneContactTip = (TextView) phoneContactItem.findViewById(R.id.tv_new_phone_contact_tip);
        recommendedTip = (TextView) recommendedItem.findViewById(R.id.tv_new_recommended_users_tip);
        recommendPager = (ViewPager) headerView.findViewById(R.id.vp_recommended_users);
        emptyRecommendView = headerView.findViewById(R.id.tv_empty_recommend);
        recommendLoadingView = headerView.findViewById(R.id.tv_loading);

        // The pager starts hidden; only onVisibilityChanged(true) shows it.
        recommendPager.setVisibility(View.GONE);
        newFriendsItem.setOnClickListener(this);
        phoneContactItem.setOnClickListener(this);
        recommendedItem.setOnClickListener(this);
        contactList.addHeaderView(headerView);
    }

    /**
     * Reads the counts from MyApplication rather than the fields, so it reflects whatever the last
     * response or click stored there. Does nothing while the fragment has no activity.
     */
    private void updateNewFriendBadge() {
        if (getActivity() != null) {
            // Any new relation or potential friend turns on the contact flag in MainActivity; the
            // cast requires the host activity to be MainActivity.
            if (MyApplication.getNewRelationUserCount() + MyApplication.getNewPotentialFriendCount() > 0) {
                newFriendsTip.setVisibility(View.VISIBLE);
                ((MainActivity) getActivity()).setContactNewFlag(true);
                // onPause2 is reused here only to switch the navigation icon to its dotted
                // variant; onStop2 below switches it back.
                onPause2();
                Log.e(TAG, "setNewFriendCount: " + MyApplication.getNewRelationUserCount());
                // New relation friends take priority and show their number on the large red dot;
                // with only potential friends, the text is cleared and a small dot is drawn beside
                // it. For example, counts of 2 and 5 show "2".
                if (MyApplication.getNewRelationUserCount() > 0) {
                    newFriendsTip.setBackgroundResource(R.drawable.img_red_dot_big);
                    newFriendsTip.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    newFriendsTip.setText(String.format("%d", MyApplication.getNewRelationUserCount()));

                } else if (MyApplication.getNewPotentialFriendCount() > 0) {
                    newFriendsTip.setBackgroundDrawable(null);
                    newFriendsTip.setCompoundDrawablesWithIntrinsicBounds(R.drawable.img_red_dot_small, 0, 0, 0);
                    newFriendsTip.setText("");
                }
            } else {
                // INVISIBLE rather than GONE keeps the tip's space in the row layout.
                newFriendsTip.setVisibility(View.INVISIBLE);
                ((MainActivity) getActivity()).setContactNewFlag(false);
                onStop2();
            }
            // Called in both branches.
            refreshNewMsgDot();
        }
    }

    private void openNewFriends() {
        Intent intent = new Intent(getActivity(), NewFriendsListActivity.class);
        startActivity(intent);
    }

    /**
     * The tip shows only when the pager is hidden and the recommended row has not been clicked
     * today; a click stored yesterday shows the tip again.
     */
    private void updateRecommendTip() {
        long clickTime = PreferenceUtil.getLong(PreferenceUtil.recommendUsersItemClickedTimestampKey);
        boolean hasClicked = DateUtils.isToday(clickTime);
        boolean recommendVisible = recommendPager.getVisibility() == View.VISIBLE;
        recommendedTip.setVisibility(recommendVisible || hasClicked ? View.GONE : View.VISIBLE);
    }


    /**
     * Skipped when the fragment is detached or the activity is finishing, since the dialog needs a
     * live activity.
     */
    private void showLoadError() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // 联网失败,对话框
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.msg_fail_to_get_data_from_net)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry reloads both lists from the versions last requested, even though
                        // only the relation request timed out.
                        loadPotentialFriends(potentialPage);
                        loadRelationFriends(relationPage, 0);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * Each call starts a new task; rows are rebuilt from the current relationFriends.
     */
    private void populateList() {
        new PopulateListTask().execute();
    }

    /**
     * Started with request code 1, which onActivityResult checks before telling the recommendation
     * adapter that an accept succeeded.
     */
    @Override
    public void onIntent(Intent intent) {
        startActivityForResult(intent, 1);
    }

    /**
     * Binds the views, the letter index and the search filter, adds the header, and registers for
     * EventBus events, which onDestroy unregisters.
     */
    @Override
    protected void initViews(View view, Bundle savedInstanceState) {

        searchView = (EditText) view.findViewById(R.id.search_view);
        loadingView = (ProgressBar) view.findViewById(R.id.loading_view);
        emptyView = (TextView) view.findViewById(R.id.empty_view);
        searchList = (ListView) view.findViewById(R.id.list_search);
        contactList = (PinnedSectionListView) view.findViewById(R.id.contact_list);
        letterView = (BladeView) view.findViewById(R.id.letterlistview);
        contactLayout = (RelativeLayout) view.findViewById(R.id.rl_contact);

        contactList.setShadowVisible(false);

        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsReporter.reportOp307();

            }
        });

        // Jumps to the header of the chosen letter; the null check skips letters that have no
        // section.
        letterView.setOnItemClickListener(new BladeView.OnLetterSelectListener() {
            @Override
            public void onLetterSelected(String letter) {
                if (letterPositions.get(letter) != null)
                    contactList.setSelection(letterPositions.get(letter));
            }
        });

        contactFilter = new ContactFilter();

        initHeader();
        // From here onEvent receives FriendInfoUpdatedEvent while the fragment exists.
        EventBus.getDefault().register(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_contact;
    }

    /**
     * Sets the title bar: the navigation button opens MainActivity's left drawer and the menu
     * action opens AddFriendActivity.
     */
    @Override
    @SuppressLint("InflateParams")
    protected void onStart2() {
        titleBar.setTitle(R.string.drawer_list_item_contact);
        titleBar.setNavigationIcon(R.drawable.img_menu_white);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).getDrawerLayout().openDrawer(Gravity.LEFT);
            }
        });
        titleBar.setMenuAction(R.menu.menu_contact_new_friend, new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                openAddFriend();
                AnalyticsReporter.logEventId(getActivity(), "contactFriendAdd");
                return true;
            }
        });
    }

    /**
     * Each resume installs a new adapter with no data, so the list stays empty until
     * PopulateListTask fills it.
     */
    @Override
    protected void onResume2() {
        contactAdapter = new ContactAdapter(getActivity(), null, null);
        contactList.setAdapter(contactAdapter);
        contactList.setOnItemClickListener(contactAdapter);
        contactList.setOnItemLongClickListener(contactAdapter);
        // "#" always points to row 0, so the index can jump to the top even before any list is
        // built.
        letterPositions.put("#", 0);
        // Reads both caches off the UI thread; its onPostExecute decides what to request from the
        // server.
        new CacheLoadTask().execute();/**读取好友列表，读取推荐列表*/
    }

    /**
     * Only changes the navigation icon to the dotted variant, and only when hosted by MainActivity
     * with a title bar present.
     */
    @Override
    public void onPause2() {
        if (getActivity() instanceof MainActivity && titleBar != null) {
            titleBar.setNavigationIcon(R.drawable.img_menu_white_with_dot);
        }
    }

    /**
     * Restores the plain navigation icon under the same conditions as onPause2.
     */
    @Override
    public void onStop2() {
        if (getActivity() instanceof MainActivity && titleBar != null) {
            titleBar.setNavigationIcon(R.drawable.img_menu_white);
        }
    }

    /**
     * Returns true only when the search results or the no-result view were showing; it then clears
     * the query, hides the keyboard and shows the contact list again.
     */
    public boolean closeSearch() {
        boolean win = false;
        if ((searchList != null && searchList.getVisibility() == View.VISIBLE) || (emptyView != null && emptyView.getVisibility() == View.VISIBLE)) {
            emptyView.setVisibility(View.GONE);
            searchList.setVisibility(View.GONE);
            searchView.setText("");
            KeyboardUtils.forceHideKeyboard((Context) getActivity());
            contactLayout.setVisibility(View.VISIBLE);
            win = true;
        }
        return win;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The watcher is attached here, after initViews has created contactFilter, which the
        // watcher calls on every edit.
        searchView.addTextChangedListener(searchWatcher);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Matches only the request code used in onIntent, and only a successful result.
        if (recommendAdapter != null && requestCode == 1 && resultCode == Activity.RESULT_OK) {
            recommendAdapter.onAcceptSuccess();
        }
    }

    /**
     * Dispatches the three header rows registered in initHeader.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_header_item_new_friends:
                // Both the fields and MyApplication are reset, so the next merged response counts
                // from zero and updateNewFriendBadge hides the badge.
                newPotentialCount = 0;
                newRelationCount = 0;
                MyApplication.setNewPotentialFriendCount(0);
                MyApplication.setNewRelationUserCount(0);
                updateNewFriendBadge();
                ((MainActivity) getActivity()).setContactNewFlag(false);
                openNewFriends();//打开新的好友消息列表
                break;
            case R.id.rl_header_item_phone_contact:
                startActivity(new Intent(hostActivity, FriendInPhoneContactActivity.class));
                break;
            case R.id.rl_header_item_recommended_users:
                // Storing now as the click time hides the recommended tip for the rest of the day
                // through updateRecommendTip.
                long time = System.currentTimeMillis();
                PreferenceUtil.putLong(PreferenceUtil.recommendUsersItemClickedTimestampKey, time);
                startActivity(new Intent(hostActivity, RecommendedActivity.class));
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * 好友列表版本更新时，重新拉取本地版本落后的列表
     *
     * @param event
     */
    public void onEvent(FriendInfoUpdatedEvent event) {

        // Each list is reloaded only when its local version is behind the version in the event,
        // starting from the local version; loadRelationFriends and loadPotentialFriends may still
        // reset it to 0.
        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.debug(TAG, "[ContactVersionEvent]");
            LogUtil2.debug(TAG, "[relation friend version] = " + event.getRelationVersion());
            LogUtil2.debug(TAG, "[potential friend vertion] = " + event.getPotentialVersion());
        }

        if (MyApplication.getRelationFriendLocalVersion() < event.getRelationVersion()) {
            loadRelationFriends(MyApplication.getRelationFriendLocalVersion(), 0);
        }
        if (MyApplication.getPotentialFriendLocalVersion() < event.getPotentialVersion()) {
            loadPotentialFriends(MyApplication.getPotentialFriendLocalVersion());
        }

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in initViews.
        EventBus.getDefault().unregister(this);
        AnalyticsReporter.resetScene();
    }

    /**
     * Refreshes the recommendation pages when the fragment becomes visible again, if
     * recommendations were ever shown.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && recommendAdapter != null) {
            recommendAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (recommendAdapter != null) {
            recommendAdapter.notifyDataSetChanged();
        }
        // Updates badge and tip on every resume.
        getClassName();
        AnalyticsReporter.setScene((short) 2);
    }

    /**
     * Only afterTextChanged is used; each edit, including clearing the box, runs ContactFilter
     * with the full text.
     */
    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String str = s.toString();
            contactFilter.filter(str);
        }
    };

    /**
     * Handles the relation friend list reply by merging it into the static relationFriends list.
     */
    private class FriendListResponseListener extends TimeoutListener<FriendListResponse> {

        public FriendListResponseListener(Object tag) {
            super(tag);
        }

        /**
         * Closes the progress dialog opened by loadRelationFriends and offers a retry dialog.
         */
        @Override
        public void onTimeout() {
            DialogUtil.dismissProgress();
            showLoadError();
        }

        /**
         * Merges the server's entries into the local list; a non-zero error code or a null
         * response only closes the progress dialog.
         */
        @Override
        public void onResponse(FriendListResponse response) {
            DialogUtil.dismissProgress();
            if (response != null && response.getErrCode() == 0) {

                if (LogUtil2.isDebugEnabled()) {
                    LogUtil2.debug(TAG, "[FriendListResponse] = " + response.toJson());
                    LogUtil2.debug(TAG, "[contact version] = " + response.getVersion());
                }

                List<SimpleUserInfoBean> items = response.getItems();
                List<SimpleUserInfoBean> tempRelationFriends = new ArrayList<SimpleUserInfoBean>();
                // An empty or missing item list leaves the local list and stored versions
                // unchanged and shows recommendations instead.
                if (items != null && items.size() > 0) {

                    for (SimpleUserInfoBean serverUser : items) {
                        boolean newItem = true;

                        // Linear scan by userId: each server entry is matched against the local
                        // list to carry over or refresh updateTime.
                        for (SimpleUserInfoBean localUser : relationFriends) {

                            // Server state 1 over local state 3 is counted as new and stamped now;
                            // server 1 over local 2 is stamped now but not counted; any other pair
                            // keeps the local time.
                            if (serverUser.userId == localUser.userId) {

                                //新的好友关系
                                if (serverUser.contactState == 1 && localUser.contactState == 3) {
                                    newRelationCount++;
                                    serverUser.updateTime = TimeHelper.currentMillis();

                                } else if (serverUser.contactState == 1 && localUser.contactState == 2) {
                                    serverUser.updateTime = TimeHelper.currentMillis();
                                } else {
                                    serverUser.updateTime = localUser.updateTime;
                                }
                                newItem = false;
                                // 记录旧的本地数据，稍后从列表中删除
                                tempRelationFriends.add(localUser);
                                break;
                            }
                        }

                        // Users not seen locally are stamped now; those with state 2 are stamped 2
                        // seconds later and counted. Example: local [A state 3, B state 1] and
                        // server [A state 1, C state 2] give newRelationCount plus 2.
                        if (newItem) {
                            serverUser.updateTime = TimeHelper.currentMillis();
                            if (serverUser.contactState == 2) {
                                serverUser.updateTime = TimeHelper.currentMillis() + 2 * 1000;
                                newRelationCount++;
                            }

                        }
                    }

                    // Old copies of matched users are removed and all server entries put in front,
                    // so the example above ends as [A, C, B].
                    relationFriends.removeAll(tempRelationFriends);
                    relationFriends.addAll(0, items);
                    if (LogUtil2.isDebugEnabled()) {
                        LogUtil2.debug(TAG, "[new relation user count] = " + newRelationCount);
                    }
                    // Written back before updateNewFriendBadge, which reads the count from
                    // MyApplication.
                    MyApplication.setNewRelationUserCount(newRelationCount);
                    updateNewFriendBadge();
                    populateList();
                    // The merged list is cached and both versions are set to the response version,
                    // so a later CacheLoadTask sees them equal and builds the list from cache.
                    FriendListCache.saveFriendListCache(relationFriends);
                    MyApplication.setRelationFriendServerVersion(response.getVersion());
                    MyApplication.setRelationFriendLocalVersion(response.getVersion());


                } else {
                    // 没有好友, 显示推荐
                    LogUtil2.debug(TAG, "FriendListReqListener.handleMessage 没有好友, 显示推荐");
                    onVisibilityChanged(true);
                }
            }
        }
    }


    /**
     * Builds the sectioned rows off the UI thread and installs them on it; items and positions
     * belong to this task and are copied to the fragment only in onPostExecute.
     */
    private class PopulateListTask extends AsyncTask<Void, Void, Void> {

        private List<SimpleUserInfoBean> items = new ArrayList<SimpleUserInfoBean>();
        private List<Integer> positions = new ArrayList<Integer>();


        public PopulateListTask() {
        }

        /**
         * Only the loading and empty views are touched; contentView is not used.
         */
        private void showLoading(final View contentView, final View loadingView,
                                 final View emptyView) {

            loadingView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }

        private void hideLoading(final View contentView, final View loadingView,
                                 final View errorView) {

            loadingView.setVisibility(View.GONE);
            errorView.setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute() {
            showLoading(contactList, loadingView, emptyView);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Reads the static relationFriends on the worker thread and replaces friends and
            // allFriends with the filtered result, so search uses the new list from here on.
            friends = filterFriends(relationFriends);
            allFriends = friends;
            // An empty list returns early, leaving items and positions empty, which onPostExecute
            // turns into an empty adapter and the recommendation view.
            List<SimpleUserInfoBean> temp = new ArrayList<SimpleUserInfoBean>(friends);
            if (temp == null || temp.size() <= 0) {
                return null;
            } else {

                // Sorting happens on the original spelling, before non-letter spellings are
                // changed to "#".
                Collections.sort(temp, new SpellingComparator());

                String lastLetter = "";
                for (SimpleUserInfoBean b : temp) {
                    LogUtil2.debug(TAG, "[spelling] = " + b.spelling);
                    // An empty spelling, or one not starting with A to Z after upper-casing, is
                    // replaced by "#", so all such users share the "#" section.
                    if (TextUtils.isEmpty(b.spelling)) {
                        b.spelling = "#";
                    } else {
                        char c = b.spelling.toUpperCase().charAt(0);
                        if (c < 'A' || c > 'Z') {
                            b.spelling = "#";
                        }
                    }

                    String curLetter = b.spelling.substring(0, 1).toUpperCase(Locale.getDefault());

                    //不是一个首字母
                    if (!lastLetter.equals(curLetter)) {
                        // A new letter adds the friend twice: the first copy fills the header slot
                        // and the second is the ordinary row.
                        items.add(b);
                        items.add(b);
                        // indexOf returns the first copy, which is the header position. Sorted
                        // [Amy, Andy, Bob] gives items [Amy, Amy, Andy, Bob, Bob], positions [0,
                        // 3], and letterPositions A to 0, B to 3.
                        int index = items.indexOf(b);
                        positions.add(index);
                        letterPositions.put(curLetter, index);
                        lastLetter = curLetter;
                    } else {
                        items.add(b);
                    }

                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            hideLoading(contactList, loadingView, emptyView);

            // Copies into new lists, so the adapter never holds the task's own lists.
            listItems = new ArrayList<SimpleUserInfoBean>(items);
            sectionPositions = new ArrayList<Integer>(positions);
            positions.clear();
            positions.clear();
            updateListAdapter();

            if (LogUtil2.isDebugEnabled()) {
                LogUtil2.debug(TAG, "Poplulate.onPostExecute " + (friends == null || friends.size() == 0 ? "没有好友,显示推荐" : "好友数[" + friends.size() + "]"));
            }

            // With no friend left, the header switches to recommendations and hides the letter
            // index.
            onVisibilityChanged(friends == null || friends.size() == 0);
        }
    }

    /**
     * Searches allFriends on the filter's worker thread and switches between the contact layout,
     * the results list and the no-result view on the UI thread.
     */
    public class ContactFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence ch) {

            String str = ch.toString();

            FilterResults results = new FilterResults();
            // An empty query yields no values, which publishResults treats as closing the search.
            if (ch == null || ch.toString().length() <= 0) {
                synchronized (this) {
                    results.count = 0;
                    results.values = null;
                }
            } else {
                ArrayList<SimpleUserInfoBean> result = new ArrayList<SimpleUserInfoBean>();
                synchronized (this) {
                    for (SimpleUserInfoBean b : allFriends) {
                        // Plain, case-sensitive substring matching on the nickname, the memo name
                        // or the spelling; a friend matching any of them is included once.
                        if (b.nickname.contains(str)
                                || (!TextUtils.isEmpty(b.memoName) && b.memoName.contains(ch))
                                || (!TextUtils.isEmpty(b.spelling) && b.spelling.contains(ch))) {
                            result.add(b);
                        }
                    }

                    results.count = result.size();
                    results.values = result;
                }
                // Logs one analytics event for each non-empty query processed.
                AnalyticsReporter.logEventId(getActivity(), "contactSearch");
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence ch, FilterResults results) {
            ArrayList<SimpleUserInfoBean> remaining = (ArrayList<SimpleUserInfoBean>) results.values;
            // Decides on the query text, not the result count, so an empty query restores the
            // contact layout even when the result is null.
            if (!TextUtils.isEmpty(ch)) {
                contactLayout.setVisibility(View.GONE);
                if (remaining != null && remaining.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                    searchList.setVisibility(View.VISIBLE);
                    // The result adapter is created on the first non-empty result and then given
                    // new contacts on later searches.
                    if (searchAdapter == null) {
                        searchAdapter = new CompactFriendListAdapter(getActivity(), remaining);
                        searchList.setAdapter(searchAdapter);
                        searchList.setOnItemClickListener(searchAdapter);
                    } else {
                        searchAdapter.setContacts(remaining);
                    }
                } else {
                    searchList.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            } else {
                searchList.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                contactLayout.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Orders users by spelling regardless of case; PopulateListTask uses it so each letter's users
     * are consecutive.
     */
    public class SpellingComparator implements Comparator<Object> {

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareSpelling((SimpleUserInfoBean) lhs, (SimpleUserInfoBean) rhs);
        }

        /**
         * Compares the spelling of two users, ignoring case.
         */
        public int compareSpelling(SimpleUserInfoBean lhs, SimpleUserInfoBean rhs) {
            // Assumes both spellings are non-null.
            return lhs.spelling.compareToIgnoreCase(rhs.spelling);
        }

    }

    /**
     * Handles the potential friend list reply by merging it into the static potentialFriends list.
     */
    private class PotentialFriendListener extends TimeoutListener<UserInMyContactListResponse> {

        public PotentialFriendListener(Object tag) {
            super(tag);
        }

        /**
         * A timeout is ignored; no retry is offered here.
         */
        @Override
        public void onTimeout() {

        }

        @Override
        public void onResponse(UserInMyContactListResponse response) {
            if (response != null && response.getErrCode() == 0) {

                if (LogUtil2.isDebugEnabled()) {
                    LogUtil2.debug(TAG, "[UserInMyContactListResponse] = " + response.toJson());
                }


                // Both versions are set from the response before the list is checked, so even an
                // empty reply marks the potential list as current.
                MyApplication.setPotentialFriendLocalVersion(response.getContactListVersion());
                MyApplication.setPotentialFriendServerVersion(response.getContactListVersion());


                List<SimpleUserInfoBean> items = response.getUsers();

                List<ContactInfoBean> contactInfoBeanList = response.getContacts();

                if (items != null && items.size() > 0) {
                    List<SimpleUserInfoBean> tempPotentialFriends = new ArrayList<SimpleUserInfoBean>();

                    // Users and contacts are paired by index; the contacts list must have at least
                    // as many entries as users.
                    for (int i = 0; i < items.size(); i++) {
                        SimpleUserInfoBean serverUser = items.get(i);


                        ContactInfoBean info = contactInfoBeanList.get(i);

                        // A contactID that PhoneInputActivity accepts as a phone number sets
                        // contactType 0; any other value sets 1.
                        if (PhoneInputActivity.isValidPhone(info.contactID))
                            serverUser.contactType = 0;
                        else
                            serverUser.contactType = 1;


                        boolean newItem = true;

                        // A user already known keeps its local updateTime; an unknown one is
                        // stamped now and counted as a new potential friend.
                        for (SimpleUserInfoBean localUser : potentialFriends) {
                            if (serverUser.userId == localUser.userId) {
                                serverUser.updateTime = localUser.updateTime;
                                newItem = false;
                                tempPotentialFriends.add(localUser);
                                break;
                            }
                        }

                        if (newItem) {
                            serverUser.updateTime = TimeHelper.currentMillis();
                            newPotentialCount++;

                        }
                    }

                    LogUtil2.debug(TAG, "[ delete old potential friend size ] = " + tempPotentialFriends.size());
                    LogUtil2.debug(TAG, " [new potential friend size] = " + newPotentialCount);


                    // Replaces the old copies of matched users and puts all server entries in
                    // front, as the relation merge does.
                    potentialFriends.removeAll(tempPotentialFriends);
                    potentialFriends.addAll(0, items);
                    MyApplication.setNewPotentialFriendCount(newPotentialCount);
                    // The contact list is not rebuilt here; only the badge and the cache are
                    // updated.
                    updateNewFriendBadge();

                    PotentialFriendListCache.savePotentialFriendCache(potentialFriends);
                }
            }
        }
    }

    /**
     * Loads both friend caches off the UI thread behind the progress dialog, then chooses between
     * server requests and building the list from cache.
     */
    private class CacheLoadTask extends AsyncTask<Void, Void, Void> {


        public CacheLoadTask() {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            DialogUtil.showProgress(getActivity());
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Both static lists are replaced by the cached contents.
            relationFriends = FriendListCache.readFriendListCache();
            potentialFriends = PotentialFriendListCache.readPotentialFriendCache();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            DialogUtil.dismissProgress();
            int relationFriendServerVersion = MyApplication.getRelationFriendServerVersion();
            int relationFriendLocalVersion = MyApplication.getRelationFriendLocalVersion();

            int potentialFriendServerVersion = MyApplication.getPotentialFriendServerVersion();
            int potentialFriendLocalVersion = MyApplication.getPotentialFriendLocalVersion();

            if (LogUtil2.isDebugEnabled()) {
                LogUtil2.debug(TAG, "[relation friend list server version] = " + relationFriendServerVersion);
                LogUtil2.debug(TAG, "[relation friend list local version] = " + relationFriendLocalVersion);
                LogUtil2.debug(TAG, "[potential friend list server version] = " + potentialFriendServerVersion);
                LogUtil2.debug(TAG, "[potential friend list local version] = " + potentialFriendLocalVersion);
            }

            // An empty cache or a local version newer than the server's forces a full reload from
            // 0; a local version that is behind, zero or negative reloads from the local version.
            if (potentialFriends.size() == 0
                    || potentialFriendLocalVersion > potentialFriendServerVersion) {
                LogUtil2.debug(TAG, "读取缓存失败，或者本地无效的版本");
                loadPotentialFriends(0);//read  cache fail,or local version is invail,so reload.
            } else if (potentialFriendLocalVersion < potentialFriendServerVersion || potentialFriendLocalVersion <= 0) {
                loadPotentialFriends(potentialFriendLocalVersion);
            }


            // The same rules apply to relation friends; for example, local 4 and server 6 request
            // from 4, and local 7 and server 6 request from 0.
            if (relationFriends.size() == 0
                    || relationFriendLocalVersion > relationFriendServerVersion) {
                LogUtil2.debug(TAG, "读取缓存失败，或者本地无效的版本");
                loadRelationFriends(0, 0);
            } else if (relationFriendLocalVersion < relationFriendServerVersion || relationFriendLocalVersion <= 0) {
                loadRelationFriends(relationFriendLocalVersion, 0);
            } else {
                // Only when the cache is present and current are the rows built from cache and the
                // badge refreshed without a request.
                populateList();
                updateNewFriendBadge();
            }


        }
    }
}
