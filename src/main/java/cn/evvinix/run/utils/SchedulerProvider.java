package cn.evvinix.run.utils;

/**
 * Holds no state; each method only forwards to a static factory.
 */
public final class SchedulerProvider {

    public static d.d_2 createPrimary() {
        return d.a.b.a_2.a();
    }

    public static d.d_2 createSecondary() {
        return d.g.d_2.c();
    }

    public static d.d_2 createTertiary() {
        return d.g.d_2.b();
    }

}
