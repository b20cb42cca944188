/*
 * A Condition that reports its protected enabled field as it stands; the field starts false.
 */
package cn.evvinix.run.net;

/**
 * 使用标志位判断
 */
public class FlagCondition implements Condition {
    protected boolean enabled;

    @Override
    public boolean isEnabled() {
        return enabled;
    }
}
