/*
 * Declares the contacts business API as an abstract class whose single ContactBizImpl instance is
 * created when the class loads and is shared through getInstance, for loading recommended users,
 * sending friend requests and managing the recommended-user cache.
 */
package cn.evvinix.run.app.contact.biz;

import cn.evvinix.run.app.contact.e.FriendRequest;
import cn.evvinix.run.message.RecommendFriendInfo;

import java.util.List;

/**
 * 通讯录的业务类
 */
public abstract class ContactBiz {

  private static ContactBiz instance = new ContactBizImpl();

  /**
   * The package-private constructor limits subclasses to this package, such as ContactBizImpl.
   */
  ContactBiz() {
  }

  public static ContactBiz getInstance() {
    return instance;
  }

  public abstract void loadRecommendUsers(String from, ListCallback<RecommendFriendInfo> callback);

  public abstract void addFriendRequest(String from, FriendRequest request, ErrorCallback errorCallback);

  public abstract void cacheRecommendUsers(List<RecommendFriendInfo> users);

  public abstract void clearCache();

  public abstract List<RecommendFriendInfo> getRecommendUsersFromMemory();

}
