package cn.evvinix.run.app.setting.event;

/**
 * 手机号绑定成功事件：BindPhoneNumberActivity 发出，AccountManagementActivity 收到后刷新显示的手机号
 */
public class PhoneBindEvent {
}
