/*
 * Exercises the favourites screen reached from MainActivityNew's menu, covering favourite
 * addresses picked from recent bookings and favourite bookings starred in a booking's details.
 * setUp writes one completed booking to the app's database through DatabaseOperations. That single
 * row is both the source of the recent pickup address and the booking that is later starred. The
 * helpers find fragments at any depth, because the favourites pages live in child fragment
 * managers, and they click rows through the list adapters. Each test checks both the database and
 * the adapters, so a change must reach storage and the visible list.
 */
package base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.eurosofttech.kingscars.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

import base.databaseoperations.DatabaseHelper;
import base.databaseoperations.DatabaseOperations;
import base.mainactivities.FavouritiesActivity;
import base.mainactivities.MainActivityNew;
import base.miscactivities.JobDetails;
import base.miscactivities.NewBookingDetails;
import base.miscactivities.PickupDateTime;
import base.miscutilities.SettingsModel;
import base.miscutilities.SharedPrefrenceHelper;
import base.newui.ReviewBooking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** FavouritiesActivity: favourite addresses (added through NewBookingDetails) and favourite bookings. */
@RunWith(RobolectricTestRunner.class)
public class FavouritiesActivityTest {
    /**
     * Must match the pickup of the booking inserted in setUp; addRecentPickup and the
     * favourite-booking row texts compare against it.
     */
    private static final String PICKUP = "1 High Street, London EC1A 1AA";
    /**
     * Reassigned after controller.recreate() so later lookups search the new activity and not the
     * destroyed one.
     */
    private MainActivityNew main;
    private DatabaseOperations db;

    @Before
    public void setUp() throws Exception {
        AppHost.startStandIns();
        // Opens the same database the app uses, so rows inserted here reach its screens and rows
        // the screens write can be checked.
        db = new DatabaseOperations(new DatabaseHelper(AppHost.app()));
        // One earlier booking gives NewBookingDetails its recent addresses.
        db.insertBooking("R100", "01/01/2026", "10:00", "", "", "1", "", "", "", "", PICKUP, "Heathrow Airport",
                "Ann Rider", "07700900123", "", "Saloon", "cash", "Completed", "25.00", "0.00", "Address", "Airport",
                "51.47", "-0.45", "51.51", "-0.09", new ArrayList<String>(), "", "1", "0", "0");
    }

