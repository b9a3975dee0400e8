/*
 * Checks that the two callback activities resolve under the exact component names another app
 * starts them by, that both are exported, and that each finishes as soon as it is created. The
 * payment entry also leaves a cancelled result.
 */
package com.ralvivan.tg.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    /** Resolves the entry that WeChat starts by name, and starts it. */
    private static <T extends Activity> T start(Class<T> entry) {
        // Built from package and class name rather than from the class, so a manifest entry under
        // any other name fails to resolve.
        Intent intent = new Intent().setComponent(new ComponentName("com.ralvivan.tg", "com.ralvivan.tg.wxapi." + entry.getSimpleName()));
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        // The entry must be exported because it is started from outside this app.
        assertTrue(info.activityInfo.exported);
        return Robolectric.buildActivity(entry, intent).create().get();
    }

    @Test
    public void bothEntriesResolveAndFinishAndThePaymentIsUnpaid() {
        assertTrue(start(WXEntryActivity.class).isFinishing());

        WXPayEntryActivity pay = start(WXPayEntryActivity.class);
        assertTrue(pay.isFinishing());
        // A finished payment entry reports RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pay).getResultCode());
    }
}
