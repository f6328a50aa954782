/*
 * Lists every vehicle type with its fares, built from a fare list and a booking model passed in
 * the fragment's arguments, and lets the user pick one. Each row's radios record a one-way or
 * return choice on its AnyVehicleFareModel. Tapping the row or its Book Now button copies that
 * vehicle's name, fares, capacity and journey type into the shared BookingDetailsModel. It then
 * adds a ReviewBooking fragment over the activity content. The back arrow, or missing or wrongly
 * typed arguments, pop the back stack.
 */
package base.miscactivities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import base.miscutilities.AnyVehicleFareModel;
import base.miscutilities.BookingDetailsModel;
import base.newui.ReviewBooking;

import com.eurosofttech.kingscars.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class AllVehicleFares extends Fragment implements View.OnClickListener {
    /**
     * Arguments key for the ArrayList of AnyVehicleFareModel rows. The booking model travels under
     * "keyReviewBundle".
     */
    public static final String KEY_FARE_LIST = "keyFareList";
    /**
     * Booking model from the arguments. The adapter fills it on each booking tap and passes it on
     * to ReviewBooking under the same key.
     */
    private BookingDetailsModel mBookingModel;
    /**
     * Fares carried into the booking model. They start as 0.00 and keep the last tapped vehicle's
     * values between taps.
     */
    String oneWayFare = "0.00";
    String returnFare = "0.00";
    /**
     * Base for vehicle images. getView appends the vehicle name, with slashes and spaces turned
     * into underscores, plus .jpg.
     */
    String imageURL = "http://vehicle-images.example/vehicles/";
    public AllVehicleFares() {
        // Required empty public constructor
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.activity_all_vehicle_fares, container, false);

        // Both arguments are required. Without a bundle, with a null entry, or with an entry of
        // the wrong type (ClassCastException), the back stack is popped. The inflated view is
        // still returned in every case.
        if (getArguments() != null) {
            try {
                Log.e("TAG","ID IS "+root.getId());
                ArrayList<AnyVehicleFareModel> fareList = (ArrayList<AnyVehicleFareModel>) getArguments().getSerializable(KEY_FARE_LIST);
                mBookingModel = (BookingDetailsModel) getArguments().getSerializable("keyReviewBundle");
                if (fareList != null && mBookingModel != null) {
                    ListView listView = (ListView) root.findViewById(R.id.listAvailableVehicle);
                    listView.setAdapter(new AnyVehicleFareAdapter(getActivity(), android.R.layout.simple_list_item_1, fareList));
                    root.findViewById(R.id.imgBack).setOnClickListener(this);
                } else {
                    dismiss();
                }

                // Consumes every touch that no child handles, so taps on empty space do not reach
                // the views of the layout underneath this fragment.
                root.setOnTouchListener(new View.OnTouchListener() {
                    @SuppressLint("ClickableViewAccessibility")
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });
            } catch (ClassCastException e) {
                e.printStackTrace();
                dismiss();
            }
        } else {
            dismiss();
        }
        return root;
    }

    /**
     * Pops the top back-stack entry. Used both for the back arrow and for bad arguments.
     */
    private void dismiss() {
        getFragmentManager().popBackStack();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBack:
                dismiss();
                break;
        }
    }

    /**
     * Binds AnyVehicleFareModel rows and handles their clicks itself. The simple_list_item_1
     * resource given to super is not used for rows, because getView inflates
     * anyvehicle_list_layout instead.
     */
    private class AnyVehicleFareAdapter extends ArrayAdapter<AnyVehicleFareModel> implements View.OnClickListener {

        public AnyVehicleFareAdapter(Context context, int resource, List<AnyVehicleFareModel> objects) {
            super(context, resource, objects);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Listeners are attached only when a row is first inflated; tags and the radios' fare
            // choice are reset on every bind because recycled rows change position.
            if (convertView == null) {
                 convertView = getActivity().getLayoutInflater().inflate(R.layout.anyvehicle_list_layout, parent, false);
                 convertView.findViewById(R.id.btnBookNow).setOnClickListener(this);
                 convertView.findViewById(R.id.rdoOneWay).setOnClickListener(this);
                convertView.findViewById(R.id.rdoReturn).setOnClickListener(this);
                 convertView.findViewById(R.id.mainContainer).setOnClickListener(this);
            }
            convertView.findViewById(R.id.btnBookNow).setTag(Integer.valueOf(position));
            convertView.findViewById(R.id.mainContainer).setTag(Integer.valueOf(position));
            convertView.findViewById(R.id.rdoOneWay).setTag(Integer.valueOf(position));
            convertView.findViewById(R.id.rdoReturn).setTag(Integer.valueOf(position));
            ((RadioButton) convertView.findViewById(R.id.rdoOneWay)).setChecked(getItem(position).isOneWayFareCheaked());
            ((RadioButton) convertView.findViewById(R.id.rdoReturn)).setChecked(!getItem(position).isOneWayFareCheaked());
            // Example: the name "MPV/Estate Car" becomes "MPV_Estate_Car", so the image loaded is
            // imageURL + "MPV_Estate_Car.jpg". The visible name keeps the original text.
            String carName = getItem(position).getName();
            carName = carName.replaceAll("/","_").replaceAll(" ", "_");
            Log.e("Tag","Car After "+carName);
            ((TextView) convertView.findViewById(R.id.txtCarName)).setText(getItem(position).getName());
            ((TextView) convertView.findViewById(R.id.txtPassengers)).setText(getItem(position).getTotalPassengers());
            ((TextView) convertView.findViewById(R.id.txtSuitCases)).setText(getItem(position).getSuitCase());
            ((TextView) convertView.findViewById(R.id.txtLuggages)).setText(getItem(position).getHandLuggagese());
            // Picasso loads the image in the background and replaces any earlier request made for
            // the same ImageView, which matters when a recycled row is rebound.
            Picasso.with(parent.getContext()).load(imageURL + carName+".jpg").into((ImageView) convertView.findViewById(R.id.carimg));
            // These three company checks run in order, so when several match the last one wins;
            // the final block shows the single fare in both the return field and the one-way
            // field. Fares are shown as the model returns them, only prefixed with a pound sign.
            if (!"companyone".equals("companyfive")){
                ((TextView)convertView.findViewById(R.id.txtReturnFare)).setText("£"+getItem(position).getReturnFare());
                ((TextView)convertView.findViewById(R.id.txtOneWayFare)).setText("£"+getItem(position).getSingleFare());
            }
            if (!"companyone".equals("companyfour")){
                ((TextView)convertView.findViewById(R.id.txtReturnFare)).setText("£"+getItem(position).getReturnFare());
                ((TextView)convertView.findViewById(R.id.txtOneWayFare)).setText("£"+getItem(position).getSingleFare());
            }
            if ("companyone".equals("companysix")){
                ((TextView)convertView.findViewById(R.id.txtReturnFare)).setText("£"+getItem(position).getSingleFare());
                ((TextView)convertView.findViewById(R.id.txtOneWayFare)).setText("£"+getItem(position).getSingleFare());
            }

            return convertView;
        }

        /**
         * Each row view carries its position as an Integer tag set in getView, which ties a click
         * back to its AnyVehicleFareModel. Any exception, such as a missing tag, is printed and
         * the click is ignored.
         */
        @Override
        public void onClick(View v) {
            try {
                switch (v.getId()) {
                    case R.id.mainContainer:
                    case R.id.btnBookNow:
                        ReviewBooking reviewBooking = new ReviewBooking();
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("keyReviewOnly", false);
                        Log.e("Tag","Car clicking "+getItem((Integer) v.getTag()).getName());
                        String selectedCar = getItem((Integer) v.getTag()).getName();
                        // Same ordered company checks as getView, so the fares stored match the
                        // ones displayed in the row.
                        if (!"companyone".equals("companyfive")){
                                oneWayFare = getItem((Integer) v.getTag()).getSingleFare();
                                returnFare = getItem((Integer) v.getTag()).getReturnFare();

                        }
                        if (!"companyone".equals("companyfour")){
                                oneWayFare = getItem((Integer) v.getTag()).getSingleFare();
                                returnFare = getItem((Integer) v.getTag()).getReturnFare();

                        }
                        if ("companyone".equals("companysix")){
                                 oneWayFare = getItem((Integer) v.getTag()).getSingleFare();
                                returnFare = getItem((Integer) v.getTag()).getSingleFare();

                        }
                        String passengers = getItem((Integer) v.getTag()).getTotalPassengers();
                        String suitCase = getItem((Integer) v.getTag()).getSuitCase();
                        String handLuggages = getItem((Integer) v.getTag()).getHandLuggagese();
                        // 1 means one-way and 2 means return, taken from the row's radio choice.
                        int journeyType;
                        if (getItem((Integer) v.getTag()).isOneWayFareCheaked()) {
                            journeyType = 1;
                        } else {
                            journeyType = 2;
                        }
                        mBookingModel.setCar(selectedCar);
                        mBookingModel.setOneWayFare(oneWayFare);
                        mBookingModel.setReturnFare(returnFare);
                        mBookingModel.setPassengers(passengers);
                        mBookingModel.setluggages(suitCase);
                        mBookingModel.setHandluggages(handLuggages);
                        mBookingModel.setJournyType(journeyType);
                        bundle.putSerializable("keyReviewBundle", mBookingModel);
                        reviewBooking.setArguments(bundle);
                        // Added over android.R.id.content rather than replacing it, and put on the
                        // back stack, so back removes the review and shows this list again with
                        // its state intact.
                        getFragmentManager().beginTransaction()
                                .setCustomAnimations(R.anim.fall, R.anim.fall_below, R.anim.fall, R.anim.fall_below)
                                .add(android.R.id.content, reviewBooking, null)
                                .addToBackStack(null)
                                .commit();
                        break;
                    // The radios only update the row's model. getView later sets both radios from
                    // isOneWayFareCheaked, so a return choice survives a rebind only if
                    // setReturnFareCheaked leaves that flag false.
                    case R.id.rdoOneWay:
                        ((RadioButton) v).setChecked(true);
                        getItem((Integer) v.getTag()).setOneWayFareCheaked(true);
                        break;
                    case R.id.rdoReturn:
                        ((RadioButton) v).setChecked(true);
                        getItem((Integer) v.getTag()).setReturnFareCheaked(true);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
