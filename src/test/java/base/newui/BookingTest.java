/*
 * Drives the passenger's booking flow under Robolectric: MainActivityNew's home screen, the
 * NewBookingDetails address picker with its NewHomeSelect and HomeSelection children, fare quotes,
 * card payment through the PayPal SDK, the Any Vehicle fares list, review and confirmation.
 * AppHost.startStandIns runs once for the class, and passenger() gives each test fine location
 * permission and a stored name, email and mobile. Tests act through views with the helpers
 * openBooking, openPicker, pick, choose and tab, advancing the main looper with waitFor. Results
 * are read from AppHost.dispatch's recorded calls and bookings and from the app's database.
 * MapCentreGeocoder answers the geocoder, so its static line decides the address the map centre
 * resolves to.
 */
package base.newui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import base.AppHost;
import base.CommonVariables;
import base.databaseoperations.DatabaseHelper;
import base.databaseoperations.DatabaseOperations;
import base.mainactivities.BookingsActivity;
import base.mainactivities.MainActivityNew;
import base.mainactivities.SplashActivity;
import base.miscactivities.AllVehicleFares;
import base.miscactivities.BookingConfirmed;
import base.miscactivities.ManageAccount;
import base.miscactivities.NewBookingDetails;
import base.miscactivities.NewHomeSelect;
import base.miscactivities.PaymentType;
import base.miscutilities.AddressModel;
import base.miscutilities.BookingDetailsModel;
import base.miscutilities.LocAndField;
import base.miscutilities.SettingsModel;
import base.miscutilities.SharedPrefrenceHelper;

import com.eurosofttech.kingscars.R;
import com.google.android.gms.maps.GoogleMap;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.paypal.android.sdk.payments.ProofOfPayment;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Booking a journey from the home screen: pickup and drop-off through the address picker, the
 * route's quote, booking and storing; the "Any Vehicle Type" fares to review to booked; the
 * picker's airport, station, store and nearby tabs and its home and work entries; and the errors
 * the code checks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BookingTest.MapCentreGeocoder.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS for the Google stand-in (Conscrypt breaks its EC groups)
public class BookingTest {

    /** Answers the home screen's reverse lookup of the map centre. */
    @Implements(Geocoder.class)
    public static class MapCentreGeocoder {
        /**
         * Static and mutable: twoWordPickupIsRoutedByItsPosition swaps it and puts it back in a
         * finally block, so the tests after it again see this Oxford Street line.
         */
        static String line = "100 Oxford Street, London W1D 1LL";

        @Implementation
        protected static boolean isPresent() {
            // Reporting a geocoder as present lets the app's lookups reach the two methods below.
            return true;
        }

