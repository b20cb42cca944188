/*
 * Builds tables of voice prompts from an ExerciseInfoBean once, at construction, and then plays
 * the matching prompts as the caller reports live workout values. exerciseSpeech holds the
 * whole-exercise prompts, and sectionSpeeches holds one SpeechSet per section index. Each
 * SpeechSet maps a speech type to a SparseArray keyed by the prompt's check values. Time and
 * success prompts fire on an exact key match, while speed and heart-rate prompts fire when the
 * value falls outside the lowest or highest key. Any match goes to reportSpeech, which turns the
 * prompt's parameters into audio paths and schedules them on AudioUtil.
 */
package cn.evvinix.run.app.run.biz;

import android.util.Log;
import android.util.SparseArray;

import cn.evvinix.run.message.ExerciseInfoBean;
import cn.evvinix.run.message.SectionInfoBean;
import cn.evvinix.run.message.SpeechBean;
import cn.evvinix.run.message.SpeechContentBean;
import cn.evvinix.run.utils.AudioUtil;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.SequenceAudioPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * 该类用户管理训练过程中的声音提示
 * <p>
 * 先初始化各种提示的数据，再根据运动的实时信息报告提示
 */
public class TrainingVoiceReminder {


    /**
     * Read only during construction: buildExerciseSpeech uses its speechs and
     * initSectionSpeechBeans uses its sections.
     */
    private ExerciseInfoBean exerciseInfo;


    // sectionPosition：SpeechSet
    private SparseArray<SpeechSet> sectionSpeeches = new SparseArray<>();
    /**
     * Replaced in the constructor by buildExerciseSpeech, so it is never left as this initial
     * empty set after construction.
     */
    private SpeechSet exerciseSpeech = new SpeechSet();

    /**
     * 一套提示，按提示类型分组
     */
    private class SpeechSet {

        /**
         * The outer key is the speech type (0 to 6 as assigned in buildSpeechSet); the inner key
         * is the bean's reportCheckMin or reportCheckMax. Types with no beans are absent, so
         * get(type) returns null.
         */
        SparseArray<SparseArray<SpeechBean>> remindersByType = new SparseArray<>();

    }

    /**
     * The argument must be non-null, because it is dereferenced in the log call. It is assigned
     * before the two init calls because both of them read exerciseInfo.
     */
    public TrainingVoiceReminder(ExerciseInfoBean exerciseInfoBean) {
        LogUtil2.debug("TrainingVoiceBiz", "exerciseinfo = " + exerciseInfoBean.toJson());
        this.exerciseInfo = exerciseInfoBean;

        initSpeechBean2();
        initSectionSpeechBeans();
    }

    /**
     * 取出一个单节的提示集合
     */
    private SpeechSet getSectionSpeech(SectionInfoBean sectionInfo) {

        LogUtil2.debug("TrainingVoiceBiz", "getSectionSpeechInfo() called with: " + "");

        // A null or empty speech list is allowed here, because buildSpeechSet turns it into an
        // empty set.
        List<SpeechBean> speechB = sectionInfo.sectionSpeech;
        return buildSpeechSet(speechB);
    }