    private void openFavourites() {
        main = AppHost.launch(MainActivityNew.class);
        // Menu position 2 is the entry the wait below expects to show FavouritiesActivity under
        // the tag current.
        main.onItemClick(null, null, 2, 0);
        // Fragment transactions commit asynchronously, so the test polls until the current
        // fragment is the favourites screen instead of checking at once.
        AppHost.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("current") instanceof FavouritiesActivity, 5000);
    }

    private <T extends Fragment> T find(Class<T> cls) {
        return find(main.getSupportFragmentManager(), cls);
    }

    /** The first fragment of cls in fm or in the child managers of its fragments (Favourites' pages). */
    private static <T extends Fragment> T find(FragmentManager fm, Class<T> cls) {
        // Pre-order depth-first search: each fragment is tested before its children, and its
        // children before the next sibling, and the first match in that order is returned.
        for (Fragment f : fm.getFragments()) {
            if (cls.isInstance(f))
                return cls.cast(f);
            // Only added fragments are descended into; the children of a fragment that is not
            // added are skipped.
            T child = f.isAdded() ? find(f.getChildFragmentManager(), cls) : null;
            if (child != null)
                return child;
        }
        // Null when no fragment of cls exists at any depth, which lets idleUntil conditions poll
        // find(...) != null.
        return null;
    }

    /** Add (+) on Favourites, then the recent pickup in NewBookingDetails. */
    private void addRecentPickup() {
        // btnAdd is looked up on the activity, so the favourites add button must be on screen when
        // this runs.
        main.findViewById(R.id.btnAdd).performClick();
        AppHost.idleUntil(() -> find(NewBookingDetails.class) != null, 5000);
        ListView recent = find(NewBookingDetails.class).getView().findViewById(R.id.recentNearList);
        // The first recent entry must be the booking's pickup, confirming the list came from the
        // setUp booking before it is chosen.
        assertEquals(PICKUP, ((base.miscutilities.LocAndField) recent.getAdapter().getItem(0)).getField());
        // A null view is accepted here; the click still reaches the list's item-click listener
        // with position 0.
        recent.performItemClick(null, 0, 0);
        // Runs the work queued by the click so the favourite is stored before the caller checks.
        AppHost.idleUntil(() -> false, 0);
    }

    /** Clicks the row at position as the list would show it. */
    private static void clickRow(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        // Builds the row view for position and clicks it, so only click listeners the adapter sets
        // on its rows fire, not the list's item-click listener.
        adapter.getView(position, null, list).performClick();
    }

    @Test
    public void addAndRemoveFavouriteAddress() {
        openFavourites();
        addRecentPickup();

        // Exactly one favourite is stored, holding the pickup text and the latitude 51.51 given to
        // the booking in setUp.
        assertEquals(1, db.getFavAdress().size());
        assertEquals(PICKUP, db.getFavAdress().get(0).getField());
        assertEquals("51.51", db.getFavAdress().get(0).getLat());
        FavouritiesActivity.FavouriteAddressFragment page = find(FavouritiesActivity.FavouriteAddressFragment.class);
        assertEquals(1, page.getAdapter().getCount());

        // The page's root view is cast to ListView, so this holds only while the page layout is a
        // bare list.
        clickRow((ListView) page.getView(), 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Remove Item?", shadowOf(dialog).getMessage().toString());
        // Confirming removal must empty both the stored favourites and the page's adapter.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idleUntil(() -> false, 0);
        assertTrue(db.getFavAdress().isEmpty());
        assertEquals(0, page.getAdapter().getCount());
    }

    @Test
    public void pagesLiveWithTheScreenThroughARotationAndASwipe() {
        // An ActivityController is kept, unlike AppHost.launch, because recreate() needs it.
        ActivityController<MainActivityNew> controller =
                Robolectric.buildActivity(MainActivityNew.class, new Intent(AppHost.app(), MainActivityNew.class)).setup();
        main = controller.get();
        main.onItemClick(null, null, 2, 0);
        AppHost.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("current") instanceof FavouritiesActivity, 5000);
        controller.recreate(); // the device is rotated
        // recreate builds a new activity instance, so the reference is refreshed before any view
        // lookup.
        main = controller.get();
        // Lets the restored fragments, including the favourites pages, finish attaching before the
        // add button is used.
        AppHost.idleUntil(() -> false, 0);
        addRecentPickup();
        // The address page restored after recreation must still receive the new favourite in its
        // live adapter.
        assertEquals(1, find(FavouritiesActivity.FavouriteAddressFragment.class).getAdapter().getCount());

        // Swiping to the Bookings page selects its tab.
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        // Tab selection follows the pager, checked both ways: the bookings tab is selected and the
        // address tab is not.
        assertTrue(main.findViewById(R.id.txtTabFavouriteBookings).isSelected());
        assertFalse(main.findViewById(R.id.txtTabFavouriteAddress).isSelected());

        // Leaving Favourites leaves none of its pages behind.
        main.onItemClick(null, null, 0, 0);
        AppHost.idleUntil(() -> false, 0);
        // A single fragment left in the activity's manager shows the favourites screen left none
        // of its pages behind after the switch to position 0.
        assertEquals(1, main.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void bookingKeptFromItsDetailsIsViewedBookedAgainAndRemoved() {
        // My Bookings, History, the completed booking's details: its star keeps it as a favourite.
        main = Robolectric.buildActivity(MainActivityNew.class, new Intent(AppHost.app(), MainActivityNew.class)
                .putExtra("bookingfrag", true)).setup().get();
        // The bookingfrag extra opens the bookings screen; idling lets it load the setUp booking
        // before the History tab is used.
        AppHost.idleUntil(() -> false, 0);
        main.findViewById(R.id.HistoryTab).performClick();
        ListView bookings = (ListView) main.findViewById(R.id.expandableListView1);
        // Opens the details of the first history row, which is the Completed booking inserted in
        // setUp.
        bookings.getAdapter().getView(0, null, bookings).findViewById(R.id.C_showDetails).performClick();
        AppHost.idleUntil(() -> find(JobDetails.class) != null, 5000);
        find(JobDetails.class).getView().findViewById(R.id.job_details_favourite).performClick();
        // Pops the details off the back stack so the favourites entry is opened from the bookings
        // screen.
        main.getSupportFragmentManager().popBackStackImmediate();

        main.onItemClick(null, null, 2, 0);
        AppHost.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("current") instanceof FavouritiesActivity, 5000);
        main.findViewById(R.id.txtTabFavouriteBookings).performClick();
        AppHost.idleUntil(() -> false, 0);
        ListView list = (ListView) find(FavouritiesActivity.FavouriteBookingFragment.class).getView();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(Arrays.asList("Saloon", "\u00A325.00", "Pickup", PICKUP, "Drop-off", "Heathrow Airport"),
                AppHost.texts(list.getAdapter().getView(0, null, list)));

        clickRow(list, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // View Booking
        AppHost.idleUntil(() -> find(ReviewBooking.class) != null, 5000);
        // Viewing a favourite hides the book button, so ReviewBooking shows the booking without
        // offering to book it.
        assertEquals(View.GONE, find(ReviewBooking.class).getView().findViewById(R.id.btnReviewBook).getVisibility());
        assertEquals(PICKUP, ((TextView) find(ReviewBooking.class).getView().findViewById(R.id.txtReviewFrom)).getText().toString());
        // list is used again below, so the favourites page must survive this pop.
        main.getSupportFragmentManager().popBackStackImmediate();

        // Book Again: its old pickup time is refused, another is picked, and the service takes a new booking.
        SharedPrefrenceHelper prefs = new SharedPrefrenceHelper(AppHost.app());
        SettingsModel settings = prefs.getSettingModel();
        // The booking is sent with the stored settings, which get a name here before Book Again.
        settings.setName("Ann Rider");
        prefs.putSettingModel(settings);
        // Count of bookings held by the dispatch service before Book Again; a larger count later
        // proves a new booking arrived.
        int before = AppHost.dispatch.bookings().size();
        clickRow(list, 0);
        // Item 1 is Book Again, between View Booking (0) and Remove (2).
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AppHost.idleUntil(() -> find(ReviewBooking.class) != null, 5000);
        find(ReviewBooking.class).getView().findViewById(R.id.btnReviewBook).performClick();
        // The copied booking keeps its old date, so this refusal text is polled for up to 10
        // seconds.
        assertTrue(AppHost.idleUntil(() -> AppHost.dialogTexts().contains("Pickup time is in the past. Please choose a later date and time"), 10000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // Pick Date & Time
        AppHost.idleUntil(() -> find(PickupDateTime.class) != null, 5000);
        // Done keeps the picker's default time, and the booking is then sent without pressing Book
        // again.
        find(PickupDateTime.class).getView().findViewById(R.id.pickupDateTimeDone).performClick();
        assertTrue(AppHost.idleUntil(() -> AppHost.dispatch.bookings().size() > before, 10000));
        // reduce((a, b) -> b) yields the last value in the map's iteration order, taken as the new
        // booking, whose fromAddress must be the favourite's pickup.
        assertEquals(PICKUP, AppHost.dispatch.bookings().values().stream().reduce((a, b) -> b).get().get("fromAddress"));

        clickRow(list, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // Remove
        // Checked right after the click with no idling, so the removal must happen synchronously.
        assertTrue(db.getFavouriteBookings().isEmpty());
        assertEquals(0, list.getAdapter().getCount());
        // Only the favourite mark goes; booking R100 stays in the history.
        assertTrue(db.getHistoryBookingsDetails().stream().anyMatch(b -> "R100".equals(b.getRefrenceNo())));
    }
}
