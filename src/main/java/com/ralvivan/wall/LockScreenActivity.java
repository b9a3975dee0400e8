/*
 * Shows a lock-screen overlay that either plays a looping video or shows a cover image, which
 * gives way to the video or to a second image while the user holds a finger still; dragging the
 * overlay up far enough finishes the activity. Settings come from SharedPreferencesUtil keys that
 * Wallpaper.setLockScreenVideo writes. onCreate reads them, wires the VideoView listeners and then
 * calls load, which picks the first visible layer. The isPlay flag is shared by load, the touch
 * handler, onNewIntent and both listeners, and playback only starts in those listeners while it is
 * true. mediaPlayer stays null until the first prepare, so the touch code checks it before setting
 * volume.
 */
package com.ralvivan.wall;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.KeyguardManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.ralvivan.test.R;
import com.ralvivan.wall.util.SharedPreferencesUtil;
import com.ralvivan.wall.util.image.ImageUtil;

import java.util.Timer;
import java.util.TimerTask;

public class LockScreenActivity extends AppCompatActivity {
    private static final String TAG = "LockScreenActivity";
    private View view;
    /**
     * Last "status" extra seen by onNewIntent; 0 leaves isPlay unchanged.
     */
    private int status = 0;

    /**
     * When true, a cover image sits over the video and is lifted only while the screen is held.
     */
    private boolean cover = false;
    /**
     * With cover set, a still image in hiddenImageView is revealed on hold instead of playing the
     * video.
     */
    private boolean hiddenImage = false;
    private String hiddenImagePath = "";
    /**
     * Read in onCreate and again in onStart; when true, volume is forced to 0 every time playback
     * starts.
     */
    private boolean mute = false;

    /**
     * Checked by the prepared and completion listeners: they start and restart the clip only while
     * this is true.
     */
    private boolean isPlay = false;
    private String coverPath = "";
    private String videopath = "";

    private VideoView videoView;
    private ImageView imageView;
    private ImageView hiddenImageView;

    private float y = 0;                 // last Y of the current gesture
    private float startY = 0;            // Y where the gesture began; startY - y gives the swipe distance
    /**
     * Time of the last ACTION_DOWN or of the last move that changed Y; the hold timer compares
     * against it.
     */
    private long time = 0;
    /**
     * A new Timer is made for each ACTION_DOWN and cancelled on ACTION_UP, so a released touch has
     * no pending reveal.
     */
    private Timer timer;

