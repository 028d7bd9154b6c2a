package org.quavara.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test helper: starts the app from its launcher intent and waits for work on other threads. */
final class App {
    private App() {}

    static ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class, RuntimeEnvironment.getApplication()
                .getPackageManager().getLaunchIntentForPackage("org.quavara.app")).setup();
    }

    static MainActivity start() { return launch().get(); }

    static WebView web(MainActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static MainActivity.Bridge bridge(MainActivity activity) {
        return (MainActivity.Bridge) shadowOf(web(activity)).getJavascriptInterface("app");
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The page's last call from the app, once it holds one of the given texts. */
    static String page(MainActivity activity, String... texts) throws InterruptedException {
        until(() -> { String js = String.valueOf(shadowOf(web(activity)).getLastEvaluatedJavascript());
            for (String text : texts) if (js.contains(text)) return true; return false; });
        return shadowOf(web(activity)).getLastEvaluatedJavascript();
    }

    /** The string argument of a page call such as onUpdate("..."). */
    static String argument(String js) throws Exception {
        return (String) new JSONTokener(js.substring(js.indexOf('(') + 1, js.length() - 1)).nextValue();
    }

    /** The first view under root whose text equals or starts with text. */
    static TextView find(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(text)) return (TextView) root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
