/*
 * Acts as a uni-app host for the Wallpaper module under Robolectric. main passes command-line
 * METHOD JSON pairs through a system property into the single test, which builds an activity,
 * creates the module from the plugin registry asset and calls each method in turn. The other tests
 * use load and call directly. call must follow load, because the module needs the instance that
 * load attaches, and it collects, per call, the callback payloads, the started activities and
 * services, and the latest toast.
 */
package com.ralvivan.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The example host: does a uni-app app's part, under Robolectric. It starts an activity, loads the
 * module that dcloud_uniplugins.json registers as "Wallpaper", and calls its JS methods, each
 * METHOD JSON pair of the arguments in turn, printing what each call answered, started and toasted.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    public static void main(String[] args) {
        // A value already given on the command line is kept.
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        // JUnit runs the test with no arguments of its own, so the pairs travel as newline-joined
        // text that run splits apart again.
        System.setProperty("host.calls", String.join("\n", args));
        Result result = JUnitCore.runClasses(ExampleHost.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Robolectric's and Glide's threads would keep the JVM alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // With no pairs the property is empty and the split yields one empty string, so the loop
        // below runs zero times.
        String[] args = System.getProperty("host.calls", "").split("\n");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UniModule module = load(activity);
        // Steps two at a time. A trailing name with no JSON after it fails the i + 1 bound and is
        // skipped: five arguments give two calls.
        for (int i = 0; i + 1 < args.length; i += 2) {
            Call call = call(module, activity, args[i], args[i + 1]);
            for (Object payload : call.payloads) {
                System.out.println(args[i] + " answered " + JSON.toJSONString(payload));
            }
            for (Intent intent : call.started) {
                System.out.println(args[i] + " started " + intent.getAction() + " " + intent.getComponent() + " " + intent.getExtras());
            }
            for (String toast : call.toasts) {
                System.out.println(args[i] + " toasted " + toast);
            }
        }
    }

    /** What one call gave: the callback's payloads, the activities and services started, the toasts. */
    public static class Call {
        /**
         * The callback may fire on the JS thread that call starts, so this list can be written
         * from another thread than the one that reads it.
         */
        public final List<Object> payloads = new CopyOnWriteArrayList<>();
        public final List<Intent> started = new ArrayList<>();
        public final List<String> toasts = new ArrayList<>();
    }

    /** Creates the module registered as "Wallpaper", in an instance whose context is the activity. */
    public static UniModule load(Activity activity) throws Exception {
        JSONObject registration;
        try (InputStream in = activity.getAssets().open("dcloud_uniplugins.json")) {
            registration = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        for (Object group : registration.getJSONArray("nativePlugins")) {
            for (Object entry : ((JSONObject) group).getJSONArray("plugins")) {
                JSONObject plugin = (JSONObject) entry;
                if ("module".equals(plugin.getString("type")) && "Wallpaper".equals(plugin.getString("name"))) {
                    // The registered class name is loaded by reflection and built through its
                    // public no-argument constructor.
                    UniModule module = (UniModule) Class.forName(plugin.getString("class")).getConstructor().newInstance();
                    module.mUniSDKInstance = new UniSDKInstance(activity);
                    // Both instance fields point at the same instance, so module code reaching the
                    // activity through either name gets the same context.
                    module.mWXSDKInstance = module.mUniSDKInstance;
                    return module;
                }
            }
        }
        throw new IllegalStateException("no module named Wallpaper is registered");
    }

    /**
     * Calls the module's JS method of that name as uni-app does: uiThread = false on a thread of its
     * own with a Looper, else on the main thread.
     */
    public static Call call(UniModule module, Activity activity, String name, String json) throws Exception {
        Method method = null;
        // getMethods covers public and inherited methods. If several annotated methods share the
        // name, the last one seen wins.
        for (Method candidate : module.getClass().getMethods()) {
            if (candidate.getName().equals(name) && candidate.isAnnotationPresent(UniJSMethod.class)) {
                method = candidate;
            }
        }
        if (method == null) {
            throw new IllegalArgumentException("no JS method " + name);
        }
        Call call = new Call();
        Class<?>[] types = method.getParameterTypes();
        Object[] args = new Object[types.length];
        // Each parameter is filled by its type: the JSON is parsed afresh, the activity is passed
        // as is, and the callback appends to payloads. Any other type stays null.
        for (int i = 0; i < types.length; i++) {
            if (types[i] == JSONObject.class) {
                args[i] = JSON.parseObject(json);
            } else if (types[i] == Activity.class) {
                args[i] = activity;
            } else if (types[i] == UniJSCallback.class) {
                args[i] = (UniJSCallback) call.payloads::add;
            }
        }
        // The count taken before the call means only toasts shown during this call are reported.
        int toastsBefore = ShadowToast.shownToastCount();
        // Counted down in finally, so a method that throws still ends the wait below; its
        // exception is printed, not rethrown.
        CountDownLatch done = new CountDownLatch(1);
        Method target = method;
        Runnable invoke = () -> {
            try {
                target.invoke(module, args);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                done.countDown();
            }
        };
        HandlerThread jsThread = null;
        // A uiThread method runs inline on the test's main thread.
        if (method.getAnnotation(UniJSMethod.class).uiThread()) {
            invoke.run();
        } else {
            jsThread = new HandlerThread("JSThread");
            jsThread.start();
            new Handler(jsThread.getLooper()).post(invoke);
        }
        // Idling the main looper every 10 ms lets main-thread work posted by a method on the JS
        // thread run; without it, a method waiting for that work would never finish.
        while (!done.await(10, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (jsThread != null) {
            // quitSafely lets messages that are already due run before the looper stops.
            jsThread.quitSafely();
        }
        // Runs whatever the method left queued on the main thread, such as a callback posted
        // there, before results are collected.
        shadowOf(Looper.getMainLooper()).idle();

        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        // Drains both queues, so started lists the activities first and then the services.
        for (Intent intent; (intent = application.getNextStartedActivity()) != null; ) {
            call.started.add(intent);
        }
        for (Intent intent; (intent = application.getNextStartedService()) != null; ) {
            call.started.add(intent);
        }
        if (ShadowToast.shownToastCount() > toastsBefore) {
            // Even if several toasts were shown, only the latest text is kept.
            call.toasts.add(ShadowToast.getTextOfLatestToast());
        }
        return call;
    }
}
