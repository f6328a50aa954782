/*
 * Robolectric tests for the bookings list inside MainActivityNew, run against the dispatch service
 * AppHost starts. Each test first makes a booking with book(): it is confirmed at the service over
 * SOAP at 18.50 and stored in the local database at 15.0 with a chosen status, so the two sides
 * start out different. open() launches MainActivityNew with the bookingfrag extra, and row()
 * builds list rows straight from the adapter. The tests drive refresh, cancel, rebook, track,
 * details and rating, advancing the main Looper by hand or polling with AppHost.idleUntil. They
 * then compare the screen, the local database, notifications and what the service recorded.
 */
package base.mainactivities;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import base.AppHost;
import base.CommonVariables;
import base.databaseoperations.DatabaseHelper;
import base.databaseoperations.DatabaseOperations;
import base.miscactivities.JobDetails;
import base.miscactivities.JobTracking;
import base.miscutilities.AddressModel;
import base.miscutilities.BookingDetailsModel;
import base.miscutilities.NotifyStatus_Service;
import base.miscutilities.SettingsModel;
import base.miscutilities.SharedPrefrenceHelper;
import base.newui.HomeFragment;

import com.eurosofttech.kingscars.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.support.parser.SoapHelper;
import com.willy.ratingbar.ScaleRatingBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.serialization.PropertyInfo;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import standin.DispatchService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The bookings screen against the dispatch stand-in: list, 5 s refresh, status, cancel, rebook, track, details, rating. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS for the Google stand-in
public class BookingsActivityTest {

    /**
     * Pickup and destination used by book(); the rebook, details and rating tests compare screen
     * or review text against these exact strings.
     */
    private static final String FROM = "1 Town Square, Basildon, Essex SS14 1DL";
    private static final String TO = "3 High Street, Billericay, Essex CM12 9BQ";

    private DispatchService dispatch;
    /**
     * Reads and writes the app's local booking table, so tests can seed bookings and check what
     * refresh and cancel stored.
     */
    private DatabaseOperations db;
    /**
     * Set by open(), or directly in homeLeavesTheStatusServiceRunningForAnActiveBooking; null
     * until then.
     */
    private MainActivityNew activity;

    @Before
    public void setUp() throws Exception {
        AppHost.startStandIns();
        dispatch = AppHost.dispatch;
        Context app = RuntimeEnvironment.getApplication();
        db = new DatabaseOperations(new DatabaseHelper(app));
        SharedPrefrenceHelper helper = new SharedPrefrenceHelper(app);
        SettingsModel settings = helper.getSettingModel();
        // The passenger name stored here reappears in the review title that
        // ratingDialogSendsReviewOfCompletedBooking expects.
        settings.setName("Test Passenger");
        settings.setEmail("passenger@example.com");
        settings.setMobile("07700900123");
        helper.putSettingModel(settings);
        // Gives every media data source a 500 ms duration with no preparation delay, so media
        // players the screen creates can be prepared under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    @Test
    public void bookedJourneyAppearsInActiveTabOnThe5sRefresh() {
        open();
        // With no bookings stored yet, the empty-list view shows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.notfound).getVisibility());

        // The booking is stored after the screen opened, so only the 5 second refresh can bring it
        // into view.
        String ref = book("Waiting");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertEquals(View.GONE, activity.findViewById(R.id.notfound).getVisibility());
        View row = row(0);
        assertEquals("Ref : " + ref, text(row, R.id.C_refNO));
        // Waiting is shown as Confirming..., and the fare is the local 15.0 formatted as £15.00,
        // not the service's 18.50.
        assertEquals("Confirming...", text(row, R.id.C_Status));
        assertEquals("\u00A315.00", text(row, R.id.fare_txt));

        int[] players = {0}; // later polls rebuild the rows without a media player each
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players[0]++);
        // Three more 5 second polls, during which no player may be created.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(0, players[0]);
    }

