/*
 * Holds a mutable global timeout of 15 * 1000 = 15000 milliseconds.
 */
package cn.evvinix.run.app.run.config;

public class RunConfig {
    public static long timeoutMillis = 15 * 1000;
}
