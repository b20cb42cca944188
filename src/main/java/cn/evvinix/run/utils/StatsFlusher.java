package cn.evvinix.run.utils;

/**
 * Only clears the image loader's disk cache; no statistics are touched.
 */
public class StatsFlusher {
    public static void flushStats() {
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().clearDiskCache();
    }
}
