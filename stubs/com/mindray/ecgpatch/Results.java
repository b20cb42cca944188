// Stand-in for the Mindray ECG patch SDK's Results (device SDK not available): never reports an
// update, and the rate reads -100 (no valid heart rate).
package com.mindray.ecgpatch;

public class Results {
    public int GetResultUpdateFlag() {
        return 0;
    }

    public int GetMRWearEcgHR() {
        return -100;
    }
}
