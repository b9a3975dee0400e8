/*
 * Checks the module's home screen methods from end to end. Each must answer code 1 and open the
 * live wallpaper picker on one of this app's wallpaper services; the service, built by
 * Robolectric, must then render what the method saved. Surfaces are proxies of SurfaceHolder that
 * answer only getSurface and lockCanvas. Native graphics lets a drawn bitmap be read back pixel by
 * pixel.
 */
package com.ralvivan.wall.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.ralvivan.host.ExampleHost;

import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeWallpaperTest {

    private Activity host;
    private UniModule module;

    @Before
    public void setUp() throws Exception {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        module = ExampleHost.load(host);
    }

    /** Checks the answer and that the picker is opened on this app's wallpaper. */
    private void pickerOpened(ExampleHost.Call call, Class<?> wallpaper) {
        assertEquals("{\"code\":1}", call.payloads.get(0).toString());
        Intent intent = call.started.get(0);
        assertEquals("android.service.wallpaper.CHANGE_LIVE_WALLPAPER", intent.getAction());
        // The picker learns which live wallpaper to offer from this extra, whose component must
        // name this app's service.
        ComponentName component = intent.getParcelableExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT");
        assertEquals(new ComponentName("com.ralvivan.tg", wallpaper.getName()), component);
        // Resolving the component shows the service is declared in the manifest.
        assertNotNull(host.getPackageManager().resolveService(new Intent().setComponent(component), 0));
    }

    /** A wallpaper surface whose canvas draws into the given bitmap. */
    private static SurfaceHolder surface(Bitmap pixels) {
        Surface surface = new Surface(new SurfaceTexture(0));
        // With no bitmap, lockCanvas answers null; the video engine draws through the player's
        // surface, not a canvas.
        Canvas canvas = pixels == null ? null : new Canvas(pixels);
        // Every method other than getSurface and lockCanvas answers null.
        return (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(), new Class<?>[] {SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("getSurface") ? surface
                        : method.getName().equals("lockCanvas") ? canvas : null);
    }

    @Test
    public void setHomeVideoOpensVideoWallpaperWhichLoopsTheVideoAtTheSavedVolume() throws Exception {
        // ShadowMediaPlayer can only prepare a source it knows: this one lasts 1000 ms and
        // prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/v.mp4"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        pickerOpened(ExampleHost.call(module, host, "setHomeVideo",
                "{\"videoPath\":\"/v.mp4\",\"mute\":false,\"startService\":true,\"homeVideoVolume\":0.4}"), VideoWallpaper.class);

        // onCreateEngine hands the service's context to the settings file before the engine reads
        // it.
        VideoWallpaper.VideoEngine engine = (VideoWallpaper.VideoEngine) Robolectric.setupService(VideoWallpaper.class).onCreateEngine();
        engine.onSurfaceCreated(surface(null));
        ShadowMediaPlayer player = shadowOf(engine.mediaPlayer);
        assertEquals(DataSource.toDataSource("/v.mp4"), player.getDataSource());
        assertTrue(engine.mediaPlayer.isPlaying());
        assertTrue(engine.mediaPlayer.isLooping());
        // The saved homeVideoVolume of 0.4 reaches the player, since mute is false.
        assertEquals(0.4f, player.getLeftVolume(), 0f);

        // Saving mute true with the same 0.4 volume makes the next engine play at 0.
        ExampleHost.call(module, host, "setHomeVideo", "{\"videoPath\":\"/v.mp4\",\"mute\":true,\"homeVideoVolume\":0.4}");
        engine = (VideoWallpaper.VideoEngine) Robolectric.setupService(VideoWallpaper.class).onCreateEngine();
        engine.onSurfaceCreated(surface(null));
        assertEquals(0f, shadowOf(engine.mediaPlayer).getLeftVolume(), 0f);
    }

    @Test
    public void setWallpaperOpensThePickerOnVideoWallpaper() throws Exception {
        // With an empty JSON, setWallpaper also opens the picker on VideoWallpaper.
        pickerOpened(ExampleHost.call(module, host, "setWallpaper", "{}"), VideoWallpaper.class);
    }

    @Test
    public void setHomeImageOpensMallpaperServiceWhichDrawsTheImage() throws Exception {
        File image = new File(host.getCacheDir(), "home.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(new int[] {Color.BLUE, Color.BLUE, Color.BLUE, Color.BLUE}, 2, 2, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        pickerOpened(ExampleHost.call(module, host, "setHomeImage", "{\"imagePath\":\"" + image + "\"}"), MallpaperService.class);

        // The 2 by 2 blue image is stretched over the whole 20 by 30 surface, so the opposite
        // corners (0, 0) and (19, 29) both come out blue.
        Bitmap pixels = Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888);
        Robolectric.setupService(MallpaperService.class).onCreateEngine().onSurfaceChanged(surface(pixels), 0, 20, 30);
        assertEquals(Color.BLUE, pixels.getPixel(0, 0));
        assertEquals(Color.BLUE, pixels.getPixel(19, 29));
    }
}
