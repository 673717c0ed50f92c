/*
 * Runs the app once under Robolectric, either as a JUnit test or from main, and prints a text
 * picture of what it shows. start builds MainActivity through setup, waits for the network
 * answers, drains the main looper, then dumps the captured log and the view tree. In a debug build
 * it also clicks the debug button and shows the activity that click started. show and print walk
 * the tree depth first, indenting each level by two spaces.
 */
package com.jalnoren.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnoren.debug.DebugActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric: App from the manifest, then MainActivity through create and
 * resume; prints the log and what the screen shows, and in a debug build the debug page that its
 * button opens. Run with mvn -q test-compile exec:java
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Running the class through JUnitCore rather than calling start directly makes the Robolectric
     * runner set up the Android environment; the exit code is 0 only when the test passed.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the stats answers come on OkHttp's threads
        Thread.sleep(1000);
        // Runs what the callbacks posted to the main thread during the sleep; without it their
        // results would not reach the log or the screen.
        ShadowLooper.idleMainLooper();
        System.out.println("== log");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println(item.tag + ": " + item.msg);
        }
        show(activity);
        if (App.get().debug) {
            activity.findViewById(R.id.debug_button).performClick();
            // The intent the click started is handed to buildActivity, so DebugActivity is built
            // with the same intent.
            show(Robolectric.buildActivity(DebugActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get());
        }
    }

    static void show(Activity activity) {
        System.out.println("== screen: " + activity.getTitle());
        print(activity.findViewById(android.R.id.content), "");
    }

    static void print(View view, String indent) {
        // A view that is GONE or INVISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView, and so also a Button, prints its text; any other view prints its content
        // description in parentheses when it has one.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\""
                : view.getContentDescription() != null ? " (" + view.getContentDescription() + ")" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
