/*
 * Binds the journey bookings in the first inner list of a nested list to list rows and wires each
 * row's buttons to screens and server actions. ShowWhat is fixed in the constructor and picks the
 * history or the active action row. Details and track open a details or tracking fragment, chosen
 * by status. Rebook geocodes via points on a worker thread and swaps in the home fragment. Cancel
 * confirms, then BookingStatusChangeTask calls a SOAP service, marks the local row Cancelled and
 * calls the refresh delegate. SaveBooking posts a booking at a new time and stores the server's
 * reply in the local database.
 */
package base.adapters;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import base.CommonVariables;
import base.OnSetResult;
import base.databaseoperations.DatabaseHelper;
import base.databaseoperations.DatabaseOperations;
import base.mainactivities.BookingsActivity;
import base.mainactivities.MainActivityNew;
import base.miscactivities.JobDetails;
import base.miscactivities.JobTracking;
import base.miscactivities.PickupDateTime;
import base.miscutilities.AddressModel;
import base.miscutilities.BookingDetailsModel;
import base.miscutilities.NotifyStatus_Service;
import base.miscutilities.SettingsModel;
import base.miscutilities.SharedPrefrenceHelper;
import base.newui.HomeFragment;
import base.newui.HomeFragment2;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.eurosofttech.kingscars.R;
import com.support.parser.DirectionsJSONParser;
import com.support.parser.SoapHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;
import org.xmlpull.v1.XmlPullParserException;

public class MainBookingsAdapter extends BaseAdapter {

    // The lists an adapter can show (values of ShowWhat)
    private static final int ACTIVE = 0;
    private static final int HISTORY = 1;
    /**
     * Any value other than HISTORY, FUTURE included, gets the active action row in getView, but
     * the cancel tap only acts when the value is ACTIVE.
     */
    private static final int FUTURE = 2;
    private static final String TAG = MainBookingsAdapter.class.getSimpleName();
    /**
     * Refers to the Context from which we received data
     */
    private Context mContext;
    /**
     * Only index 0 is ever read by getCount, getView and the dialogs, so the rows are the bookings
     * of the first inner list. The outer list must hold at least one inner list, or getCount
     * throws. Positions given to the click handlers index that first inner list.
     */
    private ArrayList<ArrayList<BookingDetailsModel>> childtems;
    private ArrayList<String> parentItems;
    /**
     * Called from BookingStatusChangeTask.onPostExecute after every cancel or delete so the owner
     * can reload the list. It may be null, which is checked before the call.
     */
    private RefreshDelegate mDelegate;
    static MediaPlayer mplay;
    /**
     * Stores one mileage string per booking reference number; see getView.
     */
    SharedPrefrenceHelper sharedPrefrenceHelper;
    /**
     * One of ACTIVE, HISTORY or FUTURE. It picks the action row in getView and gates the cancel
     * button.
     */
    int ShowWhat;
    BookingsActivity bookingsActivity;

    /**
     * The list is kept by reference, not copied, so changes the caller makes to it appear on the
     * next getView. The helper is built here once and reused for every row.
     */
    public MainBookingsAdapter(ArrayList<ArrayList<BookingDetailsModel>> childtems
            , Context mContext,
                               RefreshDelegate delegate, int showWhat) {
        this.mContext = mContext;
        sharedPrefrenceHelper = new SharedPrefrenceHelper(mContext);
        mDelegate = delegate;
        ShowWhat = showWhat;
        this.childtems = childtems;
    }

    @Override
    public int getCount() {
        // The row count is the size of the first inner list, matching the list that getView reads.
        return childtems.get(0).size();
    }

    @Override
    public Object getItem(int position) {
        return childtems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }


    /**
     * A new model built from the tapped booking by ShowDialogHistory and read again by its worker
     * thread when it collects via points and the vehicle.
     */
    public BookingDetailsModel TempBooking;

    /**
     * Rows are recycled, so each property that varies by booking is set in both branches of its
     * test. Otherwise a reused view would keep the previous booking's layout. The booking's status
     * must be non-null, as it is lower-cased without a check.
     */
    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final ArrayList<BookingDetailsModel> list = childtems.get(0);

        if (view == null) {
            LayoutInflater inflator = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflator.inflate(R.layout.main_booking_child, parent, false);
            // One MediaPlayer serves every adapter: it is made for the first row ever inflated,
            // as the bookings screen makes a new adapter on each 5-second refresh.
            if (mplay == null) mplay = MediaPlayer.create(mContext, R.raw.messagetune);
        }

        // The first element fills the main address line and the second the sub line, so each
        // result must hold at least two entries.
        final String[] adrs = HomeFragment2.getFilteredAddress(list.get(position).getFromAddress());
        final String[] todrs = HomeFragment2.getFilteredAddress(list.get(position).gettoAddress());

        ((TextView) view.findViewById(R.id.C_Address)).setText(adrs[0]);
        ((TextView) view.findViewById(R.id.Sub_Address)).setText(adrs[1]);

        TextView carType = (TextView) view.findViewById(R.id.carName);
        ImageView carImage = (ImageView) view.findViewById(R.id.car_img);

        // The image below is chosen from the normalised label, not from the raw car name. For
        // example "SaloonCar" becomes "SALOON" and gets the saloon image, and "8 Seater" becomes
        // "8 SEATER" and gets the MPV image.
        setCarTextView(carType, childtems.get(0).get(position).getCar());

