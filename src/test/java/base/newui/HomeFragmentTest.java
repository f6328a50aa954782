/*
 * Runs the main screen under Robolectric with a fixed GPS fix and a Geocoder shadow whose reply
 * each test chooses. Each test stores one reply in CentreGeocoder.result and then launches
 * MainActivityNew through AppHost. It waits for the pickup text views to settle and then checks
 * which centre pin is visible, how the address is split, and what DONE does. The shadow's static
 * fields are shared by every test, so each test assigns result before the screen starts its
 * lookup.
 */
package base.newui;

import android.Manifest;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import base.AppHost;
import base.mainactivities.MainActivityNew;
import base.miscutilities.AddressModel;

import com.eurosofttech.kingscars.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen: the pickup from the map centre, DONE to the booking screen, and the failed lookups. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeFragmentTest.CentreGeocoder.class)
public class HomeFragmentTest {

    /**
     * Geocoder shadow answering every reverse lookup with one list and recording the position asked
     * (Robolectric's ShadowGeocoder keeps its result per Geocoder instance, and the app makes a new
     * one for each lookup).
     */
    @Implements(Geocoder.class)
    public static class CentreGeocoder {
        /**
         * Shared by every Geocoder instance and every test. An assignment made after launch
         * changes only the reply to the next lookup, as the last test does before its drag.
         */
        static List<Address> result = Collections.emptyList();
        /**
         * The position from the most recent lookup, read after launch to check which point the
         * screen asked about.
         */
        static double lat, lng;

        @Implementation
        protected static boolean isPresent() {
            // Reports the backend as present, so code that checks Geocoder.isPresent goes on to
            // call getFromLocation.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // maxResults is ignored, so the whole list comes back whatever count the caller asks
            // for.
            lat = latitude;
            lng = longitude;
            return result;
        }
    }

    // Near the dispatch stand-in's base, where its drivers are.
    private static final double LAT = 51.5761, LNG = 0.4887;

    @BeforeClass
    public static void standIns() throws Exception {
        // Runs once before any test, and whatever it starts serves all four tests.
        AppHost.startStandIns();
    }

