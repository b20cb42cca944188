/*
 * Routes voice prompts and sound sequences through a priority conflict table, and records audio.
 * Callers reach the shared instance through getInstance and wrap file paths in an AudioPlayer
 * through the schedule methods. schedulePlayer then uses conflictTable to decide whether to stop
 * the current players, play alongside them, queue the new one or drop it. The shared
 * CompletionListener advances playingPlayers and promotes pendingPlayers when a player ends. While
 * the recording flag set by startRecording is on, every new player is queued; pauseRecording and
 * cancelRecording clear the flag and restart the head of the playing list.
 */
package cn.evvinix.run.utils;

import android.os.Handler;

import cn.evvinix.run.MyApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AudioUtil {

    private static final String TAG = "AudioUtil";

    /**
     * Created lazily by getInstance, so every caller shares this one object and the same playing
     * and pending lists.
     */
    private static AudioUtil instance;

    private AudioRecorder recorder;

    private String outputPath;

    /**
     * Holds players held back by a conflict code of 2 or by recording; they start only after the
     * playing list has emptied.
     */
    private List<AudioPlayer> pendingPlayers = new ArrayList<AudioPlayer>();
    private List<AudioPlayer> playingPlayers = new ArrayList<AudioPlayer>();
    /**
     * One listener instance is attached to every scheduled player, so each completion runs through
     * the same queue logic.
     */
    private PlayerListener playerListener = new CompletionListener();

    public interface PlayerListener {
        public void onComplete(AudioPlayer player);
    }

    /**
     * Drops the finished player. If nothing else is playing, it moves all pending players into the
     * playing list, clears the pending list and starts only the first; otherwise it calls play()
     * on the remaining head of the playing list.
     */
    public class CompletionListener implements PlayerListener {
        @Override
        public void onComplete(AudioPlayer player) {
            LogUtil2.debug(TAG, "oncomplete");
            playingPlayers.remove(player);
            if (playingPlayers.size() == 0 && pendingPlayers.size() > 0) {
                LogUtil2.debug(TAG, "playing complete,begin playAudio pending player");
                LogUtil2.debug(TAG, "pending player size" + pendingPlayers.size());
                playingPlayers.addAll(new ArrayList<AudioPlayer>(pendingPlayers));
                playingPlayers.get(0).play();
                pendingPlayers.clear();
            } else if (playingPlayers.size() > 0) {
                LogUtil2.debug(TAG, "continue playAudio player in playing list");
                playingPlayers.get(0).play();
            }
        }
    }

    private AudioUtil() {

    }

    public static AudioUtil getInstance() {
        if (instance == null) {
            instance = new AudioUtil();
        }

        return instance;
    }

    // 从设定的语音文件名称获取语音文件的raw id
    public static int getRawResourceId(String speech) {
        // getIdentifier returns 0 when no raw resource has that name, so callers get 0 rather than
        // an exception.
        int ret = MyApplication.getInstance().getResources().getIdentifier(speech, "raw",
                MyApplication.getInstance().getPackageName());
        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.debug(TAG, "[audio res id] = " + ret);
        }
        return ret;
    }

    // Schedules a single audio file with the given priority
    public AudioPlayer schedulePrompt(String path, int priority) {
        List<String> prompt = new ArrayList<String>();
        prompt.add(path);
        // A null first argument with a one-element list makes this a sequence player of a single
        // file, the same form scheduleSequence builds.
        AudioPlayer player = new AudioPlayer(null, prompt, priority);
        schedulePlayer(player);
        return player;
    }

    public void startRecording(String outputPath, Handler handler) {
        // The path is kept so that deleteRecording and getOutputPath act on this same file later.
        this.outputPath = outputPath;
        File dir = new File(this.outputPath).getParentFile();
        // Creates any missing parent directories so the recorder can write the file.
        dir.mkdirs();

        LogUtil2.debug(TAG, "[output file] = " + this.outputPath);

        recorder = new AudioRecorder(this.outputPath, 8000);
        recorder.setHandler(handler);
        // Set before start, so any prompt scheduled while recording is queued rather than played
        // over it.
        recording = true;
        recorder.start();
    }

    /**
     * True from startRecording until pauseRecording or cancelRecording; while it is set,
     * schedulePlayer forces every player onto the pending path.
     */
    private boolean recording;

    public boolean announceProgress(double distance, long duration, int heartRate) {
        List<String> playList = new ArrayList<String>();

        // The sequence is spoken in this order: distance, then elapsed time, then pace and heart
        // rate, each of the last two only when its inputs are positive.
        playList.add(SequenceAudioPlayer.userVoiceFilePath("completed"));
        playList.addAll(SequenceAudioPlayer.buildDistancePaths(distance));

        playList.add(SequenceAudioPlayer.userVoiceFilePath("time_hr_min_sec"));
        playList.addAll(SequenceAudioPlayer.buildDurationPaths(duration));

        // 配速
        if (distance > 0 && duration > 0) {
            // Pace is duration per unit of distance, split into hours, minutes and seconds. For
            // example, duration 1500 and distance 5 give 300, which is 0 h, 5 min, 0 s. The
            // positive check skips pace when no distance or time has accrued.
            int time = (int) (duration / distance);
            int hour = time / 3600;
            int minute = (time - hour * 3600) / 60;
            int second = time - hour * 3600 - minute * 60;

            playList.add(SequenceAudioPlayer.userVoiceFilePath("current_pace"));
            playList.addAll(SequenceAudioPlayer.buildTimePaths(hour, minute, second));
        }

        // 心率
        if (heartRate > 0) {
            playList.addAll(SequenceAudioPlayer.buildHeartRatePaths(heartRate));
        }

        // Scheduled at priority 8, so a playing priority-2 player blocks it: conflictTable[2][8]
        // is 3, and the method returns false.
        boolean success = scheduleSequence(playList, 8);
        return success;
    }

    /**
     * conflict table, indexed by [priority of a playing player][priority of the new player]
     * 0 表示停止正在播放的播放器，播放新的
     * 1 表示同时播放
     * 2 表示排队等待
     * 3 表示不播放
     */

    public final static int conflictTable[][] = {
        {2, 2, 3, 0, 1, 1, 0, 0, 2, 0, 2},
        {2, 2, 3, 0, 1, 1, 0, 0, 0, 0, 2},
        {2, 2, 3, 0, 1, 1, 0, 3, 3, 3, 2},
        {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2},
        {2, 2, 3, 0, 3, 2, 3, 0, 2, 0, 2},
        {2, 2, 3, 0, 2, 3, 0, 3, 2, 0, 2},
        {2, 2, 3, 0, 3, 3, 3, 0, 2, 0, 2},
        {2, 2, 3, 0, 3, 3, 0, 3, 2, 0, 2},
        {2, 2, 3, 0, 1, 1, 0, 0, 0, 0, 2},
        {2, 2, 3, 0, 1, 1, 0, 0, 0, 0, 2},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
    };

    /**
     * schedule a player to avoid conflict use with other concurrent playing player
     * return true is scheduled(play it now or later)
     * return false if not scheduled and cannot be played now
     *
     * @param player the player to be scheduled
     * @return whether the player is scheduled
     */
    public boolean schedulePlayer(AudioPlayer player)
    {
        // The result stays false only when the worst conflict code is 3; the player is then
        // neither played nor queued.
        boolean ret = false;
        LogUtil2.debug(TAG, "schedulePlayer");
        List<AudioPlayer> stoppingPlayers = new ArrayList<AudioPlayer>();
        int priority;
        // Recording overrides the table: the code is forced to 2, so the new player waits in the
        // pending list.
        if (recording) {
            LogUtil2.debug(TAG, "recording");
            priority = 2;
        } else {
            priority = 0;
            // Keeps the highest conflict code across all playing players, so a single 3 drops the
            // new player. With nothing playing, the code stays 0 and the player starts at once.
            for (AudioPlayer p : playingPlayers) {
                LogUtil2.debug(TAG, "遍历 playing player");
                int conflict = conflictTable[p.priority][player.priority];
                if (conflict == 0) {
                    LogUtil2.debug(TAG, "add to stoping list");
                    // Detaches the shared listener first, so stopping this player is not handled
                    // by CompletionListener as a completion.
                    p.setListener(null);
                    p.stop();
                    stoppingPlayers.add(p);
                }
                priority = conflict > priority ? conflict : priority;
            }
        }
        // Stopped players are removed after the loop, because removing them inside the for-each
        // would break the iteration with a ConcurrentModificationException.
        playingPlayers.removeAll(stoppingPlayers);
        switch (priority) {
            case 0:
            // Code 0 (conflicting players stopped) and code 1 (play together) both add the player
            // to the playing list and start it immediately.
            case 1: {
                LogUtil2.debug(TAG, "add to playing queue");
                playingPlayers.add(player);
                player.setListener(playerListener);
                player.play();
                ret = true;
                break;
            }
            case 2: {
                LogUtil2.debug(TAG, "add to pending queue");
                pendingPlayers.add(player);
                // A queued player gets the listener now, so that when it is later played and
                // finishes it can advance the queue.
                player.setListener(playerListener);
                ret = true;
                break;
            }
        }

        return ret;
    }

    public boolean scheduleSound(String speech) {
        AudioPlayer player = new AudioPlayer(speech, null, 0);
        boolean ret = schedulePlayer(player);
        return ret;
    }

    public boolean scheduleSequence(List<String> files, int priority) {
        AudioPlayer player = new AudioPlayer(null, files, priority);
        boolean ret = schedulePlayer(player);
        return ret;
    }

    public void pauseRecording() {
        if (recorder != null) {
            // Clearing the flag first lets later scheduling consult the table again; only the head
            // of the playing list is restarted.
            recording = false;
            recorder.stop();
            resumePlayback();
        }
    }

    public void cancelRecording() {
        if (recorder != null) {
            recording = false;
            recorder.cancel();
            // Playback resumes before the recorded file at outputPath, set by the last
            // startRecording, is deleted.
            resumePlayback();
            deleteRecording();
        }
    }

    public AudioPlayer playSendFailed() {
        // Row 10 of the table is all 0, so any player scheduled while this one plays stops it.
        // Column 10 is 2 for every other playing priority, so this prompt queues behind anything
        // already playing.
        return schedulePrompt(SequenceAudioPlayer.effectFileName("send_failed"),
                10);
    }

    public AudioPlayer playBeginning() {
        // Every workout status prompt uses priority 2; while one is playing, a new priority-2
        // prompt gets code 3 and is dropped.
        return schedulePrompt(SequenceAudioPlayer.userVoiceFilePath("beginning_workout"),
                2);
    }

    public AudioPlayer playPausing() {
        return schedulePrompt(SequenceAudioPlayer.userVoiceFilePath("pausing_workout"),
                2);
    }

    public AudioPlayer playResuming() {
        return schedulePrompt(SequenceAudioPlayer.userVoiceFilePath("resuming_workout"),
                2);
    }

    public AudioPlayer playCompleted() {
        return schedulePrompt(SequenceAudioPlayer.userVoiceFilePath("workout_completed"),
                2);
    }

    public AudioPlayer playAutoPausing() {
        return schedulePrompt(SequenceAudioPlayer.userVoiceFilePath("auto_pausing_workout"),
                2);
    }

    public AudioPlayer playAutoResuming() {
        return schedulePrompt(SequenceAudioPlayer.userVoiceFilePath("auto_resuming_workout"),
                2);
    }

    public void resumePlayback() {
        LogUtil2.debug(TAG, "resume to playAudio");
        // Calls play() only on the first player in the list, not on any others that were playing
        // alongside it.
        if (playingPlayers != null && playingPlayers.size() > 0) {
            AudioPlayer player = playingPlayers.get(0);
            player.play();
        }
    }

    public boolean deleteRecording() {
        File file = new File(outputPath);
        boolean flag = false;
        // Returns false when the file is missing or the delete fails.
        if (file != null && file.exists()) {
            flag = file.delete();
        }
        return flag;
    }

    public long getRecordedDuration() {
        long duration = 0L;
        // Stays 0 until a recording has been started.
        if (recorder != null) {
            duration = recorder.getDuration();
        }
        return duration;
    }

    public String getOutputPath() {
        return outputPath;
    }
}
