// Part of the AMap map stand-in (map SDK not available): what markers, lines and shapes share
// (visibility, z-index, removal from the map that keeps them).
package com.amap.api.maps.model;

import java.util.List;

public abstract class Overlay {
    private final List<?> owner;
    private final Runnable onChange;
    private boolean visible = true;
    private float zIndex;

    protected Overlay(List<?> owner, Runnable onChange) {
        this.owner = owner;
        this.onChange = onChange;
    }

    protected void changed() {
        if (onChange != null) onChange.run();
    }

    public void remove() {
        owner.remove(this);
        changed();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        changed();
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
        changed();
    }
}
