/*
 * Timeline entry that gathers several TimelineItems under one item. It copies every field of a
 * first item through the TimelineItem constructor and starts its beans list with that same item.
 */
package cn.evvinix.run.app.discover.model;

import cn.evvinix.run.message.TimelineItem;

import java.util.ArrayList;
import java.util.List;

public class TimelineGroup extends TimelineItem {
    public final List<TimelineItem> beans;

    public TimelineGroup(TimelineItem bean) {
        super(bean.authUserid, bean.authIconUrl, bean.authNickname, bean.weather, bean.postTime, bean.timelineType, bean.data1, bean.data2, bean.data3, bean.data4,
                bean.data5, bean.data6, bean.data7, bean.data8, bean.comments, bean.emotions, bean.totalComments, bean.timeLineID, bean.referenceID,
                bean.emotionTS, bean.commentTS, bean.data9, bean.data10);
        // Only an item of timelineType 1 may start a group; any other type throws
        // IllegalArgumentException, after the fields have already been copied.
        if (bean.timelineType != 1)
            throw new IllegalArgumentException("firstBean type must be 1");
        beans = new ArrayList<TimelineItem>();
        beans.add(bean);
    }

}
