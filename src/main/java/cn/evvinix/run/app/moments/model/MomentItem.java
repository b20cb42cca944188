/*
 * Extends TimelineItem with a list of ad beans while keeping the full parent constructor
 * signature. Every argument is passed through to the parent in the same order, so a change to the
 * parent constructor has to be mirrored here. The extra items field is public and the constructor
 * does not set it.
 */
package cn.evvinix.run.app.moments.model;

import cn.evvinix.run.message.LiveMessageBean;
import cn.evvinix.run.message.RecommendFriendData;
import cn.evvinix.run.message.TimeLineActivityResult;
import cn.evvinix.run.message.TimeLineAddFriendBean;
import cn.evvinix.run.message.TimeLineAdsBean;
import cn.evvinix.run.message.TimeLineAlterIconBean;
import cn.evvinix.run.message.TimeLineAlterNickBean;
import cn.evvinix.run.message.TimeLineGetBadgeBean;
import cn.evvinix.run.message.TimeLinePhotosBean;
import cn.evvinix.run.message.TimeLineShareArticleBean;
import cn.evvinix.run.message.TimeLineStartActivityBean;
import cn.evvinix.run.message.TimeLineTrainPlanInfoBean;
import cn.evvinix.run.message.TimelineItem;
import cn.evvinix.run.message.WeatherInfoBean;

import java.util.List;

public class MomentItem extends TimelineItem {

    /**
     * Holds null after construction until assigned directly, so code reading it has to allow for
     * null.
     */
    public List<TimeLineAdsBean> items;

    public MomentItem(long authUserid, String authIconUrl, String authNickname, WeatherInfoBean weather, long postTime,
                      byte timelineType, TimeLineAddFriendBean timeLineAddFriendBean, TimeLineAlterNickBean timeLineAlterNickBean,
                      TimeLineAlterIconBean timeLineAlterIconBean, TimeLineShareArticleBean timeLineShareArticleBean,
                      TimeLineGetBadgeBean timeLineGetBadgeBean, TimeLinePhotosBean timeLinePhotosBean,
                      TimeLineStartActivityBean timeLineStartActivityBean, TimeLineActivityResult timeLineActivityResult,
                      List<LiveMessageBean> messageList, List<LiveMessageBean> commentList, int commentCount,
                      long timelineId, long userId, long groupId, long timelineSeq,
                      RecommendFriendData recommendFriendData, TimeLineTrainPlanInfoBean timeLineTrainPlanInfoBean) {
        // Arguments go to the parent in declaration order; several are long ids, and swapping two
        // of them such as userId and groupId would still compile, so the order here has to match
        // TimelineItem's constructor.
        super(authUserid, authIconUrl, authNickname, weather, postTime,
                timelineType, timeLineAddFriendBean,
                timeLineAlterNickBean,
                timeLineAlterIconBean,
                timeLineShareArticleBean,
                timeLineGetBadgeBean,
                timeLinePhotosBean,
                timeLineStartActivityBean,
                timeLineActivityResult,
                messageList, commentList, commentCount,
                timelineId,
                userId,
                groupId,
                timelineSeq, recommendFriendData, timeLineTrainPlanInfoBean);
    }
}
