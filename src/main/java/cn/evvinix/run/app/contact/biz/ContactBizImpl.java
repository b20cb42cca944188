/*
 * Implements the contacts business logic, serving recommended users from a memory list, a disk
 * file or the server. loadRecommendUsers compares the disk timestamp in preferences with the
 * memory timestamp to choose local or server. The local path can still fall back to the server
 * when the disk stamp is not from today or the file reads back null. Server results go through
 * cacheRecommendUsers, which refills the memory list and, for non-null lists, writes the disk
 * stamp and file. Friend requests are sent as AddFriendRequest messages, and their numeric failure
 * types become Exceptions passed to an ErrorCallback.
 */
package cn.evvinix.run.app.contact.biz;

import android.os.AsyncTask;
import android.text.format.DateUtils;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.app.contact.cache.RecommendUsersCache;
import cn.evvinix.run.app.contact.e.FriendRequest;
import cn.evvinix.run.app.contact.d.AddFriendResListener;
import cn.evvinix.run.message.AddFriendRequest;
import cn.evvinix.run.message.AddFriendResponse;
import cn.evvinix.run.message.RecommendFriendData;
import cn.evvinix.run.message.RecommendFriendInfo;
import cn.evvinix.run.message.RecommendFriendListRequest;
import cn.evvinix.run.message.RecommendFriendListResponse;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.PreferenceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 通讯录的业务处理
 */
public class ContactBizImpl extends ContactBiz {

  /**
   * Shared list handed directly to callers; it is cleared and refilled in place, so a list a
   * caller received earlier changes with each later cache update.
   */
  private List<RecommendFriendInfo> recommendUsers;//推荐用户的缓存(内存)
  /**
   * Set by cacheRecommendUsersInMemory on every fill, including a fill with null; clearCache
   * leaves it unchanged.
   */
  private long cacheTimestamp;//缓存的时间戳

  ContactBizImpl() {
    recommendUsers = new ArrayList<>();
    cacheTimestamp = 0;
  }

  /**
   * 异步线程读取缓存
   */
  private static class ReadRecommendUsersTask extends AsyncTask<Void, Void, List<RecommendFriendInfo>> {

    private ListCallback<RecommendFriendInfo> callback;

    public ReadRecommendUsersTask(ListCallback<RecommendFriendInfo> callback) {
      this.callback = callback;
    }

    @Override
    protected List<RecommendFriendInfo> doInBackground(Void... params) {
      // Runs the disk read on the AsyncTask background thread; the result is null when the file is
      // missing or cannot be parsed.
      return readCache(params);
    }

    protected List<RecommendFriendInfo> readCache(Void[] params) {
      List<RecommendFriendInfo> re = RecommendUsersCache.readRecommendUsersCache();
      if (LogUtil2.isDebugEnabled()) {
        LogUtil2.debug("ContactBizImpl", "read cache = " + (re != null ? re.size() : "null"));
      }
      return re;
    }

    @Override
    protected void onPostExecute(List<RecommendFriendInfo> list) {
      // onPostExecute runs on the main thread, so the callback receives the list there, always
      // with a null exception.
      deliverResult(list);
    }

    protected void deliverResult(List<RecommendFriendInfo> list) {
      super.onPostExecute(list);
      callback.onResult(list, null);
    }
  }

