/*
 * Drives the lock-screen plug-in under Robolectric: a module call with startService true must
 * start LockScreenService, screen-off and screen-on broadcasts must each launch
 * LockScreenActivity, and startService false must stop the service. Every step shares one host
 * activity and application.
 */
package com.ralvivan.wall.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.ralvivan.host.ExampleHost;
import com.ralvivan.wall.LockScreenActivity;

import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LockScreenServiceTest {

    @Test
    public void theServiceShowsTheLockScreenWhenTheScreenGoesOffAndOn() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        UniModule module = ExampleHost.load(host);
        Application application = host.getApplication();
        ComponentName service = new ComponentName(host, LockScreenService.class);

        ExampleHost.Call call = ExampleHost.call(module, host, "setLockScreenVideo", "{\"startService\":true}");
        assertEquals(service, call.started.get(0).getComponent());

        // The service is created from the exact intent the module call started.
        Robolectric.buildService(LockScreenService.class, call.started.get(0)).create();
        application.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Broadcasts are handled on the main looper, so it is idled before reading the started
        // activity.
        shadowOf(Looper.getMainLooper()).idle();
        Intent shown = shadowOf(application).getNextStartedActivity();
        assertEquals(new ComponentName(host, LockScreenActivity.class), shown.getComponent());
        assertTrue((shown.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(0, shown.getIntExtra("status", 0));

        application.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity consumes intents in order, so this reads the screen-on launch,
        // expected with status 1.
        assertEquals(1, shadowOf(application).getNextStartedActivity().getIntExtra("status", 0));

        ExampleHost.call(module, host, "setLockScreenVideo", "{\"startService\":false}");
        // Turning startService off must stop the component started earlier.
        assertEquals(service, shadowOf(application).getNextStoppedService().getComponent());
    }
}
