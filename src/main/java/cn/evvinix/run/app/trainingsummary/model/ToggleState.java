/*
 * Holds a single public boolean flag, set by the constructor and writable directly.
 */
package cn.evvinix.run.app.trainingsummary.model;

public class ToggleState {
    public boolean enabled;

    public ToggleState(boolean enabled) {
        this.enabled = enabled;
    }
}
