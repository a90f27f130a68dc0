/*
 * Resolves the manifest's launcher intent, loads the activity class it names and runs that
 * activity through create, start and resume with the intent. SetupTest reuses launch to confirm
 * which screen opens first. main runs only this class through JUnitCore, prints each failure's
 * trace to standard error and exits 0 on success, 1 otherwise, so a build tool can read the
 * status.
 */
package com.ixvarex.donttouchmyphone;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric, its host here, as a launcher would: resolves the manifest's
 * launch intent, launches that activity and prints which one opened.
 * Run with: mvn -q test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    static Activity launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when the manifest declares no launcher activity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the launcher entry is not an Activity.
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, launch).setup().get();
    }

    @Test
    public void start() throws Exception {
        System.out.println("Opened " + launch().getClass().getSimpleName());
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
