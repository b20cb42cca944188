// Stand-in for the Samsung accessory SDK's SA (Samsung accessory framework not available): reports
// the framework as present, so the app starts its accessory service and waits for a watch.
package com.samsung.android.sdk.accessory;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class SA {
    public void initialize(Context context) throws SsdkUnsupportedException {
    }

    public boolean isFeatureEnabled(int type) {
        return true;
    }

    public int getVersionCode() {
        return 1;
    }

    public String getVersionName() {
        return "standin";
    }
}