    @Test
    public void refreshStoresStatusAndFareWithNotificationInBackground() {
        // Booked before open(), so the row is there from the start.
        String ref = book("Waiting");
        open();
        // Clearing the running processes makes the app appear to be in the background, the case in
        // which the test expects a status notification.
        shadowOf((android.app.ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.<android.app.ActivityManager.RunningAppProcessInfo>emptyList());

        activity.findViewById(R.id.btnRefresh).performClick();

        // The service reports Confirmed with its own 18.50 fare, which is stored as 18.5 in place
        // of the local 15.0.
        assertTrue(AppHost.idleUntil(() -> "Confirmed".equals(text(row(0), R.id.C_Status)), 10000));
        BookingDetailsModel stored = db.getActiveBookings().get(0);
        assertEquals("Confirmed", stored.getStatus());
        assertEquals("18.5", stored.getOneWayFare());
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(AppHost.idleUntil(() -> !shadowOf(nm).getAllNotifications().isEmpty(), 5000));
        assertEquals("Your booking " + ref + " is confirmed",
                shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText().toString());

        // The office re-prices it to a whole 20: stored as 20, not cut to 2.
        assertTrue(AppHost.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000));
        // The service's fare is changed to 20 before the next refresh.
        dispatch.reprice(ref, "20");
        activity.findViewById(R.id.btnRefresh).performClick();
        // The second refresh also moves the status to ONROUTE, so seeing that status shows the
        // repriced reply has been stored.
        assertTrue(AppHost.idleUntil(() -> "ONROUTE".equals(db.getActiveBookings().get(0).getStatus()), 10000));
        assertEquals("20", db.getActiveBookings().get(0).getOneWayFare());
    }

    @Test
    public void leavingTheScreenMidRefreshReleasesItsToneAndStillNotifies() {
        String ref = book("Waiting");
        open();
        shadowOf((android.app.ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.<android.app.ActivityManager.RunningAppProcessInfo>emptyList());
        // The tone player is taken from the fragment tagged current before leaving, so its state
        // can still be checked after the fragment is gone.
        android.media.MediaPlayer tone = ((BookingsActivity) activity.getSupportFragmentManager().findFragmentByTag("current")).mplay;

        activity.findViewById(R.id.btnRefresh).performClick();
        // Running pending transactions right after back makes Home replace the list while the
        // refresh tapped above is still in progress.
        activity.onBackPressed(); // Home takes the screen before the pass ends
        activity.getSupportFragmentManager().executePendingTransactions();

        // END is the state a MediaPlayer reaches once it is released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(tone).getState());
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(AppHost.idleUntil(() -> !shadowOf(nm).getAllNotifications().isEmpty(), 10000));
        assertEquals("Your booking " + ref + " is confirmed",
                shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText().toString());
    }

    @Test
    public void statusServiceNotifiesAStatusChangeAwayFromTheBookingsScreen() {
        String ref = book("Waiting");
        // The service is created and given one start command with no flags and start id 1.
        org.robolectric.android.controller.ServiceController<NotifyStatus_Service> service =
                Robolectric.buildService(NotifyStatus_Service.class).create().startCommand(0, 1);

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(AppHost.idleUntil(() -> !shadowOf(nm).getAllNotifications().isEmpty(), 10000));
        // The service, not the bookings screen, stored the Confirmed status here.
        assertEquals("Confirmed", db.getActiveBookings().get(0).getStatus());
        android.app.Notification n = shadowOf(nm).getNotification(0);
        assertEquals("Your booking " + ref + " is confirmed", shadowOf(n).getContentText().toString());
        // Tapping the notification must reopen MainActivityNew with bookingfrag, the same extra
        // open() uses.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivityNew.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("bookingfrag", false));
        // Destroys the service so it does not outlive the test.
        service.destroy();
    }

    @Test
    public void homeLeavesTheStatusServiceRunningForAnActiveBooking() {
        book("Waiting");
        Context app = RuntimeEnvironment.getApplication();
        // A RunningServiceInfo naming NotifyStatus_Service makes the status service look already
        // running when Home checks.
        android.app.ActivityManager.RunningServiceInfo running = new android.app.ActivityManager.RunningServiceInfo();
        running.service = new android.content.ComponentName(app, NotifyStatus_Service.class);
        shadowOf((android.app.ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));

        activity = Robolectric.buildActivity(MainActivityNew.class).setup().get(); // Home checks the service
        // The condition is never true, so this only lets the main Looper run for the 2000 wait,
        // and the result is ignored.
        AppHost.idleUntil(() -> false, 2000);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("current") instanceof HomeFragment);
        // With an active booking, Home must not stop the running service.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
    }

