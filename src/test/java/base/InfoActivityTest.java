/*
 * Checks the company info screen opened from MainActivityNew's menu: it asks the dispatch service
 * for GetInfo, shows the phone, email, website and powered-by texts, and stores them through
 * DatabaseOperations. Later openings fall back to the stored values when the service cannot be
 * reached or answers with text that is not JSON. The tests change CommonVariables.SERVICE_URL, a
 * static value seen by the whole app. They restore it in finally blocks so a failed assertion
 * cannot leave later tests pointing at a stopped server.
 */
package base;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.eurosofttech.kingscars.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import base.databaseoperations.DatabaseHelper;
import base.databaseoperations.DatabaseOperations;
import base.mainactivities.InfoActivity;
import base.mainactivities.MainActivityNew;
import base.newui.HomeFragment;
import standin.DispatchService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** InfoActivity: SOAP GetInfo fills and stores the company info; stored values show without the service. */
@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

    @Before
    public void setUp() throws Exception {
        AppHost.startStandIns();
    }

    private Fragment openInfo(MainActivityNew main) {
        // Menu position 4 is the entry the wait below expects to show InfoActivity.
        main.onItemClick(null, null, 4, 0);
        AppHost.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("current") instanceof InfoActivity, 5000);
        // Read after the wait, so it returns the info fragment and not the one it replaced.
        return main.getSupportFragmentManager().findFragmentByTag("current");
    }

    private static String text(Fragment f, int id) {
        // Returns the view's current text so idleUntil conditions can poll it while the answer
        // arrives.
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void infoFromServiceThenFromStorage() {
        MainActivityNew main = AppHost.launch(MainActivityNew.class);
        Fragment info = openInfo(main);
        // The phone text is polled because GetInfo is answered asynchronously; the other fields
        // are checked only once it has arrived.
        assertTrue(AppHost.idleUntil(() -> text(info, R.id.txtCall).equals("01268 000000"), 30000));
        assertEquals("bookings@taxi-service.example", text(info, R.id.txtEmail));
        assertEquals("http://taxi-service.example", text(info, R.id.txtWebsite));
        assertEquals("Dispatch stand-in", text(info, R.id.txtPoweredby));
        // getInfoValues returns the four stored values in the same order as the screen fields.
        assertArrayEquals(new String[]{"01268 000000", "bookings@taxi-service.example", "http://taxi-service.example", "Dispatch stand-in"},
                new DatabaseOperations(new DatabaseHelper(main)).getInfoValues());

        // The service is gone: the stored values show.
        DispatchService gone = DispatchService.start();
        CommonVariables.SERVICE_URL = gone.url();
        gone.stop();
        try {
            Fragment again = openInfo(main);
            assertTrue(AppHost.idleUntil(() -> text(again, R.id.txtCall).equals("01268 000000"), 30000));
            assertEquals("Dispatch stand-in", text(again, R.id.txtPoweredby));
        } finally {
            // Restored in finally so a failure above does not leave later calls on the stopped
            // server.
            CommonVariables.SERVICE_URL = AppHost.dispatch.url();
        }

        // The service answers a text that is no JSON: the stored values show.
        AppHost.dispatch.editNext("GetInfo", s -> "Service unavailable");
        Fragment third = openInfo(main);
        assertTrue(AppHost.idleUntil(() -> text(third, R.id.txtCall).equals("01268 000000"), 30000));
        assertEquals("Dispatch stand-in", text(third, R.id.txtPoweredby));
    }

    @Test
    public void infoWithEmptyPoweredByIsShownAndStored() {
        // Blanks only the powered-by value in the next answer; the empty string must still be
        // shown and stored rather than treated as missing.
        AppHost.dispatch.editNext("GetInfo", s -> s.replace("Dispatch stand-in", ""));
        MainActivityNew main = AppHost.launch(MainActivityNew.class);
        Fragment info = openInfo(main);
        assertTrue(AppHost.idleUntil(() -> text(info, R.id.txtCall).equals("01268 000000"), 30000));
        assertEquals("", text(info, R.id.txtPoweredby));
        assertArrayEquals(new String[]{"01268 000000", "bookings@taxi-service.example", "http://taxi-service.example", ""},
                new DatabaseOperations(new DatabaseHelper(main)).getInfoValues());
    }

    @Test
    public void leavingBeforeAFailedAnswerKeepsTheApp() {
        MainActivityNew main = AppHost.launch(MainActivityNew.class);
        DispatchService gone = DispatchService.start();
        CommonVariables.SERVICE_URL = gone.url();
        gone.stop();
        try {
            // Opens the info screen and leaves at once for position 0, so the failing GetInfo
            // answer arrives after the info fragment is gone.
            main.onItemClick(null, null, 4, 0);
            // executePendingTransactions commits each switch immediately, so the second replaces
            // the first before the call ends.
            main.getSupportFragmentManager().executePendingTransactions();
            main.onItemClick(null, null, 0, 0);
            main.getSupportFragmentManager().executePendingTransactions();
            AppHost.idleUntil(() -> false, 2000); // the refused GetInfo call ends
            // The late failure left the app running, with the home screen still current.
            assertTrue(main.getSupportFragmentManager().findFragmentByTag("current") instanceof HomeFragment);
        } finally {
            CommonVariables.SERVICE_URL = AppHost.dispatch.url();
        }
    }

    @Test
    public void phoneRowOffersEachNumberToDial() {
        MainActivityNew main = AppHost.launch(MainActivityNew.class);
        Fragment info = openInfo(main);
        AppHost.idleUntil(() -> text(info, R.id.txtCall).equals("01268 000000"), 30000);
        ((TextView) info.getView().findViewById(R.id.txtCall)).setText("01268 000000/07700 900456");
        info.getView().findViewById(R.id.layout_phone).performClick();
        AppHost.idleUntil(() -> false, 0);

        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Select Number", dialog.getTitle().toString());
        // The slash-separated text yields exactly two choices to dial.
        assertEquals(2, dialog.getItems().length);
        dialog.clickOnItem(1);
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial URI's scheme-specific part is the chosen second number alone.
        assertEquals("07700 900456", dial.getData().getSchemeSpecificPart());
    }
}
