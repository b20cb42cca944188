/*
 * Callback carrying only an exception; ContactBizImpl passes null to it to signal success.
 */
package cn.evvinix.run.app.contact.biz;

/**
 * 只传递错误信息的回调接口
 */
public interface ErrorCallback {

  void onError(Exception e);

}
