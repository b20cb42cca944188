// Stand-in for the Mindray ECG patch SDK's DeviceOperation (device SDK and its native library not
// available): takes the patch's raw packets and keeps nothing.
package com.mindray.ecgpatch;

public class DeviceOperation {
    public void OpenMRWearEcgPatch() {
    }

    public void SendDataIntoSDK(byte[] data, int length) {
    }
}