        /**
         * The coordinates and maxResults are ignored: whatever point is asked about, one UK
         * address with the current line and a fixed position comes back.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address a = new Address(Locale.UK);
            a.setAddressLine(0, line);
            a.setLatitude(51.5160);
            a.setLongitude(-0.1330);
            // Wrapping singletonList in an ArrayList gives callers a list they can modify, which
            // the immutable singleton would refuse.
            return new ArrayList<>(Collections.singletonList(a));
        }

        /** Finds the one recent address the tests look up by name; nothing for any other text. */
        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            List<Address> found = new ArrayList<>();
            // The match is exact and case-sensitive.
            // recentAddressesAreListedOnceAndOneWithoutCoordinatesIsLookedUpByItsName relies on
            // it: its pickup with no coordinates gets latitude 51.5735 only from here.
            if (name.equals("1 Town Square, Basildon, Essex SS14 1DL")) {
                Address a = new Address(Locale.UK);
                a.setAddressLine(0, name);
                a.setLatitude(51.5735);
                a.setLongitude(0.4576);
                found.add(a);
            }
            // Any other name gives an empty list, not null.
            return found;
        }
    }

    /**
     * Set by openBooking, by the tests that launch it themselves, and after a recreate. top() and
     * text() read from whichever activity it holds.
     */
    private MainActivityNew activity;

    @BeforeClass
    public static void standIns() throws Exception {
        // Runs once before the class's tests, not before each one.
        AppHost.startStandIns();
    }

    @Before
    public void passenger() {
        // Granted before every test. The tests that need it withdrawn deny it afterwards, either
        // before the booking screen opens or once the map screen is reached.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The passenger's name, email and mobile go into the stored settings model. The settings
        // are read, changed and written back, so their other fields keep their values.
        SharedPrefrenceHelper prefs = new SharedPrefrenceHelper(AppHost.app());
        SettingsModel settings = prefs.getSettingModel();
        settings.setName("Ann Rider");
        settings.setEmail("ann@example.com");
        settings.setMobile("07700900123");
        prefs.putSettingModel(settings);
    }

    /** Main looper with the clock moving (the picker's search waits 1 s after typing). */
    private static boolean waitFor(BooleanSupplier cond) {
        // The 20 000 ms deadline is on the wall clock, not on the looper's clock.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // idleFor moves the paused main looper's clock by 100 ms and runs what falls due. A
            // delayed post such as the picker's 1 s search wait therefore runs after about ten
            // rounds, and the condition is tested after each one.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (cond.getAsBoolean())
                return true;
            try {
                // The real sleep gives work running on other threads wall time to progress between
                // rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure, just like the timeout.
                return false;
            }
        }
        // Callers wrap this in assertTrue, so a timeout fails the test at the step that waited.
        return false;
    }

    private <T extends Fragment> T top(Class<T> cls) {
        // The list is walked from the end, so the most recently added matching fragment wins.
        // isAdded skips fragments already removed, which is how a null answer tells a test that a
        // screen has closed.
        List<Fragment> list = activity.getSupportFragmentManager().getFragments();
        for (int i = list.size() - 1; i >= 0; i--)
            if (cls.isInstance(list.get(i)) && list.get(i).isAdded())
                return cls.cast(list.get(i));
        return null;
    }

    private String text(int id) {
        // This throws if the view isn't in the current layout, which is why the milage wait in
        // pickerTabsFillTheAddress checks for the view before reading it.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The home screen, then its DONE to the booking screen (HomeFragment2) with the map's pickup. */
    private HomeFragment2 openBooking() {
        activity = AppHost.launch(MainActivityNew.class);
        // The pickup line fills only after the map centre is reverse-geocoded through
        // MapCentreGeocoder. AppHost.describe supplies the failure message if the line never
        // arrives.
        assertTrue(AppHost.describe(activity), waitFor(() -> text(R.id.txtPickupAddress).startsWith("100 Oxford Street")));
        // DONE takes the map's pickup to the booking screen, HomeFragment2.
        activity.findViewById(R.id.donepickup).performClick();
        assertTrue(waitFor(() -> top(HomeFragment2.class) != null));
        return top(HomeFragment2.class);
    }

    /** Opens the picker from a header. */
    private View openPicker(int header) {
        activity.findViewById(header).performClick();
        // A fragment is in the list before it has created its view, so both are awaited before the
        // view is returned.
        assertTrue(waitFor(() -> top(NewBookingDetails.class) != null && top(NewBookingDetails.class).getView() != null));
        return top(NewBookingDetails.class).getView();
    }

    /** Opens the picker from a header, searches and picks the result starting with pick. */
    private void pick(int header, String search, String pick) {
        View picker = openPicker(header);
        ((TextView) picker.findViewById(R.id.txtSearch)).setText(search);
        choose(picker, NewBookingDetails.class, pick);
    }

    /** Waits for a picker's results list and clicks the row starting with pick; the picker closes. */
    private void choose(View picker, Class<? extends Fragment> cls, String pick) {
        final ListView list = (ListView) picker.findViewById(R.id.listViewAddresses);
        // The results arrive asynchronously, so the list is waited on until it has an adapter with
        // at least one row.
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows whose toString is empty are skipped before their field is read as a
            // LocAndField.
            if (list.getAdapter().getItem(i).toString().isEmpty())
                continue;
            String field = ((LocAndField) list.getAdapter().getItem(i)).getField();
            // A prefix match: the row "1 Town Square, Basildon, Essex SS14 1DL" is chosen by "1
            // Town Square".
            if (field.startsWith(pick)) {
                // The row's view is built from the adapter and clicked with i as both position and
                // id, as a tap on that row would.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                // The pick is done only once the picker of the given class has left the fragment
                // list.
                assertTrue(waitFor(() -> top(cls) == null));
                return;
            }
        }
        // No row starting with pick fails the test, naming the text that was looked for.
        throw new AssertionError("no result " + pick);
    }

    /** Booking screen with pickup and drop-off chosen in the picker and the route's fare shown. */
    private HomeFragment2 routeWithFare() {
        HomeFragment2 booking = openBooking();
        pick(R.id.header_addresses_pickup, "Town Square", "1 Town Square");
        // The screen shows only the address's first part, upper-cased. The pickup stored as "1
        // Town Square, Basildon, Essex SS14 1DL" reads "1 TOWN SQUARE".
        assertEquals("1 TOWN SQUARE", text(R.id.txtPickupAddress));
        pick(R.id.header_addresses_dropoff, "Whitmore Way", "5 Whitmore Way");
        assertEquals("5 WHITMORE WAY", text(R.id.txtFinalDestination));
        assertTrue(waitFor(() -> text(R.id.fare_txt).startsWith("Fares: \u00A3 ")));
        return booking;
    }

    private static AlertDialog alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Gives null until the latest dialog is a showing AlertDialog, so waitFor(() -> alert() !=
        // null) waits for one to open.
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    private BookingDetailsModel stored(String ref) {
        // Looks the reference up in the app's active bookings and gives null while it isn't
        // stored.
        for (BookingDetailsModel b : new DatabaseOperations(new DatabaseHelper(AppHost.app())).getActiveBookings())
            if (ref.equals(b.getRefrenceNo()))
                return b;
        return null;
    }

    @Test
    public void quoteAndBookFromTheBookingScreen() {
        routeWithFare();
        // The two-stop fare is kept so the wait below can tell that adding a via point brought a
        // new quote.
        String direct = text(R.id.fare_txt);
        pick(R.id.btnVia, "Broadmayne", "42 Broadmayne");
        assertTrue(waitFor(() -> text(R.id.fare_txt).startsWith("Fares: \u00A3 ") && !text(R.id.fare_txt).equals(direct)));
        assertTrue(text(R.id.milageText), text(R.id.milageText).matches("Your journey is [0-9.]+ miles."));
        // The last fare request sent to dispatch carries the journey as JSON in its
        // bookingInformation parameter, so the via address must appear there.
        String quoted = AppHost.dispatch.lastCall("GetAllFaresFromDispatch").get("bookingInformation");
        assertTrue(quoted, quoted.contains("\"Viaaddress\":\"42 Broadmayne, Basildon, Essex SS14 1EJ\""));
        String fare = text(R.id.fare_txt);
        // The booking count is taken before booking, so the wait below sees the new booking
        // arrive.
        int before = AppHost.dispatch.bookings().size();
        activity.findViewById(R.id.imgGetQuote).performClick();
        assertTrue(waitFor(() -> alert() != null));
        // The first alert is the driver-note dialog. Its positive button sends the booking.
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // driver note: Done
        assertTrue(waitFor(() -> AppHost.dispatch.bookings().size() > before));
        assertTrue(waitFor(() -> top(BookingsActivity.class) != null));

        // reduce((a, b) -> b) keeps the last value in the bookings map's iteration order, which
        // the test treats as the booking just made.
        Map<String, String> sent = AppHost.dispatch.bookings().values().stream().reduce((a, b) -> b).get();
        assertEquals("1 Town Square, Basildon, Essex SS14 1DL", sent.get("fromAddress"));
        assertEquals("5 Whitmore Way, Basildon, Essex SS14 2NN", sent.get("toAddress"));
        assertEquals("42 Broadmayne, Basildon, Essex SS14 1EJ", sent.get("viaAddress"));
        // The app stores the booking under the same reference it sent to dispatch as RefNo.
        BookingDetailsModel booking = stored(sent.get("RefNo"));
        assertNotNull(booking);
        assertEquals(Collections.singletonList("42 Broadmayne, Basildon, Essex SS14 1EJ"), booking.getViaPoints());
        assertEquals("Waiting", booking.getStatus());
        // The fare that was shown must equal the stored one-way fare behind the same "Fares: £ "
        // prefix.
        assertEquals(fare, "Fares: \u00A3 " + booking.getOneWayFare());
    }

    @Test
    public void payByCardThroughPayPalThenBook() throws Exception {
        routeWithFare();
        // Choosing card payment makes the quote button start the PayPal PaymentActivity instead of
        // booking straight away.
        activity.findViewById(R.id.cardLyt).performClick();
        activity.findViewById(R.id.imgGetQuote).performClick();
        // Robolectric records the started activity without running it, so the test reads the
        // PayPalPayment from the intent and answers for it.
        org.robolectric.shadows.ShadowActivity.IntentForResult paypal = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PaymentActivity.class.getName(), paypal.intent.getComponent().getClassName());
        PayPalPayment payment = paypal.intent.getParcelableExtra(PaymentActivity.EXTRA_PAYMENT);
        // The payment amount, put behind the fare prefix, must reproduce the fare line exactly.
        assertEquals(text(R.id.fare_txt), "Fares: \u00A3 " + payment.toJSONObject().getString("amount"));

        // the payment SDK's answer, as its activity would give it
        java.lang.reflect.Constructor<ProofOfPayment> proof = ProofOfPayment.class.getDeclaredConstructor(String.class, String.class, String.class, String.class, String.class);
        // Neither SDK class offers a public constructor for these values, so reflection with
        // setAccessible builds them.
        java.lang.reflect.Constructor<PaymentConfirmation> confirmation = PaymentConfirmation.class.getDeclaredConstructor(String.class, PayPalPayment.class, ProofOfPayment.class);
        proof.setAccessible(true);
        confirmation.setAccessible(true);
        PaymentConfirmation confirm = confirmation.newInstance("sandbox", payment, proof.newInstance("approved", "PAY-1", "2026-12-13", "sale", "TX-1"));
        int before = AppHost.dispatch.bookings().size();
        // The confirmation is delivered with RESULT_OK to the activity's result handling, which
        // books the journey.
        shadowOf(activity).receiveResult(paypal.intent, android.app.Activity.RESULT_OK,
                new android.content.Intent().putExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION, confirm));

        assertTrue(waitFor(() -> AppHost.dispatch.bookings().size() > before));
        String ref = AppHost.dispatch.bookings().values().stream().reduce((a, b) -> b).get().get("RefNo");
        assertTrue(waitFor(() -> stored(ref) != null));
        // A card booking is stored with payment type "credit card" and PayPal's payment id
        // ("PAY-1" here) as its transaction id.
        assertEquals("credit card", stored(ref).getPaymentType());
        assertEquals(confirm.getProofOfPayment().getPaymentId(), stored(ref).getTransactionId());
    }

    @Test
    public void anyVehicleFaresReviewAndBook() {
        routeWithFare();
        String routeFare = text(R.id.fare_txt);
        // pickasap opens the AllVehicleFares list, which is quoted separately from the route's own
        // fare.
        activity.findViewById(R.id.pickasap).performClick();
        assertTrue(waitFor(() -> top(AllVehicleFares.class) != null && top(AllVehicleFares.class).getView() != null));
        assertEquals(routeFare, text(R.id.fare_txt)); // the list's quote leaves the route's own fare
        ListView fares = (ListView) top(AllVehicleFares.class).getView().findViewById(R.id.listAvailableVehicle);
        // Row 1 is used below, so the list needs at least two vehicles.
        assertTrue(fares.getAdapter().getCount() > 1);
        // getView builds row 1 outside the ListView. Its click listeners still act, so clicking
        // mainContainer opens ReviewBooking for that vehicle.
        View row = fares.getAdapter().getView(1, null, fares);
        String car = ((TextView) row.findViewById(R.id.txtCarName)).getText().toString();
        row.findViewById(R.id.mainContainer).performClick();

        assertTrue(waitFor(() -> top(ReviewBooking.class) != null && top(ReviewBooking.class).getView() != null));
        View review = top(ReviewBooking.class).getView();
        assertEquals(car, ((TextView) review.findViewById(R.id.txtReviewVehicle)).getText().toString());

        // Pay by account: PaymentType asks to manage (verify) the account first.
        review.findViewById(R.id.txtReviewPayment).performClick();
        assertTrue(waitFor(() -> top(PaymentType.class) != null && top(PaymentType.class).getView() != null));
        View payment = top(PaymentType.class).getView();
        payment.findViewById(R.id.layAccount).performClick();
        // Account payment is refused with this toast until an account has been managed.
        assertEquals("Please Manage Account First", AppHost.latestToast());
        payment.findViewById(R.id.btnManage).performClick();
        assertTrue(waitFor(() -> top(ManageAccount.class) != null && top(ManageAccount.class).getView() != null));
        View manage = top(ManageAccount.class).getView();
        ((TextView) manage.findViewById(R.id.manageAccountNo)).setText("ACC100");
        ((TextView) manage.findViewById(R.id.manageAccountLogin)).setText("manager");
        ((TextView) manage.findViewById(R.id.manageAccountPassword)).setText("secret1");
        // Verifying closes ManageAccount and leaves PaymentType open.
        manage.findViewById(R.id.manageAccountVerify).performClick();
        assertTrue(waitFor(() -> top(ManageAccount.class) == null));
        // With the account verified, the same click is now accepted and PaymentType closes.
        payment.findViewById(R.id.layAccount).performClick();
        assertTrue(waitFor(() -> top(PaymentType.class) == null));
        assertEquals("Account", ((TextView) review.findViewById(R.id.txtReviewPayment)).getText().toString());

        review.findViewById(R.id.btnReviewBook).performClick();
        assertTrue(waitFor(() -> top(BookingConfirmed.class) != null && top(BookingConfirmed.class).getView() != null));

        String ref = ((TextView) top(BookingConfirmed.class).getView().findViewById(R.id.txtReference)).getText().toString();
        // The dispatch booking and the stored one both carry the vehicle from row 1. The account
        // id comes from dispatch's answer to the verification.
        assertEquals(car, AppHost.dispatch.booking(ref).get("vehicleName"));
        assertEquals("Account", AppHost.dispatch.booking(ref).get("accountType"));
        assertEquals("501", AppHost.dispatch.booking(ref).get("accountId"));
        assertEquals(car, stored(ref).getCar());
        // Once the booking is confirmed, the fares list and the review are both gone, leaving
        // BookingConfirmed on top.
        assertTrue(top(AllVehicleFares.class) == null && top(ReviewBooking.class) == null);
        top(BookingConfirmed.class).getView().findViewById(R.id.backtoBookings).performClick();
        assertTrue(waitFor(() -> top(BookingsActivity.class) != null && top(BookingConfirmed.class) == null));
    }

    @Test
    public void noFaresAsksToTryAgainThenTheClearButtonsEmptyTheRoute() {
        openBooking();
        pick(R.id.header_addresses_pickup, "Town Square", "1 Town Square");
        // failNext makes only the next GetAllFaresFromDispatch call fail with this message. It is
        // the quote triggered by the drop-off pick.
        AppHost.dispatch.failNext("GetAllFaresFromDispatch", "No fares for this journey");
        pick(R.id.header_addresses_dropoff, "Whitmore Way", "5 Whitmore Way");
        assertTrue(waitFor(() -> AppHost.dialogTexts().contains("Error in fetching fares!")));
        // Only one call was set to fail, so the retry gets a fare.
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Try Again
        assertTrue(waitFor(() -> text(R.id.fare_txt).startsWith("Fares: \u00A3 ")));

        activity.findViewById(R.id.btnCancelFinalDestination).performClick();
        // Clearing the drop-off empties its line and turns the map button's label back to the
        // drop-off prompt.
        assertEquals("", text(R.id.txtFinalDestination));
        assertEquals("SET DROPOFF LOCATION", text(R.id.pickLocation));
        activity.findViewById(R.id.btnCancelPickup).performClick();
        // Clearing the pickup then turns the label to the pickup prompt.
        assertEquals("SET PICKUP LOCATION", text(R.id.pickLocation));
    }

    @Test
    public void failedBookingAsksAnotherTime() {
        routeWithFare();
        // Dispatch refuses the next ConfirmedBooking with this message, and the app shows the
        // message in a dialog.
        AppHost.dispatch.failNext("ConfirmedBooking", "Pickup time is in the past. Please choose a later date and time");
        int before = AppHost.dispatch.bookings().size();
        activity.findViewById(R.id.imgGetQuote).performClick();
        assertTrue(waitFor(() -> alert() != null));
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // driver note: Done
        assertTrue(waitFor(() -> AppHost.dialogTexts().contains("Pickup time is in the past. Please choose a later date and time")));
        // The refused booking must not be recorded by dispatch.
        assertEquals(before, AppHost.dispatch.bookings().size());

        alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // Pick Date & Time
        // The date and time screen is found by searching the fragment list for a PickupDateTime
        // that has a view.
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof base.miscactivities.PickupDateTime && f.getView() != null)));
        base.miscactivities.PickupDateTime picker = activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof base.miscactivities.PickupDateTime).map(f -> (base.miscactivities.PickupDateTime) f).findFirst().get();
        // Done on the date and time screen sends the booking again, and this time it is accepted.
        picker.getView().findViewById(R.id.pickupDateTimeDone).performClick();
        assertTrue(waitFor(() -> AppHost.dispatch.bookings().size() > before));
        assertTrue(waitFor(() -> top(BookingsActivity.class) != null));
    }

    /** The app's start: the splash syncs with the dispatch service (base position) and loads the airports. */
    private static void startApp() {
        // setup runs the splash's whole start-up, which stores the data the picker's tabs list.
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Fails unless the splash starts its next activity within 60 000 ms.
        assertNotNull(AppHost.nextStarted(60000));
    }

    /** Opens the picker from a header, chooses a tab and picks its row starting with pick. */
    private void tab(int header, int tab, String pick) {
        View picker = openPicker(header);
        // The tab is clicked before choose waits, so the rows it waits for are that tab's rows.
        picker.findViewById(tab).performClick();
        choose(picker, NewBookingDetails.class, pick);
    }

    /** The address a booking-screen line holds (its tag). */
    private String chosen(int id) {
        // The booking screen's text shows a short upper-cased form. The AddressModel kept as the
        // view's tag holds the full first address line.
        return ((AddressModel) activity.findViewById(id).getTag()).address.getAddressLine(0);
    }

    @Test
    public void pickerTabsFillTheAddress() {
        // startApp runs the splash first, so the airports, stations and stores the tabs list are
        // in place.
        startApp();
        openBooking();
        tab(R.id.header_addresses_dropoff, R.id.airportLyt, "Stansted Airport");
        assertEquals("Stansted Airport, Bassingbourn Road, Stansted CM24 1QW", chosen(R.id.txtFinalDestination));
        // Google places what the app offers: the route from the map's pickup to the airport is found.
        assertTrue(waitFor(() -> activity.findViewById(R.id.milageText) != null
                && text(R.id.milageText).matches("Your journey is [0-9.]+ miles.")));
        tab(R.id.header_addresses_dropoff, R.id.stationLyt, "Basildon Station");
        assertEquals("Basildon Station, Station Approach, Basildon SS14 1AA", chosen(R.id.txtFinalDestination));
        tab(R.id.header_addresses_dropoff, R.id.storeLyt, "Tesco Extra");
        assertEquals("Tesco Extra, Mayflower Retail Park, Basildon SS14 3AA", chosen(R.id.txtFinalDestination));
        DatabaseOperations db = new DatabaseOperations(new DatabaseHelper(AppHost.app()));
        assertTrue(db.getStations().size() > 1 && db.getStores().size() > 1); // stored from GetPlacesData
        tab(R.id.header_addresses_pickup, R.id.recentLyt, "1 Town Square"); // the nearest to the start's base position
        // The recent row's address line is just "1 Town Square", unlike the full lines the search
        // rows carry.
        assertEquals("1 Town Square", chosen(R.id.txtPickupAddress));
    }

    @Test
    public void homeBySearchWorkOnTheMapThenPickHome() {
        openBooking();
        View picker = openPicker(R.id.header_addresses_dropoff);
        // Home through NewHomeSelect's search.
        picker.findViewById(R.id.addHome).performClick();
        assertTrue(waitFor(() -> top(NewHomeSelect.class) != null && top(NewHomeSelect.class).getView() != null));
        View home = top(NewHomeSelect.class).getView();
        ((TextView) home.findViewById(R.id.txtSearch)).setText("Whitmore Way");
        choose(home, NewHomeSelect.class, "5 Whitmore Way");
        // The home line shows the whole chosen address upper-cased, not only its first part.
        assertEquals("5 WHITMORE WAY, BASILDON, ESSEX SS14 2NN", ((TextView) picker.findViewById(R.id.hometxt)).getText().toString());

        // Work on the map: NewHomeSelect opens HomeSelection, whose answer comes back to it.
        picker.findViewById(R.id.addWork).performClick();
        assertTrue(waitFor(() -> top(NewHomeSelect.class) != null && top(NewHomeSelect.class).getView() != null));
        top(NewHomeSelect.class).getView().findViewById(R.id.setMap).performClick();
        // The map screen's intent is captured rather than run, so the test builds HomeSelection
        // from it and hands its result back below.
        ShadowActivity.IntentForResult map = shadowOf(activity).getNextStartedActivityForResult();
        Settings.Secure.putInt(AppHost.app().getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY); // the map looks addresses up unless GPS only
        // The location mode is set before the activity is built because the comment above makes
        // the address lookup depend on it.
        HomeSelection selection = Robolectric.buildActivity(HomeSelection.class, map.intent).setup().get();
        assertTrue(AppHost.describe(selection), waitFor(() -> ((TextView) selection.findViewById(R.id.txtPickupAddress)).getText().toString().startsWith("100 Oxford Street")));
        // DONE sets HomeSelection's result, which is passed to the main activity through
        // receiveResult with the captured intent.
        selection.findViewById(R.id.donepickup).performClick();
        shadowOf(activity).receiveResult(map.intent, shadowOf(selection).getResultCode(), shadowOf(selection).getResultIntent());
        assertTrue(waitFor(() -> top(NewHomeSelect.class) == null));
        assertEquals("100 OXFORD STREET, LONDON W1D 1LL", ((TextView) picker.findViewById(R.id.worktxt)).getText().toString());
        // The work address is stored in shared preferences under NewBookingDetails.KEY_OFFICE,
        // with the first line in its original case.
        assertEquals("100 Oxford Street, London W1D 1LL",
                new SharedPrefrenceHelper(AppHost.app()).getAddressModel(NewBookingDetails.KEY_OFFICE).address.getAddressLine(0));

        // A favourite row passes no home/work type: it stays the work address it was opened for.
        new DatabaseOperations(new DatabaseHelper(AppHost.app())).insertFavAdress("1 Town Square, Basildon, Essex SS14 1DL", "", "51.5735", "0.4576");
        picker.findViewById(R.id.delwork).performClick();
        // Deleting work asks for confirmation. Its confirm button is clicked in the latest dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.sweet_confirm_button).performClick(); // Yes, delete it
        picker.findViewById(R.id.addWork).performClick();
        assertTrue(waitFor(() -> top(NewHomeSelect.class) != null && top(NewHomeSelect.class).getView() != null));
        View work = top(NewHomeSelect.class).getView();
        work.findViewById(R.id.recentLyt).performClick(); // favourites
        ListView favourites = (ListView) work.findViewById(R.id.listViewAddresses);
        // Row 0 is the favourite just inserted.
        favourites.performItemClick(favourites.getAdapter().getView(0, null, favourites), 0, 0);
        assertTrue(waitFor(() -> top(NewHomeSelect.class) == null));
        assertEquals("1 TOWN SQUARE, BASILDON, ESSEX SS14 1DL", ((TextView) picker.findViewById(R.id.worktxt)).getText().toString());
        // Replacing the work address leaves the home address as it was.
        assertEquals("5 WHITMORE WAY, BASILDON, ESSEX SS14 2NN", ((TextView) picker.findViewById(R.id.hometxt)).getText().toString());

        picker.findViewById(R.id.homelyt2).performClick();
        assertTrue(waitFor(() -> top(NewBookingDetails.class) == null));
        // Tapping the home entry puts the full stored home line into the drop-off.
        assertEquals("5 Whitmore Way, Basildon, Essex SS14 2NN", chosen(R.id.txtFinalDestination));
    }

    @Test
    public void searchOfUnderThreeLettersIsRefused() {
        openBooking();
        activity.findViewById(R.id.header_addresses_dropoff).performClick();
        assertTrue(waitFor(() -> top(NewBookingDetails.class) != null && top(NewBookingDetails.class).getView() != null));
        View picker = top(NewBookingDetails.class).getView();
        // The dispatch call count is taken before the two-letter search so it can be checked
        // unchanged at the end.
        int calls = AppHost.dispatch.calls().size();
        ((TextView) picker.findViewById(R.id.txtSearch)).setText("Wh");
        picker.findViewById(R.id.addressSearchButn).performClick();
        assertEquals("Please enter minimum 3 letters", AppHost.latestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // past the search's 1 s wait
        // A refused search must not send any dispatch call, not even after the delay.
        assertEquals(calls, AppHost.dispatch.calls().size());
    }

    @Test
    public void savedVehicleQuotesAsapAndADecimalCommaLocalePaysByCard() throws Exception {
        // The stored settings hold a vehicle type (SettingsModel has no setter for it).
        android.content.SharedPreferences prefs = AppHost.app().getSharedPreferences("kingscars_data", 0);
        // The stored settings JSON is edited as text: the empty vehicleType becomes "Saloon". The
        // assert below shows the replacement took.
        prefs.edit().putString("settings_model", prefs.getString("settings_model", "")
                .replace("\"vehicleType\":\"\"", "\"vehicleType\":\"Saloon\"")).commit();
        assertEquals("Saloon", new SharedPrefrenceHelper(AppHost.app()).getSettingModel().getVehicleType());
        // The default locale is saved so the finally block can restore it for later tests.
        Locale locale = Locale.getDefault();
        // Germany's locale writes decimals with a comma, which the card payment's amount must
        // still match.
        Locale.setDefault(Locale.GERMANY);
        try {
            routeWithFare();
            activity.findViewById(R.id.pickasap).performClick();
            // With a vehicle type saved, pickasap re-quotes the route right away instead of
            // opening the fares list, so the fare line shows this text first.
            assertEquals("Getting Fares...", text(R.id.fare_txt));
            assertTrue(waitFor(() -> text(R.id.fare_txt).startsWith("Fares: \u00A3 ")));
            activity.findViewById(R.id.cardLyt).performClick();
            activity.findViewById(R.id.imgGetQuote).performClick();
            PayPalPayment payment = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(PaymentActivity.EXTRA_PAYMENT);
            // Even under the comma locale, the amount sent to PayPal must read exactly as the fare
            // line does.
            assertEquals(text(R.id.fare_txt), "Fares: \u00A3 " + payment.toJSONObject().getString("amount"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    /**
     * Set by openWorkMap for the tests that then check the picker's work line and hand back the
     * map's result.
     */
    private View workPicker;
    private ShadowActivity.IntentForResult workMap;

    /** The picker's work entry on the map: NewHomeSelect opens HomeSelection, in the given location mode. */
    private HomeSelection openWorkMap(int locationMode, boolean locationPermission) {
        openBooking();
        // Location permission is still granted here, so the booking screen opens with it. It is
        // withdrawn only once the map screen is reached.
        workPicker = openPicker(R.id.header_addresses_dropoff);
        workPicker.findViewById(R.id.addWork).performClick();
        assertTrue(waitFor(() -> top(NewHomeSelect.class) != null && top(NewHomeSelect.class).getView() != null));
        top(NewHomeSelect.class).getView().findViewById(R.id.setMap).performClick();
        workMap = shadowOf(activity).getNextStartedActivityForResult();
        // The location mode is set before HomeSelection is built, because its address lookup
        // depends on it.
        Settings.Secure.putInt(AppHost.app().getContentResolver(), Settings.Secure.LOCATION_MODE, locationMode);
        if (!locationPermission)
            shadowOf(AppHost.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION); // withdrawn in the phone's settings
        return Robolectric.buildActivity(HomeSelection.class, workMap.intent).setup().get();
    }

    /** The map's pencil: types a new first line for the pickup and confirms it. */
    private static void editPickup(HomeSelection selection, String line) {
        selection.findViewById(R.id.editpickup).performClick();
        // The pencil's edit dialog is the latest dialog. Its input takes the new first line.
        Dialog edit = ShadowDialog.getLatestDialog();
        ((TextView) edit.findViewById(R.id.sweet_input)).setText(line);
        edit.findViewById(R.id.sweet_confirm_button).performClick();
    }

    /** The map as the library has it: turning my-location on without a location permission throws. */
    @Implements(GoogleMap.class)
    public static class PermissionCheckingMap {
        @Implementation
        protected void setMyLocationEnabled(boolean enabled) {
            // Throws only when enabling while neither fine nor coarse location is granted. Turning
            // the layer off never throws.
            if (enabled && AppHost.app().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && AppHost.app().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
    }

    @Test
    public void twoWordPickupIsRoutedByItsPosition() {
        // A two-part line: the booking screen shows only "Basildon", a short pickup the route must
        // reach by its position.
        MapCentreGeocoder.line = "Basildon, UK";
        try {
            activity = AppHost.launch(MainActivityNew.class);
            assertTrue(waitFor(() -> text(R.id.txtPickupAddress).equals("Basildon")));
            activity.findViewById(R.id.donepickup).performClick();
            assertTrue(waitFor(() -> top(HomeFragment2.class) != null));
            pick(R.id.header_addresses_dropoff, "Whitmore Way", "5 Whitmore Way");
            // A fare arriving shows the route was found from the pickup's position.
            assertTrue(waitFor(() -> text(R.id.fare_txt).startsWith("Fares: \u00A3 ")));
        } finally {
            // Restored in finally so the other tests see the usual line even if this one fails.
            MapCentreGeocoder.line = "100 Oxford Street, London W1D 1LL";
        }
    }

    @Test
    public void withoutLocationPermissionTheMapLeavesMyLocationOff() {
        // Denied before the booking screen opens, so the map is set up without permission.
        shadowOf(AppHost.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        HomeFragment2 booking = openBooking();
        com.google.android.gms.maps.GoogleMap[] map = new com.google.android.gms.maps.GoogleMap[1];
        booking.frag.getMapAsync(m -> map[0] = m);
        // A drawn marker shows the map is ready before its my-location state is read.
        assertTrue(waitFor(() -> map[0] != null && !map[0].getMarkers().isEmpty())); // the pickup is drawn
        assertTrue(!map[0].isMyLocationEnabled());
    }

    @Test
    @Config(shadows = PermissionCheckingMap.class, instrumentedPackages = "com.google.android.gms.maps")
    public void workMapWithoutLocationPermissionFindsTheAddressAndReturnsItAsEdited() {
        HomeSelection selection = openWorkMap(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY, false);
        TextView pickup = (TextView) selection.findViewById(R.id.txtPickupAddress);
        // Even without permission, the address is found for the map centre in high-accuracy mode.
        assertTrue(AppHost.describe(selection), waitFor(() -> pickup.getText().toString().startsWith("100 Oxford Street")));
        editPickup(selection, "Gate 4");
        selection.findViewById(R.id.donepickup).performClick();
        // HomeSelection's result is handed back to the main activity, standing in for the system's
        // reply.
        shadowOf(activity).receiveResult(workMap.intent, shadowOf(selection).getResultCode(), shadowOf(selection).getResultIntent());
        assertTrue(waitFor(() -> top(NewHomeSelect.class) == null));
        // The edit replaces only the first part. "100 Oxford Street, London W1D 1LL" with "Gate 4"
        // becomes "Gate 4, London W1D 1LL", shown upper-cased.
        assertEquals("GATE 4, LONDON W1D 1LL", ((TextView) workPicker.findViewById(R.id.worktxt)).getText().toString());
    }

    @Test
    public void workMapWithNoAddressFoundKeepsTheScreenOnEditAndDone() {
        HomeSelection selection = openWorkMap(Settings.Secure.LOCATION_MODE_SENSORS_ONLY, true); // GPS only: no lookup
        // With no lookup, the sub line reports that no address was found.
        assertEquals("Unable find address.", ((TextView) selection.findViewById(R.id.subtxtPickupAddress)).getText().toString());
        editPickup(selection, "Gate 4");
        selection.findViewById(R.id.donepickup).performClick();
        // DONE is refused when no address was found, even after an edit, so the screen stays open.
        assertFalse(selection.isFinishing());
    }

    @Test
    public void anyVehicleRowShowsItsOwnChoiceBookNowBooksAndTheConfirmationOutlivesARotation() {
        routeWithFare();
        activity.findViewById(R.id.pickasap).performClick();
        assertTrue(waitFor(() -> top(AllVehicleFares.class) != null && top(AllVehicleFares.class).getView() != null));
        ListView fares = (ListView) top(AllVehicleFares.class).getView().findViewById(R.id.listAvailableVehicle);
        View row = fares.getAdapter().getView(0, null, fares);
        // Return is chosen on row 0 only.
        row.findViewById(R.id.rdoReturn).performClick();
        row = fares.getAdapter().getView(1, row, fares); // scrolled: the row is reused for the next vehicle
        // The reused view must show row 1's own choice, one way, not the return chosen on row 0.
        assertTrue(((RadioButton) row.findViewById(R.id.rdoOneWay)).isChecked());
        assertFalse(((RadioButton) row.findViewById(R.id.rdoReturn)).isChecked());
        String car = ((TextView) row.findViewById(R.id.txtCarName)).getText().toString();
        row.findViewById(R.id.btnBookNow).performClick();
        assertTrue(waitFor(() -> top(ReviewBooking.class) != null && top(ReviewBooking.class).getView() != null));
        View review = top(ReviewBooking.class).getView();
        assertEquals(car, ((TextView) review.findViewById(R.id.txtReviewVehicle)).getText().toString());
        // Booking row 1 reviews a one-way fare.
        assertFalse(((TextView) review.findViewById(R.id.txtReviewFare)).getText().toString().contains("(return)"));

        review.findViewById(R.id.btnReviewBook).performClick();
        assertTrue(waitFor(() -> top(BookingConfirmed.class) != null && top(BookingConfirmed.class).getView() != null));
        String ref = ((TextView) top(BookingConfirmed.class).getView().findViewById(R.id.txtReference)).getText().toString();
        MainActivityNew before = activity;
        activity.recreate(); // a rotation: the state is saved, the activity destroyed and made again
        // The new activity instance becomes CommonVariables.AppMainActivity, so the wait ends once
        // that field has changed.
        assertTrue(waitFor(() -> CommonVariables.AppMainActivity != before));
        // top() and text() must read the new activity from here on.
        activity = CommonVariables.AppMainActivity;
        assertTrue(waitFor(() -> top(BookingConfirmed.class) != null && top(BookingConfirmed.class).getView() != null));
        // The recreated activity must show the same booking reference as before.
        assertEquals(ref, ((TextView) top(BookingConfirmed.class).getView().findViewById(R.id.txtReference)).getText().toString());
    }

    /** A past booking in the app's store. */
    private static void pastBooking(String ref, String from, String pickupLat, String to, String dropLat) {
        // The string "null" as H1's pickupLat gives that pickup no position, which the
        // recent-address test then looks up by name.
        new DatabaseOperations(new DatabaseHelper(AppHost.app())).insertBooking(ref, "01/02/2026", "10:00", "", "", "1",
                "", "", "", "", from, to, "Ann Rider", "07700900123", "", "Saloon", "cash", "Completed", "12.50", "0.00",
                "Address", "Address", dropLat, dropLat, pickupLat, pickupLat, new ArrayList<>(), "", "1", "0", "0");
    }

    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.add(((LocAndField) list.getAdapter().getItem(i)).getField());
        return out;
    }

    @Test
    public void recentAddressesAreListedOnceAndOneWithoutCoordinatesIsLookedUpByItsName() {
        String square = "1 Town Square, Basildon, Essex SS14 1DL", way = "5 Whitmore Way, Basildon, Essex SS14 2NN",
                hill = "27 Clay Hill Road, Vange, Basildon SS16 4AB";
        // Whitmore Way is H1's drop-off and H2's pickup, yet the list must show it once.
        pastBooking("H1", square, "null", way, "51.5790");
        pastBooking("H2", way, "51.5790", hill, "51.5530");
        openBooking();
        View picker = openPicker(R.id.header_addresses_dropoff);
        picker.findViewById(R.id.addHome).performClick();
        assertTrue(waitFor(() -> top(NewHomeSelect.class) != null && top(NewHomeSelect.class).getView() != null));
        ListView recent = (ListView) top(NewHomeSelect.class).getView().findViewById(R.id.recentNearList);
        // Three distinct addresses from four booking ends, in this order.
        assertEquals(Arrays.asList(way, hill, square), rows(recent));
        // Row 2 is Town Square, the address with no stored coordinates.
        recent.performItemClick(recent.getAdapter().getView(2, null, recent), 2, 2);
        assertTrue(waitFor(() -> top(NewHomeSelect.class) == null));
        assertEquals(square.toUpperCase(), ((TextView) picker.findViewById(R.id.hometxt)).getText().toString());
        // 51.5735 can only have come from MapCentreGeocoder.getFromLocationName, so this shows the
        // address was looked up by its name.
        assertEquals(51.5735, new SharedPrefrenceHelper(AppHost.app()).getAddressModel(NewBookingDetails.KEY_HOME).address.getLatitude(), 1e-6);

        ListView pickerRecent = (ListView) picker.findViewById(R.id.recentNearList);
        // The picker's own recent list shows the same three addresses, in the same order.
        assertEquals(Arrays.asList(way, hill, square), rows(pickerRecent));
        pickerRecent.performItemClick(pickerRecent.getAdapter().getView(2, null, pickerRecent), 2, 2);
        assertTrue(waitFor(() -> top(NewBookingDetails.class) == null));
        // Picking it in the picker also fills the drop-off tag with the looked-up latitude.
        assertEquals(51.5735, ((AddressModel) activity.findViewById(R.id.txtFinalDestination).getTag()).address.getLatitude(), 1e-6);
    }

    @Test
    public void homeSelectSearchesTheFavourites() {
        DatabaseOperations db = new DatabaseOperations(new DatabaseHelper(AppHost.app()));
        db.insertFavAdress("1 Town Square, Basildon, Essex SS14 1DL", "", "51.5735", "0.4576");
        db.insertFavAdress("5 Whitmore Way, Basildon, Essex SS14 2NN", "", "51.5790", "0.4400");
        openBooking();
        View picker = openPicker(R.id.header_addresses_dropoff);
        picker.findViewById(R.id.addHome).performClick();
        assertTrue(waitFor(() -> top(NewHomeSelect.class) != null && top(NewHomeSelect.class).getView() != null));
        View home = top(NewHomeSelect.class).getView();
        // The favourites tab switches the search to the stored favourites.
        home.findViewById(R.id.recentLyt).performClick(); // favourites
        ((TextView) home.findViewById(R.id.txtSearch)).setText("Whitmore");
        ListView list = (ListView) home.findViewById(R.id.listViewAddresses);
        // Only one of the two favourites contains "Whitmore".
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 1));
        choose(home, NewHomeSelect.class, "5 Whitmore Way");
        assertEquals("5 WHITMORE WAY, BASILDON, ESSEX SS14 2NN", ((TextView) picker.findViewById(R.id.hometxt)).getText().toString());
    }

    @Test
    public void nearbySearchFiltersTheWholeNearbyList() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5887);
        here.setLongitude(0.4449);
        // The location service's last GPS fix is set so the nearby tab has a position to search
        // from.
        shadowOf((LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        openBooking();
        View picker = openPicker(R.id.header_addresses_dropoff);
        picker.findViewById(R.id.recentLyt).performClick(); // nearby
        ListView list = (ListView) picker.findViewById(R.id.listViewAddresses);
        // The wait lasts until the nearby list has loaded a known row.
        assertTrue(waitFor(() -> list.getAdapter() != null && rows(list).contains("Crays Hill Primary School")));
        TextView search = (TextView) picker.findViewById(R.id.txtSearch);
        search.setText("Surgery");
        // The filter runs over the whole nearby list, leaving the one matching row.
        assertTrue(waitFor(() -> rows(list).equals(Collections.singletonList("Ramsden Road Surgery"))));
        search.setText("School");
        assertTrue(waitFor(() -> rows(list).equals(Collections.singletonList("Crays Hill Primary School"))));
    }

    @Test
    public void closingAPickerDropsItsPendingSearch() {
        openBooking();
        View picker = openPicker(R.id.header_addresses_dropoff);
        picker.findViewById(R.id.addHome).performClick();
        assertTrue(waitFor(() -> top(NewHomeSelect.class) != null && top(NewHomeSelect.class).getView() != null));
        // The dispatch calls seen so far, compared at the end.
        List<String> calls = AppHost.dispatch.calls();
        ((TextView) top(NewHomeSelect.class).getView().findViewById(R.id.txtSearch)).setText("Whitmore Way");
        activity.onBackPressed(); // the device's back key within the search's 1 s wait
        assertTrue(waitFor(() -> top(NewHomeSelect.class) == null));
        ((TextView) picker.findViewById(R.id.txtSearch)).setText("Whitmore Way");
        activity.onBackPressed();
        assertTrue(waitFor(() -> top(NewBookingDetails.class) == null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // past the searches' 1 s wait
        assertFalse(AppHost.idleUntil(() -> !AppHost.dispatch.calls().equals(calls), 3000)); // neither is sent
    }
}
