/*
 * Returns RxJava schedulers: the Android main thread as primary, the I/O pool as secondary and the
 * computation pool as tertiary. Nothing is stored.
 */
package cn.evvinix.run.utils;

import rx.Scheduler;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public final class SchedulerProvider {

    public static Scheduler createPrimary() {
        return AndroidSchedulers.mainThread();
    }

    public static Scheduler createSecondary() {
        return Schedulers.io();
    }

    public static Scheduler createTertiary() {
        return Schedulers.computation();
    }

}
