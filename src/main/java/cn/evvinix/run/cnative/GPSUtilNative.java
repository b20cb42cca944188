/*
 * Loads a native library on class load and exposes one native float function.
 */
package cn.evvinix.run.cnative;

public class GPSUtilNative {
	
	static {
        System.loadLibrary("runagain");
    }

    public static native float maxDistFromZero(float dist);
}
