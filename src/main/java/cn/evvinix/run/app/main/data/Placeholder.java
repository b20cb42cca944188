package cn.evvinix.run.app.main.data;

/**
 * 占位数据。
 */
public class Placeholder {
}
