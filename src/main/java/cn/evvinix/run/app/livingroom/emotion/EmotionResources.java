package cn.evvinix.run.app.livingroom.emotion;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;

/**
 * Pictures, names and sounds of the live emotions: the runner's four (sent from the running chat)
 * and the watchers' cheers. Ids start at 1; an unknown id shows emotion 1.
 */
public class EmotionResources {

    private static final int[] RUNNER_IMAGES = {R.drawable.emotion_runner_1, R.drawable.emotion_runner_2,
            R.drawable.emotion_runner_3, R.drawable.emotion_runner_4};
    private static final int[] WATCHER_IMAGES = {R.drawable.emotion_cheers_1, R.drawable.emotion_cheers_2,
            R.drawable.emotion_cheers_3, R.drawable.emotion_cheers_4};
    private static final int[] RUNNER_SOUNDS = {R.raw.runner_1, R.raw.runner_2,
            R.raw.runner_3, R.raw.runner_4};
    private static final int[] WATCHER_SOUNDS = {R.raw.cheers_1, R.raw.cheers_2,
            R.raw.cheers_3, R.raw.cheers_4};
    /** Length of one frame of the big emotion animation, in ms. */
    private static final int FRAME_MS = 120;
    private static final int FRAME_COUNT = 6;

    private static int resourceOf(int[] resources, int emotionId) {
        return emotionId >= 1 && emotionId <= resources.length ? resources[emotionId - 1] : resources[0];
    }

    private static AnimationDrawable animationOf(int imageRes) {
        AnimationDrawable frames = new AnimationDrawable();
        Drawable image = MyApplication.getInstance().getResources().getDrawable(imageRes);
        for (int i = 0; i < FRAME_COUNT; i++) {
            frames.addFrame(image, FRAME_MS);
        }
        return frames;
    }

    public static AnimationDrawable getRunnerEmotionDrawable(int emotionId) {
        return animationOf(resourceOf(RUNNER_IMAGES, emotionId));
    }

    public static AnimationDrawable getWatcherEmotionDrawable(int emotionId) {
        return animationOf(resourceOf(WATCHER_IMAGES, emotionId));
    }

    public static String getEmotionName(boolean runner, int emotionId) {
        int index = emotionId >= 1 && emotionId <= RUNNER_IMAGES.length ? emotionId : 1;
        return (runner ? "跑者表情" : "加油表情") + index;
    }

    /** Sound of a watcher's cheer. */
    public static int getCheersResId(int emotionId) {
        return resourceOf(WATCHER_SOUNDS, emotionId);
    }

    /** Sound of a runner's emotion. */
    public static int getRunnerResId(int emotionId) {
        return resourceOf(RUNNER_SOUNDS, emotionId);
    }

    public static void setRunnerEmotionImage(ImageView view, int emotionId) {
        view.setImageResource(resourceOf(RUNNER_IMAGES, emotionId));
    }

    public static void setWatcherEmotionImage(ImageView view, int emotionId) {
        view.setImageResource(resourceOf(WATCHER_IMAGES, emotionId));
    }

    public static void setWatcherSmallEmotionImage(ImageView view, int emotionId) {
        view.setImageResource(resourceOf(WATCHER_IMAGES, emotionId));
    }
}
