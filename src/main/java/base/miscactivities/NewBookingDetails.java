/*
 * Lets the user pick a pickup, drop-off or via location and hands the pick to an OnSetResult
 * listener as an Intent of string extras, then pops the back stack. Sources are recent bookings,
 * saved home and work addresses, airports, stations, stores, nearby places and a typed search.
 * Text of three or more characters posts mRunnable with a one-second delay, and it runs GetAddress
 * against local tables or a SOAP server according to ShowWhat and locType. GetStations loads the
 * station and store tables once and GetNearByLocations fills tempNearby from Google Places.
 * stopcallbacks, set when the screen closes, makes late task results drop out.
 */
package base.miscactivities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.IdRes;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import base.CommonVariables;
import base.OnSetResult;
import base.adapters.CustomExpandableListAdapter;
import base.adapters.NewBookingDetailsAdaptor;
import base.databaseoperations.AddressesDatabase;
import base.databaseoperations.DatabaseHelper;
import base.databaseoperations.DatabaseOperations;
import base.databaseoperations.InitializeAppDb;
import base.miscutilities.AddressModel;
import base.miscutilities.BookingDetailsModel;
import base.miscutilities.ExpandableListDataPump;
import base.miscutilities.GPSTracker;
import base.miscutilities.LocAndField;
import base.miscutilities.SharedPrefrenceHelper;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.eurosofttech.kingscars.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.support.parser.SoapHelper;
import com.tfb.fbtoast.FBToast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

public class NewBookingDetails extends Fragment implements View.OnClickListener, TextWatcher, AdapterView.OnItemClickListener, OnSetResult {
    /**
     * Values of ShowWhat, the mode field that chooses which list is shown, which source GetAddress
     * searches and which branch every click handler takes. The same strings can arrive through the
     * KEY_SHOW_WHAT argument, and ADDRESS is the default when none is given.
     */
    public static final String AIRPORTS = "Airports";
    public static final String STATIONS = "Stations";
    public static final String FAVOURITES = "Favourites";
    public static final String ADDRESS = "Address";
    /**
     * Values of ShowFor. Only SHOW_FOR_PICKUP is ever tested: it makes airport picks ask for
     * flight details and address picks ask for a door number, while any other value returns the
     * row directly.
     */
    public static final String SHOW_FOR_PICKUP = "Pickup";
    public static final String SHOW_FOR_DROPOFF = "Drop";
    public static final String KEY_SELECTED_VEHICLE = "selectedvehicle";
    /**
     * Argument keys read once in onCreateView: KEY_SHOW_WHAT fills ShowWhat, KEY_SHOW_FOR fills
     * ShowFor and KEY_RESELECT fills reselectType, which also decides the title and whether the
     * map button shows.
     */
    public static final String KEY_SHOW_WHAT = "ActivityString";
    public static final String KEY_SHOW_FOR = "ShowFor";
    public static final String KEY_RESELECT = "AddressReselect";
    /**
     * Keys under which SharedPrefrenceHelper keeps the saved home and work AddressModel; they are
     * read in onCreateView, written in setResult and removed by the two delete buttons.
     */
    public static final String KEY_HOME = "key_home";
    public static final String KEY_OFFICE = "key_office";
    /**
     * Extra keys of every result Intent sent to mListener: the chosen text, its latitude and
     * longitude as strings, the sub address for expandable-list picks and, for via picks, the via
     * detail packed as |name|phone.
     */
    public static final String KEY_RESULT_BOOKING = "result";
    public static final String KEY_RESULT_LATITUDE = "lat";
    public static final String KEY_RESULT_LONGITUDE = "lon";
    public static final String KEY_RESULT_subAddress = "subAddress";
    public static final String KEY_Via_Detail = "vianame";
    /**
     * Further ShowWhat values: Nearby is set by the nearby card and makes typed text filter
     * tempNearby, and Stores is set by the store card and makes typed text search the local store
     * table.
     */
    public static final String Nearby = "Nearby";
    public static final String Stores = "Stores";
    /**
     * Server method GetAddress asks for. The address card sets GetLocationData, the street radio
     * GetAddressByPAF, and the place card and the other radio GetNearByPlaces, which GetAddress
     * answers with an empty list.
     */
    String METHOD_NAME = "GetLocationData";
    /**
     * Set to 0 by the address and place cards, 1 by the airport card, 2 by the station and store
     * cards and 3 by the nearby card.
     */
    int searchWhat = 0;
    private ImageView searchlabel;
    ImageView airports;
    ImageView stations;
    ImageView addressess;
    private ImageView places;
    private ImageView delhome;
    private ImageView delwork;
    ImageView recents;
    ImageView stores;
    ExpandableListView expandableListView;
    private ListView recent;
    CardView placeLyt;
    CardView stationLyt;
    CardView airportLyt;
    CardView addressLyt;
    CardView favLyt;
    CardView storeLyt;
    CustomExpandableListAdapter expandableListAdapter;
    TreeMap<String, List<LocAndField>> expandableListDetail;
    List<String> expandableListTitle;
    LinearLayout homeLyt;
    LinearLayout homelyt2;
    LinearLayout worklyt;
    LinearLayout selectorLyt;
    private TextView listhead;
    private TextView hometxt;
    private TextView worktxt;
    private TextView addHome;
    private TextView addWork;
    private Handler mHandler;
    /**
     * Text handed to GetAddress when mRunnable fires. It is kept apart from searchString, which
     * GetAddress compares with its own query to tell whether its rows still answer the text in the
     * box.
     */
    private String mSearchString = "";
    /**
     * Passed to each GetAddress that mRunnable starts. It becomes false only when the screen opens
     * in STATIONS mode, and a false value makes GetAddress show its rows without checking them
     * against the current text.
     */
    private boolean isAddress = true;
    /**
     * True from a GetAddress onPreExecute until its rows are shown; mRunnable starts no new task
     * while it is true. Every path that posts mRunnable sets it to false first, so the newest text
     * is never blocked by an older task.
     */
    private boolean isRunningGetAddress = false;
    private DatabaseOperations mDatabaseOperations;
    ImageView addressSearchButn;

    /**
     * Location type sent to the server as locationType. GetAddress and GetStations reset it to an
     * empty string after each server request, the No Matched Found toast shows only while it is
     * empty, and a value other than Address or empty sends GetAddress to the server whatever
     * ShowWhat is.
     */
    public String locType = "Address";
    /**
     * Which address is being chosen, taken from KEY_RESELECT: 1 pickup, 2 drop-off, 3 via. It sets
     * the title and the map-button extra, and 3 also skips the door-number prompt when a search
     * row is picked.
     */
    public String reselectType = "1";
    public boolean reselectAddress = false;
    /**
     * Default shared preferences. They hold the isStationLoaded and isStoreLoaded flags that say
     * whether GetStations has filled the local tables, and the lat_ and lng_ floats used when GPS
     * has no fix.
     */
    private SharedPreferences sp;
    /**
     * Airport table helper; GetAddress searches it first in AIRPORTS mode before asking the
     * server.
     */
    private AddressesDatabase dbhelper;
    /**
     * Debounced search: it is posted with a one-second delay and removed again by each new edit or
     * mode change, so only text left alone for a full second is searched. Example: typing abc and
     * then d within a second cancels the abc run and searches abcd once.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isRunningGetAddress) {
                new GetAddress(isAddress).execute(mSearchString);
            }
        }
    };
    /**
     * Latest text of three or more characters. A GetAddress created with isAddress true shows its
     * rows only when its own query still equals this value.
     */
    public String searchString;
    private ListView mListView;
    private NewBookingDetailsAdaptor mNewBookingDetailsAdaptor;
    ProgressBar searchProgress;
    SharedPrefrenceHelper sharedPrefrenceHelper;
    /**
     * Receiver of every pick; each handler calls it only when it has been set through
     * setOnSetListener.
     */
    private OnSetResult mListener;
    RadioGroup filterGrp;
    AddressModel workAddress;
    /**
     * Saved home address, loaded in onCreateView and replaced by setResult; homelyt2 returns it
     * and is visible only while one is loaded or saved.
     */
    AddressModel homeAddress = null;
    private TextView notfound;

    /** The home (1) or work (2) address that ShowDialog last opened NewHomeSelect for. */
    private int homeSelectType = 1;

