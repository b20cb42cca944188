/*
 * Turns a list of timeline items into DiscoverData. Consecutive type-1 entries posted on the same
 * calendar day are folded into one TimelineGroup. The first type-9 recommendation's friend list is
 * then taken as the topics, and any later type-9 recommendation entries are dropped. buildResult
 * groups before it extracts, so extraction works on the grouped list.
 */
package cn.evvinix.run.app.discover.biz;

import cn.evvinix.run.app.discover.model.DiscoverData;
import cn.evvinix.run.app.discover.model.TimelineGroup;
import cn.evvinix.run.message.RecommendFriendInfo;
import cn.evvinix.run.message.TimelineItem;
import cn.evvinix.run.utils.LogUtil2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public class TimelineBiz {

	/**
	 * Compares year, month and day of month in each Calendar's own time zone, ignoring the time of
	 * day.
	 */
	private boolean isSameDay(Calendar cal1, Calendar cal2) {
		if (cal1.get(Calendar.YEAR) != cal2.get(Calendar.YEAR)) {
			return false;
		}

		if (cal1.get(Calendar.MONTH) != cal2.get(Calendar.MONTH)) {
			return false;
		}

		return cal1.get(Calendar.DAY_OF_MONTH) == cal2
				.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Returns null when no entry qualifies; the first qualifying entry stays in the list, and only
	 * later ones are collected and removed.
	 */
	private List<RecommendFriendInfo> extractRecommend(List<TimelineItem> items) {
		boolean isFirst = true;
		List<RecommendFriendInfo> recommendItem = null;
		List<TimelineItem> deletes = null;
		for (TimelineItem bean : items) {
			// type 9: recommendation entry; only the first one is kept
			if ((bean.timelineType == 9)
					&& bean.data9 != null && bean.data9.recommend != null) {
				if (isFirst) {
					deletes = new LinkedList<TimelineItem>();
					recommendItem = bean.data9.recommend;
					isFirst = false;
					if (LogUtil2.isDebugEnabled()) {
						LogUtil2.debug("TimelineBiz", "发现第一个RecommendItemBean");
					}
				} else {
					deletes.add(bean);
					if (LogUtil2.isDebugEnabled()) {
						LogUtil2.debug("TimelineBiz",
								"存在第二个RecommendItemBean, 移除");
					}
				}
			}
		}

		if (deletes != null) {
			// Removal waits until after the loop so the list is not modified while it is being
			// iterated.
			items.removeAll(deletes);
		}
		return recommendItem;
	}

	public DiscoverData buildResult(List<TimelineItem> timelineItems) {
		DiscoverData result = new DiscoverData();
		result.timelines = groupByDay(timelineItems);
		result.topics = extractRecommend(result.timelines);
		return result;
	}

	/**
	 * Builds and returns a new list, leaving the input list unchanged.
	 */
	public List<TimelineItem> groupByDay(List<TimelineItem> items) {
		List<TimelineItem> result = new ArrayList<TimelineItem>();

		TimelineGroup group = null;
		Calendar groupCal = Calendar.getInstance();
		Calendar bfCal = Calendar.getInstance();
		for (int i = 0; i < items.size(); i++) {
			TimelineItem bean = items.get(i);
			// type 1: single record entry, grouped with neighbours of the same day
			if (bean.timelineType == 1) {
				if (group == null) {
					group = new TimelineGroup(bean);
					// The group's day comes from group.postTime and stays fixed while later
					// same-day items join it.
					groupCal.setTimeInMillis(group.postTime);
					result.add(group);
					continue;
				}

				bfCal.setTimeInMillis(bean.postTime);
				if (isSameDay(groupCal, bfCal)) {
					group.beans.add(bean);
				} else {
					// Stepping back reprocesses this item with no open group, so it starts a new
					// one; items on days A, A, B give a group of two A items, then a new group for
					// B.
					i--;
					group = null;
				}
			} else {
				// Any other type ends the current run, so same-day type-1 items separated by it
				// land in separate groups.
				group = null;
				result.add(bean);
			}
		}

		return result;
	}

}