    /**
     * Groups beans by speechType into separate SparseArrays, keyed by their check value; a later
     * bean with the same key overwrites an earlier one. Types outside 0 to 6 are dropped.
     */
    private SpeechSet buildSpeechSet(List<SpeechBean> speechBeans) {
        SpeechSet speechSet = new SpeechSet();
        if (speechBeans == null || speechBeans.size() <= 0) {
            return speechSet;
        }
        SparseArray<SpeechBean> timeReminders = new SparseArray<>();
        SparseArray<SpeechBean> speedReminders = new SparseArray<>();
        SparseArray<SpeechBean> heartRateReminnders = new SparseArray<>();
        SparseArray<SpeechBean> successReminders = new SparseArray<>();
        SparseArray<SpeechBean> failReminders = new SparseArray<>();
        SparseArray<SpeechBean> pauseReminders = new SparseArray<>();
        SparseArray<SpeechBean> endReminders = new SparseArray<>();
        for (SpeechBean speechBean : speechBeans) {
            int type = speechBean.speechType;
            if (type == 0) {
                LogUtil2.debug("TrainingVoiceBiz", "时间提醒");
                // Keyed by reportCheckMin only; remindTime later looks this key up by exact
                // equality with the elapsed time.
                timeReminders.put(speechBean.reportCheckMin, speechBean);
            } else if (type == 1) {
                LogUtil2.debug("TrainingVoiceBiz", "暂停提醒");
                pauseReminders.put(speechBean.reportCheckMin, speechBean);
            } else if (type == 2) {
                LogUtil2.debug("TrainingVoiceBiz", "速度提醒");
                // The same bean is stored under both its min and max. remindSpeed uses only the
                // first and last keys, which SparseArray keeps in ascending order. For example, a
                // bean with min 300 and max 360 yields keys 300 and 360.
                speedReminders.put(speechBean.reportCheckMin, speechBean);
                speedReminders.put(speechBean.reportCheckMax, speechBean);
            } else if (type == 3) {
                LogUtil2.debug("TrainingVoiceBiz", "心率提醒");
                heartRateReminnders.put(speechBean.reportCheckMin, speechBean);
                heartRateReminnders.put(speechBean.reportCheckMax, speechBean);
            } else if (type == 4) {
                LogUtil2.debug("TrainingVoiceBiz", "成功提醒");
                successReminders.put(speechBean.reportCheckMin, speechBean);
            } else if (type == 5) {
                LogUtil2.debug("TrainingVoiceBiz", "失败提醒");
                failReminders.put(speechBean.reportCheckMin, speechBean);
            } else if (type == 6) {
                LogUtil2.debug("TrainingVoiceBiz", "结束训练");
                endReminders.put(speechBean.reportCheckMin, speechBean);
            }
        }
        // Only non-empty groups are stored, so the remind methods see null for absent types and
        // return early.
        if (timeReminders.size() > 0) {
            speechSet.remindersByType.put(0, timeReminders);
        }
        if (pauseReminders.size() > 0) {
            speechSet.remindersByType.put(1, pauseReminders);
        }
        if (speedReminders.size() > 0) {
            speechSet.remindersByType.put(2, speedReminders);
        }
        if (heartRateReminnders.size() > 0) {
            speechSet.remindersByType.put(3, heartRateReminnders);
        }
        if (successReminders.size() > 0) {
            speechSet.remindersByType.put(4, successReminders);
        }
        if (failReminders.size() > 0) {
            speechSet.remindersByType.put(5, failReminders);
        }
        if (endReminders.size() > 0) {
            speechSet.remindersByType.put(6, endReminders);
        }
        return speechSet;
    }

    private void initSpeechBean2() {


        LogUtil2.debug("TrainingVoiceBiz", "initSpeechBean() called with: " + "");


        exerciseSpeech = buildExerciseSpeech();
    }

    /**
     * Elapsed exercise time is checked against both the time prompts (type 0) and the success
     * prompts (type 4), each by exact key. A missing type gives a null array, which remindTime and
     * remindSuccess reject.
     */
    private void remindExercise(int exerciseTime) {

        LogUtil2.debug("TrainingVoiceBiz", "exerciseRemind()");
        if (exerciseSpeech == null) {
            return;
        }
        SparseArray<SparseArray<SpeechBean>> reminders = exerciseSpeech.remindersByType;

        if (reminders != null && reminders.size() > 0) {
            SparseArray<SpeechBean> timeReminders = reminders.get(0);
            remindTime(exerciseTime, timeReminders);
            SparseArray<SpeechBean> successReminders = reminders.get(4);
            remindSuccess(exerciseTime, successReminders);
        }

    }

    private void remindSuccess(int totalDuration, SparseArray<SpeechBean> reminders) {


        LogUtil2.debug("TrainingVoiceBiz", "successRemind() called with: " + "totalDuration = [" + totalDuration + "]");
        if (reminders == null || reminders.size() <= 0) {
            return;
        }
        // An exact match is required; a miss gives null, which reportSpeech ignores.
        SpeechBean speechBean = reminders.get(totalDuration);
        reportSpeech(speechBean);


    }

    /**
     * A null bean does nothing. Otherwise the bean's params are expanded into a path list and
     * handed to AudioUtil in a single scheduleSequence call.
     */
    private void reportSpeech(SpeechBean speechBean1) {
        Log.d("TrainingVoiceBiz", "reportSpeechBean: ");
        if (speechBean1 != null) {


            LogUtil2.debug("TrainingVoiceBiz", "reportSpeechBean() called with: " + "reportBean = [" + speechBean1 + "]");
            List<SpeechContentBean> params = speechBean1.params;
            List<String> voices1 = getVoiceList2(params);
            AudioUtil.getInstance().scheduleSequence(voices1, 1);


        }

    }

