/*
 * A texture sprite whose x and y setters add the AnimationView's current zero point, so callers
 * give positions relative to that point.
 */
package cn.evvinix.run.app.living.animation;

import cn.evvinix.run.render.sprite.TextureSprite;

/**
 * 功能描述: 添加zero点位置的偏移量
 */
public class ZeroOffsetAnimation extends TextureSprite {

    private AnimationView animationView;

    public ZeroOffsetAnimation(String i_manager, AnimationView animationView) {
        super(i_manager);
        this.animationView = animationView;
    }

    /**
     * The zero point is read on each call, so moving it changes only later setX calls, not the
     * positions already set.
     */
    @Override
    public void setX(float i_x) {
        //偏移量x
        super.setX(i_x + animationView.getZeroPoint().x);
    }

    @Override
    public void setY(float i_y) {
        //偏移量y
        super.setY(i_y + animationView.getZeroPoint().y);
    }
}
