/*
 * Event that carries one training program in a final field.
 */
package cn.evvinix.run.app.trainingplan.event;

import cn.evvinix.run.message.TrainingProgramInfo;

public class RecordEvent {
    public final TrainingProgramInfo program;

    public RecordEvent(TrainingProgramInfo program) {
        this.program = program;
    }
}
