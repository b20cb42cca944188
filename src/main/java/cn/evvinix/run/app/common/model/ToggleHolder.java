/*
 * Mutable holder of one boolean, changeable through its public field.
 */
package cn.evvinix.run.app.common.model;

public class ToggleHolder {
    public boolean enabled;

    public ToggleHolder(boolean enabled) {
        this.enabled = enabled;
    }
}
