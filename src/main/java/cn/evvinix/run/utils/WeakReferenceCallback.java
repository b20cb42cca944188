/*
 * Adapts a timeout-aware listener so that it holds its target only through a weak reference,
 * letting the target be collected while a request is pending. Timeouts and responses are both
 * passed on to abstract hooks along with the current referent, which is null once collected.
 */
package cn.evvinix.run.utils;

import cn.evvinix.run.message.Message2;
import cn.evvinix.run.net.TimeoutListener;

import java.lang.ref.WeakReference;

public abstract class WeakReferenceCallback<REF, T extends Message2> extends TimeoutListener<T> {
    private WeakReference<REF> ref;

    public WeakReferenceCallback(REF context, Object object) {
        super(object);
        this.ref = new WeakReference<>(context);
    }

    @Override
    public void onTimeout() {
        REF ref1 = this.ref.get();
        onReferentReady(ref1);
    }

    @Override
    public void onResponse(T t) {
        REF ref1 = this.ref.get();
        onReferentData(ref1, t);
    }

    /**
     * Called on timeout; ref1 may be null.
     */
    abstract public void onReferentReady(REF ref1);

    abstract public void onReferentData(REF ref1, T t);
}
