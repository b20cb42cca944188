/*
 * Event object that carries one integer result code, set at construction.
 */
package cn.evvinix.run.app.login.event;

/**
 * 注册、登录依赖的事件
 */
public class ResultEvent {
  public int code;

  public ResultEvent(int code) {
    this.code = code;
  }
}
