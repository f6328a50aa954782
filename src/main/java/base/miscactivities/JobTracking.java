/*
 * Shows one active booking with its route on a map and the driver assigned to it. On creation it
 * fills the booking's fixed details, starts the map, shows any driver already stored in
 * preferences and asks the service for the current status in the background. That reply updates
 * the status line, stores the driver's fields under keys ending in the booking reference and
 * redraws the driver panel from those stored values. A photo URL starts a second background task
 * that downloads and rounds the image, and each background result is dropped once the fragment is
 * no longer added.
 */
package base.miscactivities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import base.CommonVariables;
import base.miscutilities.BookingDetailsModel;
import base.miscutilities.GetDirectionFromDispatch;
import base.miscutilities.SharedPrefrenceHelper;

import com.eurosofttech.kingscars.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.support.parser.SoapHelper;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

/**
 * Tracks an active booking: its route on the map (GetDirectionFromDispatch) and the driver the
 * service reports for it (GetJobStatusWithPrice). The driver's details are kept in preferences
 * under drvRating_, driverImage_, driverName_ and vehDetails_ plus the reference, where the rating
 * dialog of BookingsActivity reads them.
 */
public class JobTracking extends Fragment implements View.OnClickListener, OnMapReadyCallback {

    private static final String METHOD_NAME = "GetJobStatusWithPrice";

