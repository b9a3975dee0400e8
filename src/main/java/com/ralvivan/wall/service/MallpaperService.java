package com.ralvivan.wall.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import com.ralvivan.wall.util.SharedPreferencesUtil;

/**
 * Live wallpaper that draws the image at "homeImagePath", as Wallpaper.setHomeImage saves it,
 * over its whole surface.
 */
public class MallpaperService extends WallpaperService {
    private static final String TAG = "MallpaperService";

    @Override
    public Engine onCreateEngine() {
        // The system may bind the wallpaper in a process where the module never ran.
        SharedPreferencesUtil.setContext(this);
        return new ImageEngine();
    }

    class ImageEngine extends Engine {

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            Bitmap bitmap = BitmapFactory.decodeFile(SharedPreferencesUtil.getString("homeImagePath", ""));
            if (bitmap == null) {
                Log.d(TAG, "onSurfaceChanged: no image");
                return;
            }
            Canvas canvas = holder.lockCanvas();
            if (canvas != null) {
                canvas.drawBitmap(bitmap, null, new Rect(0, 0, width, height), null);
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }
}
