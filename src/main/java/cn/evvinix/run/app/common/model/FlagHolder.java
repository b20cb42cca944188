/*
 * Mutable box for one boolean, changed through its public field.
 */
package cn.evvinix.run.app.common.model;

public class FlagHolder {
    public boolean enabled;

    public FlagHolder(boolean enabled) {
        this.enabled = enabled;
    }
}
