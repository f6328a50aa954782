/*
 * Fills a read-only summary of one booking from its BookingDetailsModel argument. For completed
 * bookings it adds the driver and feedback stored in preferences under keys ending in the booking
 * reference. The star adds the reference to the favourites table and the back button pops the
 * fragment back stack.
 */
package base.miscactivities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import base.databaseoperations.DatabaseHelper;
import base.databaseoperations.DatabaseOperations;
import base.miscutilities.BookingDetailsModel;
import base.miscutilities.SharedPrefrenceHelper;

import com.eurosofttech.kingscars.R;

/**
 * Shows a finished or cancelled booking (argument keyReviewBundle). With iscompleted "1" the
 * driver stored for the booking and the passenger's feedback are shown too. Its star keeps the
 * booking as a favourite.
 */
public class JobDetails extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.job_details, container, false);
        // Arguments are required; without them or this key the lines below throw.
        BookingDetailsModel booking = (BookingDetailsModel) getArguments().getSerializable("keyReviewBundle");
        // Only the string "1" counts; a missing value or any other content means not completed,
        // since equals against null is false.
        boolean isCompleted = "1".equals(getArguments().getSerializable("iscompleted"));
        // Final so the star's click listener can use it.
        final String ref = booking.getRefrenceNo();

        text(view, R.id.job_details_ref, "Ref : " + ref);
        text(view, R.id.job_details_status, booking.getStatus());
        text(view, R.id.job_details_time, booking.getPickUpDate() + " " + booking.getPickUpTime());
        text(view, R.id.job_details_from, booking.getFromAddress());
        text(view, R.id.job_details_to, booking.gettoAddress());
        text(view, R.id.job_details_car, booking.getCar());
        text(view, R.id.job_details_payment, booking.getPaymentType());
        text(view, R.id.job_details_fare, "Fare: \u00A3" + booking.getOneWayFare());
        // With no via points both the label and the list are hidden; otherwise the points show one
        // per line, so two vias give two lines.
        if (booking.getViaPoints() == null || booking.getViaPoints().isEmpty()) {
            view.findViewById(R.id.job_details_vialabel).setVisibility(View.GONE);
            view.findViewById(R.id.job_details_via).setVisibility(View.GONE);
        } else {
            text(view, R.id.job_details_via, TextUtils.join("\n", booking.getViaPoints()));
        }

        if (isCompleted) {
            SharedPrefrenceHelper helper = new SharedPrefrenceHelper(getActivity());
            // Key written by JobTracking when the service reports a driver; the panel is made
            // visible only when a name is stored.
            String driver = helper.getVal("driverName_" + ref);
            if (!driver.equals("")) {
                view.findViewById(R.id.job_details_driver).setVisibility(View.VISIBLE);
                text(view, R.id.job_details_drvname, driver);
                // Formats the stored vehicle string the same way the tracking screen does.
                text(view, R.id.job_details_vehicle, JobTracking.vehicleText(helper.getVal("vehDetails_" + ref)));
            }
            String feedback = helper.getVal("feedback_" + ref);
            // Feedback shows only when a non-empty value is stored for this reference.
            if (!feedback.equals("")) {
                view.findViewById(R.id.job_details_feedback).setVisibility(View.VISIBLE);
                text(view, R.id.job_details_feedback, "Your feedback: " + feedback);
            }
        }

        // The star keeps the booking as a favourite (Favourites -> Bookings, where Remove undoes it).
        final ImageView favourite = (ImageView) view.findViewById(R.id.job_details_favourite);
        favourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap stores the reference through DatabaseOperations, then swaps in the
                // filled star image.
                new DatabaseOperations(new DatabaseHelper(getActivity())).AddFavouriteBooking(ref);
                favourite.setImageResource(R.drawable.bc_favstar);
            }
        });

        view.findViewById(R.id.job_details_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the screen below on the back stack; does nothing once detached.
                if (getFragmentManager() != null) getFragmentManager().popBackStack();
            }
        });
        return view;
    }

    private static void text(View view, int id, String text) {
        ((TextView) view.findViewById(id)).setText(text);
    }
}