    /**
     * 0.7 matches the fallback of every getFloat read below; the value is re-read before each
     * setVolume, so a level saved while the screen is up is used on the next start.
     */
    private float lockVideoVolume = 0.7f;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // show above the keyguard
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_screen);

        /**
         * Transparent status bar
         */
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(Color.TRANSPARENT);
        }

        // Lets the layout extend under the now transparent status bar.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );


        Log.d(TAG, "\u9501\u5c4f\u52a8\u6001\u89c6\u9891");

        // These are the keys saved by Wallpaper.setLockScreenVideo; the defaults apply when
        // nothing has been saved yet.
        cover = SharedPreferencesUtil.getBoolean("cover", false);
        hiddenImage = SharedPreferencesUtil.getBoolean("hiddenImage", false );
        hiddenImagePath = SharedPreferencesUtil.getString("hiddenImagePath", "" );
        Log.d(TAG, "hiddenImagePath");
        mute = SharedPreferencesUtil.getBoolean("mute", false);
        coverPath = SharedPreferencesUtil.getString("coverPath", "");
        videopath = SharedPreferencesUtil.getString("videoPath", "");
        Log.d(TAG, "videopath");
        View time1 = findViewById(R.id.time1);
        View time2 = findViewById(R.id.time2);

        // The "time" switch controls only time1.
        boolean show = SharedPreferencesUtil.getBoolean("time", true);
        if(show) {
            time1.setVisibility(View.VISIBLE);
        } else {
            time1.setVisibility(View.GONE);
        }

        imageView = findViewById(R.id.image);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        hiddenImageView = findViewById(R.id.hiddenImage);
        hiddenImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        videoView = findViewById(R.id.video);
        volumeStatus = findViewById(R.id.volumeStatus);

        view = findViewById(R.id.view1);
        Log.d(TAG, "\u8bbe\u7f6e\u58f0\u97f3");

        lockVideoVolume = SharedPreferencesUtil.getFloat("lockVideoVolume", 0.7f);

        Log.d(TAG, "\u8bbe\u7f6e\u58f0\u97f3\u7ed3\u675f");
        ImageView image2 = findViewById(R.id.image2);
        // A readable wallpaper fills image2; otherwise Glide loads the path saved under
        // "background".
        final Bitmap bitmap = getLockWallpaper();
        if (bitmap != null) {
            Log.d(TAG, "\u6ca1\u83b7\u53d6\u5230\u9501\u5c4f\u58c1\u7eb8");
            image2.setImageBitmap(bitmap);
        } else {
            Glide.with(this).load(SharedPreferencesUtil.getString("background", "")).into(image2);
        }

        // The icon reflects the mute flag as it is read here.
        if (mute) {
            volumeStatus.setBackgroundResource(R.drawable.ic_baseline_volume_off_24);
        } else {
            volumeStatus.setBackgroundResource(R.drawable.ic_baseline_volume_up_24);
        }

        // Video listeners are wired only when no hidden image is configured.
        if (!hiddenImage) {
            videoView.setVideoPath(videopath);

            // Keeps the player for later setVolume calls from the touch handler; preparing does
            // not start playback unless isPlay is already true, which load sets before the path in
            // the no-cover case.
            videoView.setOnPreparedListener(mp -> {
                mediaPlayer = mp;
                Log.d(TAG, "\u5f00\u59cb\u64ad\u653e");

                // Without a cover, the image layer is hidden once the clip is ready so that the
                // video shows.
                if (!cover) {
                    imageView.setAlpha(0);
                }
                if(isPlay) {
                    mp.start();
                    Log.d(TAG, "\u5df2\u5f00\u59cb\u64ad\u653e");
                    // Volume is applied after start: mute means 0 on both channels, otherwise the
                    // saved level, 0.7 by default.
                    if(mute) {
                        try {
                            mp.setVolume(0f, 0f);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Re-read so that a level saved through setFloat since onCreate is used.
                        lockVideoVolume = SharedPreferencesUtil.getFloat("lockVideoVolume", 0.7f);
                        mp.setVolume(lockVideoVolume, lockVideoVolume);
                    }
                } else {
                    Log.d(TAG, "isplay = false");
                }
            });
            // loop the video while it is meant to play
            videoView.setOnCompletionListener(mp -> {
                Log.d(TAG, "\u5f00\u59cb\u64ad\u653e2");
                if(isPlay) {
                    mp.start();
                    Log.d(TAG, "\u5df2\u5f00\u59cb\u64ad\u653e2");
                    // Volume is re-applied on each loop with the same rule as on prepare.
                    if(mute) {
                        try {
                            mp.setVolume(0f, 0f);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        lockVideoVolume = SharedPreferencesUtil.getFloat("lockVideoVolume", 0.7f);
                        mp.setVolume(lockVideoVolume, lockVideoVolume);
                    }
                }
            });
        }


        // Runs last so the listeners above are in place before load sets isPlay and the path.
        load();
    }

    private View volumeStatus;

    /**
     * Returns the device wallpaper, scaled to cover the screen and centre-cropped to screen width.
     * Returns null without READ_EXTERNAL_STORAGE or when the file can't be read or decoded. With
     * "hasPassword" the FLAG_SYSTEM file is read, otherwise FLAG_LOCK.
     */
    private Bitmap getLockWallpaper() {
        // Uses the context held by SharedPreferencesUtil, which Wallpaper sets before saving
        // settings, rather than this activity.
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(SharedPreferencesUtil.getContext());
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "\u6709\u6743\u9650\u83b7\u53d6\u58c1\u7eb8");
            final ParcelFileDescriptor file;
            final Bitmap bitmap;
            try {
                if (SharedPreferencesUtil.getBoolean("hasPassword", false)) {
                    file = wallpaperManager.getWallpaperFile(WallpaperManager.FLAG_SYSTEM);
                } else {
                    file = wallpaperManager.getWallpaperFile(WallpaperManager.FLAG_LOCK);
                }
                // getWallpaperFile can return null; the exception that follows is caught below and
                // also yields null.
                bitmap = BitmapFactory.decodeFileDescriptor(file.getFileDescriptor());
                file.close();
            } catch (Exception e) {
                Log.d(TAG, "\u6ca1\u6709\u83b7\u53d6\u5230\u58c1\u7eb8");
                return null;
            }
            if (bitmap == null) {
                return null;
            }


            // Example: a 1440x2560 wallpaper on a 1080x2340 screen gives ratio 0.914 and a scaled
            // width of 1316. cutW is then (int)(236.25) / 2 = 118.
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();

            final int maxW = ImageUtil.SCREEN_WIDTH;
            final int maxH = ImageUtil.SCREEN_HEIGHT;

            // scale to cover the screen, then crop the horizontal center
            float ratio = Math.max(maxH / (float) h, maxW / (float) w);
            Matrix m = new Matrix();
            m.postScale(ratio, ratio);

            // When the width ratio wins, the scaled width equals the screen and cutW is 0. For
            // example, 1440x4000 on 1080x2340 gives ratio 0.75 and a 1080x3000 bitmap, and the
            // crop keeps its top 2340 rows.
            final int cutW = (int) (w * ratio - maxW) / 2;

            // Filtered scaling through the matrix; the next createBitmap takes a screen-sized
            // window starting at x = cutW, y = 0.
            final Bitmap bitmap2 = Bitmap.createBitmap(bitmap, 0, 0, w, h, m, true);
            return Bitmap.createBitmap(bitmap2, cutW, 0, maxW, maxH);
        } else {
            Log.d(TAG, "\u6ca1\u6709\u6743\u9650\u83b7\u53d6\u58c1\u7eb8");
        }
        return null;
    }

    /**
     * Set by the prepared listener; null until the video has been prepared once.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Picks the first visible layer. With no cover, the video plays as soon as it is prepared;
     * with a cover, the cover image is shown and playback waits for a held touch.
     */
    private void load() {
        if (!cover) {
            imageView.setAlpha(0f);

            // Set before the path so that the prepared listener starts the clip.
            isPlay = true;
            videoView.setVideoPath(videopath);
        } else {
            Log.d(TAG, "cover = true");
            isPlay = false;
            imageView.setVisibility(View.VISIBLE);
            imageView.setAlpha(1f);

            Log.d(TAG, "coverPath");
            Log.d(TAG, coverPath);
            Glide.with(this).load(coverPath).into(imageView);

            if (hiddenImage) {
                // The video is kept fully transparent; hiddenImageView is filled here but only
                // gets alpha 1 from the hold timer.
                videoView.setAlpha(0f);

                Log.d(TAG, "hiddenImagePath");
                Log.d(TAG, hiddenImagePath);
                Glide.with(this).load(hiddenImagePath).into(hiddenImageView);
            } else {
                videoView.setAlpha(1f);
                // Prepared but not started, because isPlay is false.
                videoView.setVideoPath(videopath);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Refreshes mute each time the activity comes to the foreground; the next volume change
        // uses it.
        mute = SharedPreferencesUtil.getBoolean("mute", false);
    }

    /**
     * Handles one pointer. A press that stays still for 100 ms reveals the layer under the cover.
     * Vertical moves drag view upward only. Release either slides view off and finishes, or snaps
     * it back and restores the cover.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        /**
         * Holding still: imageView --> videoView
         */
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // time, y and startY are reset for the new gesture.
            time = System.currentTimeMillis();
            y = event.getY();
            startY = event.getY();

            // The task runs once, on the Timer's thread, 100 ms after the press.
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // only reveal when the finger has not moved for 100 ms
                    if (System.currentTimeMillis() - time >= 100) {
                        // Without a cover the video already shows, so there is nothing to reveal.
                        if (cover) {
                            // View changes have to run on the UI thread, so the reveal is posted
                            // there.
                            runOnUiThread(() -> {
                                imageView.setAlpha(0f);
                                if (hiddenImage) {
                                    hiddenImageView.setAlpha(1f);
                                } else {
                                    // isPlay is set before start so that the completion listener
                                    // keeps looping while the finger is held.
                                    isPlay = true;
                                    videoView.start();
                                    // Null means the clip is not prepared yet; the prepared
                                    // listener then starts it and sets the volume, because isPlay
                                    // is now true.
                                    if (mediaPlayer != null) {
                                        if (mute) {
                                            try {
                                                mediaPlayer.setVolume(0f, 0f);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            lockVideoVolume = SharedPreferencesUtil.getFloat("lockVideoVolume", 0.7f);
                                            mediaPlayer.setVolume(lockVideoVolume, lockVideoVolume);
                                        }
                                    }
                                }

                            });
                        }
                    } else {
                        Log.d(TAG, "run: \u7528\u6237\u79fb\u52a8\uff0c\u4e0d\u64ad\u653e");
                    }

                }
            }, 100);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Cancelling stops a pending reveal after a short tap; a reveal that already ran is
            // undone by the cover block below.
            if (timer != null) {
                timer.cancel();
            }
            // swipe up far enough: slide out and unlock
            if (startY - event.getY() >= 500) {
                // Animates from the current drag offset to minus the full height, so the view
                // leaves through the top in 300 ms and finish runs when the animation ends.
                ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY", view.getTranslationY(), -view.getHeight());
                animator.setDuration(300);
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        finish();
                    }

                });
                animator.start();

                // The keyguard is disabled only when the service option is on and no password is
                // recorded.
                if(SharedPreferencesUtil.getBoolean("startService", false) && !SharedPreferencesUtil.getBoolean("hasPassword", false)) {
                    KeyguardManager keyguardManager = (KeyguardManager) getApplication().getSystemService(Context.KEYGUARD_SERVICE);
                    KeyguardManager.KeyguardLock keyguardLock = keyguardManager.newKeyguardLock("unLock");
                    keyguardLock.disableKeyguard();
                }
            } else {
                // Shorter swipes spring back to the resting offset of 0.
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "translationY", view.getTranslationY(), 0);
                objectAnimator.setDuration(300);
                objectAnimator.start();
            }

            /**
             * Released: videoView --> imageView
             */
            if (cover) {
                imageView.setAlpha(1f);
                imageView.setVisibility(View.VISIBLE);

                // isPlay is cleared first so that neither the completion listener nor a prepare
                // after resume starts the clip again.
                if(!hiddenImage) {
                    isPlay = false;
                    videoView.pause();
                    videoView.resume();
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

            // y2 is positive for upward motion. For example, y 800 then 780 gives 20, and a view
            // at 0 moves to -20.
            float y2 = y - event.getY();
            y = event.getY();
            // Only real motion refreshes time, so otherwise the hold timer sees the finger as
            // still.
            if (y2 != 0) {
                time = System.currentTimeMillis();
            }

            // Clamped at 0, so the view can be dragged up but never below its resting place.
            if (view.getTranslationY() - y2 < 0) {
                view.setTranslationY(view.getTranslationY() - y2);
            } else {
                view.setTranslationY(0);
            }
        }
        return super.onTouchEvent (event);

    }

    @Override
    protected void onNewIntent(Intent data) {
        super.onNewIntent(data);

        // A non-zero status refreshes the volume and re-arms playback for the no-cover case
        // (isPlay = !cover); with a cover, playback stays tied to a held touch. Status 0 leaves
        // isPlay as it was.
        status = data.getIntExtra("status", 0);
        if (status == 0) {
            Log.d(TAG, "status == 0  isPlay = false");
        } else {
            lockVideoVolume = SharedPreferencesUtil.getFloat("lockVideoVolume", 0.7f);
            isPlay = !cover;
            Log.d(TAG, "status != 0 ");
        }
    }

    @Override
    public void finish() {
        super.finish();

        // Called after super.finish so the bottom animations replace the default exit transition.
        overridePendingTransition(R.anim.anim_bottom_in, R.anim.anim_bottom_out);
    }
}
