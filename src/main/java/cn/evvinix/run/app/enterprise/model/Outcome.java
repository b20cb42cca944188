/*
 * Immutable result holder that records only whether an operation succeeded.
 */
package cn.evvinix.run.app.enterprise.model;

public class Outcome {
    public final boolean success;

    public Outcome(boolean success) {
        this.success = success;
    }
}
