package com.valnovex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Host stand-in: runs the app under Robolectric as Android would, doing the host's part and no
 * more. It builds activities the app starts, creates and starts services the app starts (an
 * IntentService then handles the intent on its own thread), and lets time pass on the main looper
 * while background threads work. Texts and screenshots read the window of an activity.
 */
public final class AppHost {

    /** Longest wait for the app, in ms. */
    public static final long TIMEOUT = 30000;

    /** The newsstand activity the splash screen opens (VPClassLoader's default). */
    public static final String NEWSSTAND = "com.selsaria.viewerplus.application.newsstand.VPBaseNewsstandActivity";

    /** Every service the app started, in order. */
    public static final List<Service> services = new ArrayList<Service>();

    private AppHost() {
    }

    /** Starts the content server, launches the app and follows it to the newsstand activity. */
    public static Activity startToNewsstand() {
        // a new run of the app is a new process: the in-app broadcasts of an earlier run's
        // receivers (support-v4 keeps them in a static instance) go with it
        try {
            java.lang.reflect.Field instance = Class.forName("android.support.v4.content.LocalBroadcastManager").getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ContentServer.start();
        Activity activity = launch("com.selsaria.viewerplus.FAFASplashScreenActivity");
        while (!activity.getClass().getName().equals(NEWSSTAND)) {
            activity = follow();
        }
        return activity;
    }

    /** Builds the activity as the launcher would (create, start, resume, visible). */
    public static Activity launch(String activityClass) {
        // a device has an ANDROID_ID; Robolectric's settings start without one
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5e7c0a1d2b3f4a69");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName(RuntimeEnvironment.getApplication(), activityClass);
        return build(intent);
    }

    /** Waits for the next activity the app starts and builds it; fails after {@link #TIMEOUT}. */
    public static Activity follow() {
        final Application app = RuntimeEnvironment.getApplication();
        if (!waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        })) {
            throw new AssertionError("no activity started");
        }
        return build(shadowOf(app).getNextStartedActivity());
    }

    @SuppressWarnings("unchecked")
    private static Activity build(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the main looper run what is due (time advances a little) and starts the services the app asked for. */
    @SuppressWarnings("unchecked")
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                ServiceController<? extends Service> service = Robolectric.buildService(cls, intent).create().startCommand(0, services.size() + 1);
                services.add(service.get());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Idles the main looper while background threads work, until the condition holds or {@link #TIMEOUT} passes. */
    public static boolean waitUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + TIMEOUT;
        try {
            while (true) {
                idle();
                if (condition.call()) {
                    return true;
                }
                if (System.currentTimeMillis() > end) {
                    return false;
                }
                Thread.sleep(30);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the activity's window shows a text containing each of the given parts. */
    public static boolean waitForTexts(final Activity activity, final String... parts) {
        return waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String all = String.join("\n", texts(activity));
                for (String part : parts) {
                    if (!all.contains(part)) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    /** The texts shown in the activity's window (TextViews that are shown and not empty), in view order. */
    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The texts shown in the view and its children. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
            texts.add(((TextView) view).getText().toString().trim());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The shown view of the type whose texts contain the label (any label: null). */
    public static <T extends View> T find(View view, Class<T> type, String label) {
        if (type.isInstance(view) && view.isShown() && (label == null || texts(view).contains(label))) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Draws the activity's window into a PNG file (the test needs @GraphicsMode(NATIVE)). */
    public static File screenshot(Activity activity, String path) {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return file;
    }
}