    @RequiresApi(api = 17)
    private void ShowDialog(int homeType) {
        // Remembered so that setResult can tell home from work when NewHomeSelect sends back an
        // Intent without a type extra.
        homeSelectType = homeType;
        Bundle bundle = new Bundle();
        NewHomeSelect newFragment = new NewHomeSelect();
        bundle.putInt("type", homeType);
        newFragment.setArguments(bundle);
        // This fragment is NewHomeSelect's listener, so the chosen place comes back through
        // setResult below and is saved as home or work.
        newFragment.setOnSetListener(this);
        try {
            bundle.putString(KEY_SHOW_WHAT, ADDRESS);
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.fall, R.anim.fall_below, R.anim.fall, R.anim.fall_below);
            // Added over android.R.id.content and put on the back stack, so the back key or a
            // popBackStack closes NewHomeSelect and leaves this screen underneath.
            ft.add(android.R.id.content, newFragment, null).addToBackStack(null).commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Set when the screen closes; the onPostExecute of GetAddress, GetStations and
     * GetNearByLocations returns at once when it is true, so no late answer touches the views.
     */
    boolean stopcallbacks = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Helpers are made here, before onCreateView, because the view code and its listeners read
        // mHandler, sp, sharedPrefrenceHelper, dbhelper and mDatabaseOperations.
        dbhelper = new AddressesDatabase(getActivity());
        mDatabaseOperations = new DatabaseOperations(new DatabaseHelper(getActivity()));
        mHandler = new Handler();
        sharedPrefrenceHelper = new SharedPrefrenceHelper(getActivity());
        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closed by the back key or a picked result as by imgBack: the pending search is dropped
        // and a running one's results are not written to the closed screen.
        mHandler.removeCallbacks(mRunnable);
        stopcallbacks = true;
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before the int cast. Example: 35 dp at density 1.5
     * is 52.5 + 0.5 = 53 px; at density 3 it is 105 + 0.5 = 105.5, cast to 105.
     */
    public int getPixelsFromDips(float dips) {
        // Get the screen's density scale
        final float scale = getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return (int) (dips * scale + 0.5f);
    }

    /**
     * Builds the whole screen: looks up the views, restores saved home and work, lists recent
     * addresses, wires every card, list and dialog, reads the arguments into ShowWhat, ShowFor and
     * reselectType and picks the first adapter. Any exception closes the screen and falls back to
     * the base view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            View view = inflater.inflate(R.layout.activity_newbooking_detail, container, false);
            mListView = (ListView) view.findViewById(R.id.listViewAddresses);
            selectorLyt = view.findViewById(R.id.selectorlyt);
            homeLyt = view.findViewById(R.id.homelyt);
            homelyt2 = view.findViewById(R.id.homelyt2);
            worklyt = view.findViewById(R.id.worklyt);
            addressLyt = view.findViewById(R.id.addressesstLyt);
            placeLyt = view.findViewById(R.id.placeLyt);
            airportLyt = view.findViewById(R.id.airportLyt);
            addressess = view.findViewById(R.id.addressess);
            stations = view.findViewById(R.id.stations);
            stores = view.findViewById(R.id.stores);
            places = view.findViewById(R.id.places);
            airports = view.findViewById(R.id.airports);
            recents = view.findViewById(R.id.recents);

            // Grouped rows keyed by title, shown in the expandable list; the card and text
            // handlers also read its Airports, Stations and Favourite Locations groups when they
            // need a ready list.
            expandableListDetail = new ExpandableListDataPump(getActivity()).getData();

            searchlabel = view.findViewById(R.id.searchlabel);
            delhome = view.findViewById(R.id.delhome);
            delwork = view.findViewById(R.id.delwork);
            addHome = view.findViewById(R.id.addHome);
            notfound = view.findViewById(R.id.notfound);
            addWork = view.findViewById(R.id.addWork);
            worktxt = view.findViewById(R.id.worktxt);
            hometxt = view.findViewById(R.id.hometxt);
            plactxt = view.findViewById(R.id.placestxt);
            listhead = view.findViewById(R.id.listHead);
            workAddress = sharedPrefrenceHelper.getAddressModel(KEY_OFFICE);
            homeAddress = sharedPrefrenceHelper.getAddressModel(KEY_HOME);
            if (homeAddress != null && !homeAddress.equals("null")) {
                addHome.setVisibility(View.GONE);
                homelyt2.setVisibility(View.VISIBLE);
                hometxt.setText(homeAddress.address.getAddressLine(0));
            }
            if (workAddress != null && !workAddress.equals("null")) {
                addWork.setVisibility(View.GONE);
                worklyt.setVisibility(View.VISIBLE);
                worktxt.setText(workAddress.address.getAddressLine(0));
            }

            // The add buttons open NewHomeSelect with type 1 for home or 2 for work; setResult
            // then stores the chosen place under KEY_HOME or KEY_OFFICE and shows it.
            addHome.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ShowDialog(1);
                }
            });
            addWork.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShowDialog(2);
                }
            });
            // The home address is deleted only on the confirm button: the saved entry is removed,
            // its row hides and the add button shows again. The cancel button only closes the
            // dialog, and homeAddress itself keeps its old value.
            delhome.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                            .setTitleText("Are you sure?")
                            .setContentText("You want to delete your home location!")
                            .setCancelText("No")
                            .setConfirmText("Yes")
                            .showCancelButton(true)
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.dismissWithAnimation();
                                    new SweetAlertDialog(getActivity(), SweetAlertDialog.SUCCESS_TYPE)
                                            .setTitleText("Deleted!")
                                            .setContentText("Home location has deleted!")
                                            .show();
                                    sharedPrefrenceHelper.removeAddressModel(KEY_HOME);
                                    homelyt2.setVisibility(View.GONE);
                                    homeLyt.setVisibility(View.VISIBLE);
                                    addHome.setVisibility(View.VISIBLE);

                                }

                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog, String s) {
                                }
                            })
                            .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.cancel();
                                }

                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog, String s) {
                                }
                            }).show();


                }
            });
            // Same confirm-then-delete flow for the work address, stored under KEY_OFFICE.
            delwork.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                            .setTitleText("Are you sure?")
                            .setContentText("You want to delete your work location!")
                            .setCancelText("No,cancel")
                            .setConfirmText("Yes,delete it!")
                            .showCancelButton(true)
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.dismissWithAnimation();
                                    new SweetAlertDialog(getActivity(), SweetAlertDialog.SUCCESS_TYPE)
                                            .setTitleText("Deleted!")
                                            .setContentText("Work location has deleted!")
                                            .show();
                                    sharedPrefrenceHelper.removeAddressModel(KEY_OFFICE);
                                    worklyt.setVisibility(View.GONE);
                                    homeLyt.setVisibility(View.VISIBLE);
                                    addWork.setVisibility(View.VISIBLE);


                                }

                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog, String s) {
                                }
                            })
                            .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.cancel();
                                }

                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog, String s) {
                                }
                            })
                            .show();


                }
            });


            addHome.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ShowDialog(1);

                }
            });
            // Picking the saved home returns its first address line and its coordinates turned
            // into strings with String.valueOf, then closes the screen; no door number, flight or
            // type extra is added.
            homelyt2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent returnIntent = new Intent();
                    returnIntent.putExtra(KEY_RESULT_BOOKING, homeAddress.address.getAddressLine(0));
                    returnIntent.putExtra(KEY_RESULT_LATITUDE, String.valueOf(homeAddress.address.getLatitude()));
                    returnIntent.putExtra(KEY_RESULT_LONGITUDE, String.valueOf(homeAddress.address.getLongitude()));
                    if (mListener != null)
                        mListener.setResult(returnIntent);
                    dismiss();
                }
            });

            // Picking the saved work address returns it the same way as the home row.
            worklyt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra(KEY_RESULT_BOOKING, workAddress.address.getAddressLine(0));
                    returnIntent.putExtra(KEY_RESULT_LATITUDE, String.valueOf(workAddress.address.getLatitude()));
                    returnIntent.putExtra(KEY_RESULT_LONGITUDE, String.valueOf(workAddress.address.getLongitude()));
                    if (mListener != null)
                        mListener.setResult(returnIntent);
                    dismiss();
                }
            });

            stationLyt = view.findViewById(R.id.stationLyt);
            storeLyt = view.findViewById(R.id.storeLyt);
            favLyt = view.findViewById(R.id.recentLyt);
            recent = view.findViewById(R.id.recentNearList);
            // Booking history supplies both ends of each past booking as recent addresses, each
            // with its text, door number, coordinates and address type.
            DatabaseHelper mDatabaseHelper = new DatabaseHelper(getActivity());
            DatabaseOperations historyDatabaseOperations = new DatabaseOperations(mDatabaseHelper);
            ArrayList<BookingDetailsModel> recentBookingsDetailses = historyDatabaseOperations.getHistoryBookingsDetails();

            List<LocAndField> recentBookingList = new ArrayList<>();
            List<String> listedAddresses = new ArrayList<>();
            for (int j = 0; j < recentBookingsDetailses.size(); j++) {
                // mAddress is built from the booking's pickup end and mAddress2 from its drop-off
                // end.
                LocAndField mAddress = new LocAndField();
                mAddress.setField(recentBookingsDetailses.get(j).getFromAddress());
                mAddress.setDoorNo(recentBookingsDetailses.get(j).getFromAddressDoorNO());
                mAddress.setLat(recentBookingsDetailses.get(j).getPickupLat());
                mAddress.setLon(recentBookingsDetailses.get(j).getPickupLon());
                mAddress.setAddressType(recentBookingsDetailses.get(j).getFromAddressType());
                LocAndField mAddress2 = new LocAndField();
                mAddress2.setField(recentBookingsDetailses.get(j).gettoAddress());
                mAddress2.setDoorNo(recentBookingsDetailses.get(j).gettoAddressDoorNO());
                mAddress2.setLat(recentBookingsDetailses.get(j).getDropLat());
                mAddress2.setLon(recentBookingsDetailses.get(j).getDropLon());
                mAddress2.setAddressType(recentBookingsDetailses.get(j).gettoAddressType());
                // The first booking adds both its pickup and its drop-off without a check. Later
                // bookings add each end only if that address text is not already in
                // listedAddresses, so recent entries are unique by text.
                if (j > 0) {
                    if (recentBookingList.size() == 0) {
                        recentBookingList.add(mAddress);
                    }
                    if (recentBookingList.size() >= 0 && !listedAddresses.contains(mAddress.getField())) {
                        recentBookingList.add(mAddress);
                        listedAddresses.add(mAddress.getField());
                    }
                    if (recentBookingList.size() >= 0 && !listedAddresses.contains(mAddress2.getField())) {
                        recentBookingList.add(mAddress2);
                        listedAddresses.add(mAddress2.getField());
                    }
                } else {
                    recentBookingList.add(mAddress);
                    recentBookingList.add(mAddress2);

                    listedAddresses.add(mAddress.getField());
                    listedAddresses.add(mAddress2.getField());
                }
            }
            // Example: bookings A to B, B to C and A to C give the list A, B, C: the first booking
            // adds A and B, the second only C and the third nothing. An empty history hides both
            // the heading and the recent list.
            if (recentBookingList.size() == 0) {
                listhead.setVisibility(View.GONE);
                recent.setVisibility(View.GONE);

            } else {
                listhead.setText("Recent Locations");
                listhead.setVisibility(View.VISIBLE);
                recent.setVisibility(View.VISIBLE);

            }

            // A click on a recent row is handled according to the current ShowWhat and reads
            // recentBookingList at the clicked position; any exception is printed and the click is
            // dropped.
            recent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    try {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        // The keyboard is closed first, before any dialog opens or the screen
                        // closes.
                        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0, null);
                        Intent intent;
                        switch (ShowWhat) {
                            case ADDRESS:
                                // When reselectType equals 5342 a via-details dialog comes first,
                                // and its Done sends the row together with the via string; other
                                // values go on to the airport or plain branches below.
                                if (reselectType.equals("5342")) {
                                    new SweetAlertDialog(getActivity(), SweetAlertDialog.VIA_DETAIL_TYPE)
                                            .setTitleText("Add Via Details")
                                            .setContentText("You want to delete your work location!")
                                            .setConfirmText("Done")
                                            .showCancelButton(false).setViaDetailListener(new SweetAlertDialog.OnSweetViaDetailListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog, String name, String phone) {

                                            sDialog.dismissWithAnimation();
                                            Intent returnIntent = new Intent();
                                            // A row saved without coordinates holds the text null
                                            // as its latitude. Its text is then geocoded right
                                            // here with Geocoder, taking only the first match, and
                                            // the coordinates are written back into the row so a
                                            // later pick skips the lookup. When the lookup fails
                                            // or finds nothing, the text null is sent as the
                                            // coordinates.
                                            if (recentBookingList.get(position).getLat().equals("null")) {
                                                Geocoder coder = new Geocoder(getActivity());
                                                List<Address> address = null;

                                                String strGoogle = recentBookingList.get(position).getField();

                                                Pattern p = Pattern.compile("");
                                                Matcher m = p.matcher(strGoogle);

                                                if (m.find()) {
                                                    try {
                                                        address = coder.getFromLocationName(strGoogle, 1);
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                    }
                                                    if (address != null && !address.isEmpty()) {

                                                        new AddressModel(address.get(0), "Address");

                                                        recentBookingList.get(position).setLat(address.get(0).getLatitude() + "");

                                                        recentBookingList.get(position).setLon(address.get(0).getLongitude() + "");

                                                    }
                                                }
                                            }
                                            returnIntent.putExtra(KEY_RESULT_BOOKING, recentBookingList.get(position).getField());
                                            returnIntent.putExtra(KEY_RESULT_LATITUDE, recentBookingList.get(position).getLat());
                                            returnIntent.putExtra(KEY_RESULT_LONGITUDE, recentBookingList.get(position).getLon());

                                            // Via details are packed as a pipe before each part;
                                            // for example a name Reception and a phone 123 give
                                            // |Reception|123.
                                            returnIntent.putExtra(KEY_Via_Detail, "|" + name + "|" + phone);
                                            if (mListener != null)
                                                mListener.setResult(returnIntent);
                                            dismiss();

                                        }
                                    })
                                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                @Override
                                                public void onClick(SweetAlertDialog sDialog) {
                                                    sDialog.dismissWithAnimation();

                                                }

                                                @Override
                                                public void onClick(SweetAlertDialog sweetAlertDialog, String s) {
                                                    sweetAlertDialog.dismissWithAnimation();
                                                }
                                            })
                                            .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                @Override
                                                public void onClick(SweetAlertDialog sDialog) {
                                                    sDialog.cancel();
                                                }

                                                @Override
                                                public void onClick(SweetAlertDialog sweetAlertDialog, String s) {
                                                }
                                            }).

                                            show();


                                } else {
                                    // Recent rows whose address type reads airport in any case ask
                                    // pickups for flight details; for drop-offs they return at
                                    // once with keyAddressType set to Airports.
                                    if (recentBookingList.get(position).getAddressType().toLowerCase().equals("airport")) {
                                        if (ShowFor.equals(SHOW_FOR_PICKUP)) {
                                            new SweetAlertDialog(getActivity(), SweetAlertDialog.FLIGHT_TYPE)
                                                    .setTitleText("Flight Details")
                                                    .setContentText("You want to delete your work location!")
                                                    .setConfirmText("Done")
                                                    .showCancelButton(true)
                                                    .setCancelText("Cancel").setFlightListener(new SweetAlertDialog.OnSweetFlightListener() {
                                                @Override
                                                public void onClick(SweetAlertDialog sDialog, String flightno, String comingfrom, String Same) {

                                                    Intent intent;
                                                    // A Same value of 0 means the passenger is already
                                                    // at the airport: the flight number sent is the text
                                                    // Already at airport. and no number is needed.
                                                    // Otherwise an empty flight number shows a toast and
                                                    // returns before any result is sent.
                                                    if (Same.trim().equals("0")) {
                                                        intent = new Intent();
                                                        intent.putExtra("keyComingFrom", comingfrom);
                                                        intent.putExtra("keyFlightNo", "Already at airport.");
                                                    } else {

                                                        if (flightno == null || flightno.equals("")) {
                                                            Toast.makeText(getActivity(), "Please enter flight no", Toast.LENGTH_SHORT).show();
                                                            return;
                                                        }
                                                        intent = new Intent();
                                                        intent.putExtra("keyComingFrom", comingfrom);
                                                        intent.putExtra("keyFlightNo", flightno);
                                                    }
                                                    intent.putExtra(KEY_RESULT_BOOKING, recentBookingList.get(position).getField());
                                                    intent.putExtra(KEY_RESULT_LATITUDE, recentBookingList.get(position).getLat());
                                                    intent.putExtra(KEY_RESULT_LONGITUDE, recentBookingList.get(position).getLon());
                                                    intent.putExtra("keyAddressType", AIRPORTS);
                                                    if (mListener != null)
                                                        mListener.setResult(intent);
                                                    dismiss();
                                                    sDialog.dismissWithAnimation();

                                                }
                                            })
                                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                        @Override
                                                        public void onClick(SweetAlertDialog sDialog) {
                                                            sDialog.dismissWithAnimation();

                                                        }

                                                        @Override
                                                        public void onClick(SweetAlertDialog sweetAlertDialog, String s) {
                                                            sweetAlertDialog.dismissWithAnimation();
                                                        }
                                                    })
                                                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                        @Override
                                                        public void onClick(SweetAlertDialog sDialog) {
                                                            sDialog.cancel();
                                                        }

                                                        @Override
                                                        public void onClick(SweetAlertDialog sweetAlertDialog, String s) {
                                                        }
                                                    })

                                                    .show();
                                        } else {
                                            intent = new Intent();
                                            intent.putExtra(KEY_RESULT_BOOKING, recentBookingList.get(position).getField());
                                            intent.putExtra(KEY_RESULT_LATITUDE, recentBookingList.get(position).getLat());
                                            intent.putExtra(KEY_RESULT_LONGITUDE, recentBookingList.get(position).getLon());
                                            intent.putExtra("keyAddressType", AIRPORTS);
                                            if (mListener != null)
                                                mListener.setResult(intent);
                                            dismiss();
                                        }
                                    } else {
                                        // Other recent rows are returned as they are, after the
                                        // geocoding fallback when their latitude is the text null.
                                        intent = new Intent();

                                        if (recentBookingList.get(position).getLat().equals("null")) {
                                            Geocoder coder = new Geocoder(getActivity());
                                            List<Address> address = null;

                                            String strGoogle = recentBookingList.get(position).getField();

                                            Pattern p = Pattern.compile("");
                                            Matcher m = p.matcher(strGoogle);

                                            if (m.find()) {
                                                try {
                                                    address = coder.getFromLocationName(strGoogle, 1);
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                                if (address != null && !address.isEmpty()) {

                                                    new AddressModel(address.get(0), "Address");

                                                    recentBookingList.get(position).setLat(address.get(0).getLatitude() + "");

                                                    recentBookingList.get(position).setLon(address.get(0).getLongitude() + "");

                                                }
                                            }
                                        }

                                        intent.putExtra(KEY_RESULT_BOOKING, recentBookingList.get(position).getField());
                                        intent.putExtra(KEY_RESULT_LATITUDE, recentBookingList.get(position).getLat());
                                        intent.putExtra(KEY_RESULT_LONGITUDE, recentBookingList.get(position).getLon());
                                        if (mListener != null)
                                            mListener.setResult(intent);
                                        dismiss();
                                    }
                                }
                                break;
                            case STATIONS:
                                intent = new Intent();
                                intent.putExtra(KEY_RESULT_BOOKING, recentBookingList.get(position).getField());
                                intent.putExtra(KEY_RESULT_LATITUDE, recentBookingList.get(position).getLat());
                                intent.putExtra(KEY_RESULT_LONGITUDE, recentBookingList.get(position).getLon());
                                if (mListener != null)
                                    mListener.setResult(intent);
                                dismiss();
                                break;
                            case Stores:
                                intent = new Intent();
                                intent.putExtra(KEY_RESULT_BOOKING, mNewBookingDetailsAdaptor.getItem(position).getField());
                                intent.putExtra(KEY_RESULT_LATITUDE, mNewBookingDetailsAdaptor.getItem(position).getLat());
                                intent.putExtra(KEY_RESULT_LONGITUDE, mNewBookingDetailsAdaptor.getItem(position).getLon());
                                if (mListener != null)
                                    mListener.setResult(intent);
                                dismiss();
                                break;
                            // Favourite picks also carry the door number saved with the row as
                            // keyDoorNumber.
                            case FAVOURITES:
                                intent = new Intent();

                                intent.putExtra(KEY_RESULT_BOOKING, recentBookingList.get(position).getField());
                                intent.putExtra(KEY_RESULT_LATITUDE, recentBookingList.get(position).getLat());
                                intent.putExtra(KEY_RESULT_LONGITUDE, recentBookingList.get(position).getLon());
                                intent.putExtra("keyDoorNumber", recentBookingList.get(position).getDoorNo());
                                if (mListener != null)
                                    mListener.setResult(intent);
                                dismiss();
                                break;
                            // For pickups FlightNo collects the flight details; its result Intent,
                            // or a new one when it passes null, gets the row's text and
                            // coordinates added before it goes to mListener. Drop-offs return the
                            // row directly.
                            case AIRPORTS:
                                if (ShowFor.equals(SHOW_FOR_PICKUP)) {


                                    FlightNo mFlightNo = new FlightNo();
                                    mFlightNo.setOnSetResultListener(new OnSetResult() {
                                        @Override
                                        public void setResult(Intent intent) {
                                            if (intent == null) {
                                                intent = new Intent();
                                            }
                                            intent.putExtra(KEY_RESULT_BOOKING, recentBookingList.get(position).getField());
                                            intent.putExtra(KEY_RESULT_LATITUDE, recentBookingList.get(position).getLat());
                                            intent.putExtra(KEY_RESULT_LONGITUDE, recentBookingList.get(position).getLon());
                                            if (mListener != null)
                                                mListener.setResult(intent);
                                            dismiss();
                                        }
                                    });
                                    mFlightNo.show(getFragmentManager(), null);

                                } else {
                                    intent = new Intent();
                                    intent.putExtra(KEY_RESULT_BOOKING, recentBookingList.get(position).getField());
                                    intent.putExtra(KEY_RESULT_LATITUDE, recentBookingList.get(position).getLat());
                                    intent.putExtra(KEY_RESULT_LONGITUDE, recentBookingList.get(position).getLon());
                                    if (mListener != null)
                                        mListener.setResult(intent);
                                    dismiss();
                                }
                                break;


                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // The recent adapter wraps the same recentBookingList the click listener indexes, so a
            // clicked position always names the row shown there.
            recent.setAdapter(new NewBookingDetailsAdaptor(getActivity(), recentBookingList, R.drawable.location));

            addressSearchButn = (ImageView) view.findViewById(R.id.addressSearchButn);
            // The search itself is started by afterTextChanged; this button only warns when fewer
            // than three characters are typed.
            addressSearchButn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!mSearchString.equals("")) {
                        if (mSearchString.length() >= 3) {

                        } else {
                            Toast.makeText(getActivity(), "Please enter minimum 3 letters", Toast.LENGTH_SHORT).show();

                        }
                    } else {
                        Toast.makeText(getActivity(), "Please enter minimum 3 letters", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            view.findViewById(R.id.ChooseFromMap).setOnClickListener(this);

            // Without arguments ShowWhat and ShowFor stay null until the defaults below,
            // reselectType keeps 1 and the map button keeps its layout visibility.
            if (getArguments() != null) {
                ShowWhat = getArguments().getString(KEY_SHOW_WHAT);
                ShowFor = getArguments().getString(KEY_SHOW_FOR);
                // A missing KEY_RESELECT reads as an empty string, which lands in the else branch
                // and hides the map button.
                reselectType = getArguments().getString(KEY_RESELECT, "");
                // Only 1, 2 and 3 count as a reselect: they show the map button and set the title
                // to pickup, drop-off or via.
                if (reselectType != null && (reselectType.equals("1") || reselectType.equals("2") || reselectType.equals("3"))) {
                    reselectType = getArguments().getString(KEY_RESELECT);
                    reselectAddress = true;
                    view.findViewById(R.id.ChooseFromMap).setVisibility(View.VISIBLE);
                    if (reselectType.equals("1")) {

                        TextView title = (TextView) view.findViewById(R.id.txtTitle);
                        title.setText("Select Pickup Address");

                    } else if (reselectType.equals("2")) {
                        TextView title = (TextView) view.findViewById(R.id.txtTitle);
                        title.setText("Select Dropoff Address");
                    } else if (reselectType.equals("3")) {
                        TextView title = (TextView) view.findViewById(R.id.txtTitle);
                        title.setText("Select Via Address");

                    }

                } else {
                    reselectAddress = false;
                    view.findViewById(R.id.ChooseFromMap).setVisibility(View.GONE);
                }
            }
            // Defaults are ADDRESS mode for a pickup. They must be in place before the switch
            // statements here and in the click handlers, since a switch on a null string throws.
            ShowWhat = (ShowWhat != null && !ShowWhat.isEmpty()) ? ShowWhat : ADDRESS;
            ShowFor = (ShowFor != null && !ShowFor.isEmpty()) ? ShowFor : SHOW_FOR_PICKUP;

            searchTextBox = (EditText) view.findViewById(R.id.txtSearch);
            searchTextBox.setHint("Search Address");

            // Initial card look: the address card is selected in black and the rest are white,
            // with selected and unselected icons to match; each card click repeats this pattern
            // with itself selected.
            addressLyt.setCardBackgroundColor(getResources().getColor(R.color.app_black));
            stationLyt.setCardBackgroundColor(getResources().getColor(R.color.app_white));
            airportLyt.setCardBackgroundColor(getResources().getColor(R.color.app_white));
            placeLyt.setCardBackgroundColor(getResources().getColor(R.color.app_white));
            favLyt.setCardBackgroundColor(getResources().getColor(R.color.app_white));

            addressess.setImageDrawable(getResources().getDrawable(R.drawable.address_s));
            stations.setImageDrawable(getResources().getDrawable(R.drawable.station_u));
            places.setImageDrawable(getResources().getDrawable(R.drawable.address_u));
            airports.setImageDrawable(getResources().getDrawable(R.drawable.airprot_u));
            recents.setImageDrawable(getResources().getDrawable(R.drawable.recent_u));
            stores.setImageDrawable(getResources().getDrawable(R.drawable.ic_shopping_cart_black_24dp));


            // The result list starts hidden, so the recent list shows until a search or a category
            // card fills mListView.
            mListView.setVisibility(View.GONE);
            // Address card: switches to ADDRESS mode with server method GetLocationData and
            // locType Address, restyles the cards, then reruns or resets the search the way
            // afterTextChanged does.
            addressLyt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mListView.setVisibility(View.GONE);
                    searchTextBox.setHint("Search Address");
                    listhead.setText("Recent Locations");
                    METHOD_NAME = "GetLocationData";
                    ShowWhat = ADDRESS;
                    // The heading shows only when the recent adapter has rows; that adapter was
                    // set above, so getAdapter is not null here.
                    if (recent.getAdapter().getCount() > 0) {
                        listhead.setVisibility(View.VISIBLE);
                    } else {
                        listhead.setVisibility(View.GONE);
                    }
                    mListView.setVisibility(View.GONE);
                    locType = "Address";
                    addressLyt.setCardBackgroundColor(getResources().getColor(R.color.app_black));
                    stationLyt.setCardBackgroundColor(getResources().getColor(R.color.app_white));
                    airportLyt.setCardBackgroundColor(getResources().getColor(R.color.app_white));
                    favLyt.setCardBackgroundColor(getResources().getColor(R.color.app_white));
                    addressess.setImageDrawable(getResources().getDrawable(R.drawable.address_s));
                    stations.setImageDrawable(getResources().getDrawable(R.drawable.station_u));
                    airports.setImageDrawable(getResources().getDrawable(R.drawable.airprot_u));
                    searchWhat = 0;
                    recents.setImageDrawable(getResources().getDrawable(R.drawable.recent_u));
                    searchlabel.setImageDrawable(getResources().getDrawable(R.drawable.address_u));
                    places.setImageDrawable(getResources().getDrawable(R.drawable.address_u));
                    placeLyt.setCardBackgroundColor(getResources().getColor(R.color.app_white));
                    stores.setImageDrawable(getResources().getDrawable(R.drawable.ic_shopping_cart_black_24dp));
                    storeLyt.setCardBackgroundColor(getResources().getColor(R.color.app_white));

                    // Text of three or more characters is searched again in the new mode after the
                    // one-second delay, and the expandable list, home row and card row hide.
                    // Shorter text cancels any pending search and, while the expandable list is
                    // hidden, shows the home and card rows and the list for the mode.
                    String string = searchTextBox.getText().toString();
                    if (string.length() >= 3) {
                        searchString = string;
                        mSearchString = string;
                        mHandler.removeCallbacks(mRunnable);
                        isRunningGetAddress = false;
                        mHandler.postDelayed(mRunnable, 1000);
                        if (expandableListView.getVisibility() == View.VISIBLE) {
                            expandableListView.setVisibility(View.GONE);
                            homeLyt.setVisibility(View.GONE);
                            selectorLyt.setVisibility(View.GONE);
                        }

                    } else {
                        mHandler.removeCallbacks(mRunnable);
                        if (expandableListView.getVisibility() == View.GONE) {
                            homeLyt.setVisibility(View.VISIBLE);
                            selectorLyt.setVisibility(View.VISIBLE);

                            if (ShowWhat.equals(STATIONS)) {
                                List<LocAndField> stations = expandableListDetail.get("Stations");
                                mNewBookingDetailsAdaptor = new NewBookingDetailsAdaptor(getActivity(), stations, R.drawable.station);
                                mListView.setAdapter(mNewBookingDetailsAdaptor);

                            } else if (ShowWhat.equals(FAVOURITES)) {
                                List<LocAndField> favouriteList = expandableListDetail.get("Favourite Locations");
                                mNewBookingDetailsAdaptor = new NewBookingDetailsAdaptor(getActivity(), favouriteList, R.drawable.airprot_u);
                                mListView.setAdapter(mNewBookingDetailsAdaptor);

                            } else if (ShowWhat.equals(AIRPORTS)) {
                                List<LocAndField> airportList = expandableListDetail.get("Airports");
                                mNewBookingDetailsAdaptor = new NewBookingDetailsAdaptor(getActivity(), airportList, R.drawable.airport);
                                mListView.setAdapter(mNewBookingDetailsAdaptor);

                            } else {
                                recent.setAdapter(new NewBookingDetailsAdaptor(getActivity(), recentBookingList, R.drawable.location));
                                recent.setVisibility(View.VISIBLE);
                            }
                        }
                        if (mListView.getVisibility() == View.VISIBLE) {
                            listhead.setVisibility(View.VISIBLE);
                            mListView.setVisibility(View.VISIBLE);
                        }

                    }

                }
            });
            // Place card: the same flow as the address card, but with method GetNearByPlaces and
            // locType place, for which GetAddress returns an empty list without calling the
            // server.
            placeLyt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mListView.setVisibility(View.GONE);
                    searchTextBox.setHint("Search Places");
                    METHOD_NAME = "GetNearByPlaces";
                    listhead.setText("Recent Locations");
                    if (recent.getAdapter().getCount() > 0) {
                        listhead.setVisibility(View.VISIBLE);
                    } else {
                        listhead.setVisibility(View.GONE);
                    }
                    locType = "place";
                    ShowWhat = ADDRESS;
                    mListView.setVisibility(View.GONE);
                    addressLyt.setCardBackgroundColor(getResources().getColor(R.color.app_white));
                    placeLyt.setCardBackgroundColor(getResources().getColor(R.color.app_black));
                    stationLyt.setCardBackgroundColor(getResources().getColor(R.color.app_white));
                    airportLyt.setCardBackgroundColor(getResources().getColor(R.color.app_white));
                    favLyt.setCardBackgroundColor(getResources().getColor(R.color.app_white));
                    addressess.setImageDrawable(getResources().getDrawable(R.drawable.address_u));
                    places.setImageDrawable(getResources().getDrawable(R.drawable.address_s));
                    stations.setImageDrawable(getResources().getDrawable(R.drawable.station_u));
                    airports.setImageDrawable(getResources().getDrawable(R.drawable.airprot_u));
                    recents.setImageDrawable(getResources().getDrawable(R.drawable.recent_u));
                    stores.setImageDrawable(getResources().getDrawable(R.drawable.ic_shopping_cart_black_24dp));
                    storeLyt.setCardBackgroundColor(getResources().getColor(R.color.app_white));
                    searchWhat = 0;
                    searchlabel.setImageDrawable(getResources().getDrawable(R.drawable.address_u));


                    String string = searchTextBox.getText().toString();
                    if (string.length() >= 3) {
                        searchString = string;
                        mSearchString = string;
                        mHandler.removeCallbacks(mRunnable);
                        isRunningGetAddress = false;
                        mHandler.postDelayed(mRunnable, 1000);
                        if (expandableListView.getVisibility() == View.VISIBLE) {
                            expandableListView.setVisibility(View.GONE);
                            homeLyt.setVisibility(View.GONE);
                            selectorLyt.setVisibility(View.GONE);
                        }

                    } else {
                        mHandler.removeCallbacks(mRunnable);
                        if (expandableListView.getVisibility() == View.GONE) {
                            homeLyt.setVisibility(View.VISIBLE);
                            selectorLyt.setVisibility(View.VISIBLE);
                            if (ShowWhat.equals(STATIONS)) {
                                List<LocAndField> stations = expandableListDetail.get("Stations");
                                mNewBookingDetailsAdaptor = new NewBookingDetailsAdaptor(getActivity(), stations, R.drawable.station);
                                mListView.setAdapter(mNewBookingDetailsAdaptor);

                            } else if (ShowWhat.equals(FAVOURITES)) {
                                List<LocAndField> favouriteList = expandableListDetail.get("Favourite Locations");
                                mNewBookingDetailsAdaptor = new NewBookingDetailsAdaptor(getActivity(), favouriteList, R.drawable.airprot_u);
                                mListView.setAdapter(mNewBookingDetailsAdaptor);

                            } else if (ShowWhat.equals(AIRPORTS)) {
                                List<LocAndField> airportList = expandableListDetail.get("Airports");
                                mNewBookingDetailsAdaptor = new NewBookingDetailsAdaptor(getActivity(), airportList, R.drawable.airport);
                                mListView.setAdapter(mNewBookingDetailsAdaptor);

                            } else {
                                recent.setAdapter(new NewBookingDetailsAdaptor(getActivity(), recentBookingList, R.drawable.location));
                                recent.setVisibility(View.VISIBLE);
                            }
                        }
                        if (mListView.getVisibility() == View.VISIBLE) {
                            listhead.setVisibility(View.VISIBLE);
                            mListView.setVisibility(View.VISIBLE);
                        }

                    }
                }
            });
            // Airport card: lists the Airports group of expandableListDetail at once, hides the
            // recent list and switches to AIRPORTS mode, where typed text is first searched in the
            // local airport table.
            airportLyt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchWhat = 1;
                    listhead.setText("Airports");
                    listhead.setVisibility(View.VISIBLE);

                    searchlabel.setImageDrawable(getResources().getDrawable(R.drawable.airprot_u));

                    List<LocAndField> airportList = expandableListDetail.get("Airports");
                    mNewBookingDetailsAdaptor = new NewBookingDetailsAdaptor(getActivity(), airportList, R.drawable.airport);
                    mListView.setAdapter(mNewBookingDetailsAdaptor);
                    ShowWhat = AIRPORTS;
                    mNewBookingDetailsAdaptor.notifyDataSetChanged();
                    recent.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                    searchTextBox.setHint("Search Airports");
                    airportLyt.setCardBackgroundColor(getResources().getColor(R.color.app_black));
                    stationLyt.setCardBackgroundColor(getResources().getColor(R.color.app_white));
                    addressLyt.setCardBackgroundColor(getResources().getColor(R.color.app_white));
                    favLyt.setCardBackgroundColor(getResources().getColor(R.color.app_white));
                    addressess.setImageDrawable(getResources().getDrawable(R.drawable.address_u));
                    places.setImageDrawable(getResources().getDrawable(R.drawable.address_u));
                    placeLyt.setCardBackgroundColor(getResources().getColor(R.color.app_white));
                    stations.setImageDrawable(getResources().getDrawable(R.drawable.station_u));
                    airports.setImageDrawable(getResources().getDrawable(R.drawable.airport_s));
                    recents.setImageDrawable(getResources().getDrawable(R.drawable.recent_u));
                    stores.setImageDrawable(getResources().getDrawable(R.drawable.ic_shopping_cart_black_24dp));
                    storeLyt.setCardBackgroundColor(getResources().getColor(R.color.app_white));


                    // Typed text of three or more characters reruns the search in airport mode;
                    // airportList in the shorter-text branch is the list read at the top of this
                    // handler.
                    String string = searchTextBox.getText().toString();
                    if (string.length() >= 3) {
                        searchString = string;
                        mSearchString = string;
                        mHandler.removeCallbacks(mRunnable);
                        isRunningGetAddress = false;
                        mHandler.postDelayed(mRunnable, 1000);
                        if (expandableListView.getVisibility() == View.VISIBLE) {
                            expandableListView.setVisibility(View.GONE);
                            homeLyt.setVisibility(View.GONE);
                            selectorLyt.setVisibility(View.GONE);
                        }

                    } else {
                        mHandler.removeCallbacks(mRunnable);
                        if (expandableListView.getVisibility() == View.GONE) {
                            homeLyt.setVisibility(View.VISIBLE);
                            selectorLyt.setVisibility(View.VISIBLE);
                            if (ShowWhat.equals(STATIONS)) {
                                List<LocAndField> stations = expandableListDetail.get("Stations");
                                mNewBookingDetailsAdaptor = new NewBookingDetailsAdaptor(getActivity(), stations, R.drawable.station);
                                mListView.setAdapter(mNewBookingDetailsAdaptor);

                            } else if (ShowWhat.equals(FAVOURITES)) {
                                List<LocAndField> favouriteList = expandableListDetail.get("Favourite Locations");
                                mNewBookingDetailsAdaptor = new NewBookingDetailsAdaptor(getActivity(), favouriteList, R.drawable.airprot_u);
                                mListView.setAdapter(mNewBookingDetailsAdaptor);

                            } else if (ShowWhat.equals(AIRPORTS)) {


                                mNewBookingDetailsAdaptor = new NewBookingDetailsAdaptor(getActivity(), airportList, R.drawable.airport);
                                mListView.setAdapter(mNewBookingDetailsAdaptor);

                            }
                        }
                        if (mListView.getVisibility() == View.VISIBLE) {
                            listhead.setVisibility(View.VISIBLE);
                            mListView.setVisibility(View.VISIBLE);
                        }

                    }
                }
            });
            // Nearby card: fetches places around the device through GetNearByLocations, which
            // fills mListView and tempNearby, and switches to Nearby mode, where typed text
            // filters tempNearby.
            favLyt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchWhat = 3;
                    searchlabel.setImageDrawable(getResources().getDrawable(R.drawable.recent_u));
                    searchTextBox.setHint("Search Nearby Locations");
                    listhead.setText("Nearby Locations");
                    listhead.setVisibility(View.VISIBLE);

                    GPSTracker gpsTracker = new GPSTracker(getActivity());
                    // A latitude of 0 is taken as no GPS fix; the position saved under lat_ and
                    // lng_ is used instead, with InitializeAppDb.LAT and LNG parsed as floats when
                    // nothing is saved.
                    if (gpsTracker.getLatitude() != 0)
                        new GetNearByLocations(getActivity()).execute(String.valueOf(gpsTracker.getLatitude()), String.valueOf(gpsTracker.getLongitude()));
                    else {
                        if (sp == null)
                            sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        String lat = String.valueOf(sp.getFloat("lat_", Float.parseFloat(InitializeAppDb.LAT)));
                        String lng = String.valueOf(sp.getFloat("lng_", Float.parseFloat(InitializeAppDb.LNG)));
                        new GetNearByLocations(getActivity()).execute(lat, lng);
                    }

                    // ShowWhat changes right after the task starts; the places arrive later in
                    // onPostExecute and replace mListView's adapter then.
                    ShowWhat = Nearby;
                    recent.setVisibility(View.GONE);

                    mListView.setVisibility(View.VISIBLE);
                    favLyt.setCardBackgroundColor(getResources().getColor(R.color.app_black));
                    stationLyt.setCardBackgroundColor(getResources().getColor(R.color.app_white));
                    addressLyt.setCardBackgroundColor(getResources().getColor(R.color.app_white));
                    airportLyt.setCardBackgroundColor(getResources().getColor(R.color.app_white));
                    addressess.setImageDrawable(getResources().getDrawable(R.drawable.address_u));
                    stations.setImageDrawable(getResources().getDrawable(R.drawable.station_u));
                    airports.setImageDrawable(getResources().getDrawable(R.drawable.airprot_u));
                    recents.setImageDrawable(getResources().getDrawable(R.drawable.recent_s));
                    places.setImageDrawable(getResources().getDrawable(R.drawable.address_u));
                    placeLyt.setCardBackgroundColor(getResources().getColor(R.color.app_white));
                    stores.setImageDrawable(getResources().getDrawable(R.drawable.ic_shopping_cart_black_24dp));
                    storeLyt.setCardBackgroundColor(getResources().getColor(R.color.app_white));


                    String string = searchTextBox.getText().toString();
                    if (string.length() >= 3) {
                        searchString = string;
                        mSearchString = string;
                        mHandler.removeCallbacks(mRunnable);
                        isRunningGetAddress = false;
                        mHandler.postDelayed(mRunnable, 1000);
                        if (expandableListView.getVisibility() == View.VISIBLE) {
                            expandableListView.setVisibility(View.GONE);
                            homeLyt.setVisibility(View.GONE);
                            selectorLyt.setVisibility(View.GONE);
                        }

                    } else {
                        mHandler.removeCallbacks(mRunnable);
                        if (expandableListView.getVisibility() == View.GONE) {
                            homeLyt.setVisibility(View.VISIBLE);
                            selectorLyt.setVisibility(View.VISIBLE);

                            if (ShowWhat.equals(STATIONS)) {
                                List<LocAndField> stations = expandableListDetail.get("Stations");
                                mNewBookingDetailsAdaptor = new NewBookingDetailsAdaptor(getActivity(), stations, R.drawable.station);
                                mListView.setAdapter(mNewBookingDetailsAdaptor);

                            } else if (ShowWhat.equals(FAVOURITES)) {
                                List<LocAndField> favouriteList = expandableListDetail.get("Favourite Locations");
                                mNewBookingDetailsAdaptor = new NewBookingDetailsAdaptor(getActivity(), favouriteList, R.drawable.airprot_u);
                                mListView.setAdapter(mNewBookingDetailsAdaptor);

                            } else if (ShowWhat.equals(AIRPORTS)) {
                                List<LocAndField> airportList = expandableListDetail.get("Airports");
                                mNewBookingDetailsAdaptor = new NewBookingDetailsAdaptor(getActivity(), airportList, R.drawable.airport);
                                mListView.setAdapter(mNewBookingDetailsAdaptor);

                            }
                        }
                        if (mListView.getVisibility() == View.VISIBLE) {
                            listhead.setVisibility(View.VISIBLE);
                            mListView.setVisibility(View.VISIBLE);
                        }

                    }

                }

            });
            // Station card: shows the stations stored in the local database and switches to
            // STATIONS mode.
            stationLyt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchlabel.setImageDrawable(getResources().getDrawable(R.drawable.station_u));
                    searchTextBox.setHint("Search Stations");

                    List<LocAndField> stations = mDatabaseOperations.getStations();
                    mNewBookingDetailsAdaptor = new NewBookingDetailsAdaptor(getActivity(), stations, R.drawable.station);
                    ShowWhat = STATIONS;
                    mListView.setAdapter(mNewBookingDetailsAdaptor);
                    searchWhat = 2;
                    listhead.setText("Stations");
                    listhead.setVisibility(View.VISIBLE);
                    mNewBookingDetailsAdaptor.notifyDataSetChanged();
                    recent.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                    mNewBookingDetailsAdaptor.notifyDataSetChanged();
                    searchTextBox.setHint("Search Stations");
                    favLyt.setCardBackgroundColor(getResources().getColor(R.color.app_white));
                    stationLyt.setCardBackgroundColor(getResources().getColor(R.color.app_black));
                    addressLyt.setCardBackgroundColor(getResources().getColor(R.color.app_white));
                    airportLyt.setCardBackgroundColor(getResources().getColor(R.color.app_white));
                    addressess.setImageDrawable(getResources().getDrawable(R.drawable.address_u));
                    // NewBookingDetails.this picks the station icon field, because the local list
                    // declared above has the same name.
                    NewBookingDetails.this.stations.setImageDrawable(getResources().getDrawable(R.drawable.station_s));
                    airports.setImageDrawable(getResources().getDrawable(R.drawable.airprot_u));
                    recents.setImageDrawable(getResources().getDrawable(R.drawable.recent_u));
                    places.setImageDrawable(getResources().getDrawable(R.drawable.address_u));
                    placeLyt.setCardBackgroundColor(getResources().getColor(R.color.app_white));
                    stores.setImageDrawable(getResources().getDrawable(R.drawable.ic_shopping_cart_black_24dp));
                    storeLyt.setCardBackgroundColor(getResources().getColor(R.color.app_white));


                    String string = searchTextBox.getText().toString();
                    if (string.length() >= 3) {
                        searchString = string;
                        mSearchString = string;
                        mHandler.removeCallbacks(mRunnable);
                        isRunningGetAddress = false;
                        // An isStationLoaded of 0 means the station table has not been filled from
                        // the server yet, so GetStations(true) loads it and shows its rows instead
                        // of the debounced search. Once the flag is 1, typed text is searched
                        // through mRunnable and GetAddress.
                        if (sp.getString("isStationLoaded", "0").equals("0")) {
                            new GetStations(true).execute(searchString);
                        } else {
                            mHandler.postDelayed(mRunnable, 1000);
                            if (expandableListView.getVisibility() == View.VISIBLE) {
                                expandableListView.setVisibility(View.GONE);
                                homeLyt.setVisibility(View.GONE);
                                selectorLyt.setVisibility(View.GONE);
                            }
                        }


                    } else {
                        // Shorter text loads the table when it is still unfilled, or else resets
                        // the list to the stations read at the top of this handler.
                        if (sp.getString("isStationLoaded", "0").equals("0")) {
                            new GetStations(true).execute("");
                        } else {
                            mHandler.removeCallbacks(mRunnable);
                            mNewBookingDetailsAdaptor = new NewBookingDetailsAdaptor(getActivity(), stations, R.drawable.station);
                            mListView.setAdapter(mNewBookingDetailsAdaptor);
                        }
                        if (expandableListView.getVisibility() == View.GONE) {
                            homeLyt.setVisibility(View.VISIBLE);
                            selectorLyt.setVisibility(View.VISIBLE);
                            if (!ShowWhat.equals(STATIONS)) {
                                if (ShowWhat.equals(FAVOURITES)) {
                                    List<LocAndField> favouriteList = expandableListDetail.get("Favourite Locations");
                                    mNewBookingDetailsAdaptor = new NewBookingDetailsAdaptor(getActivity(), favouriteList, R.drawable.airprot_u);
                                    mListView.setAdapter(mNewBookingDetailsAdaptor);

                                } else if (ShowWhat.equals(AIRPORTS)) {
                                    List<LocAndField> airportList = expandableListDetail.get("Airports");
                                    mNewBookingDetailsAdaptor = new NewBookingDetailsAdaptor(getActivity(), airportList, R.drawable.airport);
                                    mListView.setAdapter(mNewBookingDetailsAdaptor);

                                }
                            }
                        }
                        if (mListView.getVisibility() == View.VISIBLE) {
                            listhead.setVisibility(View.VISIBLE);
                            mListView.setVisibility(View.VISIBLE);
                        }

                    }


                }

            });
            // Store card: the same flow as the station card for the local store table, using the
            // isStoreLoaded flag and GetStations(false).
            storeLyt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchlabel.setImageDrawable(getResources().getDrawable(R.drawable.ic_shopping_cart_black_24dp));
                    searchTextBox.setHint("Search Stores");

                    List<LocAndField> stores = mDatabaseOperations.getStores();
                    mNewBookingDetailsAdaptor = new NewBookingDetailsAdaptor(getActivity(), stores, R.drawable.ic_shopping_cart_black_24dp);
                    ShowWhat = Stores;
                    mListView.setAdapter(mNewBookingDetailsAdaptor);
                    searchWhat = 2;
                    listhead.setText("Stores");
                    listhead.setVisibility(View.VISIBLE);
                    mNewBookingDetailsAdaptor.notifyDataSetChanged();
                    recent.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                    mNewBookingDetailsAdaptor.notifyDataSetChanged();
                    favLyt.setCardBackgroundColor(getResources().getColor(R.color.app_white));
                    stationLyt.setCardBackgroundColor(getResources().getColor(R.color.app_white));
                    storeLyt.setCardBackgroundColor(getResources().getColor(R.color.app_black));
                    stationLyt.setCardBackgroundColor(getResources().getColor(R.color.app_white));
                    addressLyt.setCardBackgroundColor(getResources().getColor(R.color.app_white));
                    airportLyt.setCardBackgroundColor(getResources().getColor(R.color.app_white));
                    addressess.setImageDrawable(getResources().getDrawable(R.drawable.address_u));
                    stations.setImageDrawable(getResources().getDrawable(R.drawable.station_u));
                    // NewBookingDetails.this picks the store icon field, because the local list
                    // declared above has the same name.
                    NewBookingDetails.this.stores.setImageDrawable(getResources().getDrawable(R.drawable.store_s));
                    airports.setImageDrawable(getResources().getDrawable(R.drawable.airprot_u));
                    recents.setImageDrawable(getResources().getDrawable(R.drawable.recent_u));
                    places.setImageDrawable(getResources().getDrawable(R.drawable.address_u));
                    placeLyt.setCardBackgroundColor(getResources().getColor(R.color.app_white));


                    String string = searchTextBox.getText().toString();
                    if (string.length() >= 3) {
                        searchString = string;
                        mSearchString = string;
                        mHandler.removeCallbacks(mRunnable);
                        isRunningGetAddress = false;
                        if (sp.getString("isStoreLoaded", "0").equals("0")) {
                            new GetStations(false).execute(searchString);

                        } else {
                            mHandler.postDelayed(mRunnable, 1000);
                            if (expandableListView.getVisibility() == View.VISIBLE) {
                                expandableListView.setVisibility(View.GONE);
                                homeLyt.setVisibility(View.GONE);
                                selectorLyt.setVisibility(View.GONE);
                            }
                        }


                    } else {

                        if (sp.getString("isStoreLoaded", "0").equals("0")) {
                            new GetStations(false).execute("");

                        } else {
                            mHandler.removeCallbacks(mRunnable);
                            mNewBookingDetailsAdaptor = new NewBookingDetailsAdaptor(getActivity(), stores, R.drawable.ic_shopping_cart_black_24dp);
                            mListView.setAdapter(mNewBookingDetailsAdaptor);
                        }

                        if (expandableListView.getVisibility() == View.GONE) {
                            homeLyt.setVisibility(View.VISIBLE);
                            selectorLyt.setVisibility(View.VISIBLE);
                            if (!ShowWhat.equals(STATIONS)) {
                                if (ShowWhat.equals(FAVOURITES)) {
                                    List<LocAndField> favouriteList = expandableListDetail.get("Favourite Locations");
                                    mNewBookingDetailsAdaptor = new NewBookingDetailsAdaptor(getActivity(), favouriteList, R.drawable.airprot_u);
                                    mListView.setAdapter(mNewBookingDetailsAdaptor);

                                } else if (ShowWhat.equals(AIRPORTS)) {
                                    List<LocAndField> airportList = expandableListDetail.get("Airports");
                                    mNewBookingDetailsAdaptor = new NewBookingDetailsAdaptor(getActivity(), airportList, R.drawable.airport);
                                    mListView.setAdapter(mNewBookingDetailsAdaptor);

                                }
                            }
                        }
                        if (mListView.getVisibility() == View.VISIBLE) {
                            listhead.setVisibility(View.VISIBLE);
                            mListView.setVisibility(View.VISIBLE);
                        }

                    }
                }
            });


            // The search box takes focus at once so the user can type straight away.
            searchTextBox.setFocusableInTouchMode(true);
            searchTextBox.setFocusable(true);
            searchTextBox.requestFocus();

            searchProgress = (ProgressBar) view.findViewById(R.id.searchProgress);
            searchProgress.setVisibility(View.INVISIBLE);

            // The hint names the mode; for example ShowWhat Airports gives Search Airports.
            searchTextBox.setHint("Search " + ShowWhat);
            filterGrp = (RadioGroup) view.findViewById(R.id.filterGrp);

            // The filter radios switch the server method between street search (GetAddressByPAF)
            // and places (GetNearByPlaces) in ADDRESS mode. With three or more characters the
            // current rows are cleared and the search reruns after one second; with fewer the
            // pending search is cancelled and the result list hides. Any exception is caught and
            // ignored.
            filterGrp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                    try {
                        String s = searchTextBox.getText().toString();
                        if (checkedId == R.id.streetRadio) {
                            searchTextBox.setHint("Search Address");
                            METHOD_NAME = "GetAddressByPAF";
                            ShowWhat = ADDRESS;
                            if (s != null && s.length() >= 3) {
                                searchString = s;
                                mSearchString = s;
                                mNewBookingDetailsAdaptor.clear();
                                mHandler.removeCallbacks(mRunnable);
                                isRunningGetAddress = false;
                                mHandler.postDelayed(mRunnable, 1000);
                                if (expandableListView.getVisibility() == View.VISIBLE) {
                                    expandableListView.setVisibility(View.GONE);
                                }
                            } else {
                                mHandler.removeCallbacks(mRunnable);
                                if (expandableListView.getVisibility() == View.GONE) {
                                }
                                if (mListView.getVisibility() == View.VISIBLE) {
                                    mListView.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            METHOD_NAME = "GetNearByPlaces";
                            searchTextBox.setHint("Search Places");
                            ShowWhat = ADDRESS;
                            if (s != null && s.length() >= 3) {
                                searchString = s;
                                mSearchString = s;
                                mNewBookingDetailsAdaptor.clear();
                                mHandler.removeCallbacks(mRunnable);
                                isRunningGetAddress = false;
                                mHandler.postDelayed(mRunnable, 1000);
                                if (expandableListView.getVisibility() == View.VISIBLE) {
                                    expandableListView.setVisibility(View.GONE);
                                }
                            } else {
                                mHandler.removeCallbacks(mRunnable);
                                if (expandableListView.getVisibility() == View.GONE) {
                                }
                                if (mListView.getVisibility() == View.VISIBLE) {
                                    mListView.setVisibility(View.GONE);
                                }
                            }

                        }
                    }catch (Exception e){

                    }
                }
            });
            // The first adapter follows the opening mode: airports and favourites come from the
            // local databases and hide the search box and button, stations also set isAddress to
            // false, and every other mode starts with an empty list.
            switch (ShowWhat) {
                case AIRPORTS:
                    searchTextBox.setVisibility(View.GONE);
                    addressSearchButn.setVisibility(View.GONE);

                    FragmentActivity activity = getActivity();
                    AddressesDatabase addressesDatabase = new AddressesDatabase(activity);
                    List<LocAndField> airports = addressesDatabase.getAirports();
                    mNewBookingDetailsAdaptor = new NewBookingDetailsAdaptor(activity, airports, R.drawable.searchpin);
                    break;
                case FAVOURITES:
                    searchTextBox.setVisibility(View.GONE);
                    addressSearchButn.setVisibility(View.GONE);
                    ArrayList<LocAndField> favAdress = mDatabaseOperations.getFavAdress();
                    mNewBookingDetailsAdaptor = new NewBookingDetailsAdaptor(getActivity(), favAdress, R.drawable.favourites);
                    break;
                case STATIONS:
                    // isAddress false makes every GetAddress started by mRunnable show its rows
                    // without the current-text check.
                    isAddress = false;
                    List<LocAndField> stations = mDatabaseOperations.getStations();
                    mNewBookingDetailsAdaptor = new NewBookingDetailsAdaptor(getActivity(), stations, R.drawable.searchpin);
                    break;
                default:
                    ArrayList<LocAndField> arrayList = new ArrayList<LocAndField>();
                    mNewBookingDetailsAdaptor = new NewBookingDetailsAdaptor(getActivity(), arrayList, R.drawable.searchpin);
                    break;
            }
            // Typing is watched by afterTextChanged, and clicks on search rows go to onItemClick.
            searchTextBox.addTextChangedListener(this);
            mListView.setOnItemClickListener(this);
            view.findViewById(R.id.imgBack).setOnClickListener(this);
            if (mNewBookingDetailsAdaptor != null)
                mListView.setAdapter(mNewBookingDetailsAdaptor);

            // expandableListView is only looked up here, after listeners that read it were set;
            // they run on later clicks and edits, after this method has returned.
            expandableListView = (ExpandableListView) view.findViewById(R.id.expandableListView);
            // The group indicator spans from 35 dp to 5 dp left of the right screen edge. Example:
            // a 1080 px screen at density 3 gives 1080 - 105 = 975 to 1080 - 15 = 1065 px. APIs
            // below 18 use setIndicatorBounds, later ones the relative variant.
            if (Build.VERSION.SDK_INT < 18)
                expandableListView.setIndicatorBounds(getResources().getDisplayMetrics().widthPixels - getPixelsFromDips(35), getResources().getDisplayMetrics().widthPixels - getPixelsFromDips(5));
            else
                expandableListView.setIndicatorBoundsRelative(getResources().getDisplayMetrics().widthPixels - getPixelsFromDips(35), getResources().getDisplayMetrics().widthPixels - getPixelsFromDips(5));

            // Titles follow the TreeMap's sorted key order, so the group positions tested below, 0
            // and 2, depend on that order.
            expandableListTitle = new ArrayList<>(expandableListDetail.keySet());
            expandableListAdapter = new CustomExpandableListAdapter(getActivity(), expandableListTitle, expandableListDetail);
            expandableListView.setAdapter(expandableListAdapter);

            expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                @Override
                public void onGroupExpand(int groupPosition) {
                    // Expanding group 2 fetches nearby places, but only when GPS has a fix;
                    // expanding group 0 switches to AIRPORTS mode.
                    if (groupPosition == 2) {
                        GPSTracker gpsTracker = new GPSTracker(getActivity());
                        if (gpsTracker.getLatitude() != 0)
                            new GetNearByLocations(getActivity()).execute(String.valueOf(gpsTracker.getLatitude()), String.valueOf(gpsTracker.getLongitude()));
                    } else if (groupPosition == 0) {
                        ShowWhat = AIRPORTS;
                    }

                }
            });

            expandableListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
                @Override
                public void onGroupCollapse(int groupPosition) {
                }
            });

            expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                            int childPosition, long id) {
                    Intent intent;
                    // Children of group 0 are treated as airports: pickups go through FlightNo
                    // first and get keyAddressType Airports, while drop-offs and all other groups
                    // return the row directly.
                    if (groupPosition == 0) {
                        if (ShowFor.equals(SHOW_FOR_PICKUP)) {
                            FlightNo mFlightNo = new FlightNo();
                            mFlightNo.setOnSetResultListener(new OnSetResult() {
                                @Override
                                public void setResult(Intent intent) {
                                    if (intent == null) {
                                        intent = new Intent();
                                    }

                                    // The returned text is the row's field, then a space and its
                                    // sub address unless that is null, empty or the text null.
                                    // Example: field Terminal and sub address North give Terminal
                                    // North; the sub address is also sent on its own.
                                    String subAddress = expandableListDetail.get(expandableListTitle.get(groupPosition)).get(childPosition).getSubAddress();
                                    if (subAddress == null || subAddress.equals("") || subAddress.equals("null")) {
                                        intent.putExtra(KEY_RESULT_BOOKING, expandableListDetail.get(expandableListTitle.get(groupPosition)).get(childPosition).getField());
                                    } else {
                                        intent.putExtra(KEY_RESULT_BOOKING, expandableListDetail.get(expandableListTitle.get(groupPosition)).get(childPosition).getField() + " " + subAddress);
                                    }
                                    intent.putExtra(KEY_RESULT_LATITUDE, expandableListDetail.get(expandableListTitle.get(groupPosition)).get(childPosition).getLat());
                                    intent.putExtra(KEY_RESULT_LONGITUDE, expandableListDetail.get(expandableListTitle.get(groupPosition)).get(childPosition).getLon());
                                    intent.putExtra(KEY_RESULT_subAddress, expandableListDetail.get(expandableListTitle.get(groupPosition)).get(childPosition).getSubAddress());
                                    intent.putExtra("keyAddressType", AIRPORTS);
                                    if (mListener != null)
                                        mListener.setResult(intent);
                                    dismiss();
                                }
                            });
                            mFlightNo.show(getFragmentManager(), null);


                        } else {
                            intent = new Intent();
                            String subAddress = expandableListDetail.get(expandableListTitle.get(groupPosition)).get(childPosition).getSubAddress();
                            if (subAddress == null || subAddress.equals("") || subAddress.equals("null")) {
                                intent.putExtra(KEY_RESULT_BOOKING, expandableListDetail.get(expandableListTitle.get(groupPosition)).get(childPosition).getField());
                            } else {
                                intent.putExtra(KEY_RESULT_BOOKING, expandableListDetail.get(expandableListTitle.get(groupPosition)).get(childPosition).getField() + " " + subAddress);
                            }
                            intent.putExtra(KEY_RESULT_LATITUDE, expandableListDetail.get(expandableListTitle.get(groupPosition)).get(childPosition).getLat());
                            intent.putExtra(KEY_RESULT_LONGITUDE, expandableListDetail.get(expandableListTitle.get(groupPosition)).get(childPosition).getLon());
                            intent.putExtra(KEY_RESULT_subAddress, expandableListDetail.get(expandableListTitle.get(groupPosition)).get(childPosition).getSubAddress());
                            if (mListener != null)
                                mListener.setResult(intent);
                            dismiss();
                        }
                    } else {
                        intent = new Intent();
                        String subAddress = expandableListDetail.get(expandableListTitle.get(groupPosition)).get(childPosition).getSubAddress();
                        if (subAddress == null || subAddress.equals("") || subAddress.equals("null")) {
                            intent.putExtra(KEY_RESULT_BOOKING, expandableListDetail.get(expandableListTitle.get(groupPosition)).get(childPosition).getField());
                        } else {
                            intent.putExtra(KEY_RESULT_BOOKING, expandableListDetail.get(expandableListTitle.get(groupPosition)).get(childPosition).getField() + " " + subAddress);

                        }
                        intent.putExtra(KEY_RESULT_LATITUDE, expandableListDetail.get(expandableListTitle.get(groupPosition)).get(childPosition).getLat());
                        intent.putExtra(KEY_RESULT_LONGITUDE, expandableListDetail.get(expandableListTitle.get(groupPosition)).get(childPosition).getLon());
                        intent.putExtra(KEY_RESULT_subAddress, expandableListDetail.get(expandableListTitle.get(groupPosition)).get(childPosition).getSubAddress());
                        if (mListener != null)
                            mListener.setResult(intent);
                        dismiss();
                    }

                    // Returning false reports the click as not handled to ExpandableListView.
                    return false;
                }
            });

            // The fragment sits over the activity content, so its root takes every touch to keep
            // taps from reaching the views underneath.
            view.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            return view;
        } catch (Exception ex) {
            ex.printStackTrace();
            dismiss();
        }
        // Reached only after an exception, with the screen already popped.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Receives the place chosen in NewHomeSelect and saves it as home or work. Latitude and
     * longitude arrive as strings, so a missing or malformed one makes parsing throw and nothing
     * is saved or shown.
     */
    @Override
    public void setResult(Intent result) {
        String address = result.getStringExtra(KEY_RESULT_BOOKING);

        String doorNumber = result.getStringExtra("keyDoorNumber");
        String flightN = result.getStringExtra("keyFlightNo");
        String lati = result.getStringExtra(KEY_RESULT_LATITUDE);
        String type = result.getStringExtra("keyAddressType");
        String longi = result.getStringExtra(KEY_RESULT_LONGITUDE);
        String comingFrom = result.getStringExtra("keyComingFrom");
        // The type is set by ShowDialog: 1 means home and 2 means work. Rows that do not pass it
        // (airports, stations, favourites) count as the type ShowDialog opened.
        int homeType = result.getIntExtra("type", homeSelectType);
        comingFrom = (comingFrom == null) ? "" : comingFrom;
        doorNumber = doorNumber != null ? doorNumber : "";
        flightN = flightN != null ? flightN : "";

        // A flight number wins over a door number: flight empty and door 12 give 12, while flight
        // AB1 gives AB1 whatever the door.
        String flightOrDoor = !flightN.isEmpty() ? flightN : doorNumber;

        try {
            Address googleAddress = new Address(Locale.getDefault());
            googleAddress.setAddressLine(0, address);
            googleAddress.setLatitude(Double.parseDouble(lati));
            googleAddress.setLongitude(Double.parseDouble(longi));
            AddressModel googleAddressModel = new AddressModel(googleAddress, flightOrDoor, flightN, "Address");
            googleAddressModel.comingfrom = comingFrom;
            // Type 1 saves and shows the home address and any other value the work address. The
            // shown text is upper-cased, while the saved model keeps the text as received.
            if (homeType == 1) {

                homeAddress = googleAddressModel;
                SharedPrefrenceHelper sharedPrefrenceHelper = new SharedPrefrenceHelper(getActivity());
                sharedPrefrenceHelper.putAddressModel(KEY_HOME, googleAddressModel);
                addHome.setVisibility(View.GONE);
                homelyt2.setVisibility(View.VISIBLE);
                hometxt.setText(address.toUpperCase());


            } else {
                workAddress = googleAddressModel;
                SharedPrefrenceHelper sharedPrefrenceHelper = new SharedPrefrenceHelper(getActivity());
                sharedPrefrenceHelper.putAddressModel(KEY_OFFICE, googleAddressModel);
                addWork.setVisibility(View.GONE);
                worklyt.setVisibility(View.VISIBLE);

                worktxt.setText(address.toUpperCase());

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Set by the host before the screen is shown; without it picks close the screen without
     * reporting anything.
     */
    public void setOnSetListener(OnSetResult mListener) {
        this.mListener = mListener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {


    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {


    }

    /**
     * Runs after each edit: three or more characters restart the one-second debounce and hide the
     * expandable list, home row and card row. Fewer cancel it and, while the expandable list is
     * hidden, rebuild the list for the mode. Example: deleting abc back to ab drops the pending
     * search.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        Log.e("STRING", "STRING IS " + editable.toString());
        if (editable.toString().length() >= 3) {
            searchString = editable.toString();
            mSearchString = editable.toString();
            mHandler.removeCallbacks(mRunnable);
            isRunningGetAddress = false;
            mHandler.postDelayed(mRunnable, 1000);
            if (expandableListView.getVisibility() == View.VISIBLE) {
                expandableListView.setVisibility(View.GONE);
                homeLyt.setVisibility(View.GONE);
                selectorLyt.setVisibility(View.GONE);
            }

        } else {
            mHandler.removeCallbacks(mRunnable);
            if (expandableListView.getVisibility() == View.GONE) {
                homeLyt.setVisibility(View.VISIBLE);
                selectorLyt.setVisibility(View.VISIBLE);


                // Shorter text in station or store mode re-reads the whole table; favourites and
                // airports reuse expandableListDetail; ADDRESS shows the recent list when it has
                // rows; Nearby shows all of tempNearby when it is not empty.
                if (ShowWhat.equals(STATIONS)) {
                    List<LocAndField> stations = mDatabaseOperations.getStations();

                    mNewBookingDetailsAdaptor = new NewBookingDetailsAdaptor(getActivity(), stations, R.drawable.station);
                    mListView.setAdapter(mNewBookingDetailsAdaptor);
                    listhead.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.VISIBLE);

                    recent.setVisibility(View.GONE);
                } else if (ShowWhat.equals(Stores)) {
                    List<LocAndField> stores = mDatabaseOperations.getStores();

                    mNewBookingDetailsAdaptor = new NewBookingDetailsAdaptor(getActivity(), stores, R.drawable.ic_shopping_cart_black_24dp);
                    mListView.setAdapter(mNewBookingDetailsAdaptor);
                    listhead.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.VISIBLE);
                    recent.setVisibility(View.GONE);

                } else if (ShowWhat.equals(FAVOURITES)) {
                    List<LocAndField> favouriteList = expandableListDetail.get("Favourite Locations");
                    mNewBookingDetailsAdaptor = new NewBookingDetailsAdaptor(getActivity(), favouriteList, R.drawable.airprot_u);
                    mListView.setAdapter(mNewBookingDetailsAdaptor);

                }else if (ShowWhat.equals(AIRPORTS)) {
                    List<LocAndField> airportList = expandableListDetail.get("Airports");
                    mNewBookingDetailsAdaptor = new NewBookingDetailsAdaptor(getActivity(), airportList, R.drawable.airport);
                    mListView.setAdapter(mNewBookingDetailsAdaptor);

                    listhead.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.VISIBLE);
                    recent.setVisibility(View.GONE);

                }else if(ShowWhat.equals(ADDRESS)){
                    if (recent.getAdapter().getCount() > 0) {
                        listhead.setVisibility(View.VISIBLE);
                        mListView.setVisibility(View.GONE);
                        recent.setVisibility(View.VISIBLE);
                    } else {
                        listhead.setVisibility(View.GONE);
                        mListView.setVisibility(View.GONE);
                        recent.setVisibility(View.GONE);
                    }
                }else if (ShowWhat.equals(Nearby)) {
                    if(tempNearby.size()>0){
                        mNewBookingDetailsAdaptor = new NewBookingDetailsAdaptor(getActivity(), tempNearby, R.drawable.recent);
                        mListView.setAdapter(mNewBookingDetailsAdaptor);
                        listhead.setVisibility(View.VISIBLE);
                        mListView.setVisibility(View.VISIBLE);
                        recent.setVisibility(View.GONE);
                    }
                }

            }
        }
    }

    /**
     * Handles the back arrow and the map button. The map button returns an Intent with a single
     * flag extra chosen by reselectType: 2 gives chooseMapDrop, 1 chooseMap and anything else
     * chooseMapVia.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.imgBack) {
            dismiss();
            // The pending search is cancelled and late results are blocked as soon as back is
            // tapped, since the back-stack pop runs later.
            if (mHandler != null)
                mHandler.removeCallbacks(mRunnable);
            stopcallbacks = true;

        }

        if (v.getId() == R.id.ChooseFromMap) {
            Intent returnIntent = new Intent();
            if (reselectType.equals("2")) {
                returnIntent.putExtra("chooseMapDrop", "1");

            } else if (reselectType.equals("1")) {
                returnIntent.putExtra("chooseMap", "1");

            } else {
                returnIntent.putExtra("chooseMapVia", "1");


            }
            if (mListener != null)
                mListener.setResult(returnIntent);
            dismiss();
        }
    }

    /**
     * Current mode. It is changed by the cards, the filter radios, expanding group 0 and
     * GetStations, and read by GetAddress and every click handler.
     */
    private String ShowWhat;
    /**
     * Only its SHOW_FOR_PICKUP value is tested, and it turns on the flight and door-number
     * dialogs.
     */
    private String ShowFor;
    EditText searchTextBox;


    private TextView plactxt;

    /**
     * Handles a click on mListView; the row is read from mNewBookingDetailsAdaptor at the clicked
     * position, and any exception is printed and the click dropped.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        try {

            Intent intent;
            switch (ShowWhat) {

                case STATIONS:
                    intent = new Intent();
                    intent.putExtra(KEY_RESULT_BOOKING, mNewBookingDetailsAdaptor.getItem(position).getField());
                    intent.putExtra(KEY_RESULT_LATITUDE, mNewBookingDetailsAdaptor.getItem(position).getLat());
                    intent.putExtra(KEY_RESULT_LONGITUDE, mNewBookingDetailsAdaptor.getItem(position).getLon());
                    if (mListener != null)
                        mListener.setResult(intent);
                    dismiss();
                    break;
                case FAVOURITES:
                    intent = new Intent();

                    intent.putExtra(KEY_RESULT_BOOKING, mNewBookingDetailsAdaptor.getItem(position).getField());
                    intent.putExtra(KEY_RESULT_LATITUDE, mNewBookingDetailsAdaptor.getItem(position).getLat());
                    intent.putExtra(KEY_RESULT_LONGITUDE, mNewBookingDetailsAdaptor.getItem(position).getLon());
                    intent.putExtra("keyDoorNumber", mNewBookingDetailsAdaptor.getItem(position).getDoorNo());
                    if (mListener != null)
                        mListener.setResult(intent);
                    dismiss();
                    break;
                // Airport rows follow the same flight rules as recent airport rows: pickups go
                // through the flight dialog, drop-offs return at once, and both carry
                // keyAddressType Airports.
                case AIRPORTS:{
                    if (ShowFor.equals(SHOW_FOR_PICKUP)) {
                        new SweetAlertDialog(getActivity(), SweetAlertDialog.FLIGHT_TYPE)
                                .setTitleText("Flight Details")
                                .setContentText("You want to delete your work location!")
                                .setConfirmText("Done")
                                .showCancelButton(true)
                                .setCancelText("Cancel").setFlightListener(new SweetAlertDialog.OnSweetFlightListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog, String flightno, String comingfrom, String Same) {

                                Intent intent;
                                // Same 0 sends Already at airport. as the flight number; any other
                                // value needs a non-empty flight number or shows a toast and sends
                                // nothing.
                                if (Same.trim().equals("0")) {
                                    intent = new Intent();
                                    intent.putExtra("keyComingFrom", comingfrom);
                                    intent.putExtra("keyFlightNo", "Already at airport.");
                                } else {
                                    if (flightno == null || flightno.equals("")) {
                                        Toast.makeText(getActivity(), "Please enter flight no", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    intent = new Intent();
                                    intent.putExtra("keyComingFrom", comingfrom);
                                    intent.putExtra("keyFlightNo", flightno);
                                }
                                intent.putExtra(KEY_RESULT_BOOKING, mNewBookingDetailsAdaptor.getItem(position).getField());
                                intent.putExtra(KEY_RESULT_LATITUDE, mNewBookingDetailsAdaptor.getItem(position).getLat());
                                intent.putExtra(KEY_RESULT_LONGITUDE, mNewBookingDetailsAdaptor.getItem(position).getLon());
                                intent.putExtra("keyAddressType", AIRPORTS);
                                if (mListener != null)
                                    mListener.setResult(intent);

                                dismiss();
                                sDialog.dismissWithAnimation();

                            }
                        })
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                        sDialog.dismissWithAnimation();

                                    }

                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog, String s) {
                                        sweetAlertDialog.dismissWithAnimation();
                                    }
                                })
                                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                        sDialog.cancel();
                                    }

                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog, String s) {
                                    }
                                })

                                .show();
                    }else{

                        intent = new Intent();

                        intent.putExtra(KEY_RESULT_BOOKING, mNewBookingDetailsAdaptor.getItem(position).getField());
                        intent.putExtra(KEY_RESULT_LATITUDE, mNewBookingDetailsAdaptor.getItem(position).getLat());
                        intent.putExtra(KEY_RESULT_LONGITUDE, mNewBookingDetailsAdaptor.getItem(position).getLon());
                        intent.putExtra("keyAddressType", AIRPORTS);
                        if (mListener != null)
                            mListener.setResult(intent);
                        dismiss();
                    }
                    break;
                }

                case ADDRESS:{
                    // Text starting with a digit, or any via pick (reselectType 3), skips the
                    // door-number prompt: 12 High Street goes straight back, while Station Road
                    // picked for a pickup opens the door-number dialog. An empty text makes charAt
                    // throw, and the click is dropped.
                    if (Character.isDigit(mNewBookingDetailsAdaptor.getItem(position).getField().charAt(0))||reselectType.equals("3")){
                        // reselectType 2133 adds a via-details dialog: Done sends |name|phone, and
                        // both forms of Skip send an empty via detail.
                        if (reselectType.equals("2133")) {
                            new SweetAlertDialog(getActivity(), SweetAlertDialog.VIA_DETAIL_TYPE)
                                    .setTitleText("Add Via Details")
                                    .setContentText("You want to delete your work location!")
                                    .setConfirmText("Done")
                                    .setCancelText("Skip").showCancelButton(true).setViaDetailListener(new SweetAlertDialog.OnSweetViaDetailListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog, String name, String phone) {

                                    sDialog.dismissWithAnimation();
                                    Intent returnIntent = new Intent();
                                    if (mNewBookingDetailsAdaptor.getItem(position).getLat().equals("null")) {
                                        Geocoder coder = new Geocoder(getActivity());
                                        List<Address> address = null;

                                        String strGoogle = mNewBookingDetailsAdaptor.getItem(position).getField();

                                        Pattern p = Pattern.compile("");
                                        Matcher m = p.matcher(strGoogle);

                                        if (m.find()) {
                                            try {
                                                address = coder.getFromLocationName(strGoogle, 1);
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                            if (address != null && !address.isEmpty()) {

                                                new AddressModel(address.get(0), "Address");

                                                mNewBookingDetailsAdaptor.getItem(position).setLat(address.get(0).getLatitude() + "");

                                                mNewBookingDetailsAdaptor.getItem(position).setLon(address.get(0).getLongitude() + "");

                                            }
                                        }
                                    }
                                    returnIntent.putExtra(KEY_RESULT_BOOKING, mNewBookingDetailsAdaptor.getItem(position).getField());
                                    returnIntent.putExtra(KEY_RESULT_LATITUDE, mNewBookingDetailsAdaptor.getItem(position).getLat());
                                    returnIntent.putExtra(KEY_RESULT_LONGITUDE, mNewBookingDetailsAdaptor.getItem(position).getLon());

                                    returnIntent.putExtra(KEY_Via_Detail, "|" + name + "|" + phone);
                                    if (mListener != null)
                                        mListener.setResult(returnIntent);
                                    dismiss();
                                }
                            })
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            sDialog.dismissWithAnimation();

                                        }

                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog, String s) {
                                            sweetAlertDialog.dismissWithAnimation();
                                        }
                                    })
                                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            sDialog.cancel();
                                            Intent returnIntent = new Intent();
                                            if (mNewBookingDetailsAdaptor.getItem(position).getLat().equals("null")) {
                                                Geocoder coder = new Geocoder(getActivity());
                                                List<Address> address = null;

                                                String strGoogle = mNewBookingDetailsAdaptor.getItem(position).getField();

                                                Pattern p = Pattern.compile("");
                                                Matcher m = p.matcher(strGoogle);

                                                if (m.find()) {
                                                    try {
                                                        address = coder.getFromLocationName(strGoogle, 1);
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                    }
                                                    if (address != null && !address.isEmpty()) {

                                                        new AddressModel(address.get(0), "Address");

                                                        mNewBookingDetailsAdaptor.getItem(position).setLat(address.get(0).getLatitude() + "");

                                                        mNewBookingDetailsAdaptor.getItem(position).setLon(address.get(0).getLongitude() + "");

                                                    }
                                                }
                                            }
                                            returnIntent.putExtra(KEY_RESULT_BOOKING, mNewBookingDetailsAdaptor.getItem(position).getField());
                                            returnIntent.putExtra(KEY_RESULT_LATITUDE, mNewBookingDetailsAdaptor.getItem(position).getLat());
                                            returnIntent.putExtra(KEY_RESULT_LONGITUDE, mNewBookingDetailsAdaptor.getItem(position).getLon());
                                            // Skip sends the via detail as two pipes with nothing
                                            // between them, so the via extra is present either
                                            // way.
                                            returnIntent.putExtra(KEY_Via_Detail, "||");
                                            if (mListener != null)
                                                mListener.setResult(returnIntent);
                                            dismiss();
                                        }

                                        @Override
                                        public void onClick(SweetAlertDialog sDialog, String s) {
                                            sDialog.cancel();
                                            Intent returnIntent = new Intent();
                                            if (mNewBookingDetailsAdaptor.getItem(position).getLat().equals("null")) {
                                                Geocoder coder = new Geocoder(getActivity());
                                                List<Address> address = null;

                                                String strGoogle = mNewBookingDetailsAdaptor.getItem(position).getField();

                                                Pattern p = Pattern.compile("");
                                                Matcher m = p.matcher(strGoogle);

                                                if (m.find()) {
                                                    try {
                                                        address = coder.getFromLocationName(strGoogle, 1);
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                    }
                                                    if (address != null && !address.isEmpty()) {

                                                        new AddressModel(address.get(0), "Address");

                                                        mNewBookingDetailsAdaptor.getItem(position).setLat(address.get(0).getLatitude() + "");

                                                        mNewBookingDetailsAdaptor.getItem(position).setLon(address.get(0).getLongitude() + "");

                                                    }
                                                }
                                            }
                                            returnIntent.putExtra(KEY_RESULT_BOOKING, mNewBookingDetailsAdaptor.getItem(position).getField());
                                            returnIntent.putExtra(KEY_RESULT_LATITUDE, mNewBookingDetailsAdaptor.getItem(position).getLat());
                                            returnIntent.putExtra(KEY_RESULT_LONGITUDE, mNewBookingDetailsAdaptor.getItem(position).getLon());
                                            returnIntent.putExtra(KEY_Via_Detail, "||");
                                            if (mListener != null)
                                                mListener.setResult(returnIntent);
                                            dismiss();
                                        }
                                    })

                                    .show();
                        } else {
                            // Otherwise the row is returned directly, after geocoding when its
                            // latitude is the text null.
                            intent = new Intent();

                            if (mNewBookingDetailsAdaptor.getItem(position).getLat().equals("null")) {
                                Geocoder coder = new Geocoder(getActivity());
                                List<Address> address = null;

                                String strGoogle = mNewBookingDetailsAdaptor.getItem(position).getField();

                                Pattern p = Pattern.compile("");
                                Matcher m = p.matcher(strGoogle);

                                if (m.find()) {
                                    try {
                                        address = coder.getFromLocationName(strGoogle, 1);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    if (address != null && !address.isEmpty()) {

                                        new AddressModel(address.get(0), "Address");

                                        mNewBookingDetailsAdaptor.getItem(position).setLat(address.get(0).getLatitude() + "");

                                        mNewBookingDetailsAdaptor.getItem(position).setLon(address.get(0).getLongitude() + "");

                                    }
                                }
                            }
                            intent.putExtra(KEY_RESULT_BOOKING, mNewBookingDetailsAdaptor.getItem(position).getField());
                            intent.putExtra(KEY_RESULT_LATITUDE, mNewBookingDetailsAdaptor.getItem(position).getLat());
                            intent.putExtra(KEY_RESULT_LONGITUDE, mNewBookingDetailsAdaptor.getItem(position).getLon());
                            if (mListener != null)
                                mListener.setResult(intent);
                            dismiss();
                        }
                    } else {

                        // Pickups ask for a door number: Done sends the typed text as
                        // keyDoorNumber and both forms of Skip send an empty one. Other picks
                        // return the row without a door number.
                        if (ShowFor.equals(SHOW_FOR_PICKUP)) {

                            new SweetAlertDialog(getActivity(), SweetAlertDialog.INPUT_TYPE)
                                    .setTitleText("Add Door Number")
                                    .setContentText("You want to delete your work location!")
                                    .setConfirmText("Done")
                                    .setCancelText("Skip")
                                    .showCancelButton(true)
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            sDialog.dismissWithAnimation();

                                        }

                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog, String s) {
                                            sweetAlertDialog.dismissWithAnimation();

                                            Intent intent;
                                            intent = new Intent();

                                            if (mNewBookingDetailsAdaptor.getItem(position).getLat().equals("null")) {
                                                Geocoder coder = new Geocoder(getActivity());
                                                List<Address> address = null;

                                                String strGoogle = mNewBookingDetailsAdaptor.getItem(position).getField();

                                                Pattern p = Pattern.compile("");
                                                Matcher m = p.matcher(strGoogle);

                                                if (m.find()) {
                                                    try {
                                                        address = coder.getFromLocationName(strGoogle, 1);
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                    }
                                                    if (address != null && !address.isEmpty()) {

                                                        new AddressModel(address.get(0), "Address");

                                                        mNewBookingDetailsAdaptor.getItem(position).setLat(address.get(0).getLatitude() + "");

                                                        mNewBookingDetailsAdaptor.getItem(position).setLon(address.get(0).getLongitude() + "");

                                                    }
                                                }
                                            }
                                            intent.putExtra(KEY_RESULT_BOOKING, mNewBookingDetailsAdaptor.getItem(position).getField());
                                            intent.putExtra(KEY_RESULT_LATITUDE, mNewBookingDetailsAdaptor.getItem(position).getLat());
                                            intent.putExtra(KEY_RESULT_LONGITUDE, mNewBookingDetailsAdaptor.getItem(position).getLon());
                                            intent.putExtra("keyDoorNumber", s);
                                            if (mListener != null)
                                                mListener.setResult(intent);
                                            dismiss();
                                        }
                                    })
                                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            sDialog.cancel();
                                            Intent intent;
                                            intent = new Intent();

                                            if (mNewBookingDetailsAdaptor.getItem(position).getLat().equals("null")) {
                                                Geocoder coder = new Geocoder(getActivity());
                                                List<Address> address = null;

                                                String strGoogle = mNewBookingDetailsAdaptor.getItem(position).getField();

                                                Pattern p = Pattern.compile("");
                                                Matcher m = p.matcher(strGoogle);

                                                if (m.find()) {
                                                    try {
                                                        address = coder.getFromLocationName(strGoogle, 1);
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                    }
                                                    if (address != null && !address.isEmpty()) {

                                                        new AddressModel(address.get(0), "Address");

                                                        mNewBookingDetailsAdaptor.getItem(position).setLat(address.get(0).getLatitude() + "");

                                                        mNewBookingDetailsAdaptor.getItem(position).setLon(address.get(0).getLongitude() + "");

                                                    }
                                                }
                                            }
                                            intent.putExtra(KEY_RESULT_BOOKING, mNewBookingDetailsAdaptor.getItem(position).getField());
                                            intent.putExtra(KEY_RESULT_LATITUDE, mNewBookingDetailsAdaptor.getItem(position).getLat());
                                            intent.putExtra(KEY_RESULT_LONGITUDE, mNewBookingDetailsAdaptor.getItem(position).getLon());
                                            intent.putExtra("keyDoorNumber", "");
                                            if (mListener != null)
                                                mListener.setResult(intent);
                                            dismiss();
                                        }

                                        @Override
                                        public void onClick(SweetAlertDialog sDialog, String s) {
                                            sDialog.cancel();
                                            Intent intent;
                                            intent = new Intent();

                                            if (mNewBookingDetailsAdaptor.getItem(position).getLat().equals("null")) {
                                                Geocoder coder = new Geocoder(getActivity());
                                                List<Address> address = null;

                                                String strGoogle = mNewBookingDetailsAdaptor.getItem(position).getField();

                                                Pattern p = Pattern.compile("");
                                                Matcher m = p.matcher(strGoogle);

                                                if (m.find()) {
                                                    try {
                                                        address = coder.getFromLocationName(strGoogle, 1);
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                    }
                                                    if (address != null && !address.isEmpty()) {

                                                        new AddressModel(address.get(0), "Address");

                                                        mNewBookingDetailsAdaptor.getItem(position).setLat(address.get(0).getLatitude() + "");

                                                        mNewBookingDetailsAdaptor.getItem(position).setLon(address.get(0).getLongitude() + "");

                                                    }
                                                }
                                            }
                                            intent.putExtra(KEY_RESULT_BOOKING, mNewBookingDetailsAdaptor.getItem(position).getField());
                                            intent.putExtra(KEY_RESULT_LATITUDE, mNewBookingDetailsAdaptor.getItem(position).getLat());
                                            intent.putExtra(KEY_RESULT_LONGITUDE, mNewBookingDetailsAdaptor.getItem(position).getLon());
                                            intent.putExtra("keyDoorNumber", "");
                                            if (mListener != null)
                                                mListener.setResult(intent);
                                            dismiss();
                                        }
                                    })
                                    .show();
                        }
                        else {
                            intent = new Intent();

                            if (mNewBookingDetailsAdaptor.getItem(position).getLat().equals("null")) {
                                Geocoder coder = new Geocoder(getActivity());
                                List<Address> address = null;

                                String strGoogle = mNewBookingDetailsAdaptor.getItem(position).getField();

                                Pattern p = Pattern.compile("");
                                Matcher m = p.matcher(strGoogle);

                                if (m.find()) {
                                    try {
                                        address = coder.getFromLocationName(strGoogle, 1);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    if (address != null && !address.isEmpty()) {

                                        new AddressModel(address.get(0), "Address");

                                        mNewBookingDetailsAdaptor.getItem(position).setLat(address.get(0).getLatitude() + "");

                                        mNewBookingDetailsAdaptor.getItem(position).setLon(address.get(0).getLongitude() + "");

                                    }
                                }
                            }
                            intent.putExtra(KEY_RESULT_BOOKING, mNewBookingDetailsAdaptor.getItem(position).getField());
                            intent.putExtra(KEY_RESULT_LATITUDE, mNewBookingDetailsAdaptor.getItem(position).getLat());
                            intent.putExtra(KEY_RESULT_LONGITUDE, mNewBookingDetailsAdaptor.getItem(position).getLon());
                            if (mListener != null)
                                mListener.setResult(intent);
                            dismiss();
                        }
                    }
                    break;}
                // Nearby rows follow the address rules, except that the via dialog has no skip
                // button and the door-number dialog's Cancel only closes it. The door-number
                // result and the plain non-pickup result put a space and the sub address after the
                // name.
                case Nearby:
                    if (Character.isDigit(mNewBookingDetailsAdaptor.getItem(position).getField().charAt(0))||reselectType.equals("3")){
                        if (reselectType.equals("2133")) {
                            new SweetAlertDialog(getActivity(), SweetAlertDialog.VIA_DETAIL_TYPE)
                                    .setTitleText("Add Via Details")
                                    .setContentText("You want to delete your work location!")
                                    .setConfirmText("Done")
                                    .showCancelButton(false).setViaDetailListener(new SweetAlertDialog.OnSweetViaDetailListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog, String name, String phone) {

                                    sDialog.dismissWithAnimation();
                                    Intent returnIntent = new Intent();
                                    if (mNewBookingDetailsAdaptor.getItem(position).getLat().equals("null")) {
                                        Geocoder coder = new Geocoder(getActivity());
                                        List<Address> address = null;

                                        String strGoogle = mNewBookingDetailsAdaptor.getItem(position).getField();

                                        Pattern p = Pattern.compile("");
                                        Matcher m = p.matcher(strGoogle);

                                        if (m.find()) {
                                            try {
                                                address = coder.getFromLocationName(strGoogle, 1);
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                            if (address != null && !address.isEmpty()) {

                                                new AddressModel(address.get(0), "Address");

                                                mNewBookingDetailsAdaptor.getItem(position).setLat(address.get(0).getLatitude() + "");

                                                mNewBookingDetailsAdaptor.getItem(position).setLon(address.get(0).getLongitude() + "");

                                            }
                                        }
                                    }
                                    returnIntent.putExtra(KEY_RESULT_BOOKING, mNewBookingDetailsAdaptor.getItem(position).getField());
                                    returnIntent.putExtra(KEY_RESULT_LATITUDE, mNewBookingDetailsAdaptor.getItem(position).getLat());
                                    returnIntent.putExtra(KEY_RESULT_LONGITUDE, mNewBookingDetailsAdaptor.getItem(position).getLon());

                                    returnIntent.putExtra(KEY_Via_Detail, "|" + name + "|" + phone);
                                    if (mListener != null)
                                        mListener.setResult(returnIntent);
                                    dismiss();
                                }
                            })
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            sDialog.dismissWithAnimation();

                                        }

                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog, String s) {
                                            sweetAlertDialog.dismissWithAnimation();
                                        }
                                    })
                                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            sDialog.cancel();
                                        }

                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog, String s) {
                                        }
                                    })

                                    .show();
                        } else  {

                            intent = new Intent();

                            if (mNewBookingDetailsAdaptor.getItem(position).getLat().equals("null")) {
                                Geocoder coder = new Geocoder(getActivity());
                                List<Address> address = null;

                                String strGoogle = mNewBookingDetailsAdaptor.getItem(position).getField();

                                Pattern p = Pattern.compile("");
                                Matcher m = p.matcher(strGoogle);

                                if (m.find()) {
                                    try {
                                        address = coder.getFromLocationName(strGoogle, 1);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    if (address != null && !address.isEmpty()) {

                                        new AddressModel(address.get(0), "Address");

                                        mNewBookingDetailsAdaptor.getItem(position).setLat(address.get(0).getLatitude() + "");

                                        mNewBookingDetailsAdaptor.getItem(position).setLon(address.get(0).getLongitude() + "");

                                    }
                                }
                            }
                            intent.putExtra(KEY_RESULT_BOOKING, mNewBookingDetailsAdaptor.getItem(position).getField());
                            intent.putExtra(KEY_RESULT_LATITUDE, mNewBookingDetailsAdaptor.getItem(position).getLat());
                            intent.putExtra(KEY_RESULT_LONGITUDE, mNewBookingDetailsAdaptor.getItem(position).getLon());
                            if (mListener != null)
                                mListener.setResult(intent);
                            dismiss();

                        }
                    } else {
                        if (ShowFor.equals(SHOW_FOR_PICKUP)) {


                            new SweetAlertDialog(getActivity(), SweetAlertDialog.INPUT_TYPE)
                                    .setTitleText("Add Door Number")
                                    .setContentText("You want to delete your work location!")
                                    .setConfirmText("Done")
                                    .setCancelText("Cancel")
                                    .showCancelButton(true)
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            sDialog.dismissWithAnimation();

                                        }

                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog, String s) {
                                            sweetAlertDialog.dismissWithAnimation();
                                            Intent intent;
                                            intent = new Intent();

                                            if (mNewBookingDetailsAdaptor.getItem(position).getLat().equals("null")) {
                                                Geocoder coder = new Geocoder(getActivity());
                                                List<Address> address = null;

                                                String strGoogle = mNewBookingDetailsAdaptor.getItem(position).getField();

                                                Pattern p = Pattern.compile("");
                                                Matcher m = p.matcher(strGoogle);

                                                if (m.find()) {
                                                    try {
                                                        address = coder.getFromLocationName(strGoogle, 1);
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                    }
                                                    if (address != null && !address.isEmpty()) {

                                                        new AddressModel(address.get(0), "Address");

                                                        mNewBookingDetailsAdaptor.getItem(position).setLat(address.get(0).getLatitude() + "");

                                                        mNewBookingDetailsAdaptor.getItem(position).setLon(address.get(0).getLongitude() + "");

                                                    }
                                                }
                                            }
                                            // Example: a place named Central Cafe with vicinity
                                            // Main Street gives Central Cafe Main Street.
                                            intent.putExtra(KEY_RESULT_BOOKING, mNewBookingDetailsAdaptor.getItem(position).getField() + " " + mNewBookingDetailsAdaptor.getItem(position).getSubAddress());
                                            intent.putExtra(KEY_RESULT_LATITUDE, mNewBookingDetailsAdaptor.getItem(position).getLat());
                                            intent.putExtra(KEY_RESULT_LONGITUDE, mNewBookingDetailsAdaptor.getItem(position).getLon());
                                            intent.putExtra("keyDoorNumber", s);
                                            if (mListener != null)
                                                mListener.setResult(intent);
                                            dismiss();
                                        }
                                    })
                                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            sDialog.cancel();
                                        }

                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog, String s) {
                                        }
                                    })

                                    .show();
                        }
                        else {
                            intent = new Intent();

                            if (mNewBookingDetailsAdaptor.getItem(position).getLat().equals("null")) {
                                Geocoder coder = new Geocoder(getActivity());
                                List<Address> address = null;

                                String strGoogle = mNewBookingDetailsAdaptor.getItem(position).getField();

                                Pattern p = Pattern.compile("");
                                Matcher m = p.matcher(strGoogle);

                                if (m.find()) {
                                    try {
                                        address = coder.getFromLocationName(strGoogle, 1);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    if (address != null && !address.isEmpty()) {

                                        new AddressModel(address.get(0), "Address");

                                        mNewBookingDetailsAdaptor.getItem(position).setLat(address.get(0).getLatitude() + "");

                                        mNewBookingDetailsAdaptor.getItem(position).setLon(address.get(0).getLongitude() + "");

                                    }
                                }
                            }
                            intent.putExtra(KEY_RESULT_BOOKING, mNewBookingDetailsAdaptor.getItem(position).getField() + " " + mNewBookingDetailsAdaptor.getItem(position).getSubAddress());
                            intent.putExtra(KEY_RESULT_LATITUDE, mNewBookingDetailsAdaptor.getItem(position).getLat());
                            intent.putExtra(KEY_RESULT_LONGITUDE, mNewBookingDetailsAdaptor.getItem(position).getLon());
                            if (mListener != null)
                                mListener.setResult(intent);
                            dismiss();
                        }
                    }



                    break;
                // Store rows return the row's text and coordinates directly.
                case Stores:
                    intent = new Intent();
                    intent.putExtra(KEY_RESULT_BOOKING, mNewBookingDetailsAdaptor.getItem(position).getField());
                    intent.putExtra(KEY_RESULT_LATITUDE, mNewBookingDetailsAdaptor.getItem(position).getLat());
                    intent.putExtra(KEY_RESULT_LONGITUDE, mNewBookingDetailsAdaptor.getItem(position).getLon());
                    if (mListener != null)
                        mListener.setResult(intent);
                    dismiss();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the screen by popping the top back-stack entry; the pop is queued, so code after a
     * dismiss() call still runs first.
     */
    private void dismiss() {
        getFragmentManager().popBackStack();
    }

    /**
     * True when the lower-cased text has only letters a to z and digits and holds at least one of
     * each. Examples: sw1a and 9al give true; 123, abc and an empty text give false.
     */
    private boolean mixesLettersAndDigits(String value) {
        Pattern pattern = Pattern.compile("^(\\d+[a-z]|[a-z]+\\d)[a-z\\d]*$");

        return pattern.matcher(value.toLowerCase()).find();

    }

    /**
     * Takes the last two words of the address in their original order and returns them when
     * isAlphaNumeric accepts them, else an empty string. Example: Kings Cross London N1 9AL gives
     * N1 9AL; Main Road gives an empty string because neither word mixes letters and digits; a
     * single word also gives an empty string.
     */
    public String getPostalCodeFromAddress(String address) throws IOException {
        String[] strings = address.split(" ");
        String postal = "";
        // Reversing the words and then joining indexes 1 and 0 puts the second-last word before
        // the last.
        for (int i = strings.length - 1; i >= 0; i--) {
            postal += strings[i] + " ";
        }
        String[] tempString = postal.trim().split(" ");
        if (tempString.length < 2) {
            return "";
        }
        postal = tempString[1] + " " + tempString[0];
        if (isAlphaNumeric(postal)){
            return postal;
        }
        else {
            return "";
        }

    }

    /**
     * True only when the text splits into parts of at most four characters each and both of the
     * first two parts pass mixesLettersAndDigits. Any part longer than four characters returns false
     * straight away.
     */
    public boolean isAlphaNumeric(String s){
        boolean flag[]={false,false};
        boolean output=false;
        // A null text returns false at once.
        if(s != null)
        {
            String[] temp=s.split(" ");
            for(int i=0;i<temp.length;i++) {
                if (temp[i].length()<=4) {
                    flag[i]=mixesLettersAndDigits(temp[i]);
                }else{
                    return  false;

                }

            }
        }
        else
        {
            return false;
        }
        // Example: N1 9AL sets both flags and returns true; N1 alone leaves the second flag false
        // and returns false.
        if(flag[0]&&flag[1]){
            return true;
        }


        return output;

    }


    /**
     * Background search for the typed text. The source depends on ShowWhat and locType when
     * doInBackground runs, and onPostExecute puts the rows into mListView with an icon for the
     * mode.
     */
    private class GetAddress extends AsyncTask<String, Void, List<LocAndField>> {
        /**
         * A false value marks a task whose rows are shown without comparing its text with
         * searchString.
         */
        private boolean isAddress = true;
        /**
         * Text this task searched, set at the start of doInBackground.
         */
        String tempSearchString;
        private ProgressDialog mProgressDialog;

        public GetAddress(boolean isAddress) {
            this.isAddress = isAddress;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // Shows the small spinner and marks a search as running, so a mRunnable firing
                // meanwhile starts no other task.
                if (searchProgress != null) {
                    searchProgress.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            isRunningGetAddress = true;
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        protected void onPostExecute(List<LocAndField> list) {
            super.onPostExecute(list);
            // Set when the screen closes (back button, back key, a pick). Results that arrive after
            // it has closed are dropped rather than written into views that are gone.
            if (stopcallbacks)
                return;
            // An empty answer to the current text from an isAddress task hides the spinner and
            // shows the home and card rows again.
            if (list != null && list.size() <= 0 && searchString.equals(tempSearchString) && isAddress) {
                searchProgress.setVisibility(View.INVISIBLE);
                if (locType.equals("") && getActivity() != null) {
                    FBToast.errorToast(getActivity(), "No Matched Found", Toast.LENGTH_SHORT);
                }
                searchProgress.setVisibility(View.INVISIBLE);
                homeLyt.setVisibility(View.VISIBLE);
                selectorLyt.setVisibility(View.VISIBLE);

                isRunningGetAddress = false;
            } else {
                if (list != null && list.size() > 0) {
                    homeLyt.setVisibility(View.GONE);
                    selectorLyt.setVisibility(View.GONE);
                    notfound.setVisibility(View.GONE);
                    int drawable = R.drawable.location;
                    // Rows are shown only when they answer the text still held in searchString, or
                    // when the task was made with isAddress false. Example: a task for abc that
                    // returns after abcd was typed does not replace the list.
                    if (searchString.equals(tempSearchString) && isAddress) {
                        if (ShowWhat.equals(AIRPORTS)) {
                            drawable = R.drawable.airport;
                        } else if (ShowWhat.equals(STATIONS)) {
                            drawable = R.drawable.station;
                        } else if (ShowWhat.equals(Stores)) {
                            drawable = R.drawable.ic_shopping_cart_black_24dp;
                        } else if (ShowWhat.equals(FAVOURITES)) {
                            drawable = R.drawable.favourites;
                        } else if (ShowWhat.equals(Nearby)) {
                            drawable = R.drawable.recent;
                        }
                        // The icon follows the mode, with the location pin for ADDRESS and any
                        // other mode.
                        mNewBookingDetailsAdaptor = new NewBookingDetailsAdaptor(getActivity(), list, drawable);
                        mListView.setAdapter(mNewBookingDetailsAdaptor);
                        mNewBookingDetailsAdaptor.notifyDataSetChanged();
                        // A hidden list becomes visible and the heading hides, since the rows are
                        // now search results.
                        if (mListView.getVisibility() == View.GONE) {
                            mListView.setVisibility(View.VISIBLE);
                            listhead.setVisibility(View.GONE);
                        }

                        if (expandableListView.getVisibility() == View.VISIBLE) {
                            expandableListView.setVisibility(View.GONE);
                        }
                        homeLyt.setVisibility(View.GONE);
                        selectorLyt.setVisibility(View.GONE);

                        searchProgress.setVisibility(View.INVISIBLE);
                        isRunningGetAddress = false;
                    } else if (!isAddress) {
                        if (ShowWhat.equals(AIRPORTS)) {
                            drawable = R.drawable.airport;
                        } else if (ShowWhat.equals(STATIONS)) {
                            drawable = R.drawable.station;
                        } else if (ShowWhat.equals(Stores)) {
                            drawable = R.drawable.ic_shopping_cart_black_24dp;
                        } else if (ShowWhat.equals(FAVOURITES)) {
                            drawable = R.drawable.favourites;
                        } else if (ShowWhat.equals(Nearby)) {
                            drawable = R.drawable.recent;
                        }
                        mNewBookingDetailsAdaptor = new NewBookingDetailsAdaptor(getActivity(), list, drawable);
                        mListView.setAdapter(mNewBookingDetailsAdaptor);
                        mNewBookingDetailsAdaptor.notifyDataSetChanged();

                        searchProgress.setVisibility(View.INVISIBLE);
                        isRunningGetAddress = false;
                    }
                } else {
                    // A null answer, from an exception or from the airport path handing off to a
                    // second task, hides the spinner and shows the home and card rows.
                    searchProgress.setVisibility(View.INVISIBLE);
                    homeLyt.setVisibility(View.VISIBLE);
                    selectorLyt.setVisibility(View.VISIBLE);

                    if (locType.equals("")) {
                        FBToast.errorToast(getActivity(), "No Matched Found", Toast.LENGTH_SHORT);
                    }
                }
            }
        }

        /**
         * ADDRESS mode, or a locType other than Address or empty, queries the server; AIRPORTS,
         * STATIONS and Stores search local tables; FAVOURITES searches saved favourites; Nearby
         * filters tempNearby. Any exception returns null.
         */
        @Override
        protected List<LocAndField> doInBackground(String... strings) {
            try {
                tempSearchString = strings[0];
                if (ShowWhat.equals(ADDRESS) || (!locType.toLowerCase().equals("address") && !locType.toLowerCase().equals(""))) {


                    List<LocAndField> addresses = new ArrayList<LocAndField>();
                    if (ShowWhat.equals(ADDRESS)) {
                        // ADDRESS mode always sends locationType Address, whatever an earlier task
                        // left in locType.
                        locType = ADDRESS;
                    }
                    // This local copy shadows the searchString field, so the request uses the text
                    // this task was given.
                    String searchString = strings[0];
                    if (addresses.isEmpty()) {
                        try {
                            SoapHelper.Builder builder;
                            String response;
                            // Place searches are not sent to the server
                            if(METHOD_NAME.equals("GetNearByPlaces")){
                                response = null;
                            }else {
                                // The request carries the client id, the text, locType, the base
                                // coordinates from InitializeAppDb, the API key,
                                // CommonVariables.Clientip as fetchString and a radius of 30.00.
                                builder = new SoapHelper.Builder(2);
                                response = builder.setMethodName(METHOD_NAME, true)
                                        .addProperty("defaultClientId", CommonVariables.clientid, PropertyInfo.STRING_CLASS)
                                        .addProperty("keyword", searchString, PropertyInfo.STRING_CLASS)
                                        .addProperty("locationType", locType, PropertyInfo.STRING_CLASS)
                                        .addProperty("lat", InitializeAppDb.LAT, PropertyInfo.STRING_CLASS)
                                        .addProperty("lng", InitializeAppDb.LNG, PropertyInfo.STRING_CLASS)
                                        .addProperty("apiKey", CommonVariables.GOOGLE_API_KEY, PropertyInfo.STRING_CLASS)
                                        .addProperty("fetchString", CommonVariables.Clientip, PropertyInfo.STRING_CLASS)
                                        .addProperty("radiusInMiles", "30.00", PropertyInfo.STRING_CLASS)
                                        .addProperty("hashKey", CommonVariables.clientid + "HASH_KEY_SALT", PropertyInfo.STRING_CLASS)
                                        .getResponse();
                                // locType is cleared after each server request, which lets
                                // onPostExecute show the No Matched Found toast.
                                locType = "";
                            }
                            // The answer is JSON with a HasError flag and a Data string holding an
                            // array. Each item whose Latitude is not the text null becomes a row
                            // of FullLocationName, Latitude and Longitude; a missing key throws,
                            // and the rows parsed before it are still returned.
                            if (response != null && !response.isEmpty()) {
                                JSONObject responseJsonObject = new JSONObject(response);

                                if (!responseJsonObject.getBoolean("HasError")) {
                                    JSONArray jsonArray = new JSONArray(responseJsonObject.getString("Data"));
                                    for (int j = 0; j < jsonArray.length(); j++) {
                                        JSONObject jsonObject = jsonArray.getJSONObject(j);
                                        if(jsonObject.getString("Latitude")!=null&&!jsonObject.getString("Latitude").equals("null")) {


                                            String title = jsonObject.getString("FullLocationName");
                                            Log.e("BOOKING", "address" + title);
                                            Log.e("BOOKING", "address" + jsonObject.getString("Latitude"));
                                            Log.e("BOOKING", "address" + jsonObject.getString("Longitude"));
                                            LocAndField locAndField = new LocAndField();
                                            locAndField.setField(title);
                                            locAndField.setLat(jsonObject.getString("Latitude"));
                                            locAndField.setLon(jsonObject.getString("Longitude"));

                                            addresses.add(locAndField);
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    // An empty list here means no rows, not an error.
                    return addresses;
                } else if (ShowWhat.equals(AIRPORTS)) {
                    // Airports are searched first in the local table; with no match a second
                    // GetAddress, with isAddress false and locType Airport, asks the server, and
                    // this task falls through to return null.
                    locType = ADDRESS;
                    List<LocAndField> searchAirports = dbhelper.SearchAirports(tempSearchString);
                    if (searchAirports.size() > 0) {

                        return searchAirports;
                    } else {
                        if (!locType.equals("")) {
                            locType = "Airport";
                            new GetAddress(false).execute(tempSearchString);
                        }


                    }

                } else if (ShowWhat.equals(STATIONS)) {

                    // Stations are searched in the local table only.
                    locType = ADDRESS;
                    return mDatabaseOperations.SearchStations(tempSearchString);
                } else if (ShowWhat.equals(Stores)) {

                    locType = ADDRESS;
                    // Stores are searched through SearchStores in the local database.
                    return mDatabaseOperations.SearchStores(tempSearchString);
                } else if (ShowWhat.equals(FAVOURITES)) {
                    // Favourites are searched in the local favourites table without changing
                    // locType.
                    return mDatabaseOperations.searchFav(tempSearchString);

                }else if (ShowWhat.equals(Nearby)) {

                    List<LocAndField> nearbyMatches = new ArrayList<>();
                    // Nearby search filters the whole nearby list (tempNearby) with a
                    // case-insensitive substring match. It makes no network call.
                    for (LocAndField address : tempNearby) {
                        if (address.getField() != null) {
                            if (address.getField().toLowerCase().contains(tempSearchString.toLowerCase()))
                                nearbyMatches.add(address);
                        }
                    }
                    return nearbyMatches;
                }


            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Reached after an exception, after the airport hand-off, or for a ShowWhat with no
            // branch; onPostExecute treats null as no rows.
            return null;
        }
    }

    /**
     * Fetches every train station or supermarket near the base coordinates from the server with
     * the keyword *, then replaces the matching local table and shows the rows. The station and
     * store cards start it while their loaded flag is 0.
     */
    private class GetStations extends AsyncTask<String, Void, List<LocAndField>> {
        boolean isStation = true;
        String ToSearch="";
        private boolean isAddress = true;
        String tempSearchString;
        private SweetAlertDialog mDialog;

        public GetStations(boolean isStation) {
            this.isStation = isStation;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // A non-cancelable progress dialog covers the screen until onPostExecute dismisses
                // it; that dismiss sits outside the try, so it also runs after a parsing error.
                mDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.PROGRESS_TYPE);
                if(isStation){
                    mDialog.setTitleText("Getting Stations");
                }else {
                    mDialog.setTitleText("Getting Stores");
                }
                mDialog.setContentText("Please wait..");
                mDialog.setCancelable(false);
                mDialog.show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        protected void onPostExecute(List<LocAndField> results) {
            super.onPostExecute(results);
            if (stopcallbacks)
                return;
            try {
                int drawable = R.drawable.ic_shopping_cart_black_24dp;

                // An empty answer falls back to the rows already in the local table and sets
                // ShowWhat to match; the loaded flag stays 0, so the next card click asks the
                // server again.
                if (results != null && results.size() <= 0) {
                    List<LocAndField> stations = mDatabaseOperations.getStations();
                    List<LocAndField> stores = mDatabaseOperations.getStores();
                    if(isStation){
                        mNewBookingDetailsAdaptor = new NewBookingDetailsAdaptor(getActivity(), stations, R.drawable.station);
                        ShowWhat = STATIONS;
                    }
                    else {
                        mNewBookingDetailsAdaptor = new NewBookingDetailsAdaptor(getActivity(), stores, R.drawable.ic_shopping_cart_black_24dp);
                        ShowWhat = Stores;
                    }
                    mListView.setAdapter(mNewBookingDetailsAdaptor);
                } else {
                    if (results != null && results.size() > 0) {
                        notfound.setVisibility(View.GONE);
                        if(isStation){
                            // The flag is written with commit before the table is replaced, and
                            // the old rows are removed so a reload does not duplicate them. Each
                            // row's postal code comes from getPostalCodeFromAddress and its
                            // coordinates are parsed as floats; a text that does not parse throws
                            // and ends the loop, keeping the rows inserted so far.
                            sp.edit().putString("isStationLoaded","1").commit();
                            mDatabaseOperations.removeStations();
                            for (int i = 0; i < results.size(); i++) {
                                LocAndField locAndField = results.get(i);
                                try {
                                    String postalCodeFromAddress = getPostalCodeFromAddress(locAndField.getField());
                                    mDatabaseOperations.insertStations(locAndField.getField(),postalCodeFromAddress,Float.parseFloat(locAndField.getLat()),Float.parseFloat(locAndField.getLon()));
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Stations get the station icon; stores keep the cart icon set above.
                            drawable = R.drawable.station;
                        }else {
                            sp.edit().putString("isStoreLoaded","1").commit();
                            mDatabaseOperations.removeStores();
                            for (int i = 0; i < results.size(); i++) {
                                LocAndField locAndField = results.get(i);
                                try {
                                    String postalCodeFromAddress = getPostalCodeFromAddress(locAndField.getField());
                                    mDatabaseOperations.insertStores(locAndField.getField(),postalCodeFromAddress,Float.parseFloat(locAndField.getLat()),Float.parseFloat(locAndField.getLon()));
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // The fetched rows are shown straight from the answer, not re-read from
                        // the table.
                        mNewBookingDetailsAdaptor = new NewBookingDetailsAdaptor(getActivity(), results, drawable);
                        mListView.setAdapter(mNewBookingDetailsAdaptor);
                        mNewBookingDetailsAdaptor.notifyDataSetChanged();


                        if (mListView.getVisibility() == View.GONE) {
                            mListView.setVisibility(View.VISIBLE);
                            listhead.setVisibility(View.GONE);
                        }

                        if (expandableListView.getVisibility() == View.VISIBLE) {
                            expandableListView.setVisibility(View.GONE);
                        }
                        searchProgress.setVisibility(View.INVISIBLE);
                    } else {

                        searchProgress.setVisibility(View.INVISIBLE);

                    }
                }





            } catch (Exception ex) {
            }
            if (mDialog != null) {
                mDialog.dismiss();
            }
            // The spinner is hidden last in every case, including after an exception.
            searchProgress.setVisibility(View.INVISIBLE);

        }

        @Override
        protected List<LocAndField> doInBackground(String... strings) {
            try {
                ToSearch = strings[0];
                List<LocAndField> addresses = new ArrayList<LocAndField>();

                if (addresses.isEmpty()) {
                    try {
                        SoapHelper.Builder builder;
                        String response;
                        String searchType;
                        // The place type sent is supermarket for stores and train_stations for
                        // stations.
                        if(!isStation){
                            searchType = "supermarket";
                        }else {
                            searchType = "train_stations";
                        }

                        builder = new SoapHelper.Builder(2);
                        response = builder.setMethodName("GetPlacesData", true)
                                .addProperty("defaultClientId", CommonVariables.clientid, PropertyInfo.STRING_CLASS)
                                .addProperty("keyword", "*", PropertyInfo.STRING_CLASS)
                                .addProperty("placeType", searchType, PropertyInfo.STRING_CLASS)
                                .addProperty("lat", InitializeAppDb.LAT, PropertyInfo.STRING_CLASS)
                                .addProperty("lng", InitializeAppDb.LNG, PropertyInfo.STRING_CLASS)
                                .addProperty("apiKey", CommonVariables.GOOGLE_API_KEY, PropertyInfo.STRING_CLASS)
                                .addProperty("fetchString", CommonVariables.Clientip, PropertyInfo.STRING_CLASS)
                                .addProperty("radiusInMiles", "30.00", PropertyInfo.STRING_CLASS)
                                .addProperty("hashKey", CommonVariables.clientid + "HASH_KEY_SALT", PropertyInfo.STRING_CLASS)
                                .getResponse();
                        // locType is cleared here too, so the next GetAddress sees an empty value.
                        locType = "";
                        if (response != null && !response.isEmpty()) {
                            JSONObject responseJsonObject = new JSONObject(response);

                            if (!responseJsonObject.getBoolean("HasError")) {
                                JSONArray jsonArray = new JSONArray(responseJsonObject.getString("Data"));
                                for (int j = 0; j < jsonArray.length(); j++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(j);
                                    if(jsonObject.getString("Latitude")!=null&&!jsonObject.getString("Latitude").equals("null")) {


                                        String title = jsonObject.getString("FullLocationName");
                                        Log.e("BOOKING", "address" + title);
                                        Log.e("BOOKING", "address" + jsonObject.getString("Latitude"));
                                        Log.e("BOOKING", "address" + jsonObject.getString("Longitude"));
                                        LocAndField locAndField = new LocAndField();
                                        locAndField.setField(title);
                                        locAndField.setLat(jsonObject.getString("Latitude"));
                                        locAndField.setLon(jsonObject.getString("Longitude"));

                                        addresses.add(locAndField);
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // A failed request or parse leaves the list empty, which onPostExecute treats as
                // no answer.
                return addresses;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;

        }
    }

    /**
     * Calls the Google Places nearby search around the given latitude and longitude, fills
     * tempNearby and mListView with the places and adds them to the expandable list through
     * addNearBy.
     */
    class GetNearByLocations extends AsyncTask<String, Void, String> {

        private SweetAlertDialog mDialog;
        private ArrayList<LatLng> mViaPoints;

        private GoogleMap mMapDirections;
        private boolean isTracking = false;
        private Context mContext;

        public GetNearByLocations(Context context) {
            this.mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // A non-cancelable progress dialog stays up until onPostExecute dismisses it,
                // whether or not parsing succeeds.
                mDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.PROGRESS_TYPE);
                mDialog.setTitleText("Getting Nearby Locations...");
                mDialog.setContentText("Please wait..");
                mDialog.setCancelable(false);
                mDialog.show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (stopcallbacks)
                return;
            // tempNearby is cleared before parsing, so it holds only the latest answer; a null or
            // empty answer keeps the old rows and shows a connection toast.
            if (result != null && !result.isEmpty()) {
                try {
                    tempNearby.clear();
                    ArrayList<LocAndField> list = new ArrayList<>();
                    JSONObject bodyJson = new JSONObject(result);
                    JSONArray jsonArray = bodyJson.getJSONArray("results");
                    // Parsing starts at index 1, so the first entry of results is not listed. Each
                    // place keeps its name as the text, its vicinity as the sub address and
                    // geometry.location lat and lng as coordinates; a missing key stops the loop,
                    // with the earlier rows already in tempNearby.
                    for (int i = 1; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        JSONObject geometry = jsonObject.getJSONObject("geometry");
                        JSONObject loc = geometry.getJSONObject("location");
                        LocAndField location = new LocAndField();
                        location.setLat(loc.getString("lat"));
                        location.setLon(loc.getString("lng"));
                        location.setField(jsonObject.getString("name"));
                        location.setSubAddress(jsonObject.getString("vicinity"));

                        list.add(location);
                        tempNearby.add(location);
                    }
                    mNewBookingDetailsAdaptor = new NewBookingDetailsAdaptor(getActivity(), list, R.drawable.recent);
                    mListView.setAdapter(mNewBookingDetailsAdaptor);
                    // The same places are passed to the expandable list adapter, so its nearby
                    // group matches mListView.
                    expandableListAdapter.addNearBy(list);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(mContext, "Problem in connection to Google. Please try again!", Toast.LENGTH_SHORT).show();
            }
            if (mDialog != null)
                mDialog.dismiss();
        }

        /**
         * Request URL parts: the base is CommonVariables.GOOGLE_MAPS_URL plus the nearby search
         * path, and the radius part asks for 1000 metres around the point.
         */
        private final String GOOGLE_BASE_URL = CommonVariables.GOOGLE_MAPS_URL + "place/nearbysearch/json?";
        private static final String GOOGLE_PARAM_LOCATION = "location=";
        private static final String GOOGLE_PARAM_RADIUS = "&radius=1000&sensor=true";
        private static final String GOOGLE_PARAM_WAYPOINTS = "waypoints=";
        private static final String GOOGLE_PARAM_APIKEY = "key=";

        @Override
        protected String doInBackground(String... strings) {

            String result = null;

            StringBuilder url = new StringBuilder(GOOGLE_BASE_URL);

            // The URL joins base, location=lat,lng, the radius part and the key; for example 51.5
            // and -0.1 give location=51.5,-0.1. Spaces are then replaced by plus signs.
            String latlng = strings[0] + "," + strings[1];

            url.append(GOOGLE_PARAM_LOCATION + latlng);
            url.append("&" + GOOGLE_PARAM_RADIUS);
            url.append("&" + GOOGLE_PARAM_APIKEY + CommonVariables.GOOGLE_API_KEY);

            try {
                URL requestUrl = new URL(url.toString().replace(" ", "+"));
                HttpsURLConnection conn = (HttpsURLConnection) requestUrl.openConnection();
                // Connect and read each time out after 1000 ms; a timeout is an IOException, so
                // null is returned and onPostExecute shows the connection toast.
                conn.setConnectTimeout(1000);
                conn.setReadTimeout(1000);

                // try-with-resources closes the reader and stream and finally disconnects, whether
                // or not reading succeeds; lines are joined with newlines.
                try (InputStream inputStream = conn.getInputStream();
                     BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream))) {
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line);
                        stringBuilder.append("\n");
                    }
                    result = stringBuilder.toString();
                } finally {
                    conn.disconnect();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            return result;
        }
    }


    /**
     * Nearby places from the last successful GetNearByLocations answer; GetAddress filters it in
     * Nearby mode, and afterTextChanged shows it again when the text gets shorter than three
     * characters.
     */
    ArrayList<LocAndField> tempNearby = new ArrayList<>();

}