    private BookingDetailsModel mBooking;
    private SharedPrefrenceHelper mHelper;
    private TextView mStatus, mMileage, mDriverName, mDriverRating, mVehicle;
    private ImageView mDriverImage;
    private View mDriverLyt;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.job_tracking, container, false);
        // The booking arrives as a Serializable argument and is required, since every method below
        // reads it.
        mBooking = (BookingDetailsModel) getArguments().getSerializable("keyReviewBundle");
        mHelper = new SharedPrefrenceHelper(getActivity());

        mStatus = (TextView) view.findViewById(R.id.job_tracking_status);
        mMileage = (TextView) view.findViewById(R.id.job_tracking_mileage);
        mDriverLyt = view.findViewById(R.id.job_tracking_driver);
        mDriverName = (TextView) view.findViewById(R.id.job_tracking_drvname);
        mDriverRating = (TextView) view.findViewById(R.id.job_tracking_drvrating);
        mVehicle = (TextView) view.findViewById(R.id.job_tracking_vehicle);
        mDriverImage = (ImageView) view.findViewById(R.id.job_tracking_drvimg);

        ((TextView) view.findViewById(R.id.job_tracking_ref)).setText("Ref : " + mBooking.getRefrenceNo());
        ((TextView) view.findViewById(R.id.job_tracking_time)).setText(mBooking.getPickUpDate() + " " + mBooking.getPickUpTime());
        ((TextView) view.findViewById(R.id.job_tracking_from)).setText("From: " + mBooking.getFromAddress());
        ((TextView) view.findViewById(R.id.job_tracking_to)).setText("To: " + mBooking.gettoAddress());
        mStatus.setText(mBooking.getStatus());
        view.findViewById(R.id.job_tracking_back).setOnClickListener(this);

        SupportMapFragment mapFragment = new SupportMapFragment();
        // The map is a child fragment, so it lives and dies with this one; getMapAsync later calls
        // onMapReady, where the route is drawn.
        getChildFragmentManager().beginTransaction().replace(R.id.job_tracking_map, mapFragment).commit();
        mapFragment.getMapAsync(this);

        // Stored values are shown at once, then DriverDetails refreshes them and calls showDriver
        // again.
        showDriver();
        new DriverDetails().execute(mBooking.getRefrenceNo());
        return view;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map can become ready after this fragment has left its activity, and the directions
        // task is given that activity.
        if (getActivity() == null) return;
        ArrayList<String> vias = mBooking.getViaPoints() == null ? new ArrayList<String>() : mBooking.getViaPoints();
        ArrayList<String> points = new ArrayList<String>();
        points.add(mBooking.getFromAddress());
        points.add(mBooking.gettoAddress());
        // Points go in the order pickup, destination, then the vias, and reach execute as one
        // array; the vias are also given to the constructor.
        points.addAll(vias);
        GetDirectionFromDispatch directions = new GetDirectionFromDispatch(getActivity(), googleMap, true,
                mBooking.gettoAddress(), mBooking.getFromAddress(), "", vias);
        directions.setMilageListener(new GetDirectionFromDispatch.GoogleDirectionsMilageCallback() {
            @Override
            public void setMilage(String mileage) {
                // The mileage can arrive after the fragment is gone, so it is written only while
                // added.
                if (mileage != null && isAdded()) mMileage.setText(mileage);
            }
        });
        directions.execute(points.toArray(new String[points.size()]));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.job_tracking_back && getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
    }

    /** Shows the driver stored for this booking; the panel stays hidden until one is known. */
    private void showDriver() {
        String ref = mBooking.getRefrenceNo();
        String name = mHelper.getVal("driverName_" + ref);
        // An empty stored name means no driver is known yet, so the whole panel is hidden and
        // nothing else is read.
        if (name.equals("")) {
            mDriverLyt.setVisibility(View.GONE);
            return;
        }
        mDriverLyt.setVisibility(View.VISIBLE);
        mDriverName.setText(name);
        String rating = mHelper.getVal("drvRating_" + ref);
        // The label appears only with a stored rating.
        mDriverRating.setText(rating.equals("") ? "" : "Rating: " + rating);
        mVehicle.setText(vehicleText(mHelper.getVal("vehDetails_" + ref)));
        String image = mHelper.getVal("driverImage_" + ref);
        // The photo loads in the background and replaces the image only if the download succeeds.
        if (!image.equals("")) new DownloadImage().execute(image);
    }

    /** "Saloon|AB12CDE-Toyota-Prius|Silver" reads "Silver Toyota Prius (AB12CDE)". */
    static String vehicleText(String details) {
        String[] parts = details.split("\\|");
        // With fewer than three parts the text comes back unchanged, so "Saloon|AB12CDE" stays
        // "Saloon|AB12CDE"; the first part is never used.
        if (parts.length < 3) return details;
        String[] car = parts[1].split("-");
        StringBuilder text = new StringBuilder(parts[2]);
        // The first dash part is the registration and the rest follow the colour, so
        // "Saloon|AB12CDE|Silver" reads "Silver (AB12CDE)".
        for (int i = 1; i < car.length; i++) text.append(" ").append(car[i]);
        return text.append(" (").append(car[0]).append(")").toString();
    }

    /** The bitmap cut to a circle (corners rounded by half its shorter side), for driver photos. */
    public static Bitmap getRoundedRectBitmap(Bitmap bitmap) {
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        float radius = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2f;
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        // The shape is drawn first and SRC_IN then keeps the bitmap only where the shape is. A 100
        // by 100 image gets radius 50, a full circle, while 100 by 60 gets radius 30, a pill
        // shape.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return result;
    }

    /**
     * Asks the service for the booking's status. DriverStatus is "status,driverNo[,name,rating,
     * imageUrl,vehicle details]"; what it holds is stored under the driver keys and shown.
     */
    private class DriverDetails extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... refs) {
            try {
                return new SoapHelper.Builder(2)
                        .setMethodName(METHOD_NAME, true)
                        .addProperty("defaultClientId", CommonVariables.localid, PropertyInfo.INTEGER_CLASS)
                        .addProperty("refNo", refs[0], PropertyInfo.STRING_CLASS)
                        .addProperty("hashKey", "", PropertyInfo.STRING_CLASS)
                        .getResponse();
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure gives null, which onPostExecute ignores.
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Nulls, replies that are not a JSON object and results arriving after the fragment
            // left are all ignored.
            if (result == null || !result.startsWith("{") || !isAdded()) return;
            try {
                JSONObject json = new JSONObject(result);
                String driverStatus = json.optString("DriverStatus", "");
                if (driverStatus.equals("")) {
                    // Without a DriverStatus the service's BookingStatus is shown, or the
                    // booking's own status if that key is missing too.
                    mStatus.setText(json.optString("BookingStatus", mBooking.getStatus()));
                    return;
                }
                // Limit -1 keeps trailing empty fields so each index keeps its meaning:
                // "Arrived,12,,4.5," gives five fields, so the status reads ARRIVED, the name
                // becomes "Driver 12", the rating 4.5 is stored and the image field is stored
                // empty.
                String[] fields = driverStatus.split(",", -1);
                mStatus.setText(fields[0].toUpperCase());
                String ref = mBooking.getRefrenceNo();
                // A driver name is stored only when the second field, the driver number, is
                // present and non-empty.
                if (fields.length > 1 && !fields[1].equals("")) {
                    mHelper.putVal("driverName_" + ref, fields.length > 2 && !fields[2].equals("") ? fields[2] : "Driver " + fields[1]);
                }
                // Each later field is stored only if present, so a shorter reply leaves older
                // stored values in place.
                if (fields.length > 3) mHelper.putVal("drvRating_" + ref, fields[3]);
                if (fields.length > 4) mHelper.putVal("driverImage_" + ref, fields[4]);
                if (fields.length > 5) mHelper.putVal("vehDetails_" + ref, fields[5]);
                // Redraws the panel from the values just stored.
                showDriver();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class DownloadImage extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... urls) {
            try {
                InputStream input = new java.net.URL(urls[0]).openStream();
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                input.close();
                // Scaled to 100 by 100 before rounding, so the result is a full circle of radius
                // 50; an undecodable stream gives null.
                return bitmap == null ? null : getRoundedRectBitmap(Bitmap.createScaledBitmap(bitmap, 100, 100, true));
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Nothing changes on failure or once the fragment is detached.
            if (bitmap != null && isAdded()) mDriverImage.setImageBitmap(bitmap);
        }
    }
}
