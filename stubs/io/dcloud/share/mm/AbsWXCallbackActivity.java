/*
 * Stand-in for the uni-app SDK's WeChat share and login entry, which no registry serves; WeChat's
 * sign-in is not rebuilt here. It takes the intent that WeChat started it with and finishes.
 */
package io.dcloud.share.mm;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class AbsWXCallbackActivity extends Activity {
    private static final String TAG = "AbsWXCallbackActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: " + getIntent());
        finish();
    }
}
