// Stand-in for the Getui push SDK's PushManager (push service not available): once initialized the
// install has a client id (a per-install value, standin.SdkStandIn) until the service is stopped;
// no pushes arrive.
package com.igexin.sdk;

import android.content.Context;

import standin.SdkStandIn;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();
    private boolean running;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
        running = true;
    }

    public String getClientid(Context context) {
        return running ? SdkStandIn.identity(context, "getui_clientid") : null;
    }

    public void stopService(Context context) {
        running = false;
    }
}
