/*
 * Shows received emotion messages in a full-screen transparent dialog that plays each one's frame
 * animation in turn and schedules its sound. show3 opens the dialog only if nothing is subscribed
 * to EmotionEvent, then posts the message as a sticky event. The listener registered in
 * onActivityCreated picks that event up and hands the message to EmotionQueue. EmotionQueue runs a
 * small state machine: fade the root view in, play each pending message, fade out when the queue
 * runs dry, then either fade in again for messages that arrived meanwhile or dismiss. dispatch
 * plays only the sound and shows no dialog.
 */
package cn.evvinix.run.app.run.ui;

import de.greenrobot.event.EventBus;
import android.animation.Animator;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.livingroom.emotion.EmotionResources;
import cn.evvinix.run.message.LiveMessageBean;
import android.animation.AnimatorListenerAdapter;
import cn.evvinix.run.utils.AudioPlayer;
import cn.evvinix.run.utils.AudioUtil;
import cn.evvinix.run.utils.FormatUtils;
import cn.evvinix.run.utils.LogUtil2;

import java.util.LinkedList;
import java.util.Queue;

public class EmotionShowFragment extends DialogFragment {
    private EmotionQueue queue;
    private FrameLayout senderPanel;
    private AudioPlayer soundHandle;
    private ImageView senderAvatar;
    private TextView senderName;
    private TextView emotionName;
    private ImageView emotionImage;

    private Object eventListener;

	/**
	 * A new dialog is shown only when EventBus.getDefault().hasSubscriberForEvent(EmotionEvent.class) returns false. The event
	 * is posted in both cases, so an instance that is already showing queues the message instead
	 * of a second dialog opening.
	 */
	public static void show3(FragmentActivity fm, LiveMessageBean message) {
        boolean isReg = EventBus.getDefault().hasSubscriberForEvent(EmotionEvent.class);
        if (!isReg) {
            new EmotionShowFragment().show(fm.getSupportFragmentManager(), "show-emotion");
        }
        EventBus.getDefault().postSticky(new EmotionEvent(message));
	}

    /**
     * Sound-only path for a message: contentType 3 plays a cheers prompt and 4 a runner prompt,
     * and any other type does nothing. No audio handle is kept here, so the dialog's tap-to-stop
     * does not affect these sounds.
     */
    public static void dispatch(LiveMessageBean message) {
        if (message.contentType == 3) {
            playCheersSound(message);
        } else if (message.contentType == 4) {
            playRunnerSound(message);
        }
    }

    /**
     * Compares the sender id with MyApplication.getSyncedAtUnused(); a true result makes enqueue
     * hide the sender panel.
     */
    private boolean isSentByMe(LiveMessageBean message) {
        return message.senderUserid == MyApplication.getSyncedAtUnused();
    }

    /**
     * Runner emotions take their id from emotionURL, while cheers take it from content, and the id
     * becomes the prompt key, e.g. emotionURL "2" schedules "runner_2". Failures are logged and
     * not rethrown, so a sound error does not stop message handling.
     */
    private static void playRunnerSound(LiveMessageBean message) {
        if(null != message)	{
            LogUtil2.debug("BigEmotionShowFragment", "handlePlayRunnerEmotion, emotionID = " + message.content);
            int emotionId = FormatUtils.parseIntOr(message.emotionURL, 1);
            try {
                AudioUtil.getInstance().schedulePrompt("runner_" + emotionId, 1);
            } catch (Exception e) {
                LogUtil2.error("BigEmotionShowFragment", "播放互动声音异常");
            }
        }
    }