        if (mContext.getResources() != null) {
            if (carType.getText().toString().equalsIgnoreCase("Saloon")) {
                Drawable drawable = mContext.getResources().getDrawable(com.craftman.cardform.R.drawable.bc_saloon_s);
                carImage.setImageDrawable(drawable);
            } else if (carType.getText().toString().equalsIgnoreCase("Estate")) {
                Drawable drawable = mContext.getResources().getDrawable(com.craftman.cardform.R.drawable.bc_estate_s);
                carImage.setImageDrawable(drawable);
            } else if (carType.getText().toString().equalsIgnoreCase("MPV")
                    || carType.getText().toString().equalsIgnoreCase("6 Seater")
                    || carType.getText().toString().equalsIgnoreCase("7 Seater")
                    || carType.getText().toString().equalsIgnoreCase("8 Seater")) {
                Drawable drawable = mContext.getResources().getDrawable(com.craftman.cardform.R.drawable.bc_mpv_s);
                carImage.setImageDrawable(drawable);
            } else {
                Drawable drawable = mContext.getResources().getDrawable(com.craftman.cardform.R.drawable.bc_executive_s);
                carImage.setImageDrawable(drawable);
            }
        }


        // Both layouts are set in each branch, so neither depends on what the recycled view showed
        // before.
        if (ShowWhat == HISTORY) {
            ((LinearLayout) view.findViewById(R.id.HistryactionLyt)).setVisibility(View.VISIBLE);
            ((LinearLayout) view.findViewById(R.id.actionLyt)).setVisibility(View.GONE);

        } else {
            ((LinearLayout) view.findViewById(R.id.HistryactionLyt)).setVisibility(View.GONE);
            ((LinearLayout) view.findViewById(R.id.actionLyt)).setVisibility(View.VISIBLE);
        }


