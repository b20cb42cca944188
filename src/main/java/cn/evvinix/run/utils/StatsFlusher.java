package cn.evvinix.run.utils;

/**
 * Holds no state; each flushStats call makes exactly the one call below.
 */
public class StatsFlusher {
    public static void flushStats() {
        com.c.a.b.d_2.a().e();
    }
}
