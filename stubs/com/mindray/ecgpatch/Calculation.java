// Stand-in for the Mindray ECG patch SDK's Calculation (device SDK not available): no ECG algorithm runs.
package com.mindray.ecgpatch;

public class Calculation {
    public void RunMRWearEcgPatchData() {
    }

    public void RunMRWearEcgPatchAlg() {
    }
}
