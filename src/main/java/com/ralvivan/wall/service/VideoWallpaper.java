/*
 * Plays the saved home video as a looping live wallpaper. Each engine builds a MediaPlayer on its
 * surface when that surface is created, pauses and resumes it as the wallpaper is hidden and
 * shown, and releases it when the surface is destroyed. The path, mute flag and volume are read
 * from the shared settings file each time a surface is created, so a changed setting takes effect
 * on the next surface.
 */
package com.ralvivan.wall.service;

import android.media.MediaPlayer;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import com.ralvivan.wall.util.SharedPreferencesUtil;

/**
 * Live wallpaper that loops the video at "homeVideoPath", as Wallpaper.setHomeVideo saves it.
 */
public class VideoWallpaper extends WallpaperService {
    private static final String TAG = "VideoWallpaper";

    @Override
    public Engine onCreateEngine() {
        // The system may bind the wallpaper in a process where the module never ran.
        SharedPreferencesUtil.setContext(this);
        return new VideoEngine();
    }

    class VideoEngine extends Engine {
        /**
         * Null before the first surface and again after onSurfaceDestroyed, which is why
         * onVisibilityChanged returns early on null.
         */
        MediaPlayer mediaPlayer;

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            try {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setSurface(holder.getSurface());
                mediaPlayer.setDataSource(SharedPreferencesUtil.getString("homeVideoPath", ""));
                mediaPlayer.setLooping(true);
                // Same default volume as the lock screen.
                float volume = SharedPreferencesUtil.getBoolean("homeVideoMute", false) ? 0f : SharedPreferencesUtil.getFloat("homeVideoVolume", 0.7f);
                // Mute overrides the saved volume, so both channels get 0 when homeVideoMute is
                // true.
                mediaPlayer.setVolume(volume, volume);
                // The player must be prepared before start; prepare blocks here, so start can
                // follow at once.
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            Log.d(TAG, "onVisibilityChanged: " + visible);
            if (mediaPlayer == null) {
                return;
            }
            if (visible) {
                mediaPlayer.start();
            } else {
                mediaPlayer.pause();
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            if (mediaPlayer != null) {
                mediaPlayer.release();
                // Cleared so that a later visibility change finds no released player to touch.
                mediaPlayer = null;
            }
        }
    }
}
