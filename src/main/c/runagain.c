/*
 * librunagain: the run tracker's model of how far a runner can get.
 *
 * maxDistFromZero(t) is the farthest distance (m) a runner covers in t seconds starting from
 * standstill: constant acceleration of 10/3 m/s^2 up to a top speed of 10 m/s (reached after
 * 3 s), then that top speed. LocationFix asks for the reach over one GPS interval of a runner
 * already moving at speed v, as maxDistFromZero(t1 + dur) - maxDistFromZero(t1) with the lead
 * time t1 = 0.3 v (capped at 3 s): in this model the speed after t1 seconds is exactly v.
 */
#include <jni.h>

#define ACCELERATION (10.0f / 3.0f)
#define TOP_SPEED 10.0f

static float max_dist_from_zero(float t)
{
    const float t_top = TOP_SPEED / ACCELERATION;

    if (t <= 0.0f)
        return 0.0f;
    if (t <= t_top)
        return 0.5f * ACCELERATION * t * t;
    return 0.5f * ACCELERATION * t_top * t_top + TOP_SPEED * (t - t_top);
}

JNIEXPORT jfloat JNICALL
Java_cn_evvinix_run_utils_GPSUtil_maxDistFromZero(JNIEnv *env, jclass cls, jfloat t)
{
    (void) env;
    (void) cls;
    return max_dist_from_zero(t);
}

JNIEXPORT jfloat JNICALL
Java_cn_evvinix_run_cnative_GPSUtilNative_maxDistFromZero(JNIEnv *env, jclass cls, jfloat t)
{
    (void) env;
    (void) cls;
    return max_dist_from_zero(t);
}
