/*
 * Shows the relevant-message list read from RelevantMsgCache, merging the unread part and offering
 * the older part behind a load-more footer. loadMessages reads the cache and the unread count on a
 * background thread and splits the list at that count. It then merges repeated same-sender,
 * content-type-3 messages on the same timeline item with mergeRelevantMsg. The result is handed to
 * RelevantMsgAdapter on the main thread, and the unread count is reset to zero. The footer appends
 * the remaining messages, and the title-bar action clears both the cache and the adapter after
 * confirmation.
 */
package cn.evvinix.run.app.discover.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.discover.adapter.RelevantMsgAdapter;
import cn.evvinix.run.app.discover.cache.RelevantMsgCache;
import cn.evvinix.run.app.moments.cache.MomentCache;
import cn.evvinix.run.message.LiveMessageBean;
import cn.evvinix.run.message.TimeLineRelevantBean;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.ViewUtil;
import cn.evvinix.run.utils.DialogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RelevantMsgListActivity extends BaseActivity {

    private static final String TAG = "RelevantMsgListActivity";

    /**
     * Both lists are written on the background thread in loadMessages and read on the main thread
     * afterwards. Both stay null when the cache is empty, and remainingMessages also stays null
     * when no split happens.
     */
    private List<TimeLineRelevantBean> mergedMessages;
    private List<TimeLineRelevantBean> remainingMessages;
    private ListView listView;
    private View footerView;
    private RelevantMsgAdapter adapter;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_relevant_msg_list;
    }

    /**
     * 合并同组消息
     */
    private List<TimeLineRelevantBean> mergeRelevantMsg(List<TimeLineRelevantBean> relevantMsgList) {
        // Builds a new list but also rewrites groupID on the beans of the input list, so the
        // caller's items change too.
        List<TimeLineRelevantBean> mergedList = new ArrayList<>();

        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.debug(TAG, "mergeRelevantMsg");
            LogUtil2.debug(TAG, "before size = " + relevantMsgList.size());
        }

        for (int i = 0; i < relevantMsgList.size(); i++) {
            TimeLineRelevantBean item = relevantMsgList.get(i);

            LogUtil2.debug(TAG, "[groudid] = " + item.groupID);
            LogUtil2.debug(TAG, "[timelineID] = " + item.timelineID);
            LogUtil2.debug(TAG, "[i] = " + i);
            LogUtil2.debug(TAG, "[userid] = " + item.lmb.senderUserid);

            // 已被合并进其他消息的项目会带有 groupID，跳过
            if (TextUtils.isEmpty(item.groupID)) {
                LiveMessageBean msgBean = item.lmb;
                // Only items with timeline type 7 and content type 3 are grouped; every other item
                // with an empty groupID is added unchanged.
                if ((item.timelineType == 7)
                        && (msgBean.contentType == 3)) {
                    Map<String, Integer> typeCountMap = new HashMap<>();
                    int totalCount = 0;
                    // The scan starts at i, so the item itself matches and is counted. A match
                    // needs an empty groupID, the same timelineID and sender, and content type 3,
                    // and each match is marked "handled" so the outer loop later skips it.
                    for (int j = i; j < relevantMsgList.size(); j++) {
                        LogUtil2.debug(TAG, "[j] = " + j);
                        if (TextUtils.isEmpty(relevantMsgList.get(j).groupID)
                                && relevantMsgList.get(j).timelineID == item.timelineID
                                && relevantMsgList.get(j).lmb.senderUserid == item.lmb.senderUserid
                                && relevantMsgList.get(j).lmb.contentType == 3) {
                            String content = relevantMsgList.get(j).lmb.content;
                            LogUtil2.debug(TAG, "[content type] = " + content);
                            totalCount++;

                            if (typeCountMap.get(content) == null) {
                                typeCountMap.put(content, 1);
                            } else {
                                typeCountMap.put(content,
                                        typeCountMap.get(content) + 1);
                            }
                            relevantMsgList.get(j).groupID = "handled";
                        }
                    }

                    LogUtil2.debug(TAG, "[total count] = " + totalCount);
                    // A lone match has its groupID reset to empty, so it shows as a normal
                    // message. Otherwise groupID lists each distinct content with its count: for
                    // example, contents a, a, b give "a,2,b,1", with pair order set by HashMap
                    // iteration.
                    if (totalCount == 1) {
                        item.groupID = "";
                    } else {
                        StringBuilder groupIdBuilder = new StringBuilder();
                        int index = 0;
                        for (Map.Entry<String, Integer> entry : typeCountMap.entrySet()) {
                            if (index != 0) {
                                groupIdBuilder.append(",");
                            }
                            groupIdBuilder.append(entry.getKey()).append(",").append(entry.getValue());

                            index++;
                        }

                        item.groupID = groupIdBuilder.toString();
                    }

                    if (LogUtil2.isDebugEnabled()) {
                        LogUtil2.debug(TAG, "groupid = " + item.groupID);
                    }
                }

                // Every item whose groupID was empty on entry is added here, including the first
                // item of a group, which now carries the merged summary.
                mergedList.add(item);
                LogUtil2.debug(TAG, "merged list size = " + mergedList.size());
            }
        }

        return mergedList;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        listView = (ListView) findViewById(R.id.list_relevant_msg);
    }

    @Override
    protected void initTitleBar() {
        titleBar.setTitle("消息");
        titleBar.setLeftViewAsBack(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView tvTitleOption = (TextView) LayoutInflater.from(this).inflate(R.layout.layout_title_bar_option_text, null);
        tvTitleOption.setText("清空");
        titleBar.setRightCustomView(tvTitleOption, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmClear();
            }
        });
        ViewCompat.setElevation(titleBar, ViewUtil.dipToPxInt(this, 5));
    }

    @Override
    protected void initData() {
        footerView = ViewUtil.inflateLayout(listView, R.layout.layout_list_footer_load_more);
        // The activity itself receives footer clicks through its onClick.
        footerView.setOnClickListener(this);
        listView.addFooterView(footerView);
        adapter = new RelevantMsgAdapter(this, null);
        listView.setAdapter(adapter);
        listView.setItemsCanFocus(true);
        listView.setOnItemClickListener(adapter);

        loadMessages();
    }

    private void loadMessages() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                DialogUtil.showProgress(RelevantMsgListActivity.this);
            }

            @Override
            protected Void doInBackground(Void... params) {
                List<TimeLineRelevantBean> cacheList = RelevantMsgCache.readCache();
                int unreadCount = MomentCache.getUnreadCount();

                if (LogUtil2.isDebugEnabled()) {
                    LogUtil2.debug(TAG, "[cache list size] = " + cacheList.size());
                    LogUtil2.debug(TAG, "[unread relevant msg count] = " + unreadCount);
                }
                if (cacheList.size() > 0) {
                    // Only the first unreadCount entries are merged; the rest are kept for the
                    // footer. For example, with 10 cached and 3 unread, entries 0 to 2 are merged
                    // and entries 3 to 9 wait in remainingMessages. With a zero count or a count
                    // above the cache size, the whole cache is shown unmerged. Both subLists are
                    // views backed by cacheList.
                    if (unreadCount > 0 && unreadCount <= cacheList.size()) {
                        List<TimeLineRelevantBean> unreadList = cacheList.subList(0, unreadCount);
                        remainingMessages = cacheList.subList(unreadCount, cacheList.size());

                        mergedMessages = mergeRelevantMsg(unreadList);
                    } else {
                        mergedMessages = cacheList;
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                DialogUtil.dismissProgress();
                // The unread count is reset once the list is shown, so a later visit falls into
                // the unmerged branch until the count rises again.
                MomentCache.setUnreadCount(0);
                adapter.setMessages(mergedMessages);
            }
        }.execute();
    }

    private void confirmClear() {
        DialogUtil.showSingleActionDialog(this, "确定清空消息吗？", getString(R.string.ok),
                new DialogUtil.OnActionClickListener() {

                    @Override
                    public void onActionClick(View view, int action) {
                        clearMessages();
                    }
                });
    }

    private void clearMessages() {
        // Clears the stored cache as well as the visible list; the footer is hidden so older
        // messages cannot be appended afterwards.
        RelevantMsgCache.clearCache();
        if (adapter != null) {
            adapter.clear();
        }
        footerView.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_list_footer:
                // Appends the older, unmerged messages kept by loadMessages; the footer is then
                // hidden so they are added only once.
                adapter.addMessages(remainingMessages);
                footerView.setVisibility(View.GONE);
                break;
        }
    }
}
