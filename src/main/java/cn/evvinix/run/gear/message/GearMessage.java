/*
 * Common base for Gear messages; subclasses set the protected type code in their constructors.
 */
package cn.evvinix.run.gear.message;

/**
 * 与Gear通信消息内容的基类。
 */
public abstract class GearMessage {
    protected int type;
}