    @Test
    public void cancelMovesBookingToHistoryAndStopsStatusService() {
        String ref = book("Waiting");
        open();

        row(0).findViewById(R.id.C_cancel).performClick();
        // Confirms the cancel prompt via its sweet_confirm_button.
        confirmLatestDialog();

        assertTrue(AppHost.idleUntil(() -> db.getActiveBookings().isEmpty(), 10000));
        // The service itself must now hold the booking as Cancelled.
        assertEquals("Cancelled", dispatch.booking(ref).get("Status"));
        assertTrue(AppHost.idleUntil(() -> activity.findViewById(R.id.notfound).getVisibility() == View.VISIBLE, 5000));
        // Cancelling the only active booking must also stop NotifyStatus_Service.
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(NotifyStatus_Service.class.getName(), stopped.getComponent().getClassName());

        // The cancelled booking reappears under History with its new status.
        activity.findViewById(R.id.HistoryTab).performClick();
        assertEquals("Ref : " + ref, text(row(0), R.id.C_refNO));
        assertEquals("Cancelled", text(row(0), R.id.C_Status));
    }

    @Test
    public void historyTabShowsBookingsCancelledWhileItIsOpen() {
        String first = book("Waiting");
        open();
        // History starts empty because the only booking is still Waiting.
        activity.findViewById(R.id.HistoryTab).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.notfound).getVisibility());

        db.UpdateBookingStatus("Cancelled", first); // as the status service stores it
        // One 5 second poll must pick up the changed status without reopening the tab.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("Cancelled", text(row(0), R.id.C_Status));

        // A newer cancelled booking must appear at the top of History on the next poll.
        String second = book("Cancelled");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("Ref : " + second, text(row(0), R.id.C_refNO));
    }

    @Test
    public void recycledRowsShowTheirOwnBookingsVehicleAndActions() {
        book("ONROUTE");
        book("Confirmed", "8 Seater");
        // Three bookings, which the positions below show the adapter lists newest first: Waiting
        // at 0 and ONROUTE at 2.
        book("Waiting");
        open();
        ListView list = (ListView) activity.findViewById(R.id.expandableListView1);
        // Built fresh at position 2: an on-route booking offers no cancel action.
        View onroute = list.getAdapter().getView(2, null, list);
        assertEquals(View.GONE, onroute.findViewById(R.id.C_cancel).getVisibility());

        View confirmed = list.getAdapter().getView(1, onroute, list); // the on-route row scrolled to the 8 seater
        assertEquals("8 SEATER", text(confirmed, R.id.carName));
        // bc_mpv_s must be the image drawn for the 8 Seater vehicle.
        assertEquals(R.drawable.bc_mpv_s, shadowOf(((android.widget.ImageView) confirmed.findViewById(R.id.car_img)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, confirmed.findViewById(R.id.C_cancel).getVisibility());
        // The actions layout's weight sum must also be reset to 2 on the recycled row.
        assertEquals(2f, ((android.widget.LinearLayout) confirmed.findViewById(R.id.actionLyt)).getWeightSum(), 0f);

        // The view is recycled twice, to position 2 and then to 0, so the Waiting row is drawn
        // over a view just used for the on-route booking.
        View waiting = list.getAdapter().getView(0, list.getAdapter().getView(2, confirmed, list), list);
        assertEquals("Confirming...", text(waiting, R.id.C_Status));
        assertEquals(View.VISIBLE, waiting.findViewById(R.id.C_cancel).getVisibility());
        assertEquals(2f, ((android.widget.LinearLayout) waiting.findViewById(R.id.actionLyt)).getWeightSum(), 0f);
    }

    @Test
    public void rebookOpensHomeWithTheBookingsAddresses() {
        book("Cancelled");
        open();
        activity.findViewById(R.id.HistoryTab).performClick();

        row(0).findViewById(R.id.C_rebook).performClick();
        // The wait's result is not asserted here, because the next lines check the fragment
        // directly.
        AppHost.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("current") instanceof HomeFragment, 5000);

        Fragment current = activity.getSupportFragmentManager().findFragmentByTag("current");
        assertTrue(current instanceof HomeFragment);
        // The arguments must carry both addresses, the vehicle and again set to true.
        AddressModel from = current.getArguments().getParcelable("frommodel");
        AddressModel to = current.getArguments().getParcelable("tomodel");
        assertEquals(FROM, from.address.getAddressLine(0));
        assertEquals(TO, to.address.getAddressLine(0));
        assertEquals("Saloon", current.getArguments().getString("vehicle"));
        assertTrue(current.getArguments().getBoolean("again"));

        // GET QUOTE, then BOOK NOW on the booking screen: quoted and booked as the same vehicle.
        int before = dispatch.bookings().size();
        // The first GET QUOTE tap fetches a fare; the second tap, made once a fare shows, books
        // the journey.
        activity.findViewById(R.id.imgGetQuote).performClick();
        assertTrue(AppHost.idleUntil(() -> activity.findViewById(R.id.fare_txt) != null
                && text(activity.getWindow().getDecorView(), R.id.fare_txt).startsWith("Fares: \u00A3 "), 10000));
        activity.findViewById(R.id.imgGetQuote).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick(); // driver note: Done
        // The service's booking count must grow past the count taken before the first tap.
        assertTrue(AppHost.idleUntil(() -> dispatch.bookings().size() > before, 10000));
        // reduce keeps the last value the bookings map iterates, which this test takes as the
        // booking just made.
        assertEquals("Saloon", dispatch.bookings().values().stream().reduce((a, b) -> b).get().get("vehicleName"));
    }

    @Test
    public void rebookWithAViaStopLooksItUpOffTheUiThread() {
        book("Cancelled", "Saloon", "27 Clay Hill Road, Vange, Basildon SS16 4AB");
        open();
        activity.findViewById(R.id.HistoryTab).performClick();

        // Times the click: it must return within 10 seconds, so the via address lookup cannot run
        // on the calling thread.
        long start = System.nanoTime();
        row(0).findViewById(R.id.C_rebook).performClick();
        assertTrue(System.nanoTime() - start < Duration.ofSeconds(10).toNanos()); // the Geocoder here gives up after 15 s

        // The 60000 wait leaves room for the lookup to finish before HomeFragment shows.
        assertTrue(AppHost.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("current") instanceof HomeFragment, 60000));
    }

    @Test
    public void trackShowsRouteAndDriverThenDetailsShowFinishedBooking() {
        String ref = book("Waiting");
        open();
        // Two refreshes move the booking from Waiting to Confirmed and then to ONROUTE, each
        // awaited in the database before the next tap.
        for (String status : new String[]{"Confirmed", "ONROUTE"}) {
            activity.findViewById(R.id.btnRefresh).performClick();
            assertTrue(AppHost.idleUntil(() -> status.equals(db.getActiveBookings().get(0).getStatus()), 10000));
        }
        idle();

        row(0).findViewById(R.id.C_track).performClick();
        idle();
        // Track shows JobTracking as the fragment in android.R.id.content.
        JobTracking tracking = (JobTracking) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        TextView mileage = (TextView) tracking.getView().findViewById(R.id.job_tracking_mileage);
        // The test waits until the mileage text ends in miles. before it reads the map.
        assertTrue(AppHost.idleUntil(() -> mileage.getText().toString().endsWith("miles."), 10000));
        GoogleMap map = map(tracking);
        // The tracking map must hold two markers and one route line.
        assertEquals(2, map.getMarkers().size());
        assertEquals(1, map.getPolylines().size());
        SharedPrefrenceHelper helper = new SharedPrefrenceHelper(activity);
        // The driver name, rating and vehicle details are cached in preferences under keys ending
        // in the booking reference, and the service must have assigned a driver.
        assertTrue(AppHost.idleUntil(() -> !helper.getVal("driverName_" + ref).isEmpty(), 10000));
        assertFalse(dispatch.booking(ref).get("DriverNo").isEmpty());
        assertEquals("ARRIVED", text(tracking.getView(), R.id.job_tracking_status));
        assertEquals(helper.getVal("driverName_" + ref), text(tracking.getView(), R.id.job_tracking_drvname));
        assertFalse(helper.getVal("drvRating_" + ref).isEmpty());
        assertTrue(helper.getVal("vehDetails_" + ref).startsWith("Saloon|"));

        // Leaves tracking, then marks the booking Completed locally so it moves to History for the
        // details view.
        activity.getSupportFragmentManager().popBackStackImmediate();
        db.UpdateBookingStatus("Completed", ref);
        activity.findViewById(R.id.HistoryTab).performClick();
        row(0).findViewById(R.id.C_showDetails).performClick();
        idle();
        JobDetails details = (JobDetails) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("Completed", text(details.getView(), R.id.job_details_status));
        assertEquals(TO, text(details.getView(), R.id.job_details_to));
        assertEquals(helper.getVal("driverName_" + ref), text(details.getView(), R.id.job_details_drvname));
    }

    @Test
    public void ratingDialogSendsReviewOfCompletedBooking() {
        String ref = book("Completed");
        // A Completed booking with a cached driver name makes open() show the rating dialog.
        new SharedPrefrenceHelper(RuntimeEnvironment.getApplication()).putVal("driverName_" + ref, "Adam Clarke");
        open();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Booking Ref: " + ref, ((TextView) dialog.findViewById(R.id.txtReference)).getText().toString());
        assertEquals("Adam Clarke", ((TextView) dialog.findViewById(R.id.rat_drvName)).getText().toString());
        assertEquals(2f, ((ScaleRatingBar) dialog.findViewById(R.id.simpleRatingBar)).getRating(), 0f); // the default Submit sends
        ((ScaleRatingBar) dialog.findViewById(R.id.simpleRatingBar)).setRating(4f);
        ((EditText) dialog.findViewById(R.id.feedbackinp)).setText("Friendly driver");
        dialog.findViewById(R.id.donefeedback).performClick();

        // The review the service received must carry the rating, the message, the destination as
        // its location, and a title made of the settings name plus a fixed suffix.
        assertTrue(AppHost.idleUntil(() -> review(ref) != null, 10000));
        Map<String, Object> review = review(ref);
        assertEquals(ref, review.get("BookingReference"));
        assertEquals(4, ((Number) review.get("Rating")).intValue());
        assertEquals("Friendly driver", review.get("Message"));
        assertEquals(TO, review.get("Location"));
        assertEquals("Test Passenger_Review From Customer App", review.get("Title"));
        // isfeedback_ plus the reference set to 1 records that this booking has been reviewed.
        assertTrue(AppHost.idleUntil(() -> "1".equals(new SharedPrefrenceHelper(activity).getVal("isfeedback_" + ref)), 5000));
    }

    @Test
    public void cancelWithHasErrorShowsMessageAndKeepsBooking() {
        String ref = book("Waiting");
        open();
        // The call count is taken first, so only calls made after it are searched; only the next
        // CancelBookingApp fails, with this message.
        int calls = dispatch.calls().size();
        dispatch.failNext("CancelBookingApp", "Booking is already allocated to a driver");

        row(0).findViewById(R.id.C_cancel).performClick();
        confirmLatestDialog();

        assertTrue(AppHost.idleUntil(() -> dispatch.calls().subList(calls, dispatch.calls().size()).contains("CancelBookingApp")
                && "Booking is already allocated to a driver".equals(latestDialogContent()), 10000));
        // The booking stays Waiting both locally and at the service.
        assertEquals("Waiting", db.getActiveBookings().get(0).getStatus());
        assertEquals("Waiting", dispatch.booking(ref).get("Status"));
    }

    @Test
    public void noResponseLeavesBookingAsItWas() throws Exception {
        book("Waiting");
        open();
        try (ServerSocket closed = new ServerSocket(0)) {
            // Binding port 0 picks a free port, and closing the socket leaves it with nothing
            // listening, so every service call made from here on fails to connect.
            CommonVariables.SERVICE_URL = "http://127.0.0.1:" + closed.getLocalPort() + "/Service1.asmx?";
        }

        activity.findViewById(R.id.btnRefresh).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The refresh progress dialog must close without changing the stored status.
        assertTrue(AppHost.idleUntil(() -> !progress.isShowing(), 10000));
        assertEquals("Waiting", db.getActiveBookings().get(0).getStatus());

        row(0).findViewById(R.id.C_cancel).performClick();
        confirmLatestDialog();
        Dialog cancelling = ShadowDialog.getLatestDialog();
        assertTrue(AppHost.idleUntil(() -> !cancelling.isShowing(), 10000));
        // A cancel that gets no reply shows this toast and leaves both the database and the row
        // unchanged.
        assertEquals("Unable to cancel booking now, try again later.", AppHost.latestToast());
        assertEquals("Waiting", db.getActiveBookings().get(0).getStatus());
        assertEquals("Confirming...", text(row(0), R.id.C_Status));
    }

    // ---- helpers ----

    /** Books FROM -> TO (Saloon unless named, with any vias stored) at the service, priced 18.50 there, and stores it as quoted at 15.0 with the given status. */
    private String book(String status) {
        // Defaults the vehicle to Saloon, with no vias.
        return book(status, "Saloon");
    }

    private String book(String status, String vehicle, String... vias) {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // The pickup date is tomorrow, formatted dd/MM/yyyy in the UK locale.
        String date = new SimpleDateFormat("dd/MM/yyyy", Locale.UK).format(tomorrow.getTime());
        String ref;
        try {
            // The booking reference is whatever ConfirmedBooking returns.
            ref = new SoapHelper.Builder(2).setMethodName("ConfirmedBooking", true)
                    .addProperty("defaultClientId", CommonVariables.localid, PropertyInfo.INTEGER_CLASS)
                    .addProperty("pickupDate", date, PropertyInfo.STRING_CLASS)
                    .addProperty("pickupTime", "10:30", PropertyInfo.STRING_CLASS)
                    .addProperty("fromAddress", FROM, PropertyInfo.STRING_CLASS)
                    .addProperty("toAddress", TO, PropertyInfo.STRING_CLASS)
                    .addProperty("vehicleName", vehicle, PropertyInfo.STRING_CLASS)
                    .addProperty("fareRate", "18.50", PropertyInfo.STRING_CLASS)
                    .getResponse();
        } catch (Exception e) {
            // Any SOAP failure aborts the test as an assertion error.
            throw new AssertionError(e);
        }
        // The local copy uses the same reference, date, time and addresses, with fare 15.0 and the
        // given status; vias are stored as a list, empty when none are given.
        db.insertBooking(ref, date, "10:30", "", "", "1", "", "", "", "", FROM, TO, "Test Passenger",
                "07700900123", "", vehicle, "cash", status, "15.0", "", "Address", "Address",
                "51.628", "0.419", "51.5761", "0.4887", new ArrayList<String>(java.util.Arrays.asList(vias)), "", "1", "0", "0");
        return ref;
    }

    /** MainActivityNew opened as the status notification opens it: straight on the bookings list. */
    private void open() {
        // bookingfrag opens the bookings list directly instead of Home.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivityNew.class).putExtra("bookingfrag", true);
        activity = Robolectric.buildActivity(MainActivityNew.class, intent).setup().get();
        // Runs the work the launch queued, so the list is built before the caller looks at it.
        idle();
    }

    private View row(int position) {
        ListView list = (ListView) activity.findViewById(R.id.expandableListView1);
        // Builds a fresh row for the position from the adapter with no convertView; it is not the
        // view on screen.
        return list.getAdapter().getView(position, null, list);
    }

    private void confirmLatestDialog() {
        // Assumes the latest dialog is a confirm prompt with a sweet_confirm_button.
        ShadowDialog.getLatestDialog().findViewById(R.id.sweet_confirm_button).performClick();
        idle();
    }

    private Map<String, Object> review(String ref) {
        // A linear scan of the reviews the service received; returns null until one for ref
        // arrives, which callers poll for.
        for (Map<String, Object> review : dispatch.reviews())
            if (ref.equals(review.get("BookingReference"))) return review;
        return null;
    }

    private static String latestDialogContent() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when there is no dialog or no content text view, so the poll can start before the
        // cancel reply arrives.
        TextView content = d == null ? null : (TextView) d.findViewById(R.id.sweet_content_text);
        return content == null ? null : content.getText().toString();
    }

    private static GoogleMap map(JobTracking tracking) {
        // The one-element array lets the callback set the result. It stays null unless getMapAsync
        // calls back before the method returns.
        final GoogleMap[] map = new GoogleMap[1];
        List<Fragment> children = tracking.getChildFragmentManager().getFragments();
        ((SupportMapFragment) children.get(0)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        return map[0];
    }

    private static String text(View parent, int id) {
        // Assumes the view with this id is a TextView.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Runs tasks that are already due on the main Looper, without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
