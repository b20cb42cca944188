package cn.evvinix.run.utils;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Plays one voice message file at a time. Starting a new one (from any instance) stops the one
 * playing; the callback of a file that plays to its end gets its tag back.
 */
public class MediaPlayUtil {
    private static final String TAG = "MediaPlayUtil";
    private static MediaPlayUtil current;

    private MediaPlayer player;

    /** Told when a file has played to its end, with the tag it was created with. */
    public abstract static class PlayCompleteCallback {
        private final Object tag;

        public PlayCompleteCallback(Object tag) {
            this.tag = tag;
        }

        public abstract void onComplete(Object tag);

        void complete() {
            onComplete(tag);
        }
    }

    public void play(String path) {
        play(path, null);
    }

    public void play(String path, final PlayCompleteCallback callback) {
        stopCurrent();
        player = new MediaPlayer();
        current = this;
        try {
            player.setDataSource(path);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stop();
                    if (callback != null) {
                        callback.complete();
                    }
                }
            });
            player.prepare();
            player.start();
        } catch (IOException | RuntimeException e) {
            LogUtil2.error(TAG, "play " + path, e);
            stop();
        }
    }

    public void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (IllegalStateException e) {
                LogUtil2.debug(TAG, "stop before start");
            }
            player.release();
            player = null;
        }
        if (current == this) {
            current = null;
        }
    }

    public void release() {
        stop();
    }

    /** Stops whatever voice message is playing now. */
    public static void stopCurrent() {
        if (current != null) {
            current.stop();
        }
    }
}