    /**
     * Same as playRunnerSound but keyed on content, e.g. content "5" schedules "cheers_5".
     */
    private static void playCheersSound(LiveMessageBean message) {
        if(null != message)	{
            LogUtil2.debug("BigEmotionShowFragment", "handlePlayEmotion, emotionID = " + message.content);
            int emotionId = FormatUtils.parseIntOr(message.content, 1);
            try {
                AudioUtil.getInstance().schedulePrompt("cheers_" + emotionId, 1);
            } catch (Exception e) {
                LogUtil2.error("BigEmotionShowFragment", "播放互动声音异常");
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The queue must exist before registerSticky, because registering delivers the sticky
        // EmotionEvent posted by show3 at once, and onEvent writes into the queue.
        queue = new EmotionQueue();
        EventBus.getDefault().registerSticky(eventListener = new EmotionListener());
    }

    /** Public, as EventBus calls onEvent only on a public class. */
    public class EmotionListener {
        /**
         * Runs for each posted EmotionEvent, including the sticky one replayed at registration.
         */
        public void onEvent(EmotionEvent event) {
            queue.enqueue(event.message);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStyle has to run here, before DialogFragment builds its dialog, for the style to
        // apply.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullTransparentDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_big_emotion_show, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // After unregistering, the next show3 call finds no subscriber and opens a fresh dialog;
        // clearing then drops any messages still waiting.
        EventBus.getDefault().unregister(eventListener);
        queue.clear();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        emotionImage = (ImageView) view.findViewById(R.id.iv_big_emotion);
        senderPanel = (FrameLayout) view.findViewById(R.id.fl_sender_panel);
        senderName = (TextView) view.findViewById(R.id.tv_sender_name);
        emotionName = (TextView) view.findViewById(R.id.tv_emotion_name);
        senderAvatar = (ImageView) view.findViewById(R.id.iv_sender_avatar);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping anywhere drops pending emotions and stops the current sound, but only
                // once this dialog has scheduled a sound; clear also fades out if an emotion is on
                // screen.
                if (soundHandle != null) queue.clear();
                if (soundHandle != null) soundHandle.stop();
            }
        });
    }

    /**
     * Holds the messages waiting to be shown and the fade state, which moves 0 (hidden) to 1
     * (fading in) to 2 (showing) to 3 (fading out) and back to 0.
     */
    private class EmotionQueue {
        private Queue<LiveMessageBean> pending = new LinkedList<>();
        private boolean active = true;
        private int state = 0;
        // 0: 隐藏中
        // 1: 出现中
        // 2: 显示中
        // 3: 隐藏中

        void clear() {
            pending.clear();
            // Only a dialog in state 2 is faded out; because the queue is now empty, the fade's
            // end calls advanceQueue, which dismisses the dialog.
            if (state == 2) animateOut();
        }

        void enqueue(LiveMessageBean message) {
            pending.offer(message);
            if (active) {
                // The sender panel and the sound are set up when a message arrives, not when it is
                // displayed, so the panel follows the newest message even while older ones are
                // still waiting.
                if (isSentByMe(message)) {
                    senderPanel.setVisibility(View.GONE);
                } else {
                    senderPanel.setVisibility(View.VISIBLE);
                }

                // Fade-in starts only from state 0; if messages are already being shown, the new
                // one waits in pending until showNext reaches it.
                advanceQueue();

                if (message.contentType == 3) {
                    playCheersEmotion(message);
                } else if (message.contentType == 4) {
                    playRunnerEmotion(message);
                }
            }
        }

        /**
         * Runs on enqueue and after each fade-out: an empty queue closes the dialog, and otherwise
         * a hidden dialog fades in again.
         */
        private void advanceQueue() {
            if (pending.isEmpty()) {
                dismissAllowingStateLoss();
            } else if (state == 0) {
                animateIn();
            }
        }

        /**
         * Shows the next message or, once pending is empty, fades the dialog out.
         */
        private void showNext() {
            LiveMessageBean message = pending.poll();
            if (message != null) {
                showEmotion(message);
            } else {
                animateOut();
            }
        }

