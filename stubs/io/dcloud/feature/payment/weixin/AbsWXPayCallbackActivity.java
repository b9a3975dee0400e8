/*
 * Stand-in for the uni-app SDK's WeChat payment entry, which no registry serves; WeChat's billing
 * is not rebuilt here. It takes the intent that WeChat started it with and always answers unpaid.
 */
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class AbsWXPayCallbackActivity extends Activity {
    private static final String TAG = "AbsWXPayCallbackActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: " + getIntent());
        setResult(RESULT_CANCELED);
        finish();
    }
}
