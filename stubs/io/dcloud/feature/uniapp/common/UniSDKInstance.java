/*
 * Stand-in for the uni-app SDK, which no registry serves: the page instance that a module runs in,
 * giving the context of the host's activity.
 */
package io.dcloud.feature.uniapp.common;

import android.content.Context;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
