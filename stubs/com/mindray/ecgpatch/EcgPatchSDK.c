/*
 * Stand-in for the Mindray ECG patch SDK's native library libEcgPatchSDK (device SDK not available).
 * MindrayHeartRateHandler loads it by name before it uses the SDK; the SDK's stand-in classes beside
 * this file are plain Java, so the library only has to load.
 */
#include <jni.h>

JNIEXPORT jint JNICALL
JNI_OnLoad(JavaVM *vm, void *reserved)
{
    (void) vm;
    (void) reserved;
    return JNI_VERSION_1_6;
}
