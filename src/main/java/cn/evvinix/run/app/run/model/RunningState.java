/*
 * Lists run states with byte codes; unlike LocationState, no lookup from a code back to a state is
 * defined.
 */
package cn.evvinix.run.app.run.model;

public enum RunningState {

    RunningStateNormal((byte) 0),

    RunningStatePausing((byte) 1),

    RunningStatePaused((byte) 2),

    RunningStateResuming((byte) 3),

    RunningStatePausingAuto((byte) 4),

    RunningStatePausedAuto((byte) 4),

    RunningStateStoped((byte) 6);

    public final byte code;

    RunningState(byte i) {
        code = i;
    }
}
