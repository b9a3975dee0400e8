package com.ralvivan.wall.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.ralvivan.wall.LockScreenActivity;
import com.ralvivan.wall.util.SharedPreferencesUtil;

/**
 * Shows LockScreenActivity when the screen goes off, so that it is up when the screen comes back,
 * and sends it status 1 when the screen comes on. Screen broadcasts reach only receivers
 * registered at run time.
 */
public class LockScreenService extends Service {
    private static final String TAG = "LockScreenService";

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: " + intent.getAction());
            Intent lockScreen = new Intent(context, LockScreenActivity.class);
            lockScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                lockScreen.putExtra("status", 1);
            }
            context.startActivity(lockScreen);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferencesUtil.setContext(this);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
