/*
 * Lets the user pick a home or work location and hands the chosen address, latitude and longitude
 * back to a listener as an Intent, then pops itself off the back stack. onCreateView builds the
 * screen and wires it up: a recent list built from booking history without repeats, category cards
 * that swap the main list's adapter and the ShowWhat mode, an expandable list of grouped places,
 * and a search box. Typing three or more characters schedules a GetAddress task on mHandler after
 * a one second pause, and its results replace the main list only if they still match the latest
 * text. Choices arrive through onItemClick, the recent list's handler, expandable child clicks,
 * the map screen via onActivityResult, or setResult. ShowWhat, METHOD_NAME, searchString and
 * isRunningGetAddress are fields shared between the UI callbacks and the background task.
 */
package base.miscactivities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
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
import base.miscutilities.BookingDetailsModel;
import base.miscutilities.ExpandableListDataPump;
import base.miscutilities.GPSTracker;
import base.miscutilities.LocAndField;
import base.newui.HomeSelection;

import com.blogspot.atifsoftwares.animatoolib.Animatoo;
import com.eurosofttech.kingscars.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.support.parser.SoapHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

/**
 * Acts as its own click listener for the back button, text watcher for the search box, item
 * listener for the main list, and OnSetResult relay, so these callbacks all read the same mode
 * fields.
 */
