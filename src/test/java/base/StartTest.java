/*
 * Robolectric tests that run SplashActivity against the dispatch service and check what the launch
 * sync leaves behind. Before each test, setUp grants fine location so the splash runs with that
 * permission held. Each test builds the splash with setup(). On success it waits for the Intent
 * that opens Login and reads the synced data back from the app's database and CommonVariables; on
 * a failed sync it polls the texts shown in dialogs.
 */
package base;

import android.Manifest;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import base.databaseoperations.DatabaseHelper;
import base.databaseoperations.DatabaseOperations;
import base.mainactivities.SplashActivity;
import base.signup.Login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launch: Splash syncs with the dispatch service (GetInitialDetailsFromDispatch) and opens Login. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        AppHost.startStandIns();
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void launchSyncsAndShowsLogin() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // A null result means no screen followed the splash, which the message below reports.
        Intent next = AppHost.nextStarted(60000);
        assertNotNull("no screen after the splash", next);
        assertEquals(Login.class.getName(), next.getComponent().getClassName());

        // Reads back the vehicle table the sync filled, through the app's own database classes.
        DatabaseOperations db = new DatabaseOperations(new DatabaseHelper(AppHost.app()));
        assertTrue(db.getvehiclesCount() > 0);
        assertTrue(Arrays.asList(db.getAllVehiclesNames()).contains("Saloon"));
        // Estate: 4 luggages and 3 hand luggages (dispatch-vehicles.txt).
        assertEquals("4", db.getVehicleByName("Estate").getTotalLugages());
        assertEquals("3", db.getVehicleByName("Estate").getTotalHandLuggages());
        // The sync also sets the process-wide map key and client IP in CommonVariables from the
        // reply.
        assertEquals("standin-map-key", CommonVariables.GOOGLE_API_KEY);
        assertEquals("127.0.0.1", CommonVariables.Clientip);
    }

    @Test
    public void vehicleWithoutImageStillShowsLogin() {
        // Removes the MPV image URL from the sync reply, so that vehicle arrives without an image;
        // it must still be stored, and Login must still open.
        AppHost.dispatch.editNext("GetInitialDetailsFromDispatch", s -> s.replace(AppHost.dispatch.imagesUrl() + "mpv.png", ""));
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = AppHost.nextStarted(60000);
        assertNotNull("no screen after the splash", next);
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        assertTrue(Arrays.asList(new DatabaseOperations(new DatabaseHelper(AppHost.app())).getAllVehiclesNames()).contains("MPV"));
    }

    @Test
    public void serverErrorShowsTryAgain() {
        // The service message must reach a dialog together with Try Again and Retry, and no next
        // screen may start.
        AppHost.dispatch.failNext("GetInitialDetailsFromDispatch", "Service is down for maintenance");
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertTrue(AppHost.idleUntil(() -> AppHost.dialogTexts().contains("Service is down for maintenance"), 30000));
        assertTrue(AppHost.dialogTexts().contains("Try Again"));
        assertTrue(AppHost.dialogTexts().contains("Retry"));
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
    }
}