  /**
   * 从本地缓存中获取推荐用户
   *
   * @param from     当前请求用户
   * @param callback 当读取成功后
   */
  private void readRecommendUsersFromLocalCache(String from, ListCallback<RecommendFriendInfo> callback) {
    LogUtil2.debug("ContactBizImpl", "readRecommendUsersFromLocalCache");
    // Even on the local path, a disk stamp that is not from today sends the request to the server,
    // so each day's first load is refreshed.
    if (needsServerRefresh()) {//需要去服务器刷新一下
      LogUtil2.debug("ContactBizImpl", "cuz hasNewRecommendUsers, so read from server");
      readRecommendUsersFromServer(from, callback);
    } else {
      //异步从磁盘读取缓存
      ListCallback<RecommendFriendInfo> cacheCallback = new ListCallback<RecommendFriendInfo>() {
        @Override
        public void onResult(List<RecommendFriendInfo> recommendFriendInfos, Exception e) {
          // A null result means there is no readable file; a non-null list, even an empty one,
          // counts as a hit.
          if (recommendFriendInfos != null) {//缓存不为空，直接返回
            LogUtil2.debug("ContactBizImpl", "find recommended users from disk cache = " + recommendFriendInfos.size());
            cacheRecommendUsersInMemory(recommendFriendInfos);
            // Passes the memory list rather than the disk list, so callers and
            // getRecommendUsersFromMemory share one instance.
            callback.onResult(recommendUsers, e);
          } else {//异步缓存为空的话，则还是直接去服务器获取一次推荐用户的信息吧
            LogUtil2.debug("ContactBizImpl", "recommended users cache is null, so do getting from server");
            readRecommendUsersFromServer(from, callback);
          }
        }
      };
      // Executed with no arguments, so readCache receives an empty array it does not use.
      new ReadRecommendUsersTask(cacheCallback).execute();
    }
  }

  /**
   * 内存中缓存推荐用户的数据
   */
  private void cacheRecommendUsersInMemory(List<RecommendFriendInfo> list) {
    // Clearing before adding means a null list empties the cache while still stamping it as fresh.
    recommendUsers.clear();
    if (list != null) {
      recommendUsers.addAll(list);
    }
    cacheTimestamp = System.currentTimeMillis();
    LogUtil2.debug("ContactBizImpl", "cache user onto memory");
  }

  /**
   * 从服务器读取推荐用户
   *
   * @param from     当前请求用户
   * @param callback 成功后回调
   */
  private void readRecommendUsersFromServer(final String from, final ListCallback<RecommendFriendInfo> callback) {
    LogUtil2.debug("ContactBizImpl", "readRecommendUsersFromServer");
    RecommendFriendListRequest request = new RecommendFriendListRequest();
    // A timeout yields a null list together with an exception, unlike the no-data case, which
    // hands back the current memory list.
    request.setListener(new TimeoutListener<RecommendFriendListResponse>(from) {
      @Override
      public void onTimeout() {
        LogUtil2.debug("ContactBizImpl", "handleError");
        callback.onResult(null, new Exception("出现错误"));
      }

      @Override
      public void onResponse(RecommendFriendListResponse response) {
        RecommendFriendData recommendData = response.getRecommendData();
        if (recommendData != null) {
          // cacheRecommendUsers runs before the callback, so the callback sees the refreshed
          // memory list; a null recommend list clears memory and leaves the disk stamp and file
          // untouched.
          cacheRecommendUsers(recommendData.recommend);//需要把数据缓存到内存和磁盘里面去
          callback.onResult(recommendUsers, null);
          if (recommendData.recommend != null) {
            LogUtil2.debug("ContactBizImpl", "find recommended users from server = " + recommendData.recommend.size());
          } else {
            LogUtil2.debug("ContactBizImpl", "find recommend users from server is null");
          }
        } else {
          LogUtil2.debug("ContactBizImpl", "recommendData is null");
          // The previous memory contents are returned together with the error, so callers can keep
          // showing the old data.
          callback.onResult(recommendUsers, new Exception("没有数据"));
        }
      }
    });
    MyApplication.getInstance().detachHandler(request);
  }

  /**
   * 拿回推荐用户
   *
   * @param from     当前请求用户
   * @param callback 获取成功后回调
   */
  @Override
  public void loadRecommendUsers(String from, ListCallback<RecommendFriendInfo> callback) {
    long timestamp = PreferenceUtil.getLong(PreferenceUtil.recommendUsersCacheTimestampKey);
    // Both stamps are in milliseconds; within 3 minutes of each other the local copy is used.
    // A disk stamp older than memory gives a negative difference and also passes. With memory
    // never filled (stamp 0) the difference is large, so the first load goes to the server.
    if (DateUtils.isToday(timestamp) && (timestamp - cacheTimestamp) < (3 * 60 * 1000)) {//磁盘缓存与内存缓存的时间戳相差很小，直接从本地拿就好了
      readRecommendUsersFromLocalCache(from, callback);
    } else {//否则从服务器侧拿
      readRecommendUsersFromServer(from, callback);
    }
  }

