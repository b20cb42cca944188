package cn.evvinix.run.training;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import cn.evvinix.run.message.ExerciseInfoBean;
import cn.evvinix.run.message.TrainingProgramInfo;

/** Test data: a program whose type-0 runs fall on the given days from today, with their states. */
final class Programs {
    static final long DAY = 24L * 3600 * 1000;

    private Programs() {
    }

    /** Robolectric's Android clock starts on a day of its own; set it to the JVM's time, which the app reads. */
    static void syncClock() {
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    static long noonOf(int daysFromToday) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, daysFromToday);
        return c.getTimeInMillis();
    }

    /** days[i] is the day offset of run i, done[i] whether it is finished; each run lasts 1000 s. */
    static TrainingProgramInfo program(String id, float succRatio, int[] days, boolean[] done) {
        List<ExerciseInfoBean> exercises = new ArrayList<>();
        for (int i = 0; i < days.length; i++) {
            exercises.add(new ExerciseInfoBean(i + 1, 0L, "run " + (i + 1), 0, noonOf(days[i]),
                    "d1", "d2", done[i] ? 1 : 0, 1000, null, null, 0, 0.8f));
        }
        return new TrainingProgramInfo(noonOf(days[0]), 1, 7L, id, "燃脂跑", "", 0, 170f, 70f, 30,
                65f, null, noonOf(days[0]), noonOf(days[0]), "", exercises, succRatio, id, false);
    }
}
