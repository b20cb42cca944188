/*
 * Static helpers that clean up lists of live messages: keep one message per sender, merge an
 * incoming list into an existing one, and drop messages marked deleted. State 1 marks a deleted
 * message and state 0 a normal one. The merge and delete helpers change the lists they are given.
 */
package cn.evvinix.run.app.moments.biz;

import cn.evvinix.run.message.LiveMessageBean;
import cn.evvinix.run.utils.LogUtil2;

import java.util.ArrayList;
import java.util.List;

public class MomentBiz {

    /**
     * Walks from the end so that each sender's last message decides. Inserting at index 0 keeps
     * the kept messages in their original order.
     */
    public static List<LiveMessageBean> filterDeduplicated(
            List<LiveMessageBean> emotions) {
        List<LiveMessageBean> tempList = new ArrayList();
        List<Long> emotionsUserIdList = new ArrayList();

        // A null or empty input gives an empty list, never null.
        if (emotions != null && emotions.size() > 0) {
            for (int i = emotions.size() - 1; i >= 0; i--) {
                LiveMessageBean emotion = emotions.get(i);

                // 去重
                if (!emotionsUserIdList.contains(emotion.senderUserid)
                        && emotion.state == 0) {
                    tempList.add(0, emotion);
                }

                // The sender is marked as seen even when the message is skipped. So with [A state
                // 0, B state 0, A state 1], the result is [B], because A's newer non-zero message
                // hides the older one.
                emotionsUserIdList.add(emotion.senderUserid);
            }
        }

        LogUtil2.debug("MomentBiz",
                "emotions size = " + (emotions == null ? 0 : emotions.size())
                        + " filtered size = " + tempList.size());

        return tempList;
    }

    /**
     * Merges src into dst. For each pair with the same liveMsgID, the dst entry is removed, and a
     * src entry with state 1 is also removed. What is left of src is then appended to dst. For
     * example, src [m5, m7 state 1] and dst [m5, m7, m9] give dst [m9, m5 from src].
     */
    public static void removeMatching(List<LiveMessageBean> srcLivemessageList,
            List<LiveMessageBean> dstLivemessageList) {
        List<LiveMessageBean> deleteDstLiveMessageList = new ArrayList<LiveMessageBean>();
        List<LiveMessageBean> deleteSrcLiveMessageList = new ArrayList<LiveMessageBean>();

        // Compares every src entry with every dst entry, so the cost grows with the product of the
        // two sizes.
        for (LiveMessageBean fromData2 : srcLivemessageList) {
            for (LiveMessageBean toData2 : dstLivemessageList) {
                if (fromData2.liveMsgID == toData2.liveMsgID) {
                    if (fromData2.state == 1) {
                        deleteDstLiveMessageList.add(toData2);
                        deleteSrcLiveMessageList.add(fromData2);
                    } else {
                        deleteDstLiveMessageList.add(toData2);
                    }
                }
            }
        }

        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.verbose("MomentBiz",
                    "[delete dst list size] = " + deleteDstLiveMessageList
                            .size());
            LogUtil2.verbose("MomentBiz", "[delete src list size] = "
                    + deleteSrcLiveMessageList.size());
        }
        // Removal runs after both loops so neither list is changed while it is being iterated.
        dstLivemessageList.removeAll(deleteDstLiveMessageList);
        srcLivemessageList.removeAll(deleteSrcLiveMessageList);
        dstLivemessageList.addAll(srcLivemessageList);
    }

    /**
     * Removes state-1 messages in place and returns the same list; a null input returns null.
     */
    public static List<LiveMessageBean> removeDeletedItems(
            List<LiveMessageBean> oldItemList) {
        List<LiveMessageBean> deleteItemList = new ArrayList<LiveMessageBean>();

        if (oldItemList != null && oldItemList.size() > 0) {
            // 删除已删除的消息
            for (LiveMessageBean listItem : oldItemList) {
                if (listItem.state == 1) {
                    deleteItemList.add(listItem);
                }
            }

            // Collecting first and removing afterwards avoids changing the list inside its own
            // for-each loop.
            oldItemList.removeAll(deleteItemList);
        }

        return oldItemList;
    }
}
