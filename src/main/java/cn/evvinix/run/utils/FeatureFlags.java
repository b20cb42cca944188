/*
 * Reads the test-mode preference once, at class load, defaulting to false.
 */
package cn.evvinix.run.utils;

public class FeatureFlags {
    public static boolean enabled = PreferenceUtil.getBoolean(PreferenceUtil.isTestKey, false);
}