  /**
   * 最后一次更新推荐用户的时间不是今天时，需要再一次更新
   */
  public boolean needsServerRefresh() {
    //每天0点的时候进行第一次请求，会去刷新现在的推荐数据
    return !DateUtils.isToday(PreferenceUtil.getLong(PreferenceUtil.recommendUsersCacheTimestampKey, 0));
  }

  /**
   * 发送添加好友的请求
   */
  @Override
  public void addFriendRequest(String from, FriendRequest request, final ErrorCallback errorCallback) {
    // Builds the request from the target id and the greeting, with byte 0 passed as the second
    // argument.
    AddFriendRequest addRequest = new AddFriendRequest(request.beenRequestorId, (byte) 0, request.greetingWords);
    addRequest.setListener(new AddFriendResListener(from, new AddFriendResListener.AddFriendCallback() {
      @Override
      public void onFailure(int errorType, String message) {
        Exception e = null;
        // Failure types 1 to 4 map to fixed messages; any other value, for example 0 or 7, becomes
        // the unknown-error message.
        switch (errorType) {
          case 1:
            e = new Exception("用户未登录");
            break;
          case 2:
            e = new Exception("出现错误");
            break;
          case 3:
            e = new Exception("错误的操作");
            break;
          case 4:
            e = new Exception("对方用户不存在");
            break;
          default:
            e = new Exception("未知错误");
            break;
        }
        LogUtil2.debug("ContactBizImpl", "addFriendRequest.error: " + errorType);
        errorCallback.onError(e);
      }

      @Override
      public void onSuccess(AddFriendResponse response) {
        short errCode = response.getErrCode();
        LogUtil2.debug("ContactBizImpl", "addFriendRequest.errCode = " + errCode);
        // A null exception passed to onError is the success signal, and it is sent only when
        // errCode is 0.
        if (errCode == 0) {
          errorCallback.onError(null);
        }
      }
    }));
    MyApplication.getInstance().detachHandler(addRequest);
  }

  /**
   * 缓存用户
   */
  @Override
  public void cacheRecommendUsers(List<RecommendFriendInfo> list) {
    // Memory is refilled first, even for a null list.
    cacheRecommendUsersInMemory(list);//内存缓存
    // Only non-null lists touch disk; for an empty list the timestamp is still written and
    // saveRecommendUsersCache takes its delete branch.
    if (list != null) {//磁盘缓存
      long timestamp = System.currentTimeMillis();
      LogUtil2.debug("ContactBizImpl", "cache users into disk, timestamp = " + timestamp);
      // The stamp is stored synchronously, while the file itself is written later on a background
      // task, so a read soon after can find the old file or none.
      PreferenceUtil.putLong(PreferenceUtil.recommendUsersCacheTimestampKey, timestamp);
      RecommendUsersCache.saveRecommendUsersCache(list);
    }
  }

  @Override
  public void clearCache() {
    // Only the list is emptied; cacheTimestamp keeps its value, so loadRecommendUsers may still
    // choose the local path and reload from disk.
    recommendUsers.clear();
    LogUtil2.debug("ContactBizImpl", "ContactBiz clear");
  }

  /**
   * 从内存中找进行缓存的推荐的用户列表
   */
  @Override
  public List<RecommendFriendInfo> getRecommendUsersFromMemory() {
    LogUtil2.debug("ContactBizImpl", "find recommended users from memory cache = " + recommendUsers.size());
    // Empty until a load or cacheRecommendUsers fills it, and again after clearCache.
    return recommendUsers;
  }

}
