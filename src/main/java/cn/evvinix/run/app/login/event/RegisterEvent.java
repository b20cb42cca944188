package cn.evvinix.run.app.login.event;

/**
 * 注册、登录依赖的事件
 */
public class RegisterEvent {
}
