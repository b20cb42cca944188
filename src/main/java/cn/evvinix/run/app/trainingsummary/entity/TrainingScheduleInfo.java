/*
 * Models entries of a training schedule: an abstract base holding an index and an active flag, and
 * two nested kinds built on it. ExerciseProgress is created active with only its index, and its
 * distance, duration, status and week index are filled in later through setters. ExerciseItem is
 * created inactive with every value passed to one constructor, which logs them, and offers only
 * getters afterwards. The two kinds set active to true and false respectively, so isActive tells
 * them apart.
 */
package cn.evvinix.run.app.trainingsummary.entity;

import android.util.Log;

public abstract class TrainingScheduleInfo {

    /**
     * Set only by the ExerciseProgress constructor; an ExerciseItem keeps the default 0.
     */
    protected int index;
    protected boolean active;


    public boolean isActive() {
        return active;
    }

    /**
     * Every field other than index stays 0 until its setter runs, so getters called before that
     * return 0.
     */
    public static class ExerciseProgress extends TrainingScheduleInfo {
        private float distance;
        private int duration;
        private int status;
        private int weekIndex;

        public ExerciseProgress(int index) {
            this.active = true;
            this.index = index;
        }

        public void setDistance(float distance) {
            this.distance = distance;
        }

        public void setWeekIndex(int weekIndex) {
            this.weekIndex = weekIndex;
        }

        public int getWeekIndex() {
            return weekIndex;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }

        public int getDuration() {
            return duration;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public int getStatus() {
            return status;
        }
    }

    /**
     * Holds one scheduled exercise with its date fields; nothing changes after construction, as
     * there are no setters.
     */
    public static class ExerciseItem extends TrainingScheduleInfo {
        private long exerciseDate;
        private int exerciseType;

        private String trainingId;
        private int dayOfMonth;
        private int dayOfWeek;
        private int exerciseId;

        private float distance;
        private int duration;
        private int status;

        private boolean today;
        private String note;

        public ExerciseItem(String trainingId, int exerciseId, long exerciseDate,
                            int exerciseType, int status, boolean isToday,
                            int dayOfMonth, int dayOfWeek,
                            float distance, int duration, String note) {
            // Logs every argument except note through Android's Log.d each time an item is built.
            Log.d("TrainingScheduleInfo", "ExerciseItem() called with: trainingId = [" + trainingId + "], " +
                    "exerciseId = [" + exerciseId + "], exerciseDate = [" + exerciseDate + "], " +
                    "exerciseType = [" + exerciseType + "], status = [" + status + "], " +
                    "isToday = [" + isToday + "], dayOfMonth = [" + dayOfMonth + "], " +
                    "dayOfWeek = [" + dayOfWeek + "], distance = [" + distance + "], duration = [" + duration + "]");
            // False here is what lets the base isActive check tell this kind apart from an
            // ExerciseProgress.
            this.active = false;
            this.trainingId = trainingId;
            this.exerciseId = exerciseId;
            this.exerciseDate = exerciseDate;
            this.exerciseType = exerciseType;
            this.status = status;
            this.today = isToday;

            this.dayOfMonth = dayOfMonth;
            this.dayOfWeek = dayOfWeek;

            this.distance = distance;
            this.duration = duration;

            this.note = note;
        }

        public String getNote() {
            return note;
        }

        public long getExerciseDate() {
            return exerciseDate;
        }

        public int getExerciseType() {
            return exerciseType;
        }

        public int getStatus() {
            return status;
        }

        public boolean isToday() {
            return today;
        }

        public int getDayOfMonth() {
            return dayOfMonth;
        }

        public int getDayOfWeek() {
            return dayOfWeek;
        }
    }
}
