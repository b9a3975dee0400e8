/*
 * Exposes methods to uni-app JavaScript that store wallpaper and lock-screen settings through
 * SharedPreferencesUtil and open the system screens that apply them. setLockScreenVideo writes the
 * keys LockScreenActivity reads and starts or stops LockScreenService. setHomeVideo and
 * setHomeImage save home settings and open the live-wallpaper picker for VideoWallpaper or
 * MallpaperService. setLockImage writes a bitmap straight to the lock wallpaper.
 * setLockScreenVideo, setHomeVideo and setHomeImage set the SharedPreferencesUtil context before
 * saving; setString, setBoolean and setFloat do not, so they rely on one of those having run
 * first. Most methods report a code through the callback.
 */
package com.ralvivan.wall;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.testing.FakeReviewManager;
import com.ralvivan.wall.service.LockScreenService;
import com.ralvivan.wall.service.MallpaperService;
import com.ralvivan.wall.service.VideoWallpaper;
import com.ralvivan.wall.util.SharedPreferencesUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Wallpaper extends UniModule {

    private static final String TAG = "Wallpaper";

    /**
     * A missing "a" or "b" reads as 0 through getIntValue; the result is their int sum, which
     * wraps on overflow.
     */
    @UniJSMethod(uiThread = false)
    public void add(JSONObject options, UniJSCallback callback) {
        int a = options.getIntValue("a");
        int b = options.getIntValue("b");

        callback.invoke(new JSONObject() {
            {
                put("code", 0);
                put("result", a + b);
            }
        });
    }

    /**
     * The callback sends code 1 as soon as the picker is launched, before the user chooses
     * anything.
     */
    @UniJSMethod(uiThread = false)
    public void setWallpaper(Activity activity, UniJSCallback callback) {
        activity.startActivity(setPaper(0, null, false, 0, null));
        callback.invoke(new JSONObject() {
            {
                put("code", 1);
            }
        });
    }

    /**
     * Saves the lock-screen settings one key per option. coverPath is saved only when cover is
     * true, and only one of hiddenImagePath or videoPath is saved, so the other keeps its earlier
     * value.
     */
    @UniJSMethod(uiThread = false)
    public void setLockScreenVideo(JSONObject options, UniJSCallback callback) {
        try {
            SharedPreferencesUtil.setContext(this.mUniSDKInstance.getContext());
            SharedPreferencesUtil.save("cover", options.getBooleanValue("cover"));

            if (options.getBooleanValue("cover")) {
                SharedPreferencesUtil.save("coverPath", options.getString("coverPath"));
            }
            SharedPreferencesUtil.save("hiddenImage", options.getBooleanValue("hiddenImage"));
            if (options.getBooleanValue("hiddenImage")) {
                SharedPreferencesUtil.save("hiddenImagePath", options.getString("hiddenImagePath"));
            } else {
                SharedPreferencesUtil.save("videoPath", options.getString("videoPath"));
            }
            SharedPreferencesUtil.save("startService", options.getBooleanValue("startService"));
            SharedPreferencesUtil.save("time", options.getBooleanValue("time"));
            SharedPreferencesUtil.save("mute", options.getBooleanValue("mute"));

//            这是音量
            if (options.getFloatValue("lockVideoVolume") > -1) {
                SharedPreferencesUtil.save("lockVideoVolume", options.getFloatValue("lockVideoVolume"));
            }

            SharedPreferencesUtil.save("hasPassword", options.getBooleanValue("hasPassword"));

            SharedPreferencesUtil.save("background", options.getString("background"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d(TAG, "end");

        Log.d(TAG, "registerServer: \u6ce8\u518c\u5c4f\u5e55\u76d1\u542c\u5e7f\u64ad");
        // The same intent is used for start and stop, so startService false also stops an instance
        // started earlier.
        Intent service = new Intent(mUniSDKInstance.getContext(), LockScreenService.class);
        if (options.getBooleanValue("startService")) {
            mUniSDKInstance.getContext().startService(service);
        } else {
            mUniSDKInstance.getContext().stopService(service);
        }

        callback.invoke(new JSONObject() {
            {
                put("code", 1);
            }
        });
    }

    /**
     * The value is read from the option named by "key": {"key":"background","background":"/x.jpg"}
     * saves that path under "background".
     */
    @UniJSMethod(uiThread = false)
    public void setString(JSONObject options, UniJSCallback callback) {

        String key = options.getString("key");
        SharedPreferencesUtil.save(key, options.getString(key));

        callback.invoke(new JSONObject() {
            {
                put("code", 1);
            }
        });
    }

    /**
     * Same shape, e.g. {"key":"mute","mute":true}; a missing value reads as false.
     */
    @UniJSMethod(uiThread = false)
    public void setBoolean(JSONObject options, UniJSCallback callback) {

        String key = options.getString("key");
        SharedPreferencesUtil.save(key, options.getBooleanValue(key));

        callback.invoke(new JSONObject() {
            {
                put("code", 1);
            }
        });
    }

    /**
     * Same shape, e.g. {"key":"lockVideoVolume","lockVideoVolume":0.5}, which LockScreenActivity
     * reads before its next setVolume; a missing value reads as 0.
     */
    @UniJSMethod(uiThread = false)
    public void setFloat(JSONObject options, UniJSCallback callback) {

        String key = options.getString("key");
        SharedPreferencesUtil.save(key, options.getFloatValue(key));

        callback.invoke(new JSONObject() {
            {
                put("code", 1);
            }
        });
    }

    /**
     * Hold the manager, the info and the launch task from the latest review call.
     */
    ReviewManager mgr = null;
    ReviewInfo reviewInfo = null;
    Task<Void> flow = null;

    /**
     * Requests review info and, on success, launches the flow with the instance's context cast to
     * Activity; errors during launch are swallowed.
     */
    @UniJSMethod(uiThread = false)
    public void review(JSONObject options, UniJSCallback callback) {
        mgr = new FakeReviewManager(mUniSDKInstance.getContext());
        Task<ReviewInfo> request = mgr.requestReviewFlow();
        // The flow is launched once the request has completed and given its ReviewInfo.
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                reviewInfo = task.getResult();
                try {
                    flow = mgr.launchReviewFlow((Activity) mWXSDKInstance.getContext(), reviewInfo);
                } catch (Exception e) {
                }
            }
        });

    }


    /**
     * Maps option names to home-specific keys (mute to homeVideoMute, videoPath to homeVideoPath,
     * startService to homeStartService), so the lock-screen keys are left alone, then opens the
     * picker for VideoWallpaper.
     */
    @UniJSMethod(uiThread = false)
    public void setHomeVideo(JSONObject options, UniJSCallback callback) {
        Log.d("\u5305\u540d", mUniSDKInstance.getContext().getPackageName());

        try {
            SharedPreferencesUtil.setContext(this.mUniSDKInstance.getContext());

            SharedPreferencesUtil.save("homeVideoMute", options.getBooleanValue("mute"));
            SharedPreferencesUtil.save("homeVideoPath", options.getString("videoPath"));
            SharedPreferencesUtil.save("homeStartService", options.getBooleanValue("startService"));

            // Same -1 rule as the lock-screen volume.
            if (options.getFloatValue("homeVideoVolume") > -1) {
                SharedPreferencesUtil.save("homeVideoVolume", options.getFloatValue("homeVideoVolume"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String realFrom = VideoWallpaper.class.getCanonicalName();
        int version = Build.VERSION.SDK_INT;
        try {
            // From Jelly Bean on, the live-wallpaper preview opens directly for this package's
            // component; older versions get a chooser for the generic set-wallpaper action. Code 1
            // means the screen was launched, not that the wallpaper was applied, and a launch
            // failure is only printed, with no callback.
            if (version >= Build.VERSION_CODES.JELLY_BEAN) {
                Intent intent = new Intent();
                intent.setAction("android.service.wallpaper.CHANGE_LIVE_WALLPAPER");
                intent.putExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT", new ComponentName(this.mUniSDKInstance.getContext().getPackageName(), realFrom));
                this.mUniSDKInstance.getContext().startActivity(intent);
                callback.invoke(new JSONObject() {
                    {
                        put("code", 1);
                    }
                });

            } else {
                Intent intent = new Intent("android.intent.action.SET_WALLPAPER");
                this.mUniSDKInstance.getContext().startActivity(Intent.createChooser(intent, "\u9009\u62e9\u58c1\u7eb8"));
                callback.invoke(new JSONObject() {
                    {
                        put("code", 1);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same flow as setHomeVideo, with a single saved path and the MallpaperService component.
     */
    @UniJSMethod(uiThread = false)
    public void setHomeImage(JSONObject options, UniJSCallback callback) {
        try {
            SharedPreferencesUtil.setContext(this.mUniSDKInstance.getContext());
            SharedPreferencesUtil.save("homeImagePath", options.getString("imagePath"));

        } catch (Exception e) {
            e.printStackTrace();
        }


        String realFrom = MallpaperService.class.getCanonicalName();
        int version = Build.VERSION.SDK_INT;

        try {
            if (version >= Build.VERSION_CODES.JELLY_BEAN) {
                Intent intent = new Intent();
                intent.setAction("android.service.wallpaper.CHANGE_LIVE_WALLPAPER");
                intent.putExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT", new ComponentName(this.mUniSDKInstance.getContext().getPackageName(), realFrom));
                this.mUniSDKInstance.getContext().startActivity(intent);
                callback.invoke(new JSONObject() {
                    {
                        put("code", 1);
                    }
                });
            } else {
                Intent intent = new Intent("android.intent.action.SET_WALLPAPER");
                this.mUniSDKInstance.getContext().startActivity(Intent.createChooser(intent, "\u9009\u62e9\u58c1\u7eb8"));
                callback.invoke(new JSONObject() {
                    {
                        put("code", 1);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes the file and sets it as the lock wallpaper only (FLAG_LOCK), with no crop hint and
     * backup allowed; the toast and code 1 follow only a successful set, and an exception ends
     * without a callback.
     */
    @UniJSMethod(uiThread = false)
    public void setLockImage(JSONObject options, UniJSCallback callback) {
        try {
            WallpaperManager manager = WallpaperManager.getInstance(mUniSDKInstance.getContext());

            if (manager != null) {
                String path = options.getString("imagePath");
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                manager.setBitmap(bitmap, null, true, WallpaperManager.FLAG_LOCK);
                Toast.makeText(mUniSDKInstance.getContext(), "Success", Toast.LENGTH_SHORT).show();
                callback.invoke(new JSONObject() {
                    {
                        put("code", 1);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("xxx", "\u8bbe\u7f6e\u5f02\u5e38" + e.getLocalizedMessage());
        }
    }

    /**
     * Copies a bundled asset to external storage: passing any flag selects pic.jpg into
     * wallpaper2, passing none selects a.mp4 into wallpaper.
     */
    private void saveToLocal(Context context, int... flag) throws IOException {
        AssetManager assetManager = context.getAssets();
        InputStream in = null;
        if (flag.length > 0) {
            in = assetManager.open("pic.jpg");
        } else {
            in = assetManager.open("a.mp4");
        }


        try {
            // Nothing is written unless external storage is mounted; the outer finally closes the
            // asset stream in every case.
            String state = Environment.getExternalStorageState();
            if (state.equals(Environment.MEDIA_MOUNTED)) {
                String path = Environment.getExternalStorageDirectory().getPath();
                File newFile = null;
                if (flag.length > 0) {
                    newFile = new File(path + "/wallpaper2");
                } else {
                    newFile = new File(path + "/wallpaper");

                }
                // copy only when the target directory does not exist yet
                if (!newFile.exists()) {
                    newFile.mkdirs();
                    File newFile2 = null;
                    if (flag.length > 0) {
                        newFile2 = new File(newFile, "pic.jpg");
                    } else {
                        newFile2 = new File(newFile, "a.mp4");
                    }

                    FileOutputStream outputStream = new FileOutputStream(newFile2);
                    try {
                        // Copies in 1 KB chunks until read returns -1.
                        byte buffer[] = new byte[1024];
                        int count = 0;
                        while ((count = in.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, count);
                        }

                        outputStream.flush();
                    } finally {
                        outputStream.close();
                    }
                }
            }
        } finally {
            in.close();
        }

    }

    /**
     * Builds the live-wallpaper picker intent for VideoWallpaper under the running app's package.
     */
    Intent setPaper(int color, String from, boolean isZip, int flag, String assetPath) {
        // The arguments are not used; only VideoWallpaper and the package name shape the intent.
        String realFrom = VideoWallpaper.class.getCanonicalName();
        String packageSource = mUniSDKInstance.getContext().getPackageName();

        Intent intent = new Intent();
        intent.setAction("android.service.wallpaper.CHANGE_LIVE_WALLPAPER");
        intent.putExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT", new ComponentName(packageSource, realFrom));
        return intent;
    }
}
