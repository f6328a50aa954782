/*
 * Shows a copy of the booking passed in the arguments and, when the caller allows it, books it
 * through the dispatch service. onCreateView copies the model and draws it with showBooking. The
 * Book button runs book, which fills in the customer and then either starts ConfirmBooking or
 * first opens the pickup time picker, whose result starts it. While resumed, the fragment listens
 * to the back stack so that a payment type chosen in PaymentType is copied into the model.
 * ConfirmBooking sends the SOAP call off the main thread. On a reference answer it stores the
 * booking locally and replaces this screen with BookingConfirmed.
 */
package base.newui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.ksoap2.serialization.PropertyInfo;

import base.CommonVariables;
import base.OnSetResult;
import base.databaseoperations.DatabaseHelper;
import base.databaseoperations.DatabaseOperations;
import base.miscactivities.AllVehicleFares;
import base.miscactivities.BookingConfirmed;
import base.miscactivities.PaymentType;
import base.miscactivities.PickupDateTime;
import base.miscutilities.BookingDetailsModel;
import base.miscutilities.SettingsModel;
import base.miscutilities.SharedPrefrenceHelper;

import com.eurosofttech.kingscars.R;
import com.support.parser.SoapHelper;

/**
 * Shows a booking ("keyReviewBundle"): addresses, time, vehicle, fare and payment. With
 * "keyReviewOnly" false it can be booked: SOAP ConfirmedBooking as HomeFragment2's SaveBooking
 * sends it, then the booking is stored and BookingConfirmed shows its reference. A "failed>>"
 * answer shows the service's message and offers another pickup time.
 */
public class ReviewBooking extends Fragment implements View.OnClickListener, FragmentManager.OnBackStackChangedListener {

    /**
     * Argument key for the BookingDetailsModel to show; if the arguments hold no value of that
     * type, the fragment closes itself at once.
     */
    public static final String KEY_REVIEW_BUNDLE = "keyReviewBundle";
    /**
     * Argument key for a boolean; when it is absent it counts as true, which hides the Book button
     * and makes the payment row do nothing.
     */
    public static final String KEY_REVIEW_ONLY = "keyReviewOnly";
    /**
     * The fragment's own copy of the booking; it stays null when the arguments carry no model,
     * which is why onBackStackChanged checks it.
     */
    private BookingDetailsModel mModel;
    private View mRoot;
    /**
     * mPaymentChosen is set when PaymentType is opened and is never cleared, so from then on every
     * back-stack change re-reads the saved payment type.
     */
    private boolean mReviewOnly, mPaymentChosen;