    @Before
    public void userPosition() {
        // The permission is granted first, so the app is allowed to read the last known location
        // set below.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LNG);
        // Stamped with the current time, so the fix's age is near zero; a time of 0 would make it
        // look decades old to any age check.
        fix.setTime(System.currentTimeMillis());
        // Runs before each test, so every launch finds this fix at LAT, LNG, the point the first
        // test asserts the lookup was made for.
        shadowOf(AppHost.app().getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    private static Address address(String line) {
        Address a = new Address(Locale.UK);
        // Only index 0 is set, so the app sees one full line; the tests expect that line to be
        // split at its first comma.
        a.setAddressLine(0, line);
        a.setLatitude(LAT);
        a.setLongitude(LNG);
        return a;
    }

    /** Starts the main screen and waits for the lookup of the map centre to be answered. */
    private MainActivityNew openHome(final String expectedSubText) {
        // Cleared so the position asserts pass only if this launch's lookup wrote them; lng is not
        // reset.
        CentreGeocoder.lat = 0;
        final MainActivityNew activity = AppHost.launch(MainActivityNew.class);
        // The return value of idleUntil is ignored, so after 10000 ms a timeout shows up only in
        // the caller's later asserts.
        AppHost.idleUntil(() -> expectedSubText.equals(text(activity, R.id.subtxtPickupAddress)), 10000);
        return activity;
    }

    private static String text(MainActivityNew activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(MainActivityNew activity, int id) {
        // Reads only this view's own flag, not its parents'; INVISIBLE and GONE both count as not
        // shown.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void mapCentreFillsPickupAndDoneOpensBooking() {
        CentreGeocoder.result = new ArrayList<>(Collections.singletonList(address("1 Town Square, Basildon SS14 1DL, UK")));
        // The line is expected to split at its first comma: "1 Town Square" becomes the main text
        // and " Basildon SS14 1DL, UK", with its leading space, becomes the sub-text.
        MainActivityNew activity = openHome(" Basildon SS14 1DL, UK");

        assertEquals(LAT, CentreGeocoder.lat, 1e-9);
        assertEquals(LNG, CentreGeocoder.lng, 1e-9);
        assertEquals("1 Town Square", text(activity, R.id.txtPickupAddress));
        assertTrue(shown(activity, R.id.marker_center_pin));
        // "current" is the tag under which the screen's active fragment is looked up, both here
        // and after DONE.
        HomeFragment home = (HomeFragment) activity.getSupportFragmentManager().findFragmentByTag("current");
        // Nearby drivers arrive apart from the address, so they get their own 5000 ms wait.
        assertTrue("nearby drivers", AppHost.idleUntil(() -> home.driverslist.size() > 0, 5000));

        activity.findViewById(R.id.donepickup).performClick();
        // The result is ignored; if HomeFragment2 never appears, the cast on the next line throws
        // ClassCastException.
        AppHost.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("current") instanceof HomeFragment2, 5000);
        HomeFragment2 booking = (HomeFragment2) activity.getSupportFragmentManager().findFragmentByTag("current");
        AddressModel pickDetail = booking.getArguments().getParcelable("pickDetail");
        // The booking screen receives the whole unsplit line, not the two halves shown on the home
        // screen.
        assertEquals("1 Town Square, Basildon SS14 1DL, UK", pickDetail.toString());
    }

    @Test
    public void noAddressShowsNoLocationPin() {
        // An empty list, not null, is the "nothing found" reply.
        CentreGeocoder.result = new ArrayList<>();
        MainActivityNew activity = openHome("Cannot find address. Please check internet connection.");

        assertTrue(shown(activity, R.id.nopin));
        assertTrue(!shown(activity, R.id.marker_center_pin));
        assertTrue(!shown(activity, R.id.noareapin));
    }

    @Test
    public void addressOutsideAreaShowsNoAreaPin() {
        CentreGeocoder.result = new ArrayList<>(Collections.singletonList(address("Rue de Rivoli, 75001 Paris, France")));
        // Only the address line differs from the first test, since address() gives it the same
        // coordinates, so that line alone selects noareapin.
        MainActivityNew activity = openHome(" 75001 Paris, France");

        assertTrue(shown(activity, R.id.noareapin));
        assertTrue(!shown(activity, R.id.marker_center_pin));
        activity.findViewById(R.id.donepickup).performClick();
        // The condition is never true, so this only runs the looper for 300 ms to let the toast
        // appear.
        AppHost.idleUntil(() -> false, 300);
        assertEquals("Sorry, we do not cover this area", AppHost.latestToast());
        // Still on the home fragment, so DONE did not open booking.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("current") instanceof HomeFragment);
    }

    @Test
    public void failedLookupAfterAnAddressWithoutCommaShowsItsMessage() {
        // "Basildon" has no comma, so the whole line is expected as the main text and the sub-text
        // view stays hidden.
        CentreGeocoder.result = new ArrayList<>(Collections.singletonList(address("Basildon")));
        // Launched directly, because openHome waits for a sub-text that never appears here.
        MainActivityNew activity = AppHost.launch(MainActivityNew.class);
        assertTrue(AppHost.idleUntil(() -> "Basildon".equals(text(activity, R.id.txtPickupAddress)), 10000));
        assertTrue(!shown(activity, R.id.subtxtPickupAddress));

        // Set after the first answer, so only the lookup started by the drag gets the empty reply.
        CentreGeocoder.result = new ArrayList<>();
        // The drag moves the map 0.01 degrees north of the fix and is reported as a gesture, which
        // starts a fresh lookup.
        HomeFragment home = (HomeFragment) activity.getSupportFragmentManager().findFragmentByTag("current");
        ((SupportMapFragment) home.getChildFragmentManager().findFragmentByTag("mapFrag"))
                .getMapAsync(map -> map.drag(CameraUpdateFactory.newLatLngZoom(new LatLng(LAT + 0.01, LNG), 16)));
        assertTrue(AppHost.idleUntil(() -> shown(activity, R.id.nopin), 10000));
        // The sub-text that was hidden before must now be shown again, holding the failure
        // message.
        assertTrue(shown(activity, R.id.subtxtPickupAddress));
        assertEquals("Cannot find address. Please check internet connection.", text(activity, R.id.subtxtPickupAddress));
    }
}