        private void showEmotion(LiveMessageBean message) {
            boolean isRunner = message.contentType == 4;

            AnimationDrawable frames;
            if (isRunner) {
                frames = EmotionResources.getRunnerEmotionDrawable(FormatUtils.parseIntOr(message.emotionURL, 1));
            } else {
                frames = EmotionResources.getWatcherEmotionDrawable(FormatUtils.parseIntOr(message.content, 1));
            }
            emotionImage.setImageDrawable(frames);
            // One-shot, so the animation stops on its last frame instead of looping while the
            // timers below run.
            frames.setOneShot(true);
            emotionImage.setVisibility(View.VISIBLE);

            long length = 0;
            // Play time is the sum of the frame durations, e.g. 12 frames of 80 ms give 960 ms;
            // the image then hides at 1060 ms and the next message starts at 1260 ms, leaving a
            // short blank gap between emotions.
            for (int i = 0; i < frames.getNumberOfFrames(); i++) length += frames.getDuration(i);
            frames.start();
            emotionImage.postDelayed(new Runnable() {
                @Override
                public void run() {
                    emotionImage.setVisibility(View.INVISIBLE);
                }
            }, length + 100);
            emotionImage.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showNext();
                }
            }, length + 300);

            String emotionName;
            if (isRunner) {
                emotionName = EmotionResources.getEmotionName(true, FormatUtils.parseIntOr(message.emotionURL, 1));
            } else {
                emotionName = EmotionResources.getEmotionName(false, FormatUtils.parseIntOr(message.content, 1));
            }

            // Qualified with the outer instance because the local variable emotionName hides the
            // field of the same name.
            EmotionShowFragment.this.emotionName.setText(emotionName);
            senderName.setText(message.senderNickname);
            MyApplication.displayDefault(message.senderIconUrl, senderAvatar);
        }

        private void playCheersEmotion(LiveMessageBean message) {
            if(null != message)	{
                LogUtil2.debug(getTag(), "handlePlayEmotion, emotionID = " + message.content);
                int emotionId = FormatUtils.parseIntOr(message.content, 1);
                try {
                    // The handle is kept so the tap listener can stop this sound.
                    soundHandle = AudioUtil.getInstance().schedulePrompt("cheers_" + emotionId, 1);
                } catch (Exception e) {
                    LogUtil2.error(getTag(), "播放互动声音异常");
                }
            }
        }

        private void playRunnerEmotion(LiveMessageBean message) {
            if(null != message)	{
                LogUtil2.debug(getTag(), "handlePlayRunnerEmotion, emotionID = " + message.content);
                int emotionId = FormatUtils.parseIntOr(message.emotionURL, 1);
                try {
                    soundHandle = AudioUtil.getInstance().schedulePrompt("runner_" + emotionId, 1);
                } catch (Exception e) {
                    LogUtil2.error(getTag(), "播放互动声音异常");
                }
            }
        }

        /**
         * Fades the root view out and enlarges it to 1.2x over 300 ms, then returns to state 0 and
         * lets advanceQueue choose between dismissing and fading in again.
         */
        private void animateOut() {
            if (getView() != null) {
                state = 3;

                getView().animate()
                        .alpha(0)
                        .scaleX(1.2f)
                        .scaleY(1.2f)
                        .setDuration(300)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                state = 0;
                                advanceQueue();
                            }
                        })
                        .start();
            } else {
                // With no view there is nothing to animate, so the state drops straight to 0 and
                // advanceQueue is not called.
                state = 0;
            }
        }

        /**
         * Restores full opacity and scale over 300 ms, and the end callback moves to state 2 and
         * starts showing messages. With no view the state jumps to 2 but showNext is not called.
         */
        private void animateIn() {
            if (getView() != null) {
                state = 1;

                getView().animate()
                        .alpha(1)
                        .scaleX(1)
                        .scaleY(1)
                        .setDuration(300)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                state = 2;
                                showNext();
                            }
                        });
            } else {
                state = 2;
            }
        }
    }

    /**
     * Wraps a message for EventBus; EmotionListener reads the private field directly, as both are
     * nested in the same class.
     */
    public static class EmotionEvent {
        private final LiveMessageBean message;

        public EmotionEvent(LiveMessageBean message) {
            this.message = message;
        }
    }
}