    public ReviewBooking() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.reviewbooking, container, false);
        mRoot.findViewById(R.id.imgBack).setOnClickListener(this);
        mRoot.findViewById(R.id.btnReviewBook).setOnClickListener(this);
        mRoot.findViewById(R.id.txtReviewPayment).setOnClickListener(this);
        // An overlay: touches must not reach the screen underneath.
        mRoot.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        Bundle args = getArguments();
        // Both a missing Bundle and a value of another type end here; a view is still returned
        // because onCreateView must give one, and the pop removes it.
        if (args == null || !(args.getSerializable(KEY_REVIEW_BUNDLE) instanceof BookingDetailsModel)) {
            dismiss();
            return mRoot;
        }
        // A copy: booking changes (time, customer) must not alter the caller's model.
        mModel = new BookingDetailsModel((BookingDetailsModel) args.getSerializable(KEY_REVIEW_BUNDLE));
        // The default is true, so a caller that omits the flag gets a read-only view.
        mReviewOnly = args.getBoolean(KEY_REVIEW_ONLY, true);
        mRoot.findViewById(R.id.btnReviewBook).setVisibility(mReviewOnly ? View.GONE : View.VISIBLE);
        showBooking();
        return mRoot;
    }

    private void showBooking() {
        // doorAnd joins the door number and the address, e.g. door "12" and "High St" give "12
        // High St".
        setText(R.id.txtReviewFrom, doorAnd(mModel.getFromAddressDoorNO(), mModel.getFromAddress()));
        setText(R.id.txtReviewTo, doorAnd(mModel.gettoAddressDoorNO(), mModel.gettoAddress()));
        // Via points are shown one per line; their row is hidden when the list is null or empty.
        String vias = mModel.getViaPoints() == null ? "" : TextUtils.join("\n", mModel.getViaPoints());
        setText(R.id.txtReviewVia, vias);
        mRoot.findViewById(R.id.layReviewVia).setVisibility(vias.isEmpty() ? View.GONE : View.VISIBLE);
        // Date and time are shown only when a pickup date is set, so a booking without one shows a
        // blank line.
        setText(R.id.txtReviewDateTime, TextUtils.isEmpty(mModel.getPickUpDate()) ? ""
                : mModel.getPickUpDate() + " " + mModel.getPickUpTime());
        setText(R.id.txtReviewVehicle, mModel.getCar());
        setText(R.id.txtReviewLuggage, "Passengers " + mModel.getPassengers() + "  Luggage " + mModel.getluggages()
                + "  Hand luggage " + mModel.getHandluggages());
        // Journey type 2 is treated as a return journey, which shows the return fare marked
        // "(return)", e.g. "£ 30.00 (return)"; any other type shows the one-way fare.
        boolean isReturn = mModel.getJournyType() == 2;
        setText(R.id.txtReviewFare, "\u00A3 " + (isReturn ? mModel.getReturnFare() + " (return)" : mModel.getOneWayFare()));
        // An empty payment type is shown as cash, the same value book stores before sending.
        setText(R.id.txtReviewPayment, mModel.getPaymentType().isEmpty() ? "cash" : mModel.getPaymentType());
    }

    /**
     * Returns the address alone when the door is null or empty; otherwise it returns the door, a
     * space and the address.
     */
    private static String doorAnd(String door, String address) {
        return door == null || door.isEmpty() ? address : door + " " + address;
    }

    private void setText(int id, String text) {
        ((TextView) mRoot.findViewById(id)).setText(text == null ? "" : text);
    }

    private void dismiss() {
        // Closes the screen by popping the top back-stack entry, so the fragment must have been
        // added as that entry.
        getFragmentManager().popBackStack();
    }

    @Override
    public void onClick(View v) {
        // Back closes the screen and Book starts the booking; the payment row opens PaymentType
        // only when booking is allowed.
        if (v.getId() == R.id.imgBack) {
            dismiss();
        } else if (v.getId() == R.id.btnReviewBook) {
            book();
        } else if (v.getId() == R.id.txtReviewPayment && !mReviewOnly) {
            // PaymentType pops the back stack when a choice is made, so it goes on the stack.
            mPaymentChosen = true;
            new PaymentType().show(getFragmentManager().beginTransaction().addToBackStack(null), null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered only while the fragment is resumed, and onPause removes the
        // same listener, so a paused fragment does not react to other screens' back-stack changes.
        getFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getFragmentManager().removeOnBackStackChangedListener(this);
    }

    /** After PaymentType: the payment type it saved (Cash, or Account once verified). */
    @Override
    public void onBackStackChanged() {
        // Reads the type that PaymentType saved to the shared settings rather than a value passed
        // back, so the model takes whatever is stored when the stack changes.
        String type = new SharedPrefrenceHelper(getActivity()).getSettingModel().getPaymentType();
        // The saved type is ignored until the payment row has been used, when the arguments had no
        // model, or when no type is saved yet.
        if (mPaymentChosen && mModel != null && !TextUtils.isEmpty(type)) {
            mModel.setPaymentType(type);
            showBooking();
        }
    }

    /** Fills the customer from the settings, asks a pickup time when there is none, then books. */
    private void book() {
        SettingsModel settings = new SharedPrefrenceHelper(getActivity()).getSettingModel();
        // With no saved name, booking stops with a toast and nothing is sent.
        if (settings.getName() == null || settings.getName().isEmpty()) {
            Toast.makeText(getActivity(), "Please enter user details", Toast.LENGTH_SHORT).show();
            return;
        }
        // Customer details are written only into the copy, taken from the settings as they are
        // when Book is pressed.
        mModel.setCusomerName(settings.getName());
        mModel.setCusomerEmail(settings.getEmail());
        mModel.setCusomerMobile(settings.getMobile());
        mModel.setCusomerPhone(settings.getPhone());
        if (mModel.getPaymentType().isEmpty())
            mModel.setPaymentType("cash");
        // A missing date or time sends the user through the picker, whose result books; otherwise
        // the booking goes out at once.
        if (TextUtils.isEmpty(mModel.getPickUpDate()) || TextUtils.isEmpty(mModel.getPickUpTime()))
            askPickupTime();
        else
            new ConfirmBooking().execute(mModel);
    }

    private void askPickupTime() {
        PickupDateTime picker = new PickupDateTime();
        // The picker hands back "date" and "time" extras; they overwrite the model, the screen is
        // redrawn and the booking is sent without another tap.
        picker.setOnSetResultListener(new OnSetResult() {
            @Override
            public void setResult(Intent data) {
                mModel.setPickUpDate(data.getStringExtra("date"));
                mModel.setPickUpTime(data.getStringExtra("time"));
                showBooking();
                new ConfirmBooking().execute(mModel);
            }
        });
        picker.show(getFragmentManager(), null);
    }

    /** Closes this review (and the fares list under it) and shows the booking's reference. */
    private void showConfirmed(String reference) {
        FragmentManager fm = getFragmentManager();
        // Pops this review. popBackStack is asynchronous, so getFragments still lists the
        // fragments below it, and one more entry is popped for each AllVehicleFares among them; a
        // review over a fares list makes two pops in all.
        fm.popBackStack();
        for (Fragment f : fm.getFragments())
            if (f instanceof AllVehicleFares)
                fm.popBackStack();
        // Shows the reference from the service with status "Waiting", the same status written to
        // the local database, as a new back-stack entry over the content view.
        BookingConfirmed confirmed = new BookingConfirmed();
        Bundle b = new Bundle();
        b.putString(BookingConfirmed.KEY_REFERENCE_NUMBER, reference);
        b.putString(BookingConfirmed.KEY_BOOKING_STATUS, "Waiting");
        confirmed.setArguments(b);
        fm.beginTransaction()
                .setCustomAnimations(R.anim.fall, R.anim.fall_below, R.anim.fall, R.anim.fall_below)
                .add(android.R.id.content, confirmed, null)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Sends the booking off the main thread; the result is null on any exception, a "failed>>"
     * message, or otherwise the booking reference.
     */
    private class ConfirmBooking extends AsyncTask<BookingDetailsModel, Void, String> {
        private ProgressDialog mDialog;

        @Override
        protected void onPreExecute() {
            // A non-cancelable progress dialog blocks further taps until onPostExecute dismisses
            // it.
            mDialog = new ProgressDialog(getActivity());
            mDialog.setTitle("Saving Booking");
            mDialog.setMessage("Please Wait");
            mDialog.setCancelable(false);
            mDialog.show();
        }

        @Override
        protected String doInBackground(BookingDetailsModel... params) {
            BookingDetailsModel booking = params[0];
            SettingsModel settings = new SharedPrefrenceHelper(getActivity()).getSettingModel();
            // For a journey that is not a return, "0.0" is sent as the return fare instead of the
            // model's value.
            boolean isReturn = booking.getJournyType() == 2;
            try {
                // The account id is sent only when the payment type is Account, matched ignoring
                // case; other payment types send "0". The payment type also fills accountType.
                return new SoapHelper.Builder(2).setMethodName("ConfirmedBooking", true)
                        .addProperty("defaultClientId", CommonVariables.localid, PropertyInfo.INTEGER_CLASS)
                        .addProperty("pickupDate", booking.getPickUpDate(), PropertyInfo.STRING_CLASS)
                        .addProperty("pickupTime", booking.getPickUpTime(), PropertyInfo.STRING_CLASS)
                        .addProperty("returnDate", booking.getReturnDate(), PropertyInfo.STRING_CLASS)
                        .addProperty("returnTime", booking.getReturnTime(), PropertyInfo.STRING_CLASS)
                        .addProperty("fromAddress", booking.getFromAddress(), PropertyInfo.STRING_CLASS)
                        .addProperty("toAddress", booking.gettoAddress(), PropertyInfo.STRING_CLASS)
                        .addProperty("customerName", booking.getCusomerName(), PropertyInfo.STRING_CLASS)
                        .addProperty("customerPhoneNo", booking.getCusomerPhone(), PropertyInfo.STRING_CLASS)
                        .addProperty("customerMobileNo", booking.getCusomerMobile(), PropertyInfo.STRING_CLASS)
                        .addProperty("customerEmail", booking.getCusomerEmail(), PropertyInfo.STRING_CLASS)
                        .addProperty("vehicleName", booking.getCar(), PropertyInfo.STRING_CLASS)
                        .addProperty("PaymentType", booking.getPaymentType(), PropertyInfo.STRING_CLASS)
                        .addProperty("specialInstruction", booking.getSpecialNotes(), PropertyInfo.STRING_CLASS)
                        .addProperty("journeyType", booking.getJournyType(), PropertyInfo.INTEGER_CLASS)
                        .addProperty("fareRate", booking.getOneWayFare(), PropertyInfo.STRING_CLASS)
                        .addProperty("returnFareRate", isReturn ? booking.getReturnFare() : "0.0", PropertyInfo.STRING_CLASS)
                        .addProperty("fromDoorNo", booking.getFromAddressDoorNO(), PropertyInfo.STRING_CLASS)
                        .addProperty("fromComing", booking.getFromAddressCommingFrom(), PropertyInfo.STRING_CLASS)
                        .addProperty("toDoorNo", booking.gettoAddressDoorNO(), PropertyInfo.STRING_CLASS)
                        .addProperty("viaAddress", booking.getViaAddString(), PropertyInfo.STRING_CLASS)
                        .addProperty("accountType", booking.getPaymentType(), PropertyInfo.STRING_CLASS)
                        .addProperty("accountId", booking.getPaymentType().equalsIgnoreCase("Account") ? settings.getAccountWebID() : "0", PropertyInfo.INTEGER_CLASS)
                        .addProperty("fromLocType", booking.getFromAddressType(), PropertyInfo.STRING_CLASS)
                        .addProperty("toLocType", booking.gettoAddressType(), PropertyInfo.STRING_CLASS)
                        .addProperty("transactionId", "", PropertyInfo.STRING_CLASS)
                        .addProperty("hashKey", "YOUR_HASH_KEY", PropertyInfo.STRING_CLASS)
                        .getResponse();
            } catch (Exception e) {
                // Any failure becomes null and so shows the connection toast.
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (mDialog != null)
                mDialog.dismiss();
            // The fragment may have been detached during the call; with no activity, no dialog or
            // toast can be shown, so the result is dropped.
            if (getActivity() == null)
                return;
            if (result == null || result.isEmpty()) {
                Toast.makeText(getActivity(), "Unable to connect to server, Please check back again later", Toast.LENGTH_SHORT).show();
            } else if (result.toLowerCase().startsWith("failed>>")) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("Warning!")
                        .setMessage(result.substring("failed>>".length()))
                        .setCancelable(false)
                        .setPositiveButton("Cancel", null)
                        .setNegativeButton("Pick Date & Time", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                askPickupTime();
                            }
                        })
                        .show();
            } else {
                // Any other answer is taken as the booking reference; the booking is stored
                // locally with status "Waiting" before the confirmation screen replaces this one.
                BookingDetailsModel m = mModel;
                new DatabaseOperations(new DatabaseHelper(getActivity())).insertBooking(result, m.getPickUpDate(),
                        m.getPickUpTime(), m.getReturnDate(), m.getReturnTime(), "" + m.getJournyType(),
                        m.getFromAddressDoorNO(), m.gettoAddressDoorNO(), m.getFromAddressFlightNo(),
                        m.getFromAddressCommingFrom(), m.getFromAddress(), m.gettoAddress(), m.getCusomerName(),
                        m.getCusomerMobile(), m.getCusomerPhone(), m.getCar(), m.getPaymentType(), "Waiting",
                        m.getOneWayFare(), m.getReturnFare(), m.getFromAddressType(), m.gettoAddressType(),
                        m.getDropLat(), m.getDropLon(), m.getPickupLat(), m.getPickupLon(), m.getViaPoints(),
                        m.getTransactionId(), m.getPassengers(), m.getluggages(), m.getHandluggages());
                showConfirmed(result);
            }
        }
    }
}
