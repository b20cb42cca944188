/*
 * Groups a list of RecommendFriendInfo, held in topics, with a list of TimelineItem; both fields
 * are public and null until assigned.
 */
package cn.evvinix.run.app.discover.model;

import cn.evvinix.run.message.RecommendFriendInfo;
import cn.evvinix.run.message.TimelineItem;

import java.util.List;

public class DiscoverData{
    public List<RecommendFriendInfo> topics;
    public List<TimelineItem> timelines;
}
