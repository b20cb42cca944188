package cn.evvinix.run.app.common.model;

/**
 * 空白、占位
 */
public class EmptyModel {
}
