package cn.evvinix.run.app.main.data;

/**
 * Asks the home summary to start a training run for this program and exercise.
 */
public class PrestartRunEvent {

    public String trainId;
    public int exerciseId;

    public PrestartRunEvent(String trainId, int exerciseId) {
        this.trainId = trainId;
        this.exerciseId = exerciseId;
    }

    @Override
    public String toString() {
        return "PrestartRunEvent{trainId='" + trainId + "', exerciseId=" + exerciseId + "}";
    }
}
