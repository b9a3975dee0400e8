/*
 * Drives LockScreenActivity through its settings. Each case saves JSON settings by calling the
 * module's setLockScreenVideo through ExampleHost, then builds a fresh lock screen, which reads
 * them in setup, and checks its views. Touches are synthetic events passed straight to
 * onTouchEvent. The backdrop cases compare a denied storage permission, where Glide loads the
 * background file, with a granted one, where the lock wallpaper is cropped to the screen size, and
 * with an unreadable wallpaper.
 */
package com.ralvivan.wall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.ralvivan.host.ExampleHost;
import com.ralvivan.test.R;
import com.ralvivan.wall.util.image.ImageUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWallpaperManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LockScreenActivityTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own host activity.
     */
    private Activity host = Robolectric.buildActivity(Activity.class).setup().get();

    /** Saves the settings as the host's setLockScreenVideo call does, then starts the lock screen. */
    private LockScreenActivity lockScreen(String settings) throws Exception {
        // The settings are saved before the activity is built, because its setup reads them.
        ExampleHost.call(ExampleHost.load(host), host, "setLockScreenVideo", settings);
        return Robolectric.buildActivity(LockScreenActivity.class).setup().get();
    }

    private static void touch(Activity activity, int action, float y) {
        // Every event is at x = 100 with downTime 0 and meta state 0; only the action and y change
        // between calls.
        activity.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 100, y, 0));
    }

    private static void hold(Activity activity) throws InterruptedException {
        // Presses, then advances the looper's fake clock by 150 ms and real time by 300 ms, idling
        // after each, so the press counts as held by either clock.
        touch(activity, MotionEvent.ACTION_DOWN, 900);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withoutCoverTheVideoShowsAndACoverHidesItUntilHeld() throws Exception {
        // With cover off, the cover image is fully transparent and the video view gets the saved
        // path.
        LockScreenActivity activity = lockScreen("{\"cover\":false,\"videoPath\":\"/v.mp4\"}");
        assertEquals(0f, activity.<ImageView>findViewById(R.id.image).getAlpha(), 0f);
        assertEquals("/v.mp4", shadowOf(activity.<VideoView>findViewById(R.id.video)).getVideoPath());

        // With cover on, the cover starts opaque. Holding fades it to 0 and plays the video, and
        // lifting the finger restores the cover and stops the video.
        activity = lockScreen("{\"cover\":true,\"coverPath\":\"/c.png\",\"videoPath\":\"/v.mp4\"}");
        ImageView cover = activity.findViewById(R.id.image);
        VideoView video = activity.findViewById(R.id.video);
        assertEquals(1f, cover.getAlpha(), 0f);
        assertEquals(255, cover.getImageAlpha());
        hold(activity);
        assertEquals(0f, cover.getAlpha(), 0f);
        assertTrue(video.isPlaying());
        touch(activity, MotionEvent.ACTION_UP, 900);
        assertEquals(1f, cover.getAlpha(), 0f);
        assertFalse(video.isPlaying());

        // With a hidden image on, holding swaps the cover for the hidden image.
        activity = lockScreen("{\"cover\":true,\"hiddenImage\":true,\"hiddenImagePath\":\"/h.png\"}");
        hold(activity);
        assertEquals(0f, activity.<ImageView>findViewById(R.id.image).getAlpha(), 0f);
        assertEquals(1f, activity.<ImageView>findViewById(R.id.hiddenImage).getAlpha(), 0f);
        touch(activity, MotionEvent.ACTION_UP, 900);
        assertEquals(1f, activity.<ImageView>findViewById(R.id.image).getAlpha(), 0f);
    }

    @Test
    public void timeAndMuteSettingsPickTheClockAndIcon() throws Exception {
        // time false hides time1, and mute true picks the muted icon as the volume view's
        // background; the second call flips both.
        LockScreenActivity activity = lockScreen("{\"time\":false,\"mute\":true}");
        assertEquals(View.GONE, activity.findViewById(R.id.time1).getVisibility());
        assertEquals(R.drawable.ic_baseline_volume_off_24,
                shadowOf(activity.findViewById(R.id.volumeStatus).getBackground()).getCreatedFromResId());

        activity = lockScreen("{\"time\":true,\"mute\":false}");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time1).getVisibility());
        assertEquals(R.drawable.ic_baseline_volume_up_24,
                shadowOf(activity.findViewById(R.id.volumeStatus).getBackground()).getCreatedFromResId());
    }

    @Test
    public void aLongSwipeUnlocksAndAShortOneSpringsBack() throws Exception {
        // Swipes from y 900. Moving to 700 drags view1 up by 200 px, and releasing there springs
        // it back to 0 within 400 ms. Releasing at 400, a 500 px swipe, finishes the activity, so
        // the unlock threshold lies between 200 and 500 px.
        LockScreenActivity activity = lockScreen("{\"startService\":true,\"hasPassword\":false}");
        touch(activity, MotionEvent.ACTION_DOWN, 900);
        touch(activity, MotionEvent.ACTION_MOVE, 700);
        assertEquals(-200f, activity.findViewById(R.id.view1).getTranslationY(), 0f);
        touch(activity, MotionEvent.ACTION_UP, 700);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(0f, activity.findViewById(R.id.view1).getTranslationY(), 0f);
        assertFalse(activity.isFinishing());

        touch(activity, MotionEvent.ACTION_DOWN, 900);
        touch(activity, MotionEvent.ACTION_UP, 400);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(activity.isFinishing());
        KeyguardManager keyguard = (KeyguardManager) host.getSystemService(Activity.KEYGUARD_SERVICE);
        // After the unlock, a keyguard lock from the manager reports as disabled.
        assertFalse(shadowOf(keyguard.newKeyguardLock("test")).isEnabled());
    }

    @Test
    public void theBackdropIsTheCroppedLockWallpaperElseTheBackground() throws Exception {
        File background = new File(host.getCacheDir(), "background.png");
        try (FileOutputStream out = new FileOutputStream(background)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String settings = "{\"background\":\"" + background + "\"}";
        // With storage read denied, the lock wallpaper is not used, and the background file is
        // loaded through Glide.
        shadowOf(host.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Wider than the screen's shape: on a 100 by 200 screen this is 210 by 400, yet the
        // backdrop below must come out exactly 100 by 200.
        WallpaperManager.getInstance(host).setBitmap(Bitmap.createBitmap(ImageUtil.SCREEN_WIDTH * 2 + 10,
                ImageUtil.SCREEN_HEIGHT * 2, Bitmap.Config.ARGB_8888), null, true, WallpaperManager.FLAG_LOCK);

        // Glide tags the view that it loads into.
        int glideTag = com.bumptech.glide.R.id.glide_custom_view_target_tag;
        ImageView backdrop = lockScreen(settings).findViewById(R.id.image2);
        // Glide decodes off the main thread, so this polls up to 200 times, 10 ms apart, for the
        // drawable to arrive.
        for (int i = 0; i < 200 && backdrop.getDrawable() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull(backdrop.getDrawable());
        assertNotNull(backdrop.getTag(glideTag));

        // With the permission granted, the cropped wallpaper is set directly, so no Glide tag
        // appears and the bitmap has exactly the screen's size.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        backdrop = lockScreen(settings).findViewById(R.id.image2);
        assertNull(backdrop.getTag(glideTag));
        Bitmap bitmap = ((BitmapDrawable) backdrop.getDrawable()).getBitmap();
        assertEquals(ImageUtil.SCREEN_WIDTH, bitmap.getWidth());
        assertEquals(ImageUtil.SCREEN_HEIGHT, bitmap.getHeight());

        // A wallpaper narrower than the screen's shape is scaled to its width.
        WallpaperManager.getInstance(host).setBitmap(Bitmap.createBitmap(ImageUtil.SCREEN_WIDTH / 2,
                ImageUtil.SCREEN_HEIGHT * 2, Bitmap.Config.ARGB_8888), null, true, WallpaperManager.FLAG_LOCK);
        // On a 100 by 200 screen this wallpaper is 50 by 400; scaled to width 100 and cropped, it
        // still yields 100 by 200.
        bitmap = ((BitmapDrawable) lockScreen(settings).<ImageView>findViewById(R.id.image2).getDrawable()).getBitmap();
        assertEquals(ImageUtil.SCREEN_WIDTH, bitmap.getWidth());
        assertEquals(ImageUtil.SCREEN_HEIGHT, bitmap.getHeight());
    }

    /** A lock wallpaper file that opens but holds no image. */
    @Implements(WallpaperManager.class)
    public static class UndecodableWallpaper extends ShadowWallpaperManager {
        @Implementation
        protected ParcelFileDescriptor getWallpaperFile(int which) {
            try {
                File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "undecodable");
                Files.write(file.toPath(), new byte[] {1, 2, 3});
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException e) {
                // The overridden method declares no checked exceptions, so the IOException is
                // wrapped.
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * Native graphics makes decoding run on the real file bytes, so the wallpaper really fails to
     * decode. Even with the permission granted, the backdrop then falls back to Glide on the
     * background, as the tag shows.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = UndecodableWallpaper.class)
    public void anUndecodableLockWallpaperFallsBackToTheBackground() throws Exception {
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ImageView backdrop = lockScreen("{\"background\":\"/b.png\"}").findViewById(R.id.image2);
        assertNotNull(backdrop.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag));
    }
}
