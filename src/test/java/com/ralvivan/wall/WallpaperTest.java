/*
 * Checks the Wallpaper module's JS methods through ExampleHost: the payload each sends to its
 * callback, the settings it saves to the shared file, the lock wallpaper and toast from
 * setLockImage, and the review objects. setUp builds a new host activity and module before each
 * test.
 */
package com.ralvivan.wall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.alibaba.fastjson.JSON;
import com.google.android.play.core.review.testing.FakeReviewManager;
import com.ralvivan.host.ExampleHost;
import com.ralvivan.wall.util.SharedPreferencesUtil;

import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {

    private Activity host;
    private UniModule module;

    @Before
    public void setUp() throws Exception {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        module = ExampleHost.load(host);
    }

    private ExampleHost.Call call(String method, String json) throws Exception {
        return ExampleHost.call(module, host, method, json);
    }

    @Test
    public void addAnswersTheSumAndCountsAMissingKeyAsZero() throws Exception {
        // A missing b counts as 0, so 2 + 0 gives result 2; add answers code 0, while the setters
        // below answer code 1.
        assertEquals(JSON.parseObject("{\"code\":0,\"result\":5}"), call("add", "{\"a\":2,\"b\":3}").payloads.get(0));
        assertEquals(JSON.parseObject("{\"code\":0,\"result\":2}"), call("add", "{\"a\":2}").payloads.get(0));
    }

    @Test
    public void setLockScreenVideoSavesBySettingsRules() throws Exception {
        // Here, with cover on, the cover and hidden image paths are saved but the video path is
        // not, and mute and background are saved as given.
        ExampleHost.Call call = call("setLockScreenVideo", "{\"cover\":true,\"coverPath\":\"/c.png\",\"hiddenImage\":true,"
                + "\"hiddenImagePath\":\"/h.png\",\"videoPath\":\"/v.mp4\",\"mute\":true,\"lockVideoVolume\":0.3,\"background\":\"/b.png\"}");
        assertEquals("{\"code\":1}", call.payloads.get(0).toString());
        assertTrue(SharedPreferencesUtil.getBoolean("cover", false));
        assertEquals("/c.png", SharedPreferencesUtil.getString("coverPath", ""));
        assertEquals("/h.png", SharedPreferencesUtil.getString("hiddenImagePath", ""));
        assertEquals("", SharedPreferencesUtil.getString("videoPath", ""));
        assertTrue(SharedPreferencesUtil.getBoolean("mute", false));
        assertEquals("/b.png", SharedPreferencesUtil.getString("background", ""));

        // With cover and hiddenImage off, their new paths leave the old ones in place, the video
        // path is now saved, and a volume of -1 leaves the earlier 0.3.
        call = call("setLockScreenVideo", "{\"cover\":false,\"coverPath\":\"/new.png\",\"hiddenImage\":false,"
                + "\"hiddenImagePath\":\"/new.png\",\"videoPath\":\"/v.mp4\",\"lockVideoVolume\":-1}");
        assertEquals("{\"code\":1}", call.payloads.get(0).toString());
        assertFalse(SharedPreferencesUtil.getBoolean("cover", true));
        assertEquals("/c.png", SharedPreferencesUtil.getString("coverPath", ""));
        assertEquals("/h.png", SharedPreferencesUtil.getString("hiddenImagePath", ""));
        assertEquals("/v.mp4", SharedPreferencesUtil.getString("videoPath", ""));
        assertEquals(0.3f, SharedPreferencesUtil.getFloat("lockVideoVolume", 0f), 0f);
    }

    @Test
    public void oneSettingIsSavedUnderTheKeyThatItNames() throws Exception {
        SharedPreferencesUtil.setContext(host);

        // key names both the JSON field that holds the value and the key it is saved under.
        assertEquals("{\"code\":1}", call("setString", "{\"key\":\"background\",\"background\":\"/b.png\"}").payloads.get(0).toString());
        assertEquals("/b.png", SharedPreferencesUtil.getString("background", ""));
        assertEquals("{\"code\":1}", call("setBoolean", "{\"key\":\"mute\",\"mute\":true}").payloads.get(0).toString());
        assertTrue(SharedPreferencesUtil.getBoolean("mute", false));
        assertEquals("{\"code\":1}", call("setFloat", "{\"key\":\"lockVideoVolume\",\"lockVideoVolume\":0.25}").payloads.get(0).toString());
        assertEquals(0.25f, SharedPreferencesUtil.getFloat("lockVideoVolume", 0f), 0f);

        // With the named field absent, setBoolean saves false, turning the earlier true off.
        assertEquals("{\"code\":1}", call("setBoolean", "{\"key\":\"mute\"}").payloads.get(0).toString());
        assertFalse(SharedPreferencesUtil.getBoolean("mute", true));
    }

    @Test
    public void setLockImageSetsTheLockScreenWallpaper() throws Exception {
        File image = new File(host.getCacheDir(), "lock.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 2 by 2 image; the lock wallpaper's width of 2 below shows the file was set as it
            // is.
            Bitmap.createBitmap(new int[] {Color.RED, Color.RED, Color.RED, Color.RED}, 2, 2, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        ExampleHost.Call call = call("setLockImage", "{\"imagePath\":\"" + image + "\"}");

        assertEquals("{\"code\":1}", call.payloads.get(0).toString());
        // A successful set also shows the toast text "Success".
        assertEquals("Success", call.toasts.get(0));
        Bitmap lock = shadowOf(WallpaperManager.getInstance(host)).getBitmap(WallpaperManager.FLAG_LOCK);
        assertEquals(2, lock.getWidth());
    }

    @Test
    public void reviewRequestsAndLaunchesTheFakeFlow() throws Exception {
        // The payload is not checked; the test looks at the module's review fields afterwards.
        call("review", "{}");

        // Under tests the module uses the fake review manager, obtains review info from it, and
        // its flow task completes successfully.
        assertTrue(((Wallpaper) module).mgr instanceof FakeReviewManager);
        assertNotNull(((Wallpaper) module).reviewInfo);
        assertTrue(((Wallpaper) module).flow.isSuccessful());
    }
}
