/*
 * Confirms a saved booking by showing the reference passed in its arguments. It records in the
 * MyPrefs preferences that a booking has been made by setting isFirstBooking to false. The back
 * arrow pops the back stack and opens MainActivityNew. The bookings button asks the main activity
 * held in CommonVariables to show its booking list before popping.
 */
package base.miscactivities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import base.CommonVariables;
import base.mainactivities.BookingsActivity;
import base.mainactivities.MainActivityNew;

import com.eurosofttech.kingscars.R;

public class BookingConfirmed extends Fragment implements View.OnClickListener {

    public static final String KEY_BOOKING_STATUS = "status";
    public static final String KEY_REFERENCE_NUMBER = "ref";
    public static final String MyPREFERENCES = "MyPrefs";
    Button bookingSavedSuccessButn;
    LinearLayout bookingSavedSuccessButnLay;
    LinearLayout bookingStatusLay;
    public SharedPreferences firstBooking;
    SharedPreferences.Editor editor;
    boolean isFirstBooking;


    public BookingConfirmed() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.activity_booking_confirmed, container, false);


        bookingSavedSuccessButnLay = (LinearLayout) view.findViewById(R.id.bookingSavedSuccessButnLay);

        // Hidden first so that only the companyseven branch below shows this button. That branch
        // hides the status layout in its place.
        bookingSavedSuccessButnLay.setVisibility(View.GONE);

        if ("companyone".equals("companyseven")) {
            bookingSavedSuccessButn = (Button) view.findViewById(R.id.bookingSavedSuccessButn);

            bookingStatusLay = (LinearLayout) view.findViewById(R.id.bookingStatusLay);

            bookingStatusLay.setVisibility(View.GONE);

            bookingSavedSuccessButnLay.setVisibility(View.VISIBLE);


            bookingSavedSuccessButn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Opens MainActivityNew with the boolean extra bookingConfirmed set to true.
                    // This fragment is not popped first.
                    Intent intet = new Intent(getActivity(), MainActivityNew.class);
                    intet.putExtra("bookingConfirmed", true);
                    startActivity(intet);

                }
            });
        }


        try {
            view.findViewById(R.id.imgBack).setOnClickListener(this);
            if (getArguments() != null) {
                String reference = getArguments().getString(KEY_REFERENCE_NUMBER);
                getArguments().getString(KEY_BOOKING_STATUS);
                ((TextView) view.findViewById(R.id.txtReference)).setText(reference);
                view.findViewById(R.id.backtoBookings).setOnClickListener(this);
                // Written only when arguments are present. apply updates the in-memory preferences
                // at once and writes to disk in the background.
                firstBooking = getActivity().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
                editor = firstBooking.edit();
                isFirstBooking = false;
                editor.putBoolean("isFirstBooking", isFirstBooking);
                editor.apply();
            } else {
                dismiss();
            }

            // Consumes touches that no child handles, so they do not fall through to the screen
            // underneath.
            view.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    private void dismiss() {
        getFragmentManager().popBackStack();

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.imgBack) {
            // Pops first, then starts MainActivityNew as a new activity.
            dismiss();
           startActivity(new Intent(getActivity(), MainActivityNew.class));
        }

        if (v.getId() == R.id.backtoBookings) {
            // CommonVariables.AppMainActivity must already hold the main activity, or this call
            // throws before the pop runs.
            CommonVariables.AppMainActivity.ShowBookingList();
            dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // When this fragment is destroyed, pops everything up to and including the "homeStack"
        // entry, unless the activity has saved its state (rotation, teardown): the stack is kept.
        if (!getFragmentManager().isStateSaved())
            getFragmentManager().popBackStack("homeStack", FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * getFragment ignores its key and builds a new BookingsActivity fragment on each call.
     */
    private static class FragmentGenerator {
        public static final String BOOKING = "booking";

        public static Fragment getFragment(String key) {
            return new BookingsActivity();
        }
    }
}
