/*
 * Runner and emotion animation player that adds the owning view's zeroPoint offset to every x and
 * y it is given, so anything it draws moves with that view's vertical transition; play also
 * records the loop flag before passing the call on.
 */
package cn.evvinix.run.app.living.animation;

import cn.evvinix.run.animation.AnimationPlayer;
import cn.evvinix.run.animation.PlayEndListener;

public class PersonAnimation extends AnimationPlayer {
    private AnimationView owner;
    private boolean loop = true;

    public PersonAnimation(AnimationView owner) {
        this.owner = owner;
    }

    @Override
    public void setX(float x) {
        super.setX(owner.getZeroPoint().x + x);
    }

    @Override
    public boolean play(String command, boolean loop, int track, boolean floop, PlayEndListener listener) {
        this.loop = loop;
        return super.play(command, loop, track, floop, listener);
    }

    @Override
    public void setY(float y) {
        super.setY(owner.getZeroPoint().y + y);
    }
}
