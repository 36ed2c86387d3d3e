/*
 * Runs the app's launch path once under Robolectric and prints the visible text of the screen
 * after the splash. The app's server addresses are pointed at a local StandInServer through
 * preferences, and the launcher activity is built. The main looper's clock is then moved on 4 s so
 * the splash's delayed step runs, and the activity it started is built and its view tree printed.
 */
package com.fennovo.studio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

import standin.StandInServer;

/**
 * The app's start, under Robolectric as its host: plays the launcher's part and prints what the
 * home screen shows. Run it with the README's start command (it is not part of the test suite).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        // The host's part: a device on Wi-Fi, and the app's server addresses pointed at the
        // stand-in server on this machine.
        TestHost.network(ConnectivityManager.TYPE_WIFI);
        StandInServer server = StandInServer.start(new File("stubs/server/data"));
        // commit writes synchronously, so the addresses are stored before any activity reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("sites_api_backup_url", server.httpUrl("/mobilePlatform/kvMobileApi.php"))
                .putString("key_parse_api_url", server.httpUrl("/api?url="))
                .putString("update_config_url", server.httpUrl("/update/sharkUpdate.xml"))
                .putString("search_base_url", server.httpsUrl("/search"))
                .commit();

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is taken from the launch intent by name, and setup drives the activity through
        // create, start and resume.
        Activity splash = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
                .setup().get();
        System.out.println("Started " + splash.getClass().getSimpleName());

        // Moving the paused main looper's clock on runs the tasks due within 4 s, the splash's
        // start of the next screen among them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Robolectric records started activities without creating them, so the recorded intent is
        // built into an activity here.
        Intent next = shadowOf(app).getNextStartedActivity();
        Activity home = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
        // Runs the work the new screen posted during setup, before its views are read.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("After 4 s: " + home.getClass().getSimpleName() + " shows:");
        print(home.getWindow().getDecorView());
        server.stop();
    }

    /**
     * Walks the tree depth first in child order and skips any view that is not VISIBLE, together
     * with its children.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty EditText shows its hint instead, printed in brackets, so a field hinted
            // Search prints [Search]; blank text is not printed.
            CharSequence shown = text.getText().length() > 0 || !(view instanceof EditText) ? text.getText() : text.getHint();
            if (shown != null && shown.toString().trim().length() > 0) {
                System.out.println("  " + (view instanceof EditText ? "[" + shown + "]" : shown));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
