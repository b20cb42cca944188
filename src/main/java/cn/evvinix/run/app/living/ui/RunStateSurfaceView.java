/*
 * Surface view that hosts one AnimationPlayer showing a runner model and its action. A Builder
 * records gender, view angle, position, speed and state into both itself and the view, then build
 * creates a player with those settings. play attaches that player as the view's command and starts
 * the action for the stored state. Later setters change the attached player directly and keep
 * their value, so the other half of the file name stays in step; with no player attached they do
 * nothing. stop detaches a player.
 */
package cn.evvinix.run.app.living.ui;

import android.content.Context;
import android.util.AttributeSet;

import cn.evvinix.run.animation.AnimationPlayer;
import cn.evvinix.run.gl.GLView;
import cn.evvinix.run.utils.LogUtil2;

public class RunStateSurfaceView extends GLView {
    private AnimationPlayer renderer;
    private int state;
    private float scale;
    private int overlook;
    private int gender;
    private int positionX;
    private int positionY;

    public RunStateSurfaceView(Context context) {
        super(context);
        setZOrderOnTop(true);
    }

    public RunStateSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setZOrderOnTop(true);
    }

    // gender 0 selects the female model, overlook 0 the back view
    private static String resourceName(int g, int o) {
        // Example: gender 1 with overlook 1 gives man_top.dat; any gender or overlook other than 0
        // counts as the second choice.
        String result;
        if (g == 0) {
            if (o == 0) {
                result = "woman_back.dat";
            } else {
                result = "woman_top.dat";
            }
        } else {
            if (o == 0) {
                result = "man_back.dat";
            } else {
                result = "man_top.dat";
            }

        }
        LogUtil2.debug("RunStateSurfaceView", "[res] = " + result);
        return result;
    }

    private static String actionName(int s) {
        String result;
        // Only state 1 picks the first action name; every other value falls through to the second.
        if (s == 1) {
            result = "rn-r";
        } else {
            result = "ns-r";
        }
        LogUtil2.debug("RunStateSurfaceView", "[action] = " + result);
        return result;
    }

    public void play(AnimationPlayer p) {
        LogUtil2.debug("RunStateSurfaceView", "play");
        // The previous player is removed first, so the view never holds more than one.
        if (this.renderer != null) {
            this.removeCommand(renderer);
        }
        this.renderer = p;
        this.addCommand(renderer);

        // This replays the action for the state the Builder left on the view.
        this.renderer.play(actionName(this.state));
    }

    /**
     * Ends what play started: the player stops and is taken off the surface.
     */
    public void stop(AnimationPlayer p) {
        if (p == null) {
            return;
        }
        p.stop(true);
        this.removeCommand(p);
        // A player that is not the current one is still stopped and removed, but the current
        // reference is kept.
        if (this.renderer == p) {
            this.renderer = null;
        }
    }

    public void setGender(int g) {
        // Without an attached player the value is not stored either, so it is lost.
        if (this.renderer != null) {
            this.gender = g;
            // The stored overlook is combined in: after a Builder has set overlook 1, setGender(1)
            // loads man_top.dat.
            this.renderer.loadFile(resourceName(g, this.overlook));

        }
    }

    public void setOverlook(int o) {
        if (this.renderer != null) {
            this.overlook = o;
            this.renderer.loadFile(resourceName(this.gender , o));
        }
    }

    public void setScale(float s) {
        if (this.renderer != null) {
            this.scale = s;
            // The scale is applied as the player's playback speed.
            this.renderer.setSpeed(s);
        }
    }

    public void setState(int s) {
        if (this.renderer != null) {
            this.state = s;
            this.renderer.play(actionName(s));
        }
    }

    public void setX(int x) {
        if (this.renderer != null) {
            this.positionX = x;
            this.renderer.setX((float) x);
        }
    }

    public void setY(int y) {
        if (this.renderer != null) {
            this.positionY = y;
            // The y value is handed to loadTexture, the same way build uses positionY.
            this.renderer.loadTexture(y);
        }
    }

    public static class Builder {
        private RunStateSurfaceView view;
        private int state;
        private int overlook;
        private int gender;
        private int positionX;
        private int positionY;
        /**
         * Speed defaults to 1.0 when setScale2 is never called; the other fields default to 0.
         */
        private float scale=1.0f;

        public Builder(RunStateSurfaceView view) {
            this.view = view;
        }

        public Builder setState2(int s) {
            this.state = s;
            // Writing into the view as well lets play and the later setters reuse these values.
            this.view.state=s;
            return this;
        }
        public Builder setOverlook2(int o) {
            this.overlook = o;
            this.view.overlook=o;
            return this;
        }
        public Builder setGender2(int g) {
            this.gender = g;
            this.view.gender=g;
            return this;
        }
        public Builder setPositionX(int x) {
            this.positionX = x;
            this.view.positionX =x;
            return this;
        }
        public Builder setPositionY(int y) {
            this.positionY = y;
            this.view.positionY=y;
            return this;
        }
        public Builder setScale2(float s) {
            this.scale = s;
            this.view.scale=s;
            return this;
        }
        public AnimationPlayer build() {
            AnimationPlayer p = new AnimationPlayer();
            // Each call makes a new player; building does not attach it to the view, play does.
            p.loadFile(resourceName(this.gender, this.overlook));
            p.setX((float) this.positionX);
            p.loadTexture(this.positionY);
            p.setSpeed(this.scale);
            p.play( actionName(this.state));
            return p;
        }
    }
}