    /**
     * Content type 0 is added as a file name as it stands. Type 2 is parsed as an integer and type
     * 1 as a duration, and each is expanded into several paths. Text that fails to parse is logged
     * and skipped, so the rest of the sequence still plays. Other types are ignored. The list is
     * iterated directly, so it must be non-null.
     */
    private List<String> getVoiceList2(List<SpeechContentBean> list) {
        LogUtil2.debug("TrainingVoiceBiz", "getVoiceList");
        List<String> voices = new ArrayList<>();
        for (SpeechContentBean bean : list) {
            byte type = bean.speechContentType;
            String text = bean.content;
            if (type == 0) {
                //参数是文件名
                LogUtil2.debug("TrainingVoiceBiz", "file = " + text);
                voices.add(text);

            } else if (type == 2) {
                //参数是整数值
                try {
                    LogUtil2.debug("TrainingVoiceBiz", "number = " + text);
                    List<String> numberPaths = SequenceAudioPlayer.buildIntegerPaths
                            (Integer.parseInt(text), false, false, false, true);
                    voices.addAll(numberPaths);
                } catch (NumberFormatException e) {
                    LogUtil2.error("TrainingVoiceBiz", e.getMessage());
                }
            } else if (type == 1) {
                //参数是时长
                try {
                    LogUtil2.debug("TrainingVoiceBiz", "time = " + text);
                    List<String> timerPaths = SequenceAudioPlayer.buildDurationPaths(Integer
                            .parseInt(text), true);
                    voices.addAll(timerPaths);
                } catch (NumberFormatException e) {
                    LogUtil2.error("TrainingVoiceBiz", e.getMessage());
                }
            }
        }
        LogUtil2.debug("TrainingVoiceBiz", "getVoiceList() returned: " + voices);
        return voices;
    }


    // 把每个section的语音提醒信息装进去
    private void initSectionSpeechBeans() {
        LogUtil2.debug("TrainingVoiceBiz", "initSectionSpeechBean() called with: " + "");
        // Sections are keyed by their list index, so the sectionPosition passed to the report
        // methods is a zero-based index into exerciseInfo.sections. A section without speeches
        // still gets an empty set.
        List<SectionInfoBean> sections = exerciseInfo.sections;
        if (sections != null && sections.size() > 0) {
            for (int i = 0; i < sections.size(); i++) {
                SectionInfoBean sectionInfo = sections.get(i);
                SpeechSet sectionSpeech = getSectionSpeech(sectionInfo);
                sectionSpeeches.put(i, sectionSpeech);
            }

        }
    }


    /**
     * Only the section's time prompts (type 0) are checked, by exact match against the time
     * elapsed within the section.
     */
    private void remindSection(int sectionPosition, int sectionTime) {
        LogUtil2.debug("TrainingVoiceBiz", "sectionRemind()");
        if (sectionSpeeches == null || sectionSpeeches.size() <= 0) {
            return;
        }
        SpeechSet sectionSpeech = sectionSpeeches.get(sectionPosition);
        if (sectionSpeech == null) {
            return;
        }
        SparseArray<SparseArray<SpeechBean>> reminders = sectionSpeech.remindersByType;
        if (reminders == null || reminders.size() <= 0) {
            return;
        }
        SparseArray<SpeechBean> timeReminders = reminders.get(0);

        remindTime(sectionTime, timeReminders);


    }


    /**
     * A bound whose key is 0 is skipped. For example, with keys 120 and 160, a heart rate of 110
     * reports the bean at 120, 170 reports the bean at 160, and 140 reports nothing.
     */
    private void remindHeartRate(int heartRate, SparseArray<SpeechBean> reminders) {
        LogUtil2.debug("TrainingVoiceBiz", "heartRateRemind() called with: " + "heartRate = [" + heartRate + "]");
        if (reminders == null || reminders.size() <= 0) {
            return;
        }
        // Same bounds as remindSpeed: below the lower key or above the upper key is reported.
        int first = reminders.keyAt(0);
        int last = reminders.keyAt(reminders.size() - 1);
        if (first != 0 && heartRate < first) {
            reportSpeech(reminders.get(first));
        } else if (last != 0 && heartRate > last) {
            reportSpeech(reminders.get(last));
        }
    }

