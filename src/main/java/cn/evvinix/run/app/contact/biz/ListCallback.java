/*
 * Result callback for list queries; ContactBizImpl may send a list together with an error, or null
 * with an error on timeout.
 */
package cn.evvinix.run.app.contact.biz;

import java.util.List;

/**
 * 列表查询的回调接口
 */
public interface ListCallback<T> {

  void onResult(List<T> results, Exception e);

}
