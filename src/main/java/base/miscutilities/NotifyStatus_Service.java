/*
 * Works on its own HandlerThread, so the network and database calls stay off the main thread.
 * mPoll runs one pass through updateActiveBookings, then either reposts itself POLL_INTERVAL later
 * or stops the service; onStartCommand restarts this chain and onDestroy breaks it. Each pass asks
 * the dispatch service about each stored active booking in turn, folds the driver status into the
 * booking status, and writes status and fare back.
 */
package base.miscutilities;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import base.CommonVariables;
import base.databaseoperations.DatabaseHelper;
import base.databaseoperations.DatabaseOperations;
import base.mainactivities.BookingsActivity;

import com.eurosofttech.kingscars.R;
import com.support.parser.SoapHelper;

import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

import java.util.ArrayList;

/**
 * Keeps the active bookings up to date while the app runs: every POLL_INTERVAL it asks the
 * dispatch service for each active booking's status and fare (GetJobStatusWithPrice) and stores
 * them, reading the answer as the bookings screen's refresh does, and posts the bookings screen's
 * status notification when a status changes. It stops itself once no booking is active.
 */
public class NotifyStatus_Service extends Service {

    private static final String TAG = "NotifyStatus_Service";
    /**
     * 30 000 ms, counted from the end of a pass, since the repost happens only after
     * updateActiveBookings returns; a pass taking 5 s gives about 35 s between starts.
     */
    static final long POLL_INTERVAL = 30 * 1000;

    private HandlerThread mThread;
    private Handler mHandler;

    private final Runnable mPoll = new Runnable() {
        @Override
        public void run() {
            if (updateActiveBookings()) {
                mHandler.postDelayed(this, POLL_INTERVAL);
            } else {
                stopSelf();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mThread = new HandlerThread(TAG);
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dropping a queued pass before posting keeps a single poll chain however often the
        // service is started, and the new pass runs at once.
        mHandler.removeCallbacks(mPoll);
        mHandler.post(mPoll);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(mPoll);
        mThread.quit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** One pass over the active bookings; false when none is left active. */
    boolean updateActiveBookings() {
        DatabaseOperations dop = new DatabaseOperations(new DatabaseHelper(this));
        ArrayList<BookingDetailsModel> bookings = dop.getActiveBookings();
        for (BookingDetailsModel booking : bookings) {
            try {
                String result = new SoapHelper.Builder(2)
                        .setMethodName("GetJobStatusWithPrice", true)
                        .addProperty("defaultClientId", CommonVariables.localid, PropertyInfo.INTEGER_CLASS)
                        .addProperty("refNo", booking.getRefrenceNo(), PropertyInfo.STRING_CLASS)
                        .addProperty("hashKey", "", PropertyInfo.STRING_CLASS)
                        .getResponse();
                // A null or non-JSON answer leaves the stored status and fare untouched.
                if (result == null || !result.startsWith("{")) {
                    continue;
                }
                JSONObject json = new JSONObject(result);
                // A missing BookingStatus throws here and is logged below, and the booking is
                // skipped.
                String status = json.getString("BookingStatus");
                // A driver status ("onroute,<driver no>") wins over the booking status.
                String driverStatus = json.optString("DriverStatus", "");
                if (!driverStatus.isEmpty()) {
                    // E.g. "declined,7" gives "Cancelled" and "arrived,7" gives "ARRIVED"; any
                    // other first part is kept as sent.
                    status = driverStatus.split(",")[0];
                    if (status.equalsIgnoreCase("declined")) {
                        status = "Cancelled";
                    } else if (status.equalsIgnoreCase("onroute") || status.equalsIgnoreCase("arrived") || status.equalsIgnoreCase("completed")) {
                        status = status.toUpperCase();
                    }
                }
                dop.UpdateBookingStatus(status, booking.getRefrenceNo());
                // booking holds the status read before this pass, so the check is against the last
                // stored value, and a change only in letter case posts nothing.
                if (!status.equalsIgnoreCase(booking.getStatus())) {
                    BookingsActivity.notifyStatus(this, getString(R.string.app_name), booking.getRefrenceNo(), status.toLowerCase());
                }
                String fare = json.optString("Fares", "");
                if (!fare.isEmpty()) {
                    // Journey type 1 updates the fares; any other type updates the return fares.
                    if (booking.getJournyType() == 1) {
                        dop.UpdateBookingFares(fare, booking.getRefrenceNo());
                    } else {
                        dop.UpdateBookingReturnFares(fare, booking.getRefrenceNo());
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "status of " + booking.getRefrenceNo() + " not updated: " + e);
            }
        }
        // Read again after the updates so statuses written in this pass count; with no bookings at
        // all the loop is skipped and the service stops.
        return !dop.getActiveBookings().isEmpty();
    }
}
