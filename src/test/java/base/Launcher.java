package base;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import base.databaseoperations.DatabaseHelper;
import base.databaseoperations.DatabaseOperations;
import base.mainactivities.SplashActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in Robolectric from its launcher, SplashActivity, against the server
 * stand-ins on 127.0.0.1, follows each activity it starts and prints each screen's visible texts.
 * mvn -q test-compile org.codehaus.mojo:exec-maven-plugin:3.5.1:java -Dexec.classpathScope=test -Dexec.mainClass=base.Launcher
 */
public class Launcher {

    public static void main(String[] args) {
        // Makes Robolectric instrument the Android classes itself rather than use preinstrumented
        // jars.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // JUnitCore gives Run the Robolectric runner, which a plain main method cannot set up.
        Result result = new JUnitCore().run(Run.class);
        for (Failure f : result.getFailures()) {
            System.out.println(f.getMessage());
            System.out.println(f.getTrace());
        }
        // Exit code 0 only when the run passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void start() throws Exception {
            AppHost.startStandIns();
            System.out.println("dispatch stand-in: " + AppHost.dispatch.url());
            System.out.println("google stand-in:   " + AppHost.google.baseUrl());
            // the user's answer to the location prompt
            shadowOf(AppHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(AppHost.app(), SplashActivity.class);
            Activity screen = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
            System.out.print(AppHost.describe(screen));
            // the first hand-over waits for the sync and the image downloads; later ones for the
            // screen's own start-up work
            long wait = 60000;
            // follow returns null once no further activity starts within wait.
            while ((screen = AppHost.follow(wait)) != null) {
                // Only the first hand-over, while wait is still 60000, prints the synced vehicles
                // and images.
                if (wait > 5000)
                    System.out.println("   (synced: vehicles " + Arrays.toString(new DatabaseOperations(new DatabaseHelper(screen)).getAllVehiclesNames())
                            + ", images " + Arrays.toString(screen.getFilesDir().list((dir, name) -> name.endsWith(".png"))) + ")");
                wait = 5000;
                // A 500 ms idle lets the new screen finish its start-up work before its texts are
                // printed.
                AppHost.idleUntil(() -> false, 500);
                System.out.print(AppHost.describe(screen));
            }
            System.out.println("(no further screen started)");
            AppHost.stopStandIns();
        }
    }
}
