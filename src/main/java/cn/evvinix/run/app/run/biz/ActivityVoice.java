/*
 * Builds spoken feedback for a run. Single events such as start, pause, resume, auto-pause and
 * stop forward to one AudioUtil clip each. The run summary and per-kilometre split instead
 * assemble an ordered list of audio file paths: an intro clip, the distance, the elapsed time, a
 * pace, and optionally the heart rate. That list goes to AudioUtil.scheduleSequence, with 9 as the
 * second argument for the summary and 8 for a split.
 */
package cn.evvinix.run.app.run.biz;

import cn.evvinix.run.utils.AudioUtil;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.SequenceAudioPlayer;

import java.util.ArrayList;
import java.util.List;

public class ActivityVoice {
    public static void announceAutoPause() {
        AudioUtil.getInstance().playAutoPausing();
    }

    /**
     * totalTime and avgSpeed are second counts, split into hours, minutes and seconds. distance is
     * scaled by 0.001 before it is spoken, so 5230 becomes 5.23.
     */
    public static void announceRunSummary(int totalTime, int avgSpeed, float distance,
                                          int heartRate) {
        // A non-positive totalTime produces no announcement at all.
        if (totalTime > 0) {
            // Example: 3725 s gives 1 h, a remainder of 125, then 2 min and 5 s.
            int tHr = totalTime / 3600;
            int left = totalTime - tHr * 3600;
            int tMin = left / 60;
            int tSec = left - tMin * 60;

            List<String> paths = new ArrayList<>();
            paths.add(SequenceAudioPlayer.userVoiceFilePath("completed"));
            paths.addAll(SequenceAudioPlayer.buildDistancePaths(distance * 0.001));
            paths.add(SequenceAudioPlayer.userVoiceFilePath("time_hr_min_sec"));
            paths.addAll(SequenceAudioPlayer.buildTimePaths(tHr, tMin, tSec));
            // The pace part is left out entirely when avgSpeed is not positive. The heart-rate
            // part below is likewise left out when heartRate is not positive.
            if (avgSpeed > 0) {
                int sHr = avgSpeed / 3600;
                int sLeft = avgSpeed - sHr * 3600;
                int sMin = sLeft / 60;
                int sSec = sLeft - sMin * 60;
                paths.add(SequenceAudioPlayer.userVoiceFilePath("current_pace"));
                paths.addAll(SequenceAudioPlayer.buildTimePaths(sHr, sMin, sSec));
                // TODO  这里还有天的情况没处理
            }


            if (heartRate > 0) {
                paths.addAll(SequenceAudioPlayer.buildHeartRatePaths(heartRate));
            }

            AudioUtil.getInstance().scheduleSequence(paths, 9);
        }
    }

    /**
     * duration is total elapsed seconds. gpsWasteTime is subtracted before the average pace per
     * kilometre is computed, but not from the spoken elapsed time.
     */
    public static void announceKmSplit(int curKM, int duration, int gpsWasteTime, int curHeartRate) {
        LogUtil2.debug("ActivityVoiceBiz",
                "reportKMStatistic() called with: kms = [" + curKM + "], totalSeconds = ["
                        + duration + "], gpsWasteTime = [" + gpsWasteTime + "], heartRate = ["
                        + curHeartRate + "]");
        int tHr = duration / 3600;
        int left = duration - tHr * 3600;
        int tMin = left / 60;
        int tSec = left - tMin * 60;

        // Example: duration 620, gpsWasteTime 20 and curKM 2 give 600 / 2.0 = 300, spoken as 0 h 5
        // min 0 s. A curKM of 0 divides by float zero, and Math.round then yields
        // Integer.MAX_VALUE rather than throwing.
        int avgSpeed = Math.round((duration - gpsWasteTime) / (curKM * 1.0f));
        int sHr = avgSpeed / 3600;
        int sLeft = avgSpeed - sHr * 3600;
        int sMin = sLeft / 60;
        int sSec = sLeft - sMin * 60;

        List<String> paths = new ArrayList<>();
        paths.add(SequenceAudioPlayer.userVoiceFilePath("completed"));
        // curKM is spoken as it stands, with no scaling, unlike the distance in the summary.
        paths.addAll(SequenceAudioPlayer.buildDistancePaths(curKM));
        paths.add(SequenceAudioPlayer.userVoiceFilePath("time_hr_min_sec"));
        paths.addAll(SequenceAudioPlayer.buildTimePaths(tHr, tMin, tSec));
        paths.add(SequenceAudioPlayer.userVoiceFilePath("average_pace"));
        paths.addAll(SequenceAudioPlayer.buildTimePaths(sHr, sMin, sSec));
        if (curHeartRate > 0) {
            paths.addAll(SequenceAudioPlayer.buildHeartRatePaths(curHeartRate));
        }
        AudioUtil.getInstance().scheduleSequence(paths, 8);
    }

    public static void announceAutoResume() {
        AudioUtil.getInstance().playAutoResuming();
    }

    public static void announcePause() {
        AudioUtil.getInstance().playPausing();
    }

    public static void announceResume() {
        AudioUtil.getInstance().playResuming();
    }

    public static void announceStart() {
        AudioUtil.getInstance().playBeginning();
    }

    public static void announceStop() {
        AudioUtil.getInstance().playCompleted();
    }

}