        ((TextView) view.findViewById(R.id.C_drop)).setText(todrs[0]);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The default "1" shows fares; only the exact stored string "0" hides them.
        if (prefs.getString("showFares", "1").equals("0")) {
            view.findViewById(R.id.fare_txt).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.fare_txt).setVisibility(View.VISIBLE);
        }
        // The return fare field doubles as a marker here: only the exact text "Shopping
        // Collection" shows the shopping label, and null hides it.
        if (childtems.get(0).get(position).getReturnFare() != null && childtems.get(0).get(position).getReturnFare().equals("Shopping Collection")) {
            view.findViewById(R.id.shoppingLabel).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.shoppingLabel).setVisibility(View.GONE);
        }
        // Starts at zero so the fallback path has a value. A fare of "12.5" parses to 12.5 and
        // shows as "£12.50". Null or non-numeric text throws, is caught, and shows "£0.00".
        float fare = 0.0f;
        try {
            fare = Float.parseFloat(childtems.get(0).get(position).getOneWayFare());
            ((TextView) view.findViewById(R.id.fare_txt)).setText("\u00A3" + String.format("%.2f", fare));
        } catch (Exception e) {
            Log.d(TAG, "getView: " + e.getMessage());
            ((TextView) view.findViewById(R.id.fare_txt)).setText("\u00A3" + String.format("%.2f", 0.0));
            e.printStackTrace();
        }
        ((TextView) view.findViewById(R.id.Sub_Address_drop)).setText(todrs[1]);
        ((TextView) view.findViewById(R.id.C_Time)).setText(childtems.get(0).get(position).getPickUpDate() + " " + childtems.get(0).get(position).getPickUpTime());
        ((TextView) view.findViewById(R.id.C_Status)).setText(childtems.get(0).get(position).getStatus());
        // Raw statuses are shown first and then replaced for two cases: "passengeronboard" (any
        // case) shows "ONBOARD", and "Waiting" (any case) shows "Confirming..." with the "Show On
        // Map" track label.
        if (list.get(position).getStatus().toLowerCase().equals("passengeronboard")) {
            ((TextView) view.findViewById(R.id.C_Status)).setText("ONBOARD");

        }
        if (list.get(position).getStatus().equalsIgnoreCase("Waiting")) {

            ((TextView) view.findViewById(R.id.C_Status)).setText("Confirming...");
            ((TextView) view.findViewById(R.id.C_track)).setText("Show On Map");

        }

        // Statuses are compared in lower case. Only waiting, confirmed and completed show the
        // cancel button, in an action row of two slots. All other listed statuses hide it and
        // collapse the action row to one slot. An unlisted status leaves the recycled row's
        // previous background and visibility in place.
        if (childtems.get(0).get(position).getStatus().toLowerCase().equals("confirmed")
                || childtems.get(0).get(position).getStatus().toLowerCase().equals("completed")
                || childtems.get(0).get(position).getStatus().toLowerCase().equals("waiting")) {
            ((LinearLayout) view.findViewById(R.id.C_Status_lyt)).setBackground(mContext.getResources().getDrawable(R.drawable.rounded_lefttwo_confirm));
            ((TextView) view.findViewById(R.id.C_cancel)).setVisibility(View.VISIBLE);
            ((LinearLayout) view.findViewById(R.id.actionLyt)).setWeightSum(2);
            ((TextView) view.findViewById(R.id.C_track)).setText("Show On Map");
        } else if (childtems.get(0).get(position).getStatus().toLowerCase().equals("onroute")) {
            ((TextView) view.findViewById(R.id.C_cancel)).setVisibility(View.GONE);
            ((LinearLayout) view.findViewById(R.id.actionLyt)).setWeightSum(1);
            ((LinearLayout) view.findViewById(R.id.C_Status_lyt)).setBackground(mContext.getResources().getDrawable(R.drawable.rounded_lefttwo_onroute));
            ((TextView) view.findViewById(R.id.C_track)).setText("Track Driver");
        } else if (childtems.get(0).get(position).getStatus().toLowerCase().equals("cancelled")) {
            ((TextView) view.findViewById(R.id.C_cancel)).setVisibility(View.GONE);
            ((LinearLayout) view.findViewById(R.id.actionLyt)).setWeightSum(1);
            ((LinearLayout) view.findViewById(R.id.C_Status_lyt)).setBackground(mContext.getResources().getDrawable(R.drawable.rounded_lefttwo_pob));
        } else if (childtems.get(0).get(position).getStatus().toLowerCase().equals("arrived")) {
            ((TextView) view.findViewById(R.id.C_cancel)).setVisibility(View.GONE);
            ((LinearLayout) view.findViewById(R.id.actionLyt)).setWeightSum(1);
            ((LinearLayout) view.findViewById(R.id.C_Status_lyt)).setBackground(mContext.getResources().getDrawable(R.drawable.rounded_lefttwo_arrive));
        } else if (childtems.get(0).get(position).getStatus().toLowerCase().equals("stc")) {
            ((TextView) view.findViewById(R.id.C_cancel)).setVisibility(View.GONE);
            ((LinearLayout) view.findViewById(R.id.actionLyt)).setWeightSum(1);
            ((LinearLayout) view.findViewById(R.id.C_Status_lyt)).setBackground(mContext.getResources().getDrawable(R.drawable.rounded_lefttwo_stc));
        } else if (childtems.get(0).get(position).getStatus().toLowerCase().equals("pob") || childtems.get(0).get(position).getStatus().toLowerCase().equals("passengeronboard")) {
            ((TextView) view.findViewById(R.id.C_cancel)).setVisibility(View.GONE);
            ((LinearLayout) view.findViewById(R.id.actionLyt)).setWeightSum(1);
            ((LinearLayout) view.findViewById(R.id.C_Status_lyt)).setBackground(mContext.getResources().getDrawable(R.drawable.rounded_lefttwo_pob));
        }

        // Only active lists record mileage. The value comes from the parser's shared static field,
        // not from anything computed for this row. It is written only while the helper returns an
        // empty string for this reference, so the first mileage seen for a booking is kept and
        // later ones do not replace it.
        if (ShowWhat == ACTIVE && DirectionsJSONParser.milesString != null && !DirectionsJSONParser.milesString.equals("")) {

            if (sharedPrefrenceHelper.getVal(childtems.get(0).get(position).getRefrenceNo()).equals("")) {

                sharedPrefrenceHelper.putVal(childtems.get(0).get(position).getRefrenceNo(), DirectionsJSONParser.milesString);

            }
        }

        ((TextView) view.findViewById(R.id.C_refNO)).setText("Ref : " + childtems.get(0).get(position).getRefrenceNo());

        ((TextView) view.findViewById(R.id.C_track)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Track and show details run the same action; ShowDialog picks the screen from the
                // booking's status.
                ShowDialog(position, ShowWhat);
            }
        });
        // handling on click events of the bookings
        ((TextView) view.findViewById(R.id.C_showDetails)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowDialog(position, ShowWhat);
            }
        });
        // Setting any listener makes the row clickable, so a tap on the row itself is consumed and
        // does nothing. Only the buttons act.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        // re-booking
        ((TextView) view.findViewById(R.id.C_rebook)).setOnClickListener(new View.OnClickListener() {
            // Rebook goes through ShowDialogHistory, which rebuilds the journey in the home
            // fragment, not through the same/reverse dialog.
            @Override
            public void onClick(View v) {
                // reBook on click
                ShowDialogHistory(position);
            }
        });

        // job cancellation
        ((TextView) view.findViewById(R.id.C_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cancel button can be visible in other modes, but a tap only starts a
                // cancellation in an active list.
                if (ShowWhat == ACTIVE) {
                    CancelBooking(list.get(position).getRefrenceNo());
                }
            }
        });

        return view;
    }

    /**
     * Two-step dialog. "Yes" closes the first dialog and opens a chooser where index 0 keeps the
     * route, index 1 reverses it and index 2 only closes. Both route choices open HomeFragment2
     * with the booking and the flags isRebook "1" and isReverse "0" or "1". The fragment is only
     * added when the context is a FragmentActivity; otherwise the chooser still closes and nothing
     * opens.
     */
    private void ShowDialogRebook(final int position, int ShowWhat) {
        final ArrayList<BookingDetailsModel> child = childtems.get(0);
        final String[] choices = new String[]{"Same Location", "Reverse Location", "Cancel"};

        new AlertDialog.Builder(mContext).setTitle("Confirm").setCancelable(false)
                .setMessage("Are you sure you want to book this journey again?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        new AlertDialog.Builder(mContext).setTitle("Book Again").setCancelable(false).
                                setItems(choices, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == 0) {
                                            // The shared home-visibility flag is cleared before
                                            // another fragment is placed over the content.
                                            HomeFragment.isHomeVissibel = false;

                                            HomeFragment2 reviewFragment = new HomeFragment2();

                                            Bundle bundle = new Bundle();
                                            // The booking travels as a Serializable under
                                            // "keyReviewBundle", the same key ShowDialog uses for
                                            // the details and tracking screens.
                                            bundle.putSerializable("keyReviewBundle",
                                                    child.get(position));
                                            bundle.putString("isRebook", "1");
                                            bundle.putString("isReverse", "0");

                                            reviewFragment.setArguments
                                                    (bundle);

                                            // The fragment is added over the activity content, not
                                            // swapped in, and put on the back stack, so Back
                                            // removes it and returns to the list.
                                            if (mContext instanceof FragmentActivity) {
                                                ((FragmentActivity) mContext)
                                                        .getSupportFragmentManager()
                                                        .beginTransaction()
                                                        .setCustomAnimations(R.anim.fall, R.anim.fall_below,
                                                                R.anim.fall, R.anim.fall_below)
                                                        .add(android.R.id.content, reviewFragment,
                                                                null).addToBackStack(null)
                                                        .commit();
                                            }


                                            dialog.dismiss();
                                        } else if (which == 1) {
                                            HomeFragment.isHomeVissibel = false;

                                            HomeFragment2 reviewFragment = new HomeFragment2();

                                            Bundle bundle = new Bundle();
                                            bundle.putSerializable("keyReviewBundle",
                                                    child.get(position));
                                            bundle.putString("isRebook", "1");
                                            bundle.putString("isReverse", "1");

                                            reviewFragment.setArguments
                                                    (bundle);

                                            if (mContext instanceof FragmentActivity) {
                                                ((FragmentActivity) mContext)
                                                        .getSupportFragmentManager()
                                                        .beginTransaction()
                                                        .setCustomAnimations(R.anim.fall, R.anim.fall_below,
                                                                R.anim.fall, R.anim.fall_below)
                                                        .add(android.R.id.content, reviewFragment,
                                                                null).addToBackStack(null)
                                                        .commit();
                                            }

                                            dialog.dismiss();
                                        } else {
                                            dialog.dismiss();
                                        }
                                    }
                                }).show();

                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Despite its name, this opens a full fragment, not a dialog. Cancelled or completed bookings
     * (any case) open JobDetails with "iscompleted" set to "1". Every other status opens
     * JobTracking. Both receive the booking under "keyReviewBundle", are added over the content
     * with the same animations, and go on the back stack.
     */
    private void ShowDialog(final int position, int ShowWhat) {


        final ArrayList<BookingDetailsModel> child = childtems.get(0);
        // Cleared on every path, before the status test.
        HomeFragment.isHomeVissibel = false;

        if (child.get(position).getStatus().toLowerCase().equals("cancelled") || child.get(position).getStatus().toLowerCase().equals("completed")) {
            JobDetails reviewFragment = new JobDetails();

            Bundle bundle = new Bundle();

            bundle.putSerializable("keyReviewBundle",
                    child.get(position));
            bundle.putSerializable("iscompleted",
                    "1");

            reviewFragment.setArguments
                    (bundle);

            // A context that is not a FragmentActivity skips the transaction, and the tap then has
            // no visible effect.
            if (mContext instanceof FragmentActivity) {
                ((FragmentActivity) mContext)
                        .getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.fall, R.anim.fall_below, R.anim.fall, R.anim.fall_below)
                        .add(android.R.id.content, reviewFragment, null).addToBackStack(null)
                        .commit();
            }

        } else {

            JobTracking reviewFragment = new JobTracking();

            Bundle bundle = new Bundle();

            bundle.putSerializable("keyReviewBundle",
                    child.get(position));

            reviewFragment.setArguments
                    (bundle);

            if (mContext instanceof FragmentActivity) {
                ((FragmentActivity) mContext)
                        .getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.fall, R.anim.fall_below, R.anim.fall, R.anim.fall_below)
                        .add(android.R.id.content, reviewFragment, null).addToBackStack(null)
                        .commit();
            }
        }
    }

    /**
     * Shows the date and time picker. When the picker returns, the chosen date and time are
     * written into the booking held in this adapter's own list, so the row shows them on its next
     * bind. The booking is then sent to SaveBooking. The context must be a FragmentActivity, as it
     * is cast without a check.
     */
    private void ShowDialogRebookAtNewTime(final int position, int ShowWhat) {

        final ArrayList<BookingDetailsModel> child = childtems.get(0);

        PickupDateTime pickupDateTime = new PickupDateTime();
        pickupDateTime.setOnSetResultListener(new OnSetResult() {

            @Override
            public void setResult(Intent data) {

                // The picker's result intent carries the values under "date" and "time".
                String date = data.getStringExtra("date");
                String time = data.getStringExtra("time");
                child.get(position).setPickUpDate(date);
                child.get(position).setPickUpTime(time);
                new SaveBooking().execute(child.get(position));
                HomeFragment.isHomeVissibel = false;


            }
        });
        pickupDateTime.show(((FragmentActivity) mContext).getSupportFragmentManager(), null);
    }

    /**
     * Rebuilds the booking's journey in HomeFragment. Pickup and drop become Address objects from
     * the stored coordinates and address text. The coordinate strings are parsed on the calling
     * thread, so each must be numeric, or the tap throws before the worker starts.
     */
    private void ShowDialogHistory(final int position) {
        TempBooking = new BookingDetailsModel(childtems.get(0).get(position));
        BookingDetailsModel model = TempBooking;
        // Only coordinates and the first address line are set; the UK locale is what the Address
        // constructor requires.
        Address toad = new Address(Locale.UK);
        toad.setLatitude(Double.parseDouble(model.getDropLat()));
        toad.setLongitude(Double.parseDouble(model.getDropLon()));
        toad.setAddressLine(0, model.gettoAddress());
        // The stored address type travels with each end so the home screen can treat airports or
        // stations apart from plain addresses.
        AddressModel tomodel = new AddressModel(toad, model.gettoAddressType());

        Address fromad = new Address(Locale.UK);
        fromad.setLatitude(Double.parseDouble(model.getPickupLat()));
        fromad.setLongitude(Double.parseDouble(model.getPickupLon()));
        fromad.setAddressLine(0, model.getFromAddress());
        AddressModel frommodel = new AddressModel(fromad, model.getFromAddressType());


        // The rest runs on a worker thread and shows the screen back on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<AddressModel> addlist = new ArrayList<>();


                // Via points are geocoded one by one on this worker thread, as the Geocoder
                // blocks on the network. A point that finds no match is added with a null
                // Address rather than skipped.
                if (TempBooking.getViaPoints().size() > 0) {
                    ArrayList<String> vialist = TempBooking.getViaPoints();
                    for (int i = 0; i < vialist.size(); i++) {
                        Address viaAddress = getLocationFromAddress(vialist.get(i));
                        addlist.add(new AddressModel(viaAddress, "Address"));
                    }
                } else {
                    // A null list, not an empty one, marks a booking with no via points.
                    addlist = null;
                }

                Bundle bundle = new Bundle();
                Fragment f = new HomeFragment();
                bundle.putParcelable("frommodel", frommodel);
                bundle.putParcelable("tomodel", tomodel);
                bundle.putString("vehicle", TempBooking.getCar());
                // The "viamodellist" key is always present, holding null when there are no via
                // points.
                if (addlist != null) {
                    bundle.putParcelableArrayList("viamodellist", addlist);
                } else {
                    bundle.putParcelableArrayList("viamodellist", null);
                }
                // "again" tells HomeFragment that these arguments come from a rebook.
                bundle.putBoolean("again", true);

                // The fragment swap must run on the main thread, and the context must be a
                // MainActivityNew, as it is cast without a check. It replaces the main content
                // frame under the tag "current". commitAllowingStateLoss lets the commit go
                // through even if the activity saved its state while geocoding ran.
                f.setArguments(bundle);
                ((MainActivityNew) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivityNew) mContext).getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, f, "current").commitAllowingStateLoss();
                    }
                });
            }
        }).start();
    }

    /**
     * Asks the platform Geocoder for up to five matches and returns the first. It returns null
     * when there is no match, and also on an IOException, since location is still null then. The
     * call can block on the network, so it is only called from the worker thread in
     * ShowDialogHistory.
     */
    public Address getLocationFromAddress(String strAddress) {

        Geocoder coder = new Geocoder(mContext);
        List<Address> address;
        Address location = null;

        try {
            address = coder.getFromLocationName(strAddress, 5);
            if (address == null || address.isEmpty()) {
                return null;
            }
            location = address.get(0);
            location.getLatitude();
            location.getLongitude();

        } catch (IOException ex) {

            ex.printStackTrace();
        }

        return location;
    }

    /**
     * Asks for confirmation first. Only "Yes!" starts BookingStatusChangeTask; "No" cancels the
     * dialog and changes nothing.
     */
    private void CancelBooking(final String refNo) {

        new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE)
                .setTitleText("")
                .setContentText("Are you sure, you want to cancel this booking??")
                .setCancelText("No")
                .setConfirmText("Yes!")
                .showCancelButton(true)
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                        // The task takes a single two-element row, {task, reference number}, which
                        // doInBackground reads as params[0].
                        new BookingStatusChangeTask().execute(new String[][]{{BookingStatusChangeTask.TASK_CANCEL, refNo}});
                    }

                    @Override
                    public void onClick(SweetAlertDialog sDialog, String s) {
                    }
                })
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.cancel();
                    }

                    @Override
                    public void onClick(SweetAlertDialog sDialog, String s) {
                    }
                })
                .show();
    }

    /**
     * Deletion only removes the row from the local database; no server call is made. The negative
     * button has no listener and just closes the dialog.
     */
    private void DeleteBooking(final String refNo) {

        new AlertDialog.Builder(mContext).setTitle("Confirm")
                .setMessage("Are you sure you want to delete this booking??")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new BookingStatusChangeTask().execute(new String[][]{{BookingStatusChangeTask.TASK_DELETE, refNo}});
                    }
                }).setNegativeButton("No", null).show();
    }

    /**
     * Tests run in order, so a "car" suffix wins over a digit prefix. "ExecutiveCar" becomes
     * "EXECUTIVE", "6 passenger" becomes "6 SEATER", "Wheelchair" becomes "W CHAIR", and anything
     * else is shown unchanged. The car name must be non-null.
     */
    public void setCarTextView(TextView txtView, String carString) {
        if (carString.toLowerCase().endsWith("car")) {
            txtView.setText(carString.toUpperCase().replace("CAR", ""));
        } else if (carString.toLowerCase().startsWith("8")) {
            txtView.setText("8 SEATER");
        } else if (carString.toLowerCase().startsWith("6")) {
            txtView.setText("6 SEATER");
        } else if (carString.toLowerCase().startsWith("wheel")) {
            txtView.setText("W CHAIR");
        } else {
            txtView.setText(carString);
        }
    }

    // Task, status : cancelled & delete
    private class BookingStatusChangeTask extends AsyncTask<String[], Void, Void> {
        public static final String TASK_CANCEL = "CANCEL";
        public static final String TASK_DELETE = "DELETE";

        /**
         * Compared, ignoring case, with the "Data" field of the server's reply.
         */
        private static final String RESPONSE_SUCCESS = "success";
        private static final String HASH_KEY = "HASH_KEY_PLACEHOLDER";
        private String METHOD_NAME = "CancelBookingApp";

        private SweetAlertDialog mProgressDialog;
        /**
         * Set only by the exception handlers in the cancel path and read in onPostExecute, so that
         * path gives exactly one failure toast.
         */
        private boolean failed;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A failure to show the progress dialog is only logged, so the task still runs.
            // onPostExecute checks the dialog for null for this reason.
            try {


                mProgressDialog = new SweetAlertDialog(mContext,   SweetAlertDialog.PROGRESS_TYPE);
                mProgressDialog.setTitleText("Cancelling");
                mProgressDialog.setContentText("Please Wait...");
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();

            } catch (Exception e) {
                e.printStackTrace();
            }


        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread after doInBackground returns on any path.
            super.onPostExecute(aVoid);

            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }

            // A call that failed or got an unreadable reply says so.
            if (failed) {
                Toast.makeText(mContext, "Unable to cancel booking now, try again later.", Toast.LENGTH_LONG).show();
            }

            if (mDelegate != null) {
                // The delegate is called after every run, including failures, deletes and a null
                // parameter, so the list always reloads.
                mDelegate.update();
            }
        }

        @Override
        protected Void doInBackground(String[]... params) {
            // params[0] is the {task, reference number} pair built by CancelBooking or
            // DeleteBooking.
            String[] param = params[0];


            if ("canarywharf".equals("hydeparkcars")
                    || "canarywharf".equals("churchillcars")
                    || "canarywharf".equals("manorcar")
                    || "canarywharf".equals("soniccars")
                    || "canarywharf".equals("atlascars")
                    || "canarywharf".equals("simplycabs")) {
                METHOD_NAME = "CancelBookingApp";
            }

            if (param == null)
                return null;

            // A fresh database helper is made for each run.
            DatabaseOperations dbOperations = new DatabaseOperations(new DatabaseHelper(mContext));

            if (param[0].equals(TASK_DELETE)) {
                dbOperations.DeleteBooking(param[1]);
            } else if (param[0].equals(TASK_CANCEL)) {
                try {
                    // The "" prefix makes this text concatenation. With a client id of 7 and
                    // reference "AB12", the value is "7AB12" followed by the hash key.
                    String uniquevalue = "" + CommonVariables.localid + param[1] + HASH_KEY;

                    String responseStr;

                    if ("canarywharf".equals("hydeparkcars")
                            || "canarywharf".equals("churchillcars")
                            || "canarywharf".equals("manorcar")
                            || "canarywharf".equals("soniccars")
                            || "canarywharf".equals("atlascars")
                            || "canarywharf".equals("simplycabs")) {
                        responseStr = new SoapHelper.Builder(2)
                                .setMethodName(METHOD_NAME, true)
                                .addProperty("defaultClientId", CommonVariables.localid, PropertyInfo.INTEGER_CLASS)
                                .addProperty("refNo", param[1], PropertyInfo.STRING_CLASS)
                                .addProperty("uniqueValue", uniquevalue, PropertyInfo.STRING_CLASS)
                                .addProperty("postedFrom", "android", PropertyInfo.STRING_CLASS)
                                .getResponse();
                    } else {
                        responseStr = new SoapHelper.Builder(2)
                                .setMethodName(METHOD_NAME, true)
                                .addProperty("defaultClientId", CommonVariables.localid, PropertyInfo.INTEGER_CLASS)
                                .addProperty("refNo", param[1], PropertyInfo.STRING_CLASS)
                                .addProperty("uniqueValue", uniquevalue, PropertyInfo.STRING_CLASS)
                                .addProperty("postedFrom", "android", PropertyInfo.STRING_CLASS)
                                .getResponse();
                    }
                    // A null reply skips every check. No local change is made, failed stays false,
                    // and the user sees no failure toast, only the list refresh.
                    if (responseStr != null) {
                        // Text that is not JSON, or a reply with no boolean "HasError", throws
                        // JSONException. That sets failed and leads to the toast in onPostExecute.
                        final JSONObject parentObject = new JSONObject(responseStr);
                        final boolean hasError = parentObject.getBoolean("HasError");
                        // A server-side error leaves the local booking unchanged. The progress
                        // dialog is closed on the UI thread and the server's "Message" is shown in
                        // an error dialog. Any exception from posting that work is swallowed.
                        if (hasError) {
                            try {

                                ((FragmentActivity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mProgressDialog != null)
                                            mProgressDialog.dismiss();
                                        try {
                                            new SweetAlertDialog(mContext, SweetAlertDialog.ERROR_TYPE)
                                                    .setTitleText("")
                                                    .setContentText(parentObject.getString("Message"))
                                                    .setConfirmText("OK")
                                                    .showCancelButton(false)
                                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                        @Override
                                                        public void onClick(SweetAlertDialog sDialog) {
                                                            sDialog.dismissWithAnimation();
                                                        }

                                                        @Override
                                                        public void onClick(SweetAlertDialog sDialog, String s) {
                                                        }
                                                    })
                                                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                        @Override
                                                        public void onClick(SweetAlertDialog sDialog) {
                                                            sDialog.cancel();
                                                        }

                                                        @Override
                                                        public void onClick(SweetAlertDialog sDialog, String s) {
                                                        }
                                                    })
                                                    .show();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } catch (Exception e) {

                            }

                            return null;
                        }
                        // A missing "Data" key throws JSONException, so it is handled as a
                        // failure. Any value other than "success" (any case) gets a toast and
                        // leaves the booking as it was.
                        String cancelResult = parentObject.getString("Data");
                        if (cancelResult == null || !cancelResult.equalsIgnoreCase(RESPONSE_SUCCESS)) {
                            try {

                                ((FragmentActivity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(mContext, "Unable to cancel booking now, try again later.", Toast.LENGTH_LONG).show();
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            return null;
                        }


                        try {

                            // The local status is updated before the active bookings are counted,
                            // so the count no longer includes this booking. When none remain, the
                            // status notification service is stopped.
                            dbOperations.UpdateBookingStatus("Cancelled", param[1]);

                            if (dbOperations.getActiveBookings().size() <= 0) {
                                ((FragmentActivity) mContext).stopService(new Intent(mContext, NotifyStatus_Service.class));
                            }

                            ((FragmentActivity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    if (mProgressDialog != null)
                                        mProgressDialog.dismiss();

                                    new SweetAlertDialog(mContext, SweetAlertDialog.SUCCESS_TYPE)
                                            .setTitleText("Success")
                                            .setContentText("Booking has been cancelled!")
                                            .show();
                                }
                            });

                        } catch (Exception e) {
                            ((FragmentActivity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mContext, "Unable to cancel booking now, try again later.", Toast.LENGTH_LONG).show();
                                }
                            });

                        }
                    }
                } catch (IOException | XmlPullParserException e) {
                    e.printStackTrace();
                    failed = true;
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    failed = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                    failed = true;
                }
            }
            return null;
        }
    }


    /**
     * Posts one booking to the server and, when the reply is non-empty, inserts it into the local
     * database with status "Waiting". The reply text is passed as the first argument to
     * insertBooking. Any other outcome closes the progress dialog and shows a connection toast.
     */
    public class SaveBooking extends AsyncTask<BookingDetailsModel, Void, MainBookingsAdapter.BookingResultModel> {

        private static final String METHOD_NAME = "SaveBookingAndPaymentVerification";
        private static final String HASHKEY_VALUE = "HASH_KEY_PLACEHOLDER";

        private ProgressDialog mDialog;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            try {
                mDialog = new ProgressDialog(mContext);
                mDialog.setTitle("Saving Booking");
                mDialog.setMessage("Please Wait");
                mDialog.setCancelable(false);
                mDialog.show();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(MainBookingsAdapter.BookingResultModel result) {
            super.onPostExecute(result);

            try {

                // result.result stays null when the call threw or returned null. Null and empty
                // replies both take the failure branch.
                if (result != null && result.result != null && !result.result.isEmpty()) {
                    DatabaseOperations dbOperations = new DatabaseOperations(new DatabaseHelper(mContext));
                    dbOperations.insertBooking(result.result, result.model.getPickUpDate(),
                            result.model.getPickUpTime(), result.model.getReturnDate(),
                            result.model.getReturnTime(), "" + result.model.getJournyType(),
                            result.model.getFromAddressDoorNO(),
                            result.model.gettoAddressDoorNO(),
                            result.model.getFromAddressFlightNo(),
                            result.model.getFromAddressCommingFrom(),
                            result.model.getFromAddress(),
                            result.model.gettoAddress(),
                            result.model.getCusomerName(),
                            result.model.getCusomerMobile(),
                            result.model.getCusomerPhone(),
                            result.model.getCar(), result.model.getPaymentType(),
                            "Waiting", result.model.getOneWayFare(),
                            result.model.getReturnFare(),
                            result.model.getFromAddressType(),
                            result.model.gettoAddressType(),
                            result.model.getDropLat(),
                            result.model.getDropLon(),
                            result.model.getPickupLat(),
                            result.model.getPickupLon(),
                            result.model.getViaPoints(), result.model.getTransactionId(),
                            result.model.getPassengers(),
                            result.model.getluggages(),
                            result.model.getHandluggages()
                    );


                    if (mDialog != null)
                        mDialog.dismiss();
                    // The home fragment's shared selection index is reset to the first entry after
                    // a save.
                    HomeFragment.selectedPos = 0;
                } else {
                    if (mDialog != null)
                        mDialog.dismiss();
                    // This branch is also reached when doInBackground got no booking and returned
                    // null.
                    Toast.makeText(mContext, "Unable to connect to server, Please check back again later", Toast.LENGTH_SHORT).show();

                }

            } catch (Exception e) {
                if (mDialog != null)
                    mDialog.dismiss();
                e.printStackTrace();
            }
        }

        @Override
        protected BookingResultModel doInBackground(BookingDetailsModel... bookingDetailsModels) {
            // With no booking, null is returned and onPostExecute shows the connection toast.
            if (bookingDetailsModels == null || bookingDetailsModels.length <= 0)
                return null;


            // Read only for the account id sent below.
            SettingsModel settings = new SharedPrefrenceHelper(mContext).getSettingModel();

            BookingDetailsModel bModel = bookingDetailsModels[0];

            BookingResultModel resultModel = new BookingResultModel();
            // The model is attached before the call, so onPostExecute can store the booking
            // whatever the reply holds.
            resultModel.model = bModel;

            try {

                // The request is always sent as a one-way journey: journeyType "1", return fare
                // "0.0", and empty door numbers and transaction id. The local insert still uses
                // the model's own journey type and door numbers. accountId is the stored account
                // web id only when the payment type is exactly "Account", and 0 otherwise, so the
                // payment type must be non-null.
                String response = new SoapHelper.Builder(2)
                        .setMethodName(METHOD_NAME, true)
                        .addProperty("defaultClientId", CommonVariables.localid, PropertyInfo.INTEGER_CLASS)
                        .addProperty("pickupDate", bModel.getPickUpDate(), PropertyInfo.STRING_CLASS)
                        .addProperty("pickupTime", bModel.getPickUpTime(), PropertyInfo.STRING_CLASS)
                        .addProperty("returnDate", bModel.getReturnDate(), PropertyInfo.STRING_CLASS)
                        .addProperty("returnTime", bModel.getReturnTime(), PropertyInfo.STRING_CLASS)
                        .addProperty("fromAddress", bModel.getFromAddress(), PropertyInfo.STRING_CLASS)
                        .addProperty("toAddress", bModel.gettoAddress(), PropertyInfo.STRING_CLASS)
                        .addProperty("customerName", bModel.getCusomerName(), PropertyInfo.STRING_CLASS)
                        .addProperty("customerPhoneNo", bModel.getCusomerPhone(), PropertyInfo.STRING_CLASS)
                        .addProperty("customerMobileNo", bModel.getCusomerMobile(), PropertyInfo.STRING_CLASS)
                        .addProperty("customerEmail", bModel.getCusomerEmail(), PropertyInfo.STRING_CLASS)
                        .addProperty("vehicleName", bModel.getCar(), PropertyInfo.STRING_CLASS)
                        .addProperty("PaymentType", bModel.getPaymentType(), PropertyInfo.STRING_CLASS)
                        .addProperty("specialInstruction", bModel.getSpecialNotes(), PropertyInfo.STRING_CLASS)
                        .addProperty("journeyType", "1", PropertyInfo.INTEGER_CLASS)
                        .addProperty("fareRate", bModel.getOneWayFare(), PropertyInfo.STRING_CLASS)
                        .addProperty("returnFareRate", "0.0", PropertyInfo.STRING_CLASS)
                        .addProperty("fromDoorNo", "", PropertyInfo.STRING_CLASS)
                        .addProperty("fromComing", bModel.getFromAddressCommingFrom(), PropertyInfo.STRING_CLASS)
                        .addProperty("toDoorNo", "", PropertyInfo.STRING_CLASS)
                        .addProperty("viaAddress", bModel.getViaAddString(), PropertyInfo.STRING_CLASS)
                        .addProperty("accountType", bModel.getPaymentType(), PropertyInfo.STRING_CLASS)
                        .addProperty("accountId", bModel.getPaymentType().equals("Account") ? settings.getAccountWebID() : 0, PropertyInfo.INTEGER_CLASS)
                        .addProperty("fromLocType", bModel.getFromAddressType(), PropertyInfo.STRING_CLASS)
                        .addProperty("toLocType", bModel.gettoAddressType(), PropertyInfo.STRING_CLASS)
                        .addProperty("transactionId", "", PropertyInfo.STRING_CLASS)
                        .addProperty("hashKey", HASHKEY_VALUE, PropertyInfo.STRING_CLASS)
                        .getResponse();

                // A null reply leaves result null, which onPostExecute treats as a failed save.
                if (response != null) {
                    resultModel.result = response;
                }

            } catch (IOException | XmlPullParserException e) {
                // Only network and XML errors are caught here. The result model is still returned
                // with a null result, so the failure toast shows.
                e.printStackTrace();
            }

            return resultModel;
        }
    }

    /**
     * Pairs the server reply with the booking that was sent. The private fields can be read by
     * SaveBooking because nested classes share access within the enclosing class.
     */
    public static class BookingResultModel {
        private String result;
        private BookingDetailsModel model;
    }

    /**
     * Implemented by the list's owner. It is called on the UI thread from
     * BookingStatusChangeTask.onPostExecute once each status change has finished.
     */
    public interface RefreshDelegate {
        void update();
    }
}