    private SpeechSet buildExerciseSpeech() {
        List<SpeechBean> speechBean = exerciseInfo.speechs;
        return buildSpeechSet(speechBean);
    }

    /**
     * With keys 300 and 360, a pace of 280 reports the bean at 300, 400 reports the bean at 360,
     * and 330 is silent. A bean with min 0 stores key 0, which disables the lower check so that
     * only paces above its max fire.
     */
    private void remindSpeed(int secondPerKiloMeter, SparseArray<SpeechBean> reminders) {

        Log.d("TrainingVoiceBiz", "speedRemind() called with: " + "secondsPerKm = [" + secondPerKiloMeter + "]");

        if (reminders == null || reminders.size() <= 0) {
            return;
        }


        int first = reminders.keyAt(0);
        int last = reminders.keyAt(reminders.size() - 1);
        if (first != 0 && secondPerKiloMeter < first) {
            SpeechBean bean = reminders.get(first);
            reportSpeech(bean);

        } else if (last != 0 && secondPerKiloMeter > last) {
            SpeechBean bean = reminders.get(last);
            reportSpeech(bean);
        }


    }


    /**
     * Fires only when the value equals a stored key exactly, so it must be in the same unit and
     * step as reportCheckMin; a value that is skipped over never triggers its prompt.
     */
    private void remindTime(int millisSecond, SparseArray<SpeechBean> reminders) {
        LogUtil2.debug("TrainingVoiceBiz", "timeRemind() called with: " + "totalDuration = [" + millisSecond + "]");
        if (reminders == null || reminders.size() <= 0) {
            return;
        }

        SpeechBean speechBean1 = reminders.get(millisSecond);
        if (speechBean1 != null) {
            reportSpeech(speechBean1);
        }

    }


    /**
     * Uses the speed prompts (type 2) of the given section, with pace derived from duration and
     * distance.
     */
    public void reportSpeed(int totalDuration, float distance, int sectionPosition) {
        LogUtil2.debug("TrainingVoiceBiz", "reportSpeedRemind() called with: " + "totalDuration = [" + totalDuration + "], totalDistance = [" + distance + "], curSection = [" + sectionPosition + "]");
        if (sectionSpeeches == null || sectionSpeeches.size() <= 0) {
            return;
        }
        SpeechSet sectionSpeech = sectionSpeeches.get(sectionPosition);
        if (sectionSpeech == null) {
            return;
        }
        SparseArray<SparseArray<SpeechBean>> reminders = sectionSpeech.remindersByType;
        if (reminders == null || reminders.size() <= 0) {
            return;
        }
        SparseArray<SpeechBean> speedReminders = reminders.get(2);

        // Computes the pace with float division, truncated to int. For example, totalDuration 1500
        // and distance 5000 give 1500000 / 5000 = 300.
        int secondsPerKm = (int) (totalDuration * 1000 / distance);
        remindSpeed(secondsPerKm, speedReminders);

    }


    /**
     * Checks the given section's heart-rate prompts (type 3) against the bounds in
     * remindHeartRate.
     */
    public void reportHeartRate(int heartRate, int sectionPosition) {

        LogUtil2.debug("TrainingVoiceBiz", "reportHeartrateRemind() called with: " + "heartRate = [" + heartRate + "], curSection = [" + sectionPosition + "]");
        if (sectionSpeeches == null || sectionSpeeches.size() <= 0) {
            return;
        }
        SpeechSet sectionSpeech = sectionSpeeches.get(sectionPosition);
        if (sectionSpeech == null) {
            return;
        }
        SparseArray<SparseArray<SpeechBean>> reminders = sectionSpeech.remindersByType;
        if (reminders == null || reminders.size() <= 0) {
            return;
        }
        SparseArray<SpeechBean> heartReminders = reminders.get(3);
        remindHeartRate(heartRate, heartReminders);
    }

    /**
     * The exercise-level check runs before the section-level one, so if both match on the same
     * call, the exercise prompt is scheduled first.
     */
    public void reportExerciseAndSection(int totalDuration, int curSection, int sectionDuration) {
        LogUtil2.debug("TrainingVoiceBiz", "reportExerciseAndSectionInfo() called with: totalDuration = [" + totalDuration + "], curSection = [" + curSection + "], curSectionDuration = [" + sectionDuration + "]");

        remindExercise(totalDuration);

        remindSection(curSection, sectionDuration);


    }
}