public class NewHomeSelect extends Fragment implements View.OnClickListener,
        TextWatcher, AdapterView.OnItemClickListener, OnSetResult {

    /**
     * Argument key for the starting category; when absent or empty, onCreateView falls back to
     * ADDRESS.
     */
    public static final String KEY_SHOW_WHAT = "ActivityString";
    /**
     * Argument key for pickup or drop-off; when absent or empty, onCreateView falls back to
     * SHOW_FOR_PICKUP, which makes airport choices open the flight number dialog.
     */
    public static final String KEY_SHOW_FOR = "ShowFor";
    public static final String SHOW_FOR_PICKUP = "Pickup";
    public static final String SHOW_FOR_DROPOFF = "Drop";
    /**
     * Extra keys of the result Intent given to mListener; every result built in this class puts
     * latitude and longitude as strings, including the map path, which converts doubles first.
     */
    public static final String KEY_RESULT_BOOKING = "result";
    public static final String KEY_RESULT_LATITUDE = "lat";
    public static final String KEY_RESULT_LONGITUDE = "lon";
    /**
     * Sub-address extra, set only by choices from the expandable list, where it holds the place's
     * vicinity or sub-address text.
     */
    public static final String KEY_RESULT_subAddress = "subAddress";
    public static final String KEY_SELECTED_VEHICLE = "selectedvehicle";
    /**
     * Text that mRunnable hands to GetAddress; it is set in the same places as searchString, so
     * the two match when a search starts.
     */
    private String mSearchString = "";
    /**
     * Category values held in ShowWhat; they also form the hint at the end of onCreateView, for
     * example "Search Airports", and ADDRESS is sent to the web service as locationType.
     */
    public static final String ADDRESS = "Address";
    public static final String STATIONS = "Stations";
    public static final String AIRPORTS = "Airports";
    public static final String FAVOURITES = "Favourites";
    /**
     * Passed into each GetAddress; it becomes false only when the screen starts in STATIONS mode,
     * and then results are shown without checking them against the latest text.
     */
    private boolean isAddress = true;
    /**
     * Set true in GetAddress.onPreExecute and cleared when matching results are handled or a new
     * search is scheduled; while it is true, mRunnable starts no new task.
     */
    private boolean isRunningGetAddress = false;
    private ListView mListView;
    /**
     * The adapter currently on mListView; onItemClick reads the tapped item from it, so it must be
     * replaced together with the list's adapter.
     */
    private NewBookingDetailsAdaptor mNewBookingDetailsAdaptor;
    /**
     * Current category; it picks the branch in both item click handlers and the data source in
     * GetAddress.doInBackground, which reads it off the UI thread.
     */
    private String ShowWhat;
    private String ShowFor;

    private AddressesDatabase addressesDatabase;
    /**
     * Receives the chosen location; when it is null the choice is dropped but the screen still
     * closes.
     */
    private OnSetResult mListener;
    private DatabaseOperations mDatabaseOperations;
    /**
     * Main-thread handler used only to delay and cancel mRunnable; it is created in onCreate,
     * before any text change can reach afterTextChanged.
     */
    private Handler mHandler;
    /**
     * Latest accepted search text; GetAddress compares the text it searched for against this field
     * when its results arrive, to drop stale ones.
     */
    public String searchString;


    private ListView recent;
    CardView favLyt, airportLyt, addressLyt;
    CardView stationLyt;
    ExpandableListView expandableListView;
    CustomExpandableListAdapter expandableListAdapter;

    List<String> expandableListTitle;
    /**
     * Group title to places, loaded from ExpandableListDataPump; the cards look up "Airports",
     * "Stations" and "Favourite Locations". Being a TreeMap, its keys are sorted, and that order
     * fixes the group positions tested in the expandable list listeners.
     */
    TreeMap<String, List<LocAndField>> expandableListDetail;
    LinearLayout selectorLyt, homeLyt;
    ImageView airports, stations, addressess, recents;
    /**
     * SOAP method that GetAddress calls; the filter radio group switches it to "GetAddressByPAF"
     * or "GetNearByPlaces". Any name other than "GetNearByPlaces", including the starting one,
     * takes the keyword and locationType request.
     */
    String METHOD_NAME = "GetLocationByDispatch";
    ProgressBar searchProgress;
    /**
     * Set to 0, 1, 2 or 3 by the address, airport, station and favourites cards respectively.
     */
    int searchWhat = 0;
    /**
     * From the "type" argument, 1 when there are no arguments; 1 titles the screen for a home
     * address, any other value for a work location, and it is forwarded as "type" in address
     * results and to the map screen.
     */
    int showType = 1;


    private ImageView searchlabel;
    RadioGroup filterGrp;
    ImageView addressSearchButn;


    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Database helpers and the handler are created here, before onCreateView, because its
        // listeners and the search task use them.
        super.onCreate(savedInstanceState);
        addressesDatabase = new AddressesDatabase(getActivity());
        DatabaseHelper dbh = new DatabaseHelper(getActivity());
        mDatabaseOperations = new DatabaseOperations(dbh);
        mHandler = new Handler();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The screen is closed: a search still waiting for its 1 s pause is dropped.
        mHandler.removeCallbacks(mRunnable);
    }


    @SuppressLint({"InflateParams", "ClickableViewAccessibility"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            View view = inflater.inflate(R.layout.newhomedetails, container, false);
            mListView = (ListView) view.findViewById(R.id.listViewAddresses);
            selectorLyt = (LinearLayout) view.findViewById(R.id.selectorlyt);
            homeLyt = (LinearLayout) view.findViewById(R.id.homelyt);
            addressLyt = (CardView) view.findViewById(R.id.addressesstLyt);
            airportLyt = (CardView) view.findViewById(R.id.airportLyt);
            addressess = (ImageView) view.findViewById(R.id.addressess);
            stations = (ImageView) view.findViewById(R.id.stations);
            airports = (ImageView) view.findViewById(R.id.airports);
            recents = (ImageView) view.findViewById(R.id.recents);
            // Loaded before the card listeners are attached, since they and the expandable list
            // read this map.
            expandableListDetail = new ExpandableListDataPump(getActivity()).getData();
            searchlabel = (ImageView) view.findViewById(R.id.searchlabel);
            stationLyt = (CardView) view.findViewById(R.id.stationLyt);
            favLyt = (CardView) view.findViewById(R.id.recentLyt);
            recent = (ListView) view.findViewById(R.id.recentNearList);
            // Booking history is read synchronously here; each booking contributes up to two
            // entries, its pickup and its drop-off.
            ArrayList<BookingDetailsModel> histroyDetails = new DatabaseOperations(
                    new DatabaseHelper(
                            getActivity()))
                    .getHistoryBookingsDetails();
            // Final so the click listener can read it; the same list is given to the recent
            // adapter, so a click position indexes it directly.
            final List<LocAndField> savedList = new ArrayList<LocAndField>();
            // Address texts already added, so each address appears once whether it was a pickup or
            // a drop-off.
            List<String> dublicateValues = new ArrayList<String>();
            // Collect pickup and drop-off addresses from booking history, skipping repeated addresses
            for (int i = 0; i < histroyDetails.size(); i++) {
                LocAndField field = new LocAndField();
                field.setField(histroyDetails.get(i).getFromAddress());
                field.setDoorNo(histroyDetails.get(i).getFromAddressDoorNO());
                field.setLat(histroyDetails.get(i).getPickupLat());
                field.setLon(histroyDetails.get(i).getPickupLon());
                LocAndField dropfield = new LocAndField();
                dropfield.setField(histroyDetails.get(i).gettoAddress());
                dropfield.setDoorNo(histroyDetails.get(i).gettoAddressDoorNO());
                dropfield.setLat(histroyDetails.get(i).getDropLat());
                dropfield.setLon(histroyDetails.get(i).getDropLon());
                // The first booking's addresses are recorded too, so a later booking's repeat of one
                // is skipped.
                if (i > 0) {
                    if (savedList.size() == 0)
                        savedList.add(field);
                    if (savedList.size() > 0) {
                        // Worked example: bookings A to B, B to C and A to C give A, B on the
                        // first pass, only C on the second, and nothing on the third, for three
                        // entries in all.
                        if (!dublicateValues.contains(field.getField())) {
                            savedList.add(field);
                            dublicateValues.add(field.getField());
                        }
                    }
                    if (savedList.size() > 0) {
                        if (!dublicateValues.contains(dropfield.getField())) {
                            savedList.add(dropfield);
                            dublicateValues.add(dropfield.getField());
                        }
                    }
                } else {
                    savedList.add(field);
                    savedList.add(dropfield);
                    dublicateValues.add(field.getField());
                    dublicateValues.add(dropfield.getField());
                }
            }
            // With no history the recent list is hidden, leaving only the category cards and
            // search box.
            if (savedList.size() == 0) {
                recent.setVisibility(View.GONE);
            } else {
                recent.setVisibility(View.VISIBLE);
            }
            // Handles taps on the recent list. The branch is chosen by ShowWhat, not by which list
            // was tapped, and each branch reads the item from savedList.
            recent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // The keyboard is closed before the screen is popped, so it does not stay
                        // over the screen underneath.
                        InputMethodManager inputManager = (InputMethodManager)
                                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                        inputManager.hideSoftInputFromWindow(getView().getWindowToken(),
                                0);
                        switch (ShowWhat) {
                            case FAVOURITES:
                                Intent intent = new Intent();
                                intent.putExtra(KEY_RESULT_BOOKING, savedList.get(position).getField());
                                intent.putExtra(KEY_RESULT_LATITUDE, savedList.get(position).getLat());
                                intent.putExtra(KEY_RESULT_LONGITUDE, savedList.get(position).getLon());
                                // Only favourites carry the door number, under "keyDoorNumber".
                                intent.putExtra("keyDoorNumber", savedList.get(position).getDoorNo());
                                if (mListener != null)
                                    mListener.setResult(intent);
                                dismiss();
                                break;
                            case AIRPORTS:
                                // For a pickup at an airport the flight number dialog is shown
                                // first; the address is added to whatever Intent it returns, or to
                                // a new one if it returns null, and the screen closes only then.
                                if (ShowFor.equals(SHOW_FOR_PICKUP)) {
                                    FlightNo flightNo = new FlightNo();
                                    flightNo.setOnSetResultListener(new OnSetResult() {
                                        @Override
                                        public void setResult(Intent data) {
                                            if (data == null)
                                                data = new Intent();
                                            data.putExtra(KEY_RESULT_BOOKING, savedList.get(position).getField());
                                            data.putExtra(KEY_RESULT_LATITUDE, savedList.get(position).getLat());
                                            data.putExtra(KEY_RESULT_LONGITUDE, savedList.get(position).getLon());
                                            if (mListener != null)
                                                mListener.setResult(data);
                                            dismiss();
                                        }
                                    });
                                    flightNo.show(getFragmentManager(), null);
                                } else {
                                    Intent data = new Intent();
                                    data.putExtra(KEY_RESULT_BOOKING, savedList.get(position).getField());
                                    data.putExtra(KEY_RESULT_LATITUDE, savedList.get(position).getLat());
                                    data.putExtra(KEY_RESULT_LONGITUDE, savedList.get(position).getLon());
                                    if (mListener != null)
                                        mListener.setResult(data);
                                    dismiss();
                                }
                                break;
                            case STATIONS:
                                intent = new Intent();
                                intent.putExtra(KEY_RESULT_BOOKING, savedList.get(position).getField());
                                intent.putExtra(KEY_RESULT_LATITUDE, savedList.get(position).getLat());
                                intent.putExtra(KEY_RESULT_LONGITUDE, savedList.get(position).getLon());
                                if (mListener != null)
                                    mListener.setResult(intent);
                                dismiss();
                                break;
                            case ADDRESS:
                                intent = new Intent();
                                // The latitude string "null" marks an entry without coordinates;
                                // the address text is then geocoded with at most one result.
                                if (savedList.get(position).getLat().equals("null")) {
                                    Geocoder coder = new Geocoder(getActivity());
                                    List<Address> foundGeocode = null;
                                    Pattern pattern = Pattern.compile("");
                                    String input = savedList.get(position).getField();
                                    Matcher m = pattern.matcher(input);

                                    if (m.find()) {
                                        try {
                                            foundGeocode = coder.getFromLocationName(input, 1);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        if (foundGeocode != null && !foundGeocode.isEmpty()) {
                                            // Coordinates are written back into the list item as
                                            // strings, so a later tap on the same entry skips
                                            // geocoding. With no match, or an IOException, the
                                            // string "null" is passed on unchanged.
                                            savedList.get(position).setLat(foundGeocode.get(0).getLatitude() + "");
                                            savedList.get(position).setLon(foundGeocode.get(0).getLongitude() + "");
                                        }
                                    }
                                }
                                intent.putExtra(KEY_RESULT_BOOKING, savedList.get(position).getField());
                                intent.putExtra(KEY_RESULT_LATITUDE, savedList.get(position).getLat());
                                intent.putExtra(KEY_RESULT_LONGITUDE, savedList.get(position).getLon());
                                // Only address results carry "type", so the receiver can tell a
                                // home choice from a work one.
                                intent.putExtra("type", showType);
                                if (mListener != null)
                                    mListener.setResult(intent);
                                dismiss();
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            });
            // The adapter shows savedList itself, which keeps list positions and savedList indices
            // in step.
            recent.setAdapter(new NewBookingDetailsAdaptor(getActivity(), savedList, R.drawable.recent));

            addressSearchButn = (ImageView) view.findViewById(R.id.addressSearchButn);

            // The button only warns about short input; searches are started by afterTextChanged,
            // not by this button.
            addressSearchButn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mSearchString.equals("") || mSearchString.length() < 3)
                        Toast.makeText(getActivity(), "Please enter minimum 3 letters", Toast.LENGTH_SHORT).show();

                }
            });

            // Arguments are read after the recent listener is attached; that is harmless because
            // the listener reads ShowWhat and ShowFor only when tapped.
            if (getArguments() != null) {
                ShowWhat = getArguments().getString(KEY_SHOW_WHAT);
                ShowFor = getArguments().getString(KEY_SHOW_FOR);
                showType = getArguments().getInt("type");
            }

            if (ShowWhat == null || ShowWhat.isEmpty()) {
                ShowWhat = ADDRESS;
            }
            if (ShowFor == null || ShowFor.isEmpty()) ShowFor = SHOW_FOR_PICKUP;

            // Opens the map screen for a result that arrives in onActivityResult.
            TextView mapView = (TextView) view.findViewById(R.id.setMap);
            mapView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    gotoMap();
                }
            });


            final EditText searchTextBox = (EditText) view.findViewById(R.id.txtSearch);
            searchTextBox.setHint("Search Address");
            // Initial look: the address card highlighted and the other three shown as unselected.
            addressLyt.setCardBackgroundColor(getResources().getColor(R.color.img_avatar));
            stationLyt.setCardBackgroundColor(getResources().getColor(R.color.app_white));
            airportLyt.setCardBackgroundColor(getResources().getColor(R.color.app_white));
            favLyt.setCardBackgroundColor(getResources().getColor(R.color.app_white));
            addressess.setImageDrawable(getResources().getDrawable(R.drawable.address_s));
            stations.setImageDrawable(getResources().getDrawable(R.drawable.station_u));
            airports.setImageDrawable(getResources().getDrawable(R.drawable.airprot_u));
            recents.setImageDrawable(getResources().getDrawable(R.drawable.recent_u));

            // The main list starts hidden, so on first show the recent list is the only list in
            // view.
            mListView.setVisibility(View.GONE);
            // Returns to address mode: the recent list is shown again and the main list hidden,
            // but its adapter is kept.
            addressLyt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListView.setVisibility(View.GONE);
                    searchTextBox.setHint("Search Address");

                    ShowWhat = ADDRESS;

                    recent.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.GONE);
                    addressLyt.setCardBackgroundColor(getResources().getColor(R.color.img_avatar));
                    stationLyt.setCardBackgroundColor(getResources().getColor(R.color.app_white));
                    airportLyt.setCardBackgroundColor(getResources().getColor(R.color.app_white));
                    favLyt.setCardBackgroundColor(getResources().getColor(R.color.app_white));
                    addressess.setImageDrawable(getResources().getDrawable(R.drawable.address_s));
                    stations.setImageDrawable(getResources().getDrawable(R.drawable.station_u));
                    airports.setImageDrawable(getResources().getDrawable(R.drawable.airprot_u));
                    recents.setImageDrawable(getResources().getDrawable(R.drawable.recent_u));
                    searchWhat = 0;
                    searchlabel.setImageDrawable(getResources().getDrawable(R.drawable.address_u));


                }
            });
            // Shows the airport group from expandableListDetail in the main list and hides the
            // recent list; taps then follow the AIRPORTS branch of onItemClick.
            airportLyt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchWhat = 1;
                    searchlabel.setImageDrawable(getResources().getDrawable(R.drawable.airprot_u));
                    List<LocAndField> airportList = expandableListDetail.get("Airports");
                    mNewBookingDetailsAdaptor = new NewBookingDetailsAdaptor(getActivity(),
                            airportList, R.drawable.airprot_u);
                    ShowWhat = AIRPORTS;

                    mListView.setAdapter(mNewBookingDetailsAdaptor);
                    mNewBookingDetailsAdaptor.notifyDataSetChanged();

                    recent.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                    searchTextBox.setHint("Search Airports");
                    airportLyt.setCardBackgroundColor(getResources().getColor(R.color.img_avatar));
                    stationLyt.setCardBackgroundColor(getResources().getColor(R.color.app_white));
                    addressLyt.setCardBackgroundColor(getResources().getColor(R.color.app_white));
                    favLyt.setCardBackgroundColor(getResources().getColor(R.color.app_white));
                    addressess.setImageDrawable(getResources().getDrawable(R.drawable.address_u));
                    stations.setImageDrawable(getResources().getDrawable(R.drawable.station_u));
                    airports.setImageDrawable(getResources().getDrawable(R.drawable.airport_s));
                    recents.setImageDrawable(getResources().getDrawable(R.drawable.recent_u));


                }
            });
            // Shows the "Favourite Locations" group in the main list; taps then return the door
            // number as well.
            favLyt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    searchWhat = 3;
                    searchlabel.setImageDrawable(getResources().getDrawable(R.drawable.recent_u));
                    searchTextBox.setHint("Search Favorites");
                    List<LocAndField> fav = expandableListDetail.get("Favourite Locations");
                    mNewBookingDetailsAdaptor = new NewBookingDetailsAdaptor(getActivity(),
                            fav, R.drawable.airprot_u);
                    ShowWhat = FAVOURITES;
                    recent.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                    mListView.setAdapter(mNewBookingDetailsAdaptor);
                    favLyt.setCardBackgroundColor(getResources().getColor(R.color.img_avatar));
                    stationLyt.setCardBackgroundColor(getResources().getColor(R.color.app_white));
                    addressLyt.setCardBackgroundColor(getResources().getColor(R.color.app_white));
                    airportLyt.setCardBackgroundColor(getResources().getColor(R.color.app_white));
                    addressess.setImageDrawable(getResources().getDrawable(R.drawable.address_u));
                    stations.setImageDrawable(getResources().getDrawable(R.drawable.station_u));
                    airports.setImageDrawable(getResources().getDrawable(R.drawable.airprot_u));
                    recents.setImageDrawable(getResources().getDrawable(R.drawable.recent_s));

                }
            });
            // Shows the station group in the main list; taps then return the station's address and
            // coordinates directly.
            stationLyt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchlabel.setImageDrawable(getResources().getDrawable(R.drawable.station_u));
                    searchTextBox.setHint("Search Stations");

                    List<LocAndField> stationList = expandableListDetail.get("Stations");
                    mNewBookingDetailsAdaptor = new NewBookingDetailsAdaptor(getActivity(),
                            stationList, R.drawable.station_u);
                    ShowWhat = STATIONS;
                    mListView.setAdapter(mNewBookingDetailsAdaptor);
                    searchWhat = 2;
                    mNewBookingDetailsAdaptor.notifyDataSetChanged();
                    recent.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                    mNewBookingDetailsAdaptor.notifyDataSetChanged();

                    searchTextBox.setHint("Search Stations");
                    favLyt.setCardBackgroundColor(getResources().getColor(R.color.app_white));
                    stationLyt.setCardBackgroundColor(getResources().getColor(R.color.img_avatar));
                    addressLyt.setCardBackgroundColor(getResources().getColor(R.color.app_white));
                    airportLyt.setCardBackgroundColor(getResources().getColor(R.color.app_white));
                    addressess.setImageDrawable(getResources().getDrawable(R.drawable.address_u));
                    stations.setImageDrawable(getResources().getDrawable(R.drawable.station_s));
                    airports.setImageDrawable(getResources().getDrawable(R.drawable.airprot_u));
                    recents.setImageDrawable(getResources().getDrawable(R.drawable.recent_u));

                }
            });
            // Focus goes to the search box so typing can start at once.
            searchTextBox.setFocusableInTouchMode(true);
            searchTextBox.setFocusable(true);
            searchTextBox.requestFocus();


            searchProgress = (ProgressBar) view.findViewById(R.id.searchProgress);
            searchProgress.setVisibility(View.INVISIBLE);

            // Title picked by showType: 1 means home, anything else work.
            if (showType == 1)
                ((TextView) view.findViewById(R.id.txtTitle)).setText("Select Home Address");
            else
                ((TextView) view.findViewById(R.id.txtTitle)).setText("Select Work Location");

            // Overrides the earlier "Search Address" hint when the arguments chose another
            // category.
            searchTextBox.setHint("Search " + ShowWhat);

            filterGrp = (RadioGroup) view.findViewById(R.id.filterGrp);
            // Street selects the address lookup and any other option selects nearby places; both
            // put the screen into ADDRESS mode. With three or more characters already typed, the
            // search is restarted after the usual one second pause; with fewer, any pending search
            // is cancelled. Exceptions here are ignored.
            filterGrp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                    try {
                        String query = searchTextBox.getText().toString();
                        if (checkedId == R.id.streetRadio) {

                            searchTextBox.setHint("Search Address");
                            METHOD_NAME = "GetAddressByPAF";
                            ShowWhat = ADDRESS;
                            if (query == null || query.length() < 3) {
                                mHandler.removeCallbacks(mRunnable);
                                if (mListView.getVisibility() == View.VISIBLE) {
                                    mListView.setVisibility(View.GONE);
                                }
                            } else {
                                // The texts are stored before the task is scheduled, because
                                // mRunnable and the stale-result check read these fields.
                                searchString = query;
                                mSearchString = query;
                                mNewBookingDetailsAdaptor.clear();
                                mHandler.removeCallbacks(mRunnable);
                                // Cleared so mRunnable can start a new task even if an older one
                                // has not returned; the older task's results are then dropped by
                                // the text check.
                                isRunningGetAddress = false;
                                mHandler.postDelayed(mRunnable, 1000);
                                // expandableListView is assigned later in onCreateView; this
                                // listener runs only on user input, after that assignment.
                                if (expandableListView.getVisibility() == View.VISIBLE) {
                                    expandableListView.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            METHOD_NAME = "GetNearByPlaces";
                            searchTextBox.setHint("Search Places");
                            ShowWhat = ADDRESS;
                            if (query == null || query.length() < 3) {
                                mHandler.removeCallbacks(mRunnable);

                                if (mListView.getVisibility() == View.VISIBLE) {
                                    mListView.setVisibility(View.GONE);
                                }
                            } else {
                                searchString = query;
                                mSearchString = query;
                                mNewBookingDetailsAdaptor.clear();
                                mHandler.removeCallbacks(mRunnable);
                                isRunningGetAddress = false;
                                mHandler.postDelayed(mRunnable, 1000);
                                if (expandableListView.getVisibility() == View.VISIBLE) {
                                    expandableListView.setVisibility(View.GONE);
                                }
                            }
                        }

                    } catch (Exception e) {

                    }

                }
            });

            // Builds the starting adapter for the chosen category. Airports and favourites hide
            // the search box and button, and stations set isAddress to false for every later
            // GetAddress.
            switch (ShowWhat) {

                case AIRPORTS:
                    searchTextBox.setVisibility(View.GONE);
                    addressSearchButn.setVisibility(View.GONE);
                    mNewBookingDetailsAdaptor = new NewBookingDetailsAdaptor(getActivity(),
                            new AddressesDatabase(getActivity()).getAirports(), R.drawable.searchpin);
                    break;
                case STATIONS:
                    isAddress = false;
                    mNewBookingDetailsAdaptor = new NewBookingDetailsAdaptor(getActivity(),
                            mDatabaseOperations.getStations(), R.drawable.searchpin);
                    break;
                case FAVOURITES:
                    searchTextBox.setVisibility(View.GONE);
                    addressSearchButn.setVisibility(View.GONE);
                    mNewBookingDetailsAdaptor = new NewBookingDetailsAdaptor(getActivity(),
                            mDatabaseOperations.getFavAdress(), R.drawable.favourites);
                    break;
                default:
                    mNewBookingDetailsAdaptor = new NewBookingDetailsAdaptor(getActivity(),
                            new ArrayList<LocAndField>(), R.drawable.searchpin);
                    break;
            }
            // Text changes, main list taps and the back button are all handled by this class's own
            // methods.
            searchTextBox.addTextChangedListener(this);
            mListView.setOnItemClickListener(this);
            view.findViewById(R.id.imgBack).setOnClickListener(this);
            if (mNewBookingDetailsAdaptor != null)
                mListView.setAdapter(mNewBookingDetailsAdaptor);

            // Groups of places from the same map the cards use, shown with expand arrows near the
            // right edge.
            expandableListView = (ExpandableListView) view.findViewById(R.id.expandableListView);
            // Before API 18 only absolute indicator bounds exist. From API 18 the relative form is
            // used so right-to-left layouts are respected. Both are measured back from the screen's
            // width, which the full-width list spans (the list has no width before it is laid out).
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                expandableListView.setIndicatorBounds(getResources().getDisplayMetrics().widthPixels - getPixelsFromDips(35),
                        getResources().getDisplayMetrics().widthPixels - getPixelsFromDips(5));

            } else {
                expandableListView.setIndicatorBoundsRelative(getResources().getDisplayMetrics().widthPixels - getPixelsFromDips(35),
                        getResources().getDisplayMetrics().widthPixels - getPixelsFromDips(5));
            }
            // Titles follow the TreeMap's sorted key order, and group positions index this list.
            expandableListTitle = new ArrayList<String>(expandableListDetail.keySet());
            expandableListAdapter = new CustomExpandableListAdapter(getActivity(), expandableListTitle, expandableListDetail);
            expandableListView.setAdapter(expandableListAdapter);
            // Expanding group 2 fetches places near the current GPS position into that adapter; a
            // latitude of exactly 0.0 skips the fetch. Expanding group 0 switches ShowWhat to
            // AIRPORTS.
            expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                @Override
                public void onGroupExpand(int groupPosition) {
                    if (groupPosition == 2) {
                        GPSTracker gps = new GPSTracker(getActivity());
                        if (gps.getLatitude() != 0.0) {
                            GetNearByLocations getNearByLocations = new GetNearByLocations(getActivity());
                            getNearByLocations.execute(String.valueOf(gps.getLatitude()), String.valueOf(gps.getLongitude()));
                        }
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
            // Group 0 is handled as airports: pickups go through the flight number dialog and add
            // "keyAddressType", drop-offs return at once. Other groups return at once. A
            // sub-address that is non-empty and not the string "null" is added after a space, so
            // "Main Road" with "Town" gives "Main Road Town".
            expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, final int groupPosition,
                                            final int childPosition, long id) {
                    if (groupPosition == 0) {
                        if (ShowFor.equals(SHOW_FOR_PICKUP)) {
                            FlightNo flightNo = new FlightNo();
                            flightNo.setOnSetResultListener(new OnSetResult() {
                                @Override
                                public void setResult(Intent data) {
                                    if (data == null)
                                        data = new Intent();

                                    String subadress = expandableListDetail.get(expandableListTitle.get(groupPosition)).get(childPosition).getSubAddress();
                                    if (subadress != null && !subadress.equals("") && !subadress.equals("null"))
                                        data.putExtra(KEY_RESULT_BOOKING,
                                                expandableListDetail.get(expandableListTitle.get(groupPosition)).get(childPosition).getField() + " " + subadress);
                                    else
                                        data.putExtra(KEY_RESULT_BOOKING,
                                                expandableListDetail.get(expandableListTitle.get(groupPosition)).get(childPosition).getField());
                                    data.putExtra(KEY_RESULT_LATITUDE, expandableListDetail.get(expandableListTitle.get(groupPosition)).get(childPosition).getLat());
                                    data.putExtra(KEY_RESULT_LONGITUDE, expandableListDetail.get(expandableListTitle.get(groupPosition)).get(childPosition).getLon());
                                    data.putExtra(KEY_RESULT_subAddress, expandableListDetail.get(expandableListTitle.get(groupPosition)).get(childPosition).getSubAddress());
                                    data.putExtra("keyAddressType", AIRPORTS);
                                    if (mListener != null)
                                        mListener.setResult(data);
                                    dismiss();
                                }
                            });
                            flightNo.show(getFragmentManager(), null);
                        } else {
                            Intent data = new Intent();

                            String subadress = expandableListDetail.get(expandableListTitle.get(groupPosition)).get(childPosition).getSubAddress();
                            if (subadress != null && !subadress.equals("") && !subadress.equals("null"))
                                data.putExtra(KEY_RESULT_BOOKING,
                                        expandableListDetail.get(expandableListTitle.get(groupPosition)).get(childPosition).getField() + " " + subadress);
                            else
                                data.putExtra(KEY_RESULT_BOOKING,
                                        expandableListDetail.get(expandableListTitle.get(groupPosition)).get(childPosition).getField());
                            data.putExtra(KEY_RESULT_LATITUDE, expandableListDetail.get(expandableListTitle.get(groupPosition)).get(childPosition).getLat());
                            data.putExtra(KEY_RESULT_LONGITUDE, expandableListDetail.get(expandableListTitle.get(groupPosition)).get(childPosition).getLon());
                            data.putExtra(KEY_RESULT_subAddress, expandableListDetail.get(expandableListTitle.get(groupPosition)).get(childPosition).getSubAddress());
                            if (mListener != null)
                                mListener.setResult(data);

                            dismiss();
                        }
                    } else {
                        Intent data = new Intent();

                        String subadress = expandableListDetail.get(expandableListTitle.get(groupPosition)).get(childPosition).getSubAddress();
                        if (subadress != null && !subadress.equals("") && !subadress.equals("null"))
                            data.putExtra(KEY_RESULT_BOOKING,
                                    expandableListDetail.get(expandableListTitle.get(groupPosition)).get(childPosition).getField() + " " + subadress);
                        else
                            data.putExtra(KEY_RESULT_BOOKING,
                                    expandableListDetail.get(expandableListTitle.get(groupPosition)).get(childPosition).getField());
                        data.putExtra(KEY_RESULT_LATITUDE, expandableListDetail.get(expandableListTitle.get(groupPosition)).get(childPosition).getLat());
                        data.putExtra(KEY_RESULT_LONGITUDE, expandableListDetail.get(expandableListTitle.get(groupPosition)).get(childPosition).getLon());
                        data.putExtra(KEY_RESULT_subAddress, expandableListDetail.get(expandableListTitle.get(groupPosition)).get(childPosition).getSubAddress());
                        if (mListener != null)
                            mListener.setResult(data);
                        dismiss();
                    }
                    // Returning false leaves the child click unconsumed, so the list's own
                    // handling still runs after dismiss() has been requested.
                    return false;
                }
            });
            // The root view consumes touches, so taps on empty areas do not reach whatever lies
            // behind this fragment.
            view.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Consume all touches so they don't pass through to views underneath
                    return true;
                }
            });
            return view;
        } catch (Exception e) {
            e.printStackTrace();
            dismiss();
            return super.onCreateView(inflater, container, savedInstanceState);
        }
    }

    /**
     * Fetches places near a latitude and longitude from the Google Places nearby search while a
     * modal progress dialog shows, then appends the parsed places to the expandable list adapter.
     * Both inputs are passed to execute as strings.
     */
    class GetNearByLocations extends AsyncTask<String, Void, String> {
        private final String GOOGLE_BASE_URL = CommonVariables.GOOGLE_MAPS_URL + "place/nearbysearch/json?";
        private static final String GOOGLE_PARAM_ORIGIN = "location=";
        private static final String GOOGLE_PARAM_WAYPOINTS = "waypoints=";
        /**
         * Radius in metres as the Places nearby search reads it, plus the sensor flag.
         */
        private static final String GOOGLE_PARAM_RADIUS = "&radius=1000&sensor=true";
        private static final String GOOGLE_PARAM_APIKEY = "key=";
        private ArrayList<LatLng> mViaPoints;
        private GoogleMap mMapDirections;
        private boolean isTracking;
        private Context mContext;
        /**
         * Modal dialog shown from start to end of the request; it is not cancellable, so the user
         * waits for the response or the failure.
         */
        private ProgressDialog mDialog;

        public GetNearByLocations(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            try {
                // Built inside try so that a failed dialog does not stop the request.
                mDialog = new ProgressDialog(mContext);
                mDialog.setTitle("Getting Nearby Locations");
                mDialog.setMessage("Please Wait");
                mDialog.setCancelable(false);
                mDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // A null or empty body comes from an IOException in doInBackground and is reported as
            // a connection problem.
            if (s != null && !s.isEmpty()) {
                try {
                    ArrayList<LocAndField> locations = new ArrayList<LocAndField>();
                    JSONObject object = new JSONObject(s);
                    JSONArray results = object.getJSONArray("results");
                    for (int i = 1; i < results.length(); i++) {
                        JSONObject resultsObj = results.getJSONObject(i);
                        JSONObject geometry = resultsObj.getJSONObject("geometry");
                        JSONObject location = geometry.getJSONObject("location");
                        LocAndField field = new LocAndField();
                        // Coordinates are kept as strings, matching how every other result in this
                        // class carries them.
                        field.setLat(location.getString("lat"));
                        field.setLon(location.getString("lng"));
                        field.setField(resultsObj.getString("name"));
                        // The vicinity becomes the sub-address, which the child click handler adds
                        // after the place name.
                        field.setSubAddress(resultsObj.getString("vicinity"));
                        locations.add(field);
                    }
                    // Places are added through the adapter, which holds the group data the
                    // expandable list shows.
                    expandableListAdapter.addNearBy(locations);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(mContext, "Problem in connection to Google." +
                        " Please check your Internet Connection", Toast.LENGTH_SHORT).show();
            }
            // The dialog is closed on every path, including after a JSON parse error.
            if (mDialog != null)
                mDialog.dismiss();
        }

        @Override
        protected String doInBackground(String... coordinates) {
            // The query is location, radius and key. For coordinates "51.5" and "-0.12" the
            // location part reads "location=51.5,-0.12".
            StringBuilder mUrlBuilder = new StringBuilder(GOOGLE_BASE_URL);
            final String originLatLng = coordinates[0] + "," + coordinates[1];
            mUrlBuilder.append(GOOGLE_PARAM_ORIGIN + originLatLng);
            mUrlBuilder.append("&" + GOOGLE_PARAM_RADIUS);
            mUrlBuilder.append("&key=" + CommonVariables.GOOGLE_API_KEY);
            try {
                // Spaces are replaced with '+' so the URL constructor does not get raw spaces.
                String urlStr = mUrlBuilder.toString().replace(" ", "+");
                URL url = new URL(urlStr);
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                // Try-with-resources closes the reader and stream, and finally disconnects even
                // when reading fails.
                try (InputStream is = conn.getInputStream();
                     BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                        sb.append("\n");
                    }
                    // The body is returned with a newline after each line, which JSON parsing
                    // ignores.
                    return sb.toString();
                } finally {
                    conn.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Null tells onPostExecute the request failed, and it shows the connection toast.
                return null;
            }
        }
    }

    /**
     * Runs one search for the given text in the background: the web service for ADDRESS mode,
     * otherwise the local airport, station or favourite search. onPostExecute shows results only
     * if they are still wanted.
     */
    private class GetAddress extends AsyncTask<String, Void, List<LocAndField>> {
        /**
         * Shadows the fragment's field with the value given at construction, so a task keeps the
         * mode it started with.
         */
        private boolean isAddress = true;
        private ProgressDialog mProgressDialog;

        public GetAddress(boolean isAddress) {
            this.isAddress = isAddress;
        }

        /**
         * Text this task searched for, set in doInBackground and compared with searchString in
         * onPostExecute.
         */
        String tempSearchString;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                searchProgress.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }


            // Blocks mRunnable from starting another task until this one's results are handled or
            // a new search is scheduled.
            isRunningGetAddress = true;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        protected void onPostExecute(List<LocAndField> searchData) {
            super.onPostExecute(searchData);
            // The screen was closed while the search ran: there is nothing left to show it on.
            if (getActivity() == null)
                return;
            // An empty result for the current text only hides the spinner and lets a new search
            // start; the previous list stays in view.
            if (searchData != null && searchData.size() <= 0 && searchString.equals(tempSearchString) && isAddress) {
                searchProgress.setVisibility(View.INVISIBLE);
                isRunningGetAddress = false;
            } else if (searchData != null && searchData.size() > 0) {
                // Only show results that still match the latest search text
                if (searchString.equals(tempSearchString) && isAddress) {
                    // Example: a task for "high" returning after "highs" was typed has
                    // tempSearchString "high" unequal to searchString "highs", so its results are
                    // not shown.
                    mNewBookingDetailsAdaptor = new NewBookingDetailsAdaptor(getActivity(),
                            searchData, R.drawable.searchpin);
                    mListView.setAdapter(mNewBookingDetailsAdaptor);
                    mNewBookingDetailsAdaptor.notifyDataSetChanged();
                    if (mListView.getVisibility() == View.GONE)
                        mListView.setVisibility(View.VISIBLE);

                    if (expandableListView.getVisibility() == View.VISIBLE)
                        expandableListView.setVisibility(View.GONE);

                    // Once results are shown, the home and selector layouts are hidden so the list
                    // takes the screen.
                    homeLyt.setVisibility(View.GONE);
                    selectorLyt.setVisibility(View.GONE);
                    searchProgress.setVisibility(View.INVISIBLE);
                    isRunningGetAddress = false;
                } else if (!isAddress) {

                    mNewBookingDetailsAdaptor = new NewBookingDetailsAdaptor(getActivity(),
                            searchData, R.drawable.searchpin);
                    mListView.setAdapter(mNewBookingDetailsAdaptor);
                    mNewBookingDetailsAdaptor.notifyDataSetChanged();
                    searchProgress.setVisibility(View.INVISIBLE);
                    isRunningGetAddress = false;
                }
            } else {
                // A null result (an exception) or a stale or empty one only hides the spinner; the
                // running flag is then cleared by the next accepted keystroke or filter change.
                searchProgress.setVisibility(View.INVISIBLE);
            }


        }

        @Override
        protected List<LocAndField> doInBackground(String... passedSearchString) {
            try {
                // The local name shadows the field; this task searches only the text passed to
                // execute.
                String searchString = passedSearchString[0];
                tempSearchString = searchString;
                if (ShowWhat.equals(ADDRESS)) {
                    List<LocAndField> resultList = new ArrayList<LocAndField>();

                    if (resultList.isEmpty()) {
                        try {
                            String methodName = METHOD_NAME;
                            String response;
                            // Nearby places are searched around InitializeAppDb.LAT and LNG within
                            // 30 miles; the other method sends the keyword with locationType
                            // ADDRESS.
                            if (methodName.equals("GetNearByPlaces")) {
                                response = new SoapHelper.Builder(2)
                                        .setMethodName(methodName, true)
                                        .addProperty("defaultClientId", CommonVariables.clientid, PropertyInfo.STRING_CLASS)
                                        .addProperty("keyword", searchString, PropertyInfo.STRING_CLASS)
                                        .addProperty("lat", InitializeAppDb.LAT, PropertyInfo.STRING_CLASS)
                                        .addProperty("lng", InitializeAppDb.LNG, PropertyInfo.STRING_CLASS)
                                        .addProperty("apiKey", CommonVariables.GOOGLE_API_KEY, PropertyInfo.STRING_CLASS)
                                        .addProperty("radiusInMiles", "30.00", PropertyInfo.STRING_CLASS)
                                        .addProperty("hashKey", "HASH_KEY_PLACEHOLDER", PropertyInfo.STRING_CLASS)
                                        .getResponse();
                            } else {
                                response = new SoapHelper.Builder(2)
                                        .setMethodName(methodName, true)
                                        .addProperty("defaultClientId", CommonVariables.clientid, PropertyInfo.STRING_CLASS)
                                        .addProperty("keyword", searchString, PropertyInfo.STRING_CLASS)
                                        .addProperty("locationType", ADDRESS, PropertyInfo.STRING_CLASS)
                                        .addProperty("hashKey", CommonVariables.clientid + "HASH_KEY_PLACEHOLDER", PropertyInfo.STRING_CLASS)
                                        .getResponse();
                            }

                            // The reply is a JSON object with a HasError flag and Data, a JSON
                            // array in string form; entries whose Latitude is the string "null"
                            // are skipped.
                            if (response != null && !response.isEmpty()) {
                                JSONObject mainObject = new JSONObject(response);
                                if (!mainObject.getBoolean("HasError")) {
                                    JSONArray resultArray = new JSONArray(mainObject.getString("Data"));
                                    for (int i = 0; i < resultArray.length(); i++) {
                                        JSONObject resultObject = resultArray.getJSONObject(i);
                                        if (resultObject.getString("Latitude") != null &&
                                                !resultObject.getString("Latitude").equals("null")) {
                                            String address = resultObject.getString("FullLocationName");
                                            Log.e("BOOKING", "address" + address);
                                            Log.e("BOOKING", "address" + resultObject.getString("Latitude"));
                                            Log.e("BOOKING", "address" + resultObject.getString("Longitude"));
                                            LocAndField foundAddress = new LocAndField();
                                            foundAddress.setField(address);
                                            foundAddress.setLat(resultObject.getString("Latitude"));
                                            foundAddress.setLon(resultObject.getString("Longitude"));
                                            resultList.add(foundAddress);
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    return resultList;
                } else if (ShowWhat.equals(AIRPORTS)) {
                    // Non-address modes search local stores, and their lists are returned as they
                    // come back.
                    return addressesDatabase.SearchAirports(searchString);
                } else if (ShowWhat.equals(STATIONS)) {
                    return mDatabaseOperations.SearchStations(searchString);
                } else if (ShowWhat.equals(FAVOURITES)) {
                    return mDatabaseOperations.searchFav(searchString);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Null is returned for exceptions; each category returns its list directly.
            // onPostExecute treats null as "hide spinner only".
            return null;
        }
    }

    @Override
    public void setResult(Intent data) {
        String searchAddress = data.getStringExtra(KEY_RESULT_BOOKING);
        String lat = data.getStringExtra(KEY_RESULT_LATITUDE);
        String lon = data.getStringExtra(KEY_RESULT_LONGITUDE);
        Intent bookingData = new Intent();
        bookingData.putExtra(KEY_RESULT_BOOKING, searchAddress);
        bookingData.putExtra(KEY_RESULT_LATITUDE, lat);
        bookingData.putExtra(KEY_RESULT_LONGITUDE, lon);
        bookingData.putExtra("type", data.getIntExtra("type", 1));
        if (mListener != null)
            mListener.setResult(bookingData);
        dismiss();
    }

    /**
     * The host sets this before the screen can deliver a choice; without it, choices are dropped.
     */
    public void setOnSetListener(OnSetResult listener) {
        mListener = listener;
    }


    // Runs the delayed address search unless one is already in progress
    private Runnable mRunnable = new Runnable() {

        @Override
        public void run() {
            // While an earlier task is marked as running, this tick does nothing, and the next
            // keystroke schedules another.
            if (!isRunningGetAddress)
                new GetAddress(isAddress).execute(mSearchString);
        }
    };

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        Log.e("STRING", "STRING IS " + s.toString());
        if (s == null || s.toString().length() < 3) {
            mHandler.removeCallbacks(mRunnable);

            if (mListView.getVisibility() == View.VISIBLE) {
                mListView.setVisibility(View.GONE);
            }
        } else {
            searchString = s.toString();
            mSearchString = s.toString();
            mHandler.removeCallbacks(mRunnable);
            // Cleared so the new search can start even if an older task is still running; its
            // results will fail the text check.
            isRunningGetAddress = false;
            mHandler.postDelayed(mRunnable, 1000);
            // The grouped list and selector layouts are hidden once, when a search first starts
            // while they are showing.
            if (expandableListView.getVisibility() == View.VISIBLE) {
                expandableListView.setVisibility(View.GONE);
                homeLyt.setVisibility(View.GONE);
                selectorLyt.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the back arrow is registered with this handler.
        switch (v.getId()) {
            case R.id.imgBack:
                dismiss();
                break;
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        try {
            InputMethodManager inputManager = (InputMethodManager)
                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

            inputManager.hideSoftInputFromWindow(getView().getWindowToken(),
                    0);
            switch (ShowWhat) {
                case FAVOURITES:
                    Intent intent = new Intent();
                    intent.putExtra(KEY_RESULT_BOOKING, mNewBookingDetailsAdaptor.getItem(position).getField());
                    intent.putExtra(KEY_RESULT_LATITUDE, mNewBookingDetailsAdaptor.getItem(position).getLat());
                    intent.putExtra(KEY_RESULT_LONGITUDE, mNewBookingDetailsAdaptor.getItem(position).getLon());
                    intent.putExtra("keyDoorNumber", mNewBookingDetailsAdaptor.getItem(position).getDoorNo());
                    if (mListener != null)
                        mListener.setResult(intent);
                    dismiss();
                    break;
                case AIRPORTS:
                    // Airport pickups show the flight number dialog first; the airport's address
                    // is added to its returned Intent inside the callback.
                    if (ShowFor.equals(SHOW_FOR_PICKUP)) {
                        FlightNo flightNo = new FlightNo();
                        flightNo.setOnSetResultListener(new OnSetResult() {
                            @Override
                            public void setResult(Intent data) {
                                if (data == null)
                                    data = new Intent();
                                data.putExtra(KEY_RESULT_BOOKING, mNewBookingDetailsAdaptor.getItem(position).getField());
                                data.putExtra(KEY_RESULT_LATITUDE, mNewBookingDetailsAdaptor.getItem(position).getLat());
                                data.putExtra(KEY_RESULT_LONGITUDE, mNewBookingDetailsAdaptor.getItem(position).getLon());
                                if (mListener != null)
                                    mListener.setResult(data);
                                dismiss();
                            }
                        });
                        flightNo.show(getFragmentManager(), null);
                    } else {
                        Intent data = new Intent();
                        data.putExtra(KEY_RESULT_BOOKING, mNewBookingDetailsAdaptor.getItem(position).getField());
                        data.putExtra(KEY_RESULT_LATITUDE, mNewBookingDetailsAdaptor.getItem(position).getLat());
                        data.putExtra(KEY_RESULT_LONGITUDE, mNewBookingDetailsAdaptor.getItem(position).getLon());
                        if (mListener != null)
                            mListener.setResult(data);
                        dismiss();
                    }
                    break;
                case STATIONS:
                    intent = new Intent();
                    intent.putExtra(KEY_RESULT_BOOKING, mNewBookingDetailsAdaptor.getItem(position).getField());
                    intent.putExtra(KEY_RESULT_LATITUDE, mNewBookingDetailsAdaptor.getItem(position).getLat());
                    intent.putExtra(KEY_RESULT_LONGITUDE, mNewBookingDetailsAdaptor.getItem(position).getLon());
                    if (mListener != null)
                        mListener.setResult(intent);
                    dismiss();
                    break;
                case ADDRESS:
                    intent = new Intent();
                    // An item whose latitude is the string "null" is geocoded by its text, and a
                    // match is saved back into the adapter item.
                    if (mNewBookingDetailsAdaptor.getItem(position).getLat().equals("null")) {
                        Geocoder coder = new Geocoder(getActivity());
                        List<Address> foundGeocode = null;
                        Pattern pattern = Pattern.compile("");
                        String input = mNewBookingDetailsAdaptor.getItem(position).getField();
                        Matcher m = pattern.matcher(input);

                        if (m.find()) {
                            try {
                                foundGeocode = coder.getFromLocationName(input, 1);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            if (foundGeocode != null && !foundGeocode.isEmpty()) {
                                mNewBookingDetailsAdaptor.getItem(position).setLat(foundGeocode.get(0).getLatitude() + "");
                                mNewBookingDetailsAdaptor.getItem(position).setLon(foundGeocode.get(0).getLongitude() + "");
                            }
                        }
                    }
                    intent.putExtra(KEY_RESULT_BOOKING, mNewBookingDetailsAdaptor.getItem(position).getField());
                    intent.putExtra(KEY_RESULT_LATITUDE, mNewBookingDetailsAdaptor.getItem(position).getLat());
                    intent.putExtra(KEY_RESULT_LONGITUDE, mNewBookingDetailsAdaptor.getItem(position).getLon());
                    // Only address results carry showType, so the receiver can tell home from
                    // work.
                    intent.putExtra("type", showType);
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
     * Closes the screen by popping the fragment manager's most recent back stack entry; every
     * delivery path calls this after notifying mListener.
     */
    private void dismiss() {
        getFragmentManager().popBackStack();
    }

    /**
     * Converts dp to pixels, rounding to the nearest integer. For example,
     * 35 dp at density 2.0 gives 70.
     */
    public int getPixelsFromDips(float dips) {
        // Get the screen's density scale
        final float scale = getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return (int) (dips * scale + 0.5f);
    }


    /**
     * Opens the map screen with the same type; request code 1132 ties its result to
     * onActivityResult, and failures to start it are ignored.
     */
    private void gotoMap() {
        Intent mIntent = new Intent(getActivity(), HomeSelection.class);
        mIntent.putExtra("type", showType);
        try {
            startActivityForResult(mIntent, 1132);

            // Slide-in animation for the map screen; it is skipped if startActivityForResult
            // throws.
            Animatoo.animateSlideLeft(getActivity());
        } catch (Exception e) {

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1132) {
            if (resultCode == Activity.RESULT_OK) {
                String searchAddress = data.getStringExtra(KEY_RESULT_BOOKING);
                String lat = data.getDoubleExtra(KEY_RESULT_LATITUDE, 0) + "";
                String lon = data.getDoubleExtra(KEY_RESULT_LONGITUDE, 0) + "";
                Intent bookingData = new Intent();
                bookingData.putExtra(KEY_RESULT_BOOKING, searchAddress);
                bookingData.putExtra(KEY_RESULT_LATITUDE, lat);
                bookingData.putExtra(KEY_RESULT_LONGITUDE, lon);
                bookingData.putExtra("type", data.getIntExtra("type", 1));
                if (mListener != null)
                    mListener.setResult(bookingData);
                dismiss();
            }
        }
    }
}
