package cn.evvinix.run.utils;

import android.app.Activity;
import android.content.Context;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.message.Message2;
import cn.evvinix.run.net.TimeoutListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Sends a request behind the shared progress dialog: the request's listener is this proxy, which
 * hides the dialog and then hands the response or the timeout to the wrapped listener. Proxies are
 * kept under their listener's owner so a closing screen can cancel its own (cancelLoadingFor).
 */
public class LoadingProxy<T extends Message2> extends TimeoutListener<T> {
    private static final List<LoadingProxy<?>> active = new ArrayList<LoadingProxy<?>>();

    private final Message2 request;
    private TimeoutListener<T> delegate;

    private LoadingProxy(Message2 request, TimeoutListener<T> delegate) {
        super(delegate.owner);
        this.request = request;
        this.delegate = delegate;
        this.timeout = delegate.timeout;
    }

    public static <T extends Message2> LoadingProxy<T> create(Message2 request, TimeoutListener<T> listener) {
        return new LoadingProxy<T>(request, listener);
    }

    /** Shows the progress dialog (when the context is an Activity) and sends the request. */
    public void show(Context context) {
        synchronized (active) {
            active.add(this);
        }
        if (context instanceof Activity) {
            DialogUtil.showProgress((Activity) context);
        }
        MyApplication.getInstance().detachHandler(request);
    }

    @Override
    public void onResponse(T message) {
        TimeoutListener<T> target = finish();
        if (target != null) {
            target.onResponse(message);
        }
    }

    @Override
    public void onTimeout() {
        TimeoutListener<T> target = finish();
        if (target != null) {
            target.onTimeout();
        }
    }

    private TimeoutListener<T> finish() {
        synchronized (active) {
            active.remove(this);
        }
        DialogUtil.dismissProgress();
        TimeoutListener<T> target = delegate;
        delegate = null;
        return target;
    }

    /** Hides the dialog of every pending proxy owned by key; their listeners are not called. */
    public static void cancelLoadingFor(String key) {
        boolean cancelled = false;
        synchronized (active) {
            Iterator<LoadingProxy<?>> it = active.iterator();
            while (it.hasNext()) {
                LoadingProxy<?> proxy = it.next();
                if (key.equals(proxy.owner)) {
                    proxy.delegate = null;
                    it.remove();
                    cancelled = true;
                }
            }
        }
        if (cancelled) {
            DialogUtil.dismissProgress();
        }
    }
}
