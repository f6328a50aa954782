/*
 * Lets the user pick one pickup point on a map, either by dragging the map under a fixed centre
 * pin or from an address passed in the intent, and hands it back to the calling screen. The
 * current pickup is held as an AddressModel in the tag of mFromText: onCreate fills it from intent
 * extras, onMapReady fills it from GPS plus reverse geocoding, and mCameraMoveCallback re-geocodes
 * the camera target after a user gesture ends. The Done and quote buttons read that tag and finish
 * with its first address line and coordinates. The drivelocation task asks a SOAP service for
 * drivers near the pickup, fills availableDrivers and starts getdrive, which fetches a Directions
 * response to the first driver, redraws the driver markers and reads an ETA. SaveBooking, both a
 * method and an AsyncTask of that name, fills a BookingDetailsModel from the tag and saved
 * settings, sends it, and stores an accepted booking in the local database.
 */
package base.newui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import base.CommonVariables;
import base.OnSetResult;
import base.adapters.ViaListViewAdapter;
import base.databaseoperations.DatabaseHelper;
import base.databaseoperations.DatabaseOperations;
import base.miscactivities.PickupDateTime;
import base.miscutilities.AddressModel;
import base.miscutilities.AnyVehicleFareModel;
import base.miscutilities.BookingDetailsModel;
import base.miscutilities.GPSTracker;
import base.miscutilities.SettingsModel;
import base.miscutilities.SharedPrefrenceHelper;

import cn.pedant.SweetAlert.SweetAlertDialog;
import cn.pedant.SweetAlert.ViaAddresses;

import com.blogspot.atifsoftwares.animatoolib.Animatoo;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.eurosofttech.kingscars.R;
import com.eyalbira.loadingdots.LoadingDots;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.support.google.GeocoderHelperClass;
import com.support.parser.DirectionsJSONParser;
import com.support.parser.SoapHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Acts as its own map, click and result listener; onMapReady and onClick carry the behaviour,
 * while onBackStackChanged, onCameraChange and setResult(Intent) have empty bodies, so registering
 * this class for them has no visible effect.
 */
public class HomeSelection extends FragmentActivity implements OnMapReadyCallback, GoogleMap.OnCameraChangeListener, View.OnClickListener, OnSetResult, FragmentManager.OnBackStackChangedListener {
    /**
     * Pin drawn over the map centre; onCreate gives it the home or work drawable, and gestures
     * make it visible only while the quote button is hidden.
     */
    RelativeLayout marker_center_pin;
    private static final String TAG = "test";
    boolean isUp = true;
    /**
     * In-flight driver lookup; it is cancelled whenever the pickup is re-geocoded, a car is chosen
     * or the activity is destroyed, so a stale reply for old coordinates is dropped.
     */
    private AsyncTask<String[], Void, String> driveLoc;
    LoadingDots progressView;
    /**
     * Static, so the name chosen in Cars_Adapter is shared by every instance of this activity.
     */
    public static String CurrSelectedCar = "";
    /**
     * Set by a gesture or the my-location button; onCameraIdle runs the geocode only while this is
     * true and firstLoad is false, and clears it first so one gesture gives one lookup.
     */
    public boolean isMovingCamera = false;
    /**
     * Stays true until the first gesture or my-location click, so the programmatic opening
     * animation in onMapReady does not trigger a reverse geocode when it stops.
     */
    public boolean firstLoad = true;

    View mapView;
    View locationButton;
    SeekBar seekbar;
    WebView webView;
    int PLACE_AUTOCOMPLETE_REQUEST_CODE = 1;
    public boolean setFromaddress = false;
    public boolean isSetPickMark = false;
    /**
     * Names of saved favourite addresses, read once from the local database in onCreate.
     */
    ArrayList<String> favlist ;


    /**
     * Duration text of the first Directions leg, set by getdrive when it reaches the driver
     * flagged as nearest.
     */
    String nearestDriverEta = "";

    public static boolean alreadInFav = false;
    /**
     * Created first in onCreate, before any path can post mCameraMoveCallback to it.
     */
    private Handler mCameraHandler;

    Handler handle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * True from the start of a reverse geocode in mCameraMoveCallback until its result arrives;
     * while it is true a car click does not show the progress dots.
     */
    public boolean isSearching = false;

    @Override
    public void onBackStackChanged() {


    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

    }

    public void setDateTime(String data) {

    }

    @Override
    public void setResult(Intent intent) {

    }


    public static  boolean isHomeVissibel = true;
    public static final String TAG_HOME_STACK = "homeStack";

    public static final String KEY_Driver_LOCATION = "Driverlocation";

    /**
     * Keys under which onDestroy writes the pickup model, the via list and the pickup date and
     * time into this activity's own intent.
     */
    public static final String KEY_FROM_LOCATION = "keyFromLocation";
    public static final String KEY_VIA_LOCATION = "keyViaLocation";
    public static final String KEY_TO_LOCATION = "keyToLocation";
    public static final String KEY_TIME = "keyTimeStatus";
    private static final String KEY_MILAGE = "keyMilage";

    /**
     * Null until onMapReady; setCurrentLocation and both driver tasks dereference it, so they must
     * run after the map is ready.
     */
    private GoogleMap mMap;
    /**
     * Via points: filled in onCreate from "viamodellist", checked by checkDuplicate, read by
     * getViaAddresses and copied out in onDestroy.
     */
    private ViaListViewAdapter mViaListViewAdapter;
    /**
     * Last address found by reverse geocoding; set to null whenever geocoding cannot run.
     */
    private AddressModel mCurrentLocation;
    private OnSetResult mListener;
    public static String address;

    /**
     * mFromText's tag is the current pickup AddressModel; Done, the quote button, Picklocation,
     * SaveBooking and the edit dialog all read it, and a null tag means no pickup yet.
     */
    private TextView mFromText, mFromSubText;
    /**
     * 1 when the screen was opened with "type" 1 or no "type", otherwise left at 0; it is returned
     * unchanged in the result's "type" extra.
     */
    private int showType;


    private ArrayList<LatLng> mDrivepoint;
    List<String> driverslist2 = new ArrayList<>();
    List<String> latlonglist = new ArrayList<>();
    private ImageView menu_btn;
    public static final String KEY_SELECTED_VEHICLE = "selectedvehicle";

    public static final String KEY_RESULT_BOOKING = "result";
    public static final String KEY_RESULT_LATITUDE = "lat";
    public static final String KEY_RESULT_LONGITUDE = "lon";
    public static final String TAG_INFO = "infofrag";
    private Button imgGetQuote;
    public static double lats = 0, lons = 0;
    /**
     * Static and shared: true when the pickup came from the intent or from the opening GPS fix,
     * false once the user drags the map; mCameraMoveCallback geocodes only while it is false, and
     * drivelocation recentres the camera only while it is true.
     */
    public static boolean isChooseFromList;
    /**
     * Map fragment added in onCreate; onMapReady reads its view again to reposition the map's own
     * button.
     */
    SupportMapFragment frag;
    private TextView pickdone;

    /**
     * Shown by getdrive once the nearest driver's ETA has been read.
     */
    private LinearLayout eta_lyt;

    /**
     * Builds the screen, restores the pickup and vias from the intent, then adds the map fragment
     * last; getMapAsync later calls onMapReady, which geocodes only if no pickup tag was restored
     * here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCameraHandler = new Handler();

        setContentView(R.layout.new_home_selection);
        // Favourite names come from the local database before the map is created.
        DatabaseOperations dop = new DatabaseOperations(new DatabaseHelper(HomeSelection.this));
        favlist = dop.getFavAdressNames();
        findViewById(R.id.header_addresses_pickup).setOnClickListener(this);
        findViewById(R.id.editpickup).setOnClickListener(this);
        firstLoad = true;
        pickdone=(TextView)findViewById(R.id.donepickup);
        findViewById(R.id.donepickup).setOnClickListener(this);
        eta_lyt=(LinearLayout)findViewById(R.id.eta_lyt);

        marker_center_pin = (RelativeLayout) findViewById(R.id.marker_center_pin);
        imgGetQuote = (Button) findViewById(R.id.imgGetQuote);

        // A missing "type" extra counts as 1 (home style: quote button shown, Done text hidden).
        // showType is assigned only in this branch, so any other type keeps 0 and onClick returns
        // that 0.
        if (getIntent()!=null&&getIntent().getIntExtra("type",1)==1){
           showType=getIntent().getIntExtra("type",1);
            imgGetQuote.setVisibility(View.VISIBLE);
            marker_center_pin.setBackground(getResources().getDrawable(R.drawable.pinhome));
            ((ImageView)findViewById(R.id.txtHeadingPickUp)).setImageDrawable(getResources().getDrawable(R.drawable.home));
            pickdone.setVisibility(View.GONE);
        }else {
            // Work style: Done text visible and quote button hidden, which is also the condition
            // under which gestures and car clicks show the centre pin.
            imgGetQuote.setVisibility(View.GONE);
            pickdone.setVisibility(View.VISIBLE);
            marker_center_pin.setBackground(getResources().getDrawable(R.drawable.pinwork));
            ((ImageView)findViewById(R.id.txtHeadingPickUp)).setImageDrawable(getResources().getDrawable(R.drawable.workplus));
        }
        menu_btn = (ImageView) findViewById(R.id.menu_btn);
        findViewById(R.id.menu_btn).setOnClickListener(this);
            findViewById(R.id.imgInfo).setOnClickListener(this);

        findViewById(R.id.imgGetQuote).setOnClickListener(this);
        mFromText = (TextView) findViewById(R.id.txtPickupAddress);
        mFromSubText = (TextView) findViewById(R.id.subtxtPickupAddress);
        mFromText.setSelected(true);
        mFromSubText.setSelected(true);
        progressView  = (LoadingDots) findViewById(R.id.progress_view);



        mViaListViewAdapter = new ViaListViewAdapter(this, android.R.layout.simple_list_item_1);
        ListView lv = (ListView) findViewById(R.id.viaListView);
        lv.setAdapter(mViaListViewAdapter);



        AddressModel tempModel = null;
        Intent in = getIntent();
        ArrayList<AddressModel> lst = null;
        // With "again" set the screen is being reopened: pickup comes from "frommodel" and vias
        // from "viamodellist"; otherwise only a "pickDetail" pickup is read.
        if (in != null && getIntent().getBooleanExtra("again", false)) {
            tempModel = getIntent().getParcelableExtra("frommodel");

            if (getIntent().getParcelableArrayListExtra("viamodellist") != null) {
                lst = getIntent().getParcelableArrayListExtra("viamodellist");
            }

        } else {
            if (getIntent() != null && getIntent().getParcelableExtra("pickDetail") != null) {
                tempModel = getIntent().getParcelableExtra("pickDetail");
                // Marks the pickup as chosen rather than dragged, so mCameraMoveCallback will not
                // replace it with a geocoded address until the user moves the map.
                isChooseFromList = true;

            }
        }
        // The display splits at the first comma: "10 High St, Town, AB1 2CD" shows "10 High St" as
        // the title and " Town, AB1 2CD" as the subtitle; with nothing after the comma the
        // subtitle is hidden.
        if (tempModel != null) {
            if (tempModel.toString().contains(",")) {
                String address_split[] = tempModel.toString().split(",", 2);
                mFromText.setText(address_split[0]);
                if (address_split.length > 1 && address_split[1] != null && !address_split[1].equals("")) {
                    mFromSubText.setText(address_split[1]);
                    if (mFromSubText.getVisibility() == View.GONE) {
                        mFromSubText.setVisibility(View.VISIBLE);
                    }
                } else {
                    mFromSubText.setVisibility(View.GONE);
                }
            } else {
                // Without a comma HomeFragment2.getFilteredAddress supplies title and subtitle; if
                // it returns null the whole string becomes the title.
                String addre[] = HomeFragment2.getFilteredAddress(tempModel.toString());
                if(addre!=null&&addre.length>0){
                    mFromSubText.setText(addre[1]);
                }else {
                    mFromSubText.setText("");
                }

                if (addre != null) {
                    mFromText.setText(addre[0]);
                } else {
                    mFromText.setText(tempModel.toString());
                }
            }

            // Storing the model in the tag is what makes Done, the quote button and onMapReady
            // treat the pickup as known.
            mFromText.setTag(tempModel);


        }

        // Vias are appended in list order; an empty or missing list leaves the adapter empty.
        if (lst != null && !lst.isEmpty()) {
            for (AddressModel temp : lst) {
                mViaListViewAdapter.add(temp);
            }
        }
            // The map is added programmatically, and getMapAsync delivers the GoogleMap to
            // onMapReady once it is ready.
            frag = SupportMapFragment.newInstance();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.map_container, frag, "mapFragment")
                .commit();
        frag.getMapAsync(this);
        mapView = frag.getView();


    }


    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so the listener is attached only while the
        // activity is in the foreground.
        getSupportFragmentManager().addOnBackStackChangedListener(this);
    }

    /**
     * Sets the static name that drivelocation sends as "vehicleName".
     */
    public static void setCarName(String carNames) {
        selectedCar = carNames;
    }

    @Override
    public void onPause() {
        super.onPause();
        getSupportFragmentManager().removeOnBackStackChangedListener(this);
    }


    /**
     * Rounds dp times density half up by adding 0.5 before truncation: density 2.0 and 16 dp give
     * 32.5, then 32; density 0.75 and 2 dp give 2.0, then 2. Any Throwable, such as a null
     * context, gives 0.
     */
    public static int dip2px(Context context, float dp) {
        try {
            float density = context.getResources().getDisplayMetrics().density;
            return (int) (0.5F + density * dp);
        } catch (Throwable e) {
        }
        return 0;
    }

    @Override
    @RequiresApi(api = 17)
    public void onClick(View v) {


        if (v.getId() == R.id.header_addresses_pickup) {

        } else if (v.getId() == R.id.editpickup) {
            showPickupDialogue();

        } else if (v.getId() == R.id.header_addresses_dropoff) {


        } else if (v.getId() == R.id.DrvNotes) {
            // The notes dialog is prefilled from the booking model; confirming with text stores it
            // as the special notes, while the plain confirm just dismisses.
            String dNotes = "";
            if (model != null) {
                dNotes = model.getSpecialNotes();
            }
            new SweetAlertDialog(HomeSelection.this, SweetAlertDialog.INPUT_TYPE)
                    .setTitleText("Driver Notes")
                    .setContentText("You want to delete your work location!")
                    .setConfirmText("Done")
                    .setInput(dNotes)
                    .showCancelButton(false)

                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.dismissWithAnimation();

                        }

                        @Override
                        public void onClick(SweetAlertDialog sDialog, String etxtString) {
                            sDialog.dismissWithAnimation();
                            model.setSpecialNotes(etxtString);

                        }
                    })
                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.cancel();

                        }

                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog, String s) {

                        }
                    })
                    .show();


        } else if (v.getId() == R.id.btnVia || v.getId() == R.id.set_asBtn || v.getId() == R.id.btnCancelFinalDestination) {

        } else if (v.getId() == R.id.menu_btn) {
            // Leaves without setting a result, with the swipe transition.
            Animatoo.animateSwipeRight(this);
            finish();


        } else if (v.getId() == R.id.btnCancelPickup) {


        } else if (v.getId() == R.id.donepickup && mFromText.getTag() != null) {
                Intent intent = new Intent();
                // Returns the pickup's first address line and coordinates to the caller; with no
                // pickup found yet the screen stays.
                intent.putExtra("result", ((AddressModel) mFromText.getTag()).address.getAddressLine(0));
                intent.putExtra("lat", ((AddressModel) mFromText.getTag()).address.getLatitude());
                intent.putExtra("lon", ((AddressModel) mFromText.getTag()).address.getLongitude());
                intent.putExtra("type", showType);
                setResult(RESULT_OK, intent);
                Animatoo.animateSwipeRight(this);
                finish();

        }else if (v.getId() == R.id.imgGetQuote && mFromText.getTag() != null) {
            Intent intent = new Intent();
            intent.putExtra("result", ((AddressModel) mFromText.getTag()).address.getAddressLine(0));
            intent.putExtra("lat", ((AddressModel) mFromText.getTag()).address.getLatitude());
            intent.putExtra("lon", ((AddressModel) mFromText.getTag()).address.getLongitude());
            intent.putExtra("type", showType);
            setResult(RESULT_OK, intent);
            Animatoo.animateSwipeRight(this);
            finish();

    }
    }

    /**
     * Any exception, such as the layout lacking the view, is printed and ignored, so callers never
     * fail here.
     */
    private void toggleCenterMarker(boolean visible) {
        try {
            if (visible) {

                findViewById(R.id.center_markerlayout).setVisibility(View.VISIBLE);
            } else {

                findViewById(R.id.center_markerlayout).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Makes mCurrentLocation the pickup: clears every marker and line on the map, tags and
     * displays it, copies its coordinates, then posts the geocode callback. Needs mMap and
     * mCurrentLocation to be non-null.
     */
    private void setCurrentLocation() {
        mMap.clear();
        mFromText.setTag(mCurrentLocation);
        findViewById(R.id.setAddress_layoutOnMap).setVisibility(View.GONE);
        if (mCurrentLocation.toString().contains(",")) {
            String address_split[] = mCurrentLocation.toString().split(",", 2);
            mFromText.setText(address_split[0]);
            if (address_split.length > 1 && address_split[1] != null && !address_split[1].equals("")) {
                mFromSubText.setText(address_split[1]);
                if (mFromSubText.getVisibility() == View.GONE) {
                    mFromSubText.setVisibility(View.VISIBLE);
                }
            } else {
                mFromSubText.setVisibility(View.GONE);
            }
        } else {
            String addre[] = HomeFragment2.getFilteredAddress(mCurrentLocation.toString());
            if(addre!=null&&addre.length>0){
                mFromSubText.setText(addre[1]);
            }else {
                mFromSubText.setText("");
            }

            if (addre != null) {
                mFromText.setText(addre[0]);
            } else {
                mFromText.setText(mCurrentLocation.toString());
            }
        }
        // Picklocation runs before the callback is posted so the coordinate fields already match
        // the new pickup; the callback itself geocodes only when isChooseFromList is false.
        Picklocation();
        mCameraHandler.post(mCameraMoveCallback);
    }


    /**
     * Copies the tagged pickup's coordinates into the fields the driver tasks read; e.g. 51.5 and
     * -0.1 give pickup "51.5,-0.1", latdriver "51.5" and firstdiv 51.4. Throws if the tag is null.
     */
    private void Picklocation() {
        AddressModel addres = (AddressModel) mFromText.getTag();
        String latlng = addres.address.getLatitude() + "," + addres.address.getLongitude();
        latpick = addres.address.getLatitude();
        latdriver = Double.toString(latpick);
        longpick = addres.address.getLongitude();
        longdriver = Double.toString(longpick);

        pickup = latlng;
       // firstdiv is the plain sum of latitude and longitude, not a distance.
       firstdiv= addres.address.getLatitude()+addres.address.getLongitude();
    }

    /**
     * Forward-geocodes text with the UK locale and at most one result; returns that first address
     * or null when none is found, and lets the Geocoder's IOException reach the caller.
     */
    public Address getLatlngFromPostCode(String postCode) throws IOException {

        Geocoder geocoder = new Geocoder(this, Locale.UK);

        List<Address> addressList = geocoder.getFromLocationName(postCode, 1);

        if (addressList != null && !addressList.isEmpty() && addressList.get(0) != null) {

            return addressList.get(0);
        }

        return null;

    }

    /**
     * Lower-cases the key and accepts only letters and digits that start with digits then a
     * letter, or letters then a digit: "ab1" and "2cd" match, "high", "10" and "st" do not.
     */
    private boolean mixesLettersAndDigits(String key) {
        Pattern p = Pattern.compile("^(\\d+[a-z]|[a-z]+\\d)[a-z\\d]*$");
        Matcher m = p.matcher(key.toLowerCase());
        if (m.find())
            return true;
        return false;
    }

    /**
     * Takes the last two space-separated words of the address and keeps them in their original
     * order. Example: "10 High St AB1 2CD" reversed is "2CD AB1 St High 10". sepComponents[1] + "
     * " + sepComponents[0] then gives "AB1 2CD". An address with fewer than two words has no
     * such pair and gives null.
     */
    public String getPostalCodeFromAddress(String addressString) throws IOException {

        String[] separated = addressString.split(" "); //split address into components

        String backwardCompAddress = "";

        for (int i = separated.length - 1; i >= 0; i--) {
            backwardCompAddress += separated[i] + " ";//reverse components to recompose address from end to beginning
        }

        String[] sepComponents = backwardCompAddress.trim().split(" ");

        String backwardComPostCode = sepComponents.length > 1 ? sepComponents[1] + " " + sepComponents[0] : null;

        // Accepts the pair only when both words have at most four characters and each mixes
        // letters and digits, so "St 10" or "High St" give null.
        if (isAlphaNumeric(backwardComPostCode)) {
            return backwardComPostCode;
        }
        return null;
    }

    /**
     * The flag array holds two entries because callers pass at most two space-separated words;
     * "AB1 2CD" gives true, "AB1" alone leaves flag[1] false and gives false, and any word longer
     * than four characters returns false at once.
     */
    public boolean isAlphaNumeric(String str) {
        boolean[] flag = new boolean[]{false, false};
        if (str != null) {
            String[] separated = str.split(" ");
            for (int i = 0; i < separated.length; i++) {
                if (separated[i].length() > 4) return false;
                if (mixesLettersAndDigits(separated[i])) {
                    flag[i] = true;
                } else {
                    flag[i] = false;
                }
            }
            return (flag[0] && flag[1]);
        }
        return false;
    }

    private String journeyMiles = "";

    /**
     * Extracts the number from a sentence such as "Your journey is 12,5 miles.": commas become
     * dots, the part after "journey is " is kept and " miles." removed, giving "12.5". Non-empty
     * text must contain "journey is ", otherwise indexing [1] throws; empty or null text clears
     * the value.
     */
    private void SetJourneyMileage(String journeyDistanceText) {

        if (journeyDistanceText != null && journeyDistanceText.trim().length() > 0) {
            journeyMiles = journeyDistanceText.replace(",", ".").split("journey is ")[1];

            journeyMiles = journeyMiles.replace(" miles.", "");
        } else {
            journeyMiles = "";
        }


    }

    /**
     * Returns the via texts and, as a side effect, appends each via's "lat,lng" to the shared
     * latlng list; that list is not cleared here, so repeated calls add the same points again.
     */
    private List<String> getViaAddresses() {
        List<String> viaaddresses = new ArrayList<>();
        for (int i = 0; i < mViaListViewAdapter.getCount(); i++) {
            viaaddresses.add(getPostCode(mViaListViewAdapter.getItem(i).toString()));
            double lat = mViaListViewAdapter.getItem(i).address.getLatitude();
            double lng = mViaListViewAdapter.getItem(i).address.getLongitude();

            latlng.add(lat + "," + lng);

        }

        return viaaddresses;
    }

    /** Whether the user granted fine or coarse location, which my-location needs. */
    private boolean hasLocationPermission() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The address text as it is, for routing, as in HomeFragment2.
     */
    private String getPostCode(String s) {

        String[] ArrofCh = s.split("");
        if (ArrofCh != null && ArrofCh.length > 0) {
            return s;
        }
        return s;

    }

    public enum AddressLocationType {
        Pickup,
        Dropoff,
        Via,
        Driverlocation
    }

    /**
     * Returns true, after a toast, when the model lies within 100 metres of the pickup or of any
     * via; e.g. a point 80 m from the pickup is rejected, one 150 m away is accepted. Any
     * exception, such as a missing address, counts as not a duplicate.
     */
    private boolean checkDuplicate(AddressModel model) {
        try {
            float distance[] = new float[1];
            if (mFromText.getTag() != null) {
                AddressModel mdl = (AddressModel) mFromText.getTag();
                // distanceBetween writes metres into distance[0]; the array is reused for each
                // comparison.
                Location.distanceBetween(mdl.address.getLatitude(), mdl.address.getLongitude(), model.address.getLatitude(), model.address.getLongitude(), distance);
                if (distance[0] <= 100) {
                    Toast.makeText(this, "Place already added, Please choose different place.", Toast.LENGTH_LONG).show();
                    return true;
                }

            }


            if (mViaListViewAdapter.getCount() > 0) {
                for (int i = 0; i < mViaListViewAdapter.getCount(); i++) {
                    AddressModel mdl = mViaListViewAdapter.getItem(i);
                    Location.distanceBetween(mdl.address.getLatitude(), mdl.address.getLongitude(), model.address.getLatitude(), model.address.getLongitude(), distance);
                    if (distance[0] <= 100) {
                        Toast.makeText(this, "Place already added, Please choose different place.", Toast.LENGTH_LONG).show();
                        return true;
                    }

                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();

        }
        return false;
    }

    /**
     * Writes the screen's state into its own intent (pickup model, via list and "date/time"
     * string, or null and "" when absent); the in-flight driver task is cancelled first.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (driveLoc != null) driveLoc.cancel(true);
        if (mFromText != null && mFromText.getTag() != null) {
            getIntent().putExtra(KEY_FROM_LOCATION, (Parcelable) mFromText.getTag());
        } else {
            getIntent().putExtra(KEY_FROM_LOCATION, (Parcelable) null);
        }


        if (mViaListViewAdapter != null && !mViaListViewAdapter.isEmpty()) {
            ArrayList<AddressModel> models = new ArrayList<>();
            for (int i = 0; i < mViaListViewAdapter.getCount(); i++) {
                models.add(mViaListViewAdapter.getItem(i));
            }

            getIntent().putExtra(KEY_VIA_LOCATION, models);
        } else {
            getIntent().putExtra(KEY_VIA_LOCATION, (ArrayList<AddressModel>) null);
        }


        if (mPickupDate != null && !mPickupDate.isEmpty()) {
            // Stored as date, a slash, then time, matching the split of the formatted default
            // pickup in SaveBooking.
            getIntent().putExtra(KEY_TIME, mPickupDate + "/" + mPickupTime);
        } else {
            getIntent().putExtra(KEY_TIME, "");
        }

    }

    /**
     * Reads the system location mode; a missing setting leaves -1, which every caller treats as
     * not sensors-only.
     */
    public int getLocationMode() {
        int locationMode = -1;
        try {
            locationMode = android.provider.Settings.Secure.getInt(this.getContentResolver(), android.provider.Settings.Secure.LOCATION_MODE);


        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        return locationMode;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {
            mMap = googleMap;
            mMap.setBuildingsEnabled(false);
            // setMyLocationEnabled throws a SecurityException without a location permission, hence
            // the check before each call.
            if (hasLocationPermission()) {
                mMap.setMyLocationEnabled(true);
            }
            mMap.isMyLocationEnabled();

            if (hasLocationPermission())
                mMap.setMyLocationEnabled(true);
            // Returning false keeps the map's default move to the user's position; the flags set
            // here make the idle listener geocode where that move ends.
            mMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
                @Override
                public boolean onMyLocationButtonClick() {

                    isChooseFromList = false;
                    firstLoad = false;
                    progressView.setVisibility(View.VISIBLE);
                    isMovingCamera = true;

                    // The pin is revealed only in work mode, where the quote button is hidden.
                    if (imgGetQuote.getVisibility() == View.GONE) {
                        marker_center_pin.setVisibility(View.VISIBLE);
                    }

                    return false;
                }
            });


            mMap.setOnCameraChangeListener(this);


            // No pickup was restored: start from the GPS position and show placeholder text until
            // the geocode returns.
            if (mFromText.getTag() == null) {
                // Together with firstLoad this keeps the opening camera animation from triggering
                // mCameraMoveCallback.
                isChooseFromList = true;
                GPSTracker gpsTracker = new GPSTracker(HomeSelection.this);
                double lat = gpsTracker.getLatitude();
                double lon = gpsTracker.getLongitude();
                latpick = lat;
                longpick = lon;
                driverlat = String.valueOf(latpick);
                driverlog = String.valueOf(longpick);

                // Outside sensors-only mode the camera goes to the GPS fix at zoom 16; in
                // sensors-only mode it goes to a fixed coordinate at zoom 10.
                if (getLocationMode() != Settings.Secure.LOCATION_MODE_SENSORS_ONLY) {
                    LatLng latLng = new LatLng(lat, lon);
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 16);
                    mMap.animateCamera(cameraUpdate);
                } else {
                    LatLng latLng = new LatLng(51.509865, -0.118092);
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 10);
                    mMap.animateCamera(cameraUpdate);
                }
                if (mFromText.getVisibility() == View.GONE) {
                    mFromText.setVisibility(View.VISIBLE);
                }


                mFromText.setText("Loading....");

                mFromSubText.setText("Getting Location...");
                // Reverse geocoding needs a Geocoder backend, an active network and a mode other
                // than sensors-only; each failing case below leaves mCurrentLocation null and
                // hides the title.
                if (Geocoder.isPresent() && isNetworkAvailable() && getLocationMode() != Settings.Secure.LOCATION_MODE_SENSORS_ONLY) {
                    new GeocoderHelperClass(HomeSelection.this).setResultInterface(new GeocoderHelperClass.SetResult() {
                        @Override
                        public void onGetResult(List<Address> addresses) {
                            // Only the first returned address is used.
                            String address = ViaListViewAdapter.getAddressAsString(addresses.get(0));
                            pickup = address;
                            if (address != null && !address.isEmpty()) {


                                // The tag is set before the display is updated, so the pickup is
                                // usable even if later text handling fails.
                                mCurrentLocation = new AddressModel(addresses.get(0), "Address");
                                mFromText.setTag(mCurrentLocation);
                                if (address == null || address.equals("null") || address.equals("")) {
                                    mFromText.setVisibility(View.GONE);

                                    mFromSubText.setText("Unable to find address. Please try again");
                                    if (mFromSubText.getVisibility() == View.GONE) {
                                        mFromSubText.setVisibility(View.VISIBLE);
                                    }
                                } else {//valid address

                                    // The geocoded position is copied into three pairs:
                                    // latpick/longpick for the camera and distances,
                                    // driverlat/driverlog for drivelocation's fallback move, and
                                    // latdriver/longdriver sent in its SOAP request.
                                    latpick = mCurrentLocation.address.getLatitude();
                                    longpick = mCurrentLocation.address.getLongitude();

                                    driverlat = String.valueOf(latpick);
                                    driverlog = String.valueOf(longpick);
                                    latdriver = String.valueOf(latpick);
                                    longdriver = String.valueOf(longpick);
                                    // A driver task started for the old position is cancelled so
                                    // its reply cannot overwrite the new state.
                                    if (driveLoc != null) driveLoc.cancel(true);

                                    if (mFromText.getVisibility() == View.GONE) {
                                        mFromText.setVisibility(View.VISIBLE);
                                    }
                                    // Same first-comma split as in onCreate; without a comma the
                                    // whole address is the title and the subtitle is hidden.
                                    if (address.contains(",")) {
                                        String address_split[] = address.split(",", 2);
                                        mFromText.setText(address_split[0]);
                                        if (address_split.length > 1 && address_split[1] != null && !address_split[1].equals("")) {
                                            mFromSubText.setText(address_split[1]);
                                            if (mFromSubText.getVisibility() == View.GONE) {
                                                mFromSubText.setVisibility(View.VISIBLE);
                                            }
                                        } else {
                                            mFromSubText.setVisibility(View.GONE);
                                        }
                                    } else {

                                        mFromText.setText(address);
                                        mFromSubText.setVisibility(View.GONE);

                                    }


                                }
                            }
                        }
                    }).execute(latpick, longpick);
                } else if (Geocoder.isPresent() && isNetworkAvailable() && getLocationMode() == Settings.Secure.LOCATION_MODE_SENSORS_ONLY) {
                    mFromText.setVisibility(View.GONE);

                    mFromSubText.setText("Unable find address.");
                    mCurrentLocation = null;
                } else {

                    mFromText.setVisibility(View.GONE);

                    mFromSubText.setText("Cannot find address. Please check internet connection.");
                    mCurrentLocation = null;
                }


            } else {

                // A restored pickup only needs its coordinates copied for the driver tasks; no
                // geocode runs.
                Picklocation();

            }


            // Only REASON_GESTURE counts, so programmatic animations from this class never mark
            // the pickup as dragged.
            mMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {

                @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
                @Override
                public void onCameraMoveStarted(int reason) {

                    if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                        isChooseFromList = false;
                        isMovingCamera = true;
                        firstLoad = false;
                        if (HomeSelection.this != null && HomeSelection.this.getResources() != null && imgGetQuote.getVisibility() == View.GONE) {
                            marker_center_pin.setVisibility(View.VISIBLE);
                        }

                    }
                }
            });
            // Fires when any camera movement stops; the flags limit the geocode to stops that
            // follow a gesture or the my-location button.
            mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                @Override
                public void onCameraIdle() {
                    if (!firstLoad && isMovingCamera) {
                        isMovingCamera = false;
                        // Removing before posting leaves at most one pending run; the zero delay
                        // still runs it after the current message.
                        mCameraHandler.removeCallbacks(mCameraMoveCallback);
                        mCameraHandler.postDelayed(mCameraMoveCallback, 0);
                    }


                }
            });

            // Runs only when the fragment view has a child with id 1; the sibling with id 2 is
            // moved to the bottom of its RelativeLayout parent with margins of 30 px right and 240
            // px bottom, and made visible.
            View mapView = frag.getView();
            if (mapView != null &&
                    mapView.findViewById(Integer.parseInt("1")) != null) {
                // Get the button view
                locationButton = ((View) mapView.findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("2"));
                // and next place it, on bottom right
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                        locationButton.getLayoutParams();
                // position on right bottom
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                layoutParams.setMargins(0, 0, 30, 240);
                locationButton.setVisibility(View.VISIBLE);

            }
        } catch (Exception ex) {
            // Fallback: move to the last known fix of the best enabled provider at zoom 15;
            // getBestProvider with true returns null when no provider is enabled, and any failure
            // here is only printed.
            ex.printStackTrace();
            try {
                LocationManager locationManager = (LocationManager)
                        getSystemService(Context.LOCATION_SERVICE);
                Criteria criteria = new Criteria();
                String provider = locationManager.getBestProvider(criteria, true);
                if (provider != null && hasLocationPermission()) {
                    Location location = locationManager.getLastKnownLocation(provider);
                    LatLng latlong = new LatLng(location.getLatitude(), location.getLongitude());
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latlong, 15);
                    mMap.animateCamera(cameraUpdate);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public void setOnSetListener(OnSetResult listener) {
        mListener = listener;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE) {

        }
    }


    /**
     * Haversine distance with the earth radius in miles, converted to metres at 1609 per mile.
     * Example: points one degree of latitude apart on the same meridian give c ≈ 0.017453, about
     * 69.09 miles, returned as about 111,170 metres.
     */
    public float distance(double lat_a, double lng_a, double lat_b, double lng_b) {
        double earthRadius = 3958.75;
        double latDiff = Math.toRadians(lat_b - lat_a);
        double lngDiff = Math.toRadians(lng_b - lng_a);
        double a = Math.sin(latDiff / 2) * Math.sin(latDiff / 2) +
                Math.cos(Math.toRadians(lat_a)) * Math.cos(Math.toRadians(lat_b)) *
                        Math.sin(lngDiff / 2) * Math.sin(lngDiff / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double distance = earthRadius * c;

        int meterConversion = 1609;

        return (float) (distance * meterConversion);
    }


    /**
     * Sum of the pickup's latitude and longitude, set by Picklocation.
     */
    double firstdiv;

    /**
     * Pickup coordinates as strings, sent as latitude and longitude in drivelocation's request.
     */
    String latdriver;
    String longdriver;
    /**
     * Origin for getdrive: a "lat,lng" string from Picklocation or full address text after
     * geocoding; getdrive replaces its spaces with '+' in place.
     */
    String pickup;
    /**
     * Filled by getViaAddresses with one "lat,lng" string per via.
     */
    public ArrayList<String> latlng = new ArrayList<>();
    ArrayList<AnyVehicleFareModel> mFareModel = new ArrayList<>();
    /**
     * Driver markers currently on the map, kept so the next getdrive result can remove them before
     * adding new ones.
     */
    ArrayList<Marker> markers = new ArrayList<>();

    /**
     * Returns the index of the first smallest value: {3, 1, 1} gives 1. An empty array throws,
     * since numbers[0] is read before the loop.
     */
    public static int indexOfMin(float[] numbers){
        int minIndex =0;
        float minValue = numbers[0];
        for(int i=1;i<numbers.length;i++){
            if(numbers[i] < minValue){
                minIndex = i;
                minValue = numbers[i];
            }
        }
        return minIndex;
    }

    /**
     * Parses "dd-MMM-yyyy HH:mm" with month names in the device's default locale, then returns
     * true when the time lies on the side the flag asks for: a past time gives !future, a later
     * time gives future, and exactly now counts as past. Unparseable text gives false.
     */
    public boolean checkValidity(String dateTime, boolean future) {
        SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy HH:mm");
        long time;
        long now;
        try {
            time = format.parse(dateTime).getTime();
            now = new Date().getTime();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        if (now - time < 0) {
            if (future) {
                return true;
            }
            return false;
        }
        return !future;
    }

    /**
     * Makes the view visible and slides it up from one view height below over 500 ms; fillAfter
     * keeps the end position. A view not yet laid out has height 0 and does not move.
     */
    public void slideUp(View view) {
        view.setVisibility(View.VISIBLE);
        TranslateAnimation animate = new TranslateAnimation(0, 0, view.getHeight(), 0);
        animate.setDuration(500);
        animate.setFillAfter(true);
        view.startAnimation(animate);
    }

    /**
     * Slides down by the view's height over 500 ms and sets GONE after 450 ms, just before the
     * animation ends, so the view disappears at the bottom rather than snapping back.
     */
    public void slideDown(final View view) {
        TranslateAnimation animate = new TranslateAnimation(0, 0, 0, view.getHeight());
        animate.setDuration(500);
        animate.setFillAfter(true);
        view.startAnimation(animate);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        view.setVisibility(View.GONE);
                    }
                });
            }
        }, 450);
    }

    /**
     * Slides down by its own height over 300 ms and keeps that position; the visibility is not
     * changed and the listener callbacks are empty.
     */
    public void slideToggleParent(View view) {
        TranslateAnimation animate = new TranslateAnimation(0, 0, 0, view.getHeight());
        animate.setDuration(300);
        animate.setFillAfter(true);
        animate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        view.startAnimation(animate);
    }

    /**
     * Fills the booking model from the current pickup tag and the saved customer settings, then
     * starts SaveBooking. mFromText must carry an AddressModel tag before this is called.
     * pickModel and dropModel are both read from the same pickup tag.
     */
    public void SaveBooking() {
        AddressModel pickModel = (AddressModel) mFromText.getTag();
        AddressModel dropModel = (AddressModel) mFromText.getTag();
        model.setPaymentType(paymentType);
        // The default time is set only when the model has none. The formatted string is split at
        // spaces, the first part stored as the date and the second as the time, in the model and
        // in mPickupDate/mPickupTime for onDestroy; a format without a space sets nothing.
        if (model != null && model.getPickUpTime() == null) {
            String dateFormat = CommonVariables.getDateFormat(3);
            SimpleDateFormat format = new SimpleDateFormat(dateFormat, Locale.US);
            long now = Calendar.getInstance().getTimeInMillis();
            // default pickup is ten minutes from now
            String dateTime = format.format(new Date(now + 600000));
            if (dateTime != null && dateTime.contains(" ")) {
                String[] parts = dateTime.split(" ");
                if (parts != null && parts.length >= 2) {
                    String date = parts[0];
                    String time = parts[1];
                    model.setPickUpDate(date);
                    model.setPickUpTime(time);
                    mPickupDate = date;
                    mPickupTime = time;
                }
            }
        }
        // Customer name, email, mobile and phone come from the locally saved settings, not from
        // this screen.
        SettingsModel settingModel = new SharedPrefrenceHelper(this).getSettingModel();
        model.setCusomerEmail(settingModel.getEmail());
        model.setCusomerName(settingModel.getName());
        model.setCusomerMobile(settingModel.getMobile());
        model.setCusomerPhone(settingModel.getPhone());
        // Every from-address field comes from the pickup tag, so a null tag throws here.
        model.setFromAddressDoorNO(((AddressModel) mFromText.getTag()).door);
        model.setFromAddressFlightNo(((AddressModel) mFromText.getTag()).flight);
        model.setFromAddress(((AddressModel) mFromText.getTag()).toString(false));
        model.setFromAddressType(((AddressModel) mFromText.getTag()).type);
        model.setFromAddressCommingFrom(((AddressModel) mFromText.getTag()).comingfrom);
        model.setPickupLat("" + ((AddressModel) mFromText.getTag()).address.getLatitude());
        model.setPickupLon("" + ((AddressModel) mFromText.getTag()).address.getLongitude());
        model.setFromAddressCommingFrom(((AddressModel) mFromText.getTag()).comingfrom);
        model.setJournyType(1);
        if (model.getJournyType() == 2 && model.getReturnDate().isEmpty()) {
            Toast.makeText(this, "Please enter return date", Toast.LENGTH_LONG).show();
            return;
        }
        String paymentType = model.getPaymentType();
        // A booking is sent only when a one-way fare is set and a real payment method is chosen;
        // an empty or placeholder payment type shows an alert and sends nothing.
        if (model.getOneWayFare() != null && !model.getOneWayFare().equals("")) {
            if (!paymentType.equals("") && !paymentType.equals("enter payment method") && !paymentType.equals(null)) {
                if (!paymentType.equals("credit card")) {
                    if (model.getSpecialNotes().equals("")) {
                        // With no driver notes, a dialog asks for them; Done sends the booking
                        // whether or not text was typed, storing non-empty text first, and Cancel
                        // sends nothing.
                        final EditText input = new EditText(this);
                        new AlertDialog.Builder(this)
                                .setTitle("Enter Driver Note")
                                .setView(input)
                                .setPositiveButton("Done", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (!input.getText().toString().isEmpty()) {
                                            model.setSpecialNotes(input.getText().toString());
                                            new SaveBooking().execute(model);
                                            dialog.dismiss();
                                        } else {
                                            new SaveBooking().execute(model);
                                            dialog.dismiss();
                                        }
                                    }
                                })
                                .setNegativeButton("Cancel", null)
                                .show();
                    } else {
                        new SaveBooking().execute(model);
                    }
                }
            } else {
                new AlertDialog.Builder(this)
                        .setTitle("Alert!")
                        .setMessage("Please select a valid payment method.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
            }
        } else {
            ViaAddresses[] viaAddresses = new ViaAddresses[mViaListViewAdapter.getCount()];
            Object[] params = {"", pickModel.toString(), dropModel.toString(), pickModel.type, dropModel.type, viaAddresses,
                    model.getPickUpDate() + " " + model.getPickUpTime()};
        }
    }


    /**
     * Fetches a Directions response from the pickup to the first driver in availableDrivers and
     * redraws one marker per driver. The first leg's duration is read as the ETA.
     */
    private class getdrive extends AsyncTask<String[], Void, String> {
        /**
         * Base of the Directions request; doInBackground appends origin, destination and key.
         */
        private final String GOOGLE_BASE_URL = CommonVariables.GOOGLE_MAPS_URL + "directions/json?";
        private static final String GOOGLE_PARAM_ORIGIN = "origin=";
        private static final String GOOGLE_PARAM_DESTINATION = "destination=";
        private static final String GOOGLE_PARAM_WAYPOINTS = "waypoints=";
        private static final String GOOGLE_PARAM_APIKEY = "key=";
        private GoogleMap mMapDirections;
        private Context mContext;

        private ArrayList<LatLng> mDrivepoint;
        private boolean isTracking = false;
        private static final String HASHKEY_VALUE = "YOUR_HASH_KEY";

        private static final String KEY_DEFAULT_CLIENT_ID = "defaultclientId";
        private static final String KEY_VIA_POINTS = "viaPoints";
        private static final String KEY_TO_TYPE = "toType";
        private static final String KEY_FROM_TYPE = "fromType";
        private static final String KEY_VEHICLE_NAME = "vehicleName";
        private static final String KEY_Lat = "latitude";
        private static final String KEY_Long = "longitude";

        private static final String KEY_HASHKEY = "hashKey";

        private String METHOD_NAME = "GetAvailableDrivers";
        private ProgressDialog mDialog;


        /**
         * Keeps the map to draw markers on; isTracking is only stored.
         */
        public getdrive(Context context, GoogleMap map, boolean isTracking) {
            mContext = context;
            this.mMapDirections = map;
            this.isTracking = isTracking;

        }

        @Override
        protected String doInBackground(String[]... params) {

            StringBuilder urlString = new StringBuilder();
            urlString.append(GOOGLE_BASE_URL);
            // With no drivers listed, no request is made and null is returned.
            if (availableDrivers != null && availableDrivers.size() >= 1) {
                String orgig;
                String dest;

                // Replaces spaces in the shared pickup field itself, so "10 High St" becomes
                // "10+High+St" for this and every later reader.
                if (pickup != null)
                    pickup = pickup.replace(" ", "+");
                orgig = pickup;
                // Destination is the first driver in availableDrivers, the one drivelocation flags
                // as nearest.
                dest=availableDrivers.get(0).getLatitude()+","+availableDrivers.get(0).getLongitude();

                urlString.append(GOOGLE_PARAM_ORIGIN + orgig);
                urlString.append("&" + GOOGLE_PARAM_DESTINATION + dest);
                final String APIKEY = CommonVariables.GOOGLE_API_KEY;
                urlString.append("&" + GOOGLE_PARAM_APIKEY + APIKEY);


                HttpsURLConnection conn = null;
                try {

                    // Reads the whole body line by line, joined with newlines; an IOException is
                    // printed and gives null, and the connection is closed either way.
                    conn = (HttpsURLConnection) new URL(urlString.toString()).openConnection();
                    InputStream in = conn.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(in));

                    StringBuffer sb = new StringBuffer();
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                        sb.append("\n");
                    }


                    return sb.toString();

                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (conn != null) conn.disconnect();
                }
            }
            return null;
        }

        @Override
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (result != null&&!result.isEmpty()) {
                try {

                    JSONObject jObject = new JSONObject(result);
                    if (jObject.getString("status").equals("OK")) {
                        if (result != null) {
                            try {
                                JSONObject jobj = new JSONObject(result);
                                JSONArray legs;
                                JSONArray jRoutes = jobj.optJSONArray("routes");

                                if (jRoutes != null) {
                                    JSONObject jLeg = jRoutes.getJSONObject(0);


                                    if (jLeg != null) {


                                        legs = jLeg.optJSONArray("legs");
                                        if (legs != null) {

                                            // path is cleared first, so path.get(0) below is the
                                            // first leg of this response only.
                                            path.clear();
                                            for (int q = 0; q < legs.length(); q++) {
                                                JSONObject jObj = legs.getJSONObject(q);
                                                JSONObject jdistance = jObj.getJSONObject("distance");
                                                JSONObject jduration = jObj.getJSONObject("duration");

                                                Timeset leg = new Timeset();
                                                leg.setDistances(jdistance.getString("text"));
                                                leg.setDuration(jduration.getString("text"));
                                                path.add(leg);

                                                Log.v("TAG URL Data ", String.valueOf(path));


                                            }
                                        }
                                    }
                                }


                            }catch(JSONException e){
                                Log.d("error :",e.getMessage());
                            }

                        }

                        MarkerOptions options = new MarkerOptions();
                        // Old markers are removed from the map before new ones are added, so
                        // markers never hold duplicates.
                        if(markers.size()>0){
                            for(int i=0;i<markers.size();i++){
                                markers.get(i).remove();
                            }
                            markers.clear();
                        }
                        for(int i=0;i<availableDrivers.size();i++){
                            MarkerOptions oprtion=new MarkerOptions().position(new LatLng(availableDrivers.get(i).getLatitude(),availableDrivers.get(i).getLongitude()));
                            // The nearest driver also hides the progress dots and takes its ETA
                            // from the first leg parsed above.
                            if(availableDrivers.get(i).getNearest().equals("1")){

                                progressView.setVisibility(View.GONE);

                                Timeset firstLeg = path.get(0);
                                nearestDriverEta=firstLeg.getDuration();
                                    eta_lyt.setVisibility(View.VISIBLE);

                                oprtion.icon(BitmapDescriptorFactory.fromResource(R.drawable.avcar));
                            }else{
                                oprtion.icon(BitmapDescriptorFactory.fromResource(R.drawable.avcar));
                            }
                            Marker marker=mMapDirections.addMarker(oprtion);
                            markers.add(marker);
                        }

                        Log.v("TAG URL Data ", String.valueOf(driverslist2));

                                    // The same JSON is parsed again into route points for the
                                    // first route.
                                    DirectionsJSONParser parser = new DirectionsJSONParser();
                        List<List<HashMap<String, String>>> routes = parser.parse(jObject);

                        parser.parseEstimate(jObject);
                        try {
                            PolylineOptions lineOptions = new PolylineOptions();
                            LatLngBounds.Builder builder = LatLngBounds.builder();


                            for (int i = 0; i < routes.get(0).size(); i++) {
                                try {
                                    double lat = Double.parseDouble(routes.get(0).get(i).get("lat"));
                                    double lng = Double.parseDouble(routes.get(0).get(i).get("lng"));
                                    LatLng position = new LatLng(lat, lng);
                                    lineOptions.add(position);
                                    builder.include(position);
                                } catch (OutOfMemoryError ex) {
                                    ex.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }


                    double pickuplat=Double.parseDouble(routes.get(0).get(0).get("lat"));
                    double pickuplng=Double.parseDouble(routes.get(0).get(0).get("lng"));
                    options.position(new LatLng(pickuplat, pickuplng));


                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }


            }

        } catch(JSONException e1){
            e1.printStackTrace();
        }
        } else {
            // With no body and an empty driver list, all driver markers are removed and the
            // progress dots hidden; with drivers but no body the old markers stay.
            if(availableDrivers.size()==0){
                if(markers.size()>0){
                    for(int i=0;i<markers.size();i++){
                        markers.get(i).remove();
                    }
                    markers.clear();
                }
                progressView.setVisibility(View.GONE);

            }

        }

        }
    }

    /**
     * Requests drivers near the pickup for the selected vehicle over SOAP, turns the JSON reply
     * into availableDrivers, then starts getdrive for directions and markers.
     */
    private class drivelocation extends AsyncTask<String[], Void, String> {
        private String METHOD_NAME = "GetAvailableDriversByVehicle";
        private ArrayList<LatLng> mDrivepoint;
        JSONArray driversJson;
        JSONObject driverJson;

        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                if (isChooseFromList) {

                    float zoomLevel;
                    if (HomeSelection.this.getResources() != null) {

                        marker_center_pin.setVisibility(View.VISIBLE);
                        progressView.setVisibility(View.VISIBLE);
                    }
                    // Zoom never drops below 14: a camera at zoom 12 goes to 14, one at 17 stays
                    // at 17.
                    zoomLevel = (mMap.getCameraPosition().zoom > 14) ? mMap.getCameraPosition().zoom : 14;
                    if (getLocationMode() != Settings.Secure.LOCATION_MODE_SENSORS_ONLY) {
                        CameraPosition newCamPos = new CameraPosition.Builder()
                                .target(new LatLng(latpick, longpick)) //Center Camera
                                .tilt(45)
                                .zoom(zoomLevel)
                                .bearing(0)
                                .build();
                        CameraUpdate camUpdate = CameraUpdateFactory.newCameraPosition(newCamPos);
                        if(camUpdate!=null&&mMap!=null)
                        mMap.animateCamera(camUpdate);
                    }

                }
            } catch (Exception ex) {
            }
        }

        protected String doInBackground(String[]... params) {
            Log.v("TAG URL Data ", String.valueOf(availableDrivers));
            // The list is cleared before the request, so a failed request leaves no drivers.
            availableDrivers.clear();
            Log.v("TAG URL Data ", String.valueOf(availableDrivers));
            // Sends the client id, pickup coordinates as strings, the static selectedCar and a
            // uniqueValue built from the client id and a fixed string.
            SoapHelper.Builder builder = new SoapHelper.Builder(2);
            builder.setMethodName(METHOD_NAME, true)
                    .addProperty("defaultClientId", CommonVariables.clientid, PropertyInfo.LONG_CLASS)
                    .addProperty("latitude", latdriver, PropertyInfo.STRING_CLASS)
                    .addProperty("longitude", longdriver, PropertyInfo.STRING_CLASS)
                    .addProperty("vehicleName", selectedCar, PropertyInfo.STRING_CLASS)
                    .addProperty("uniqueValue", CommonVariables.clientid + "YOUR_HASH_KEY", PropertyInfo.STRING_CLASS);

            try {
                // Any failure gives null, which onPostExecute handles by moving the camera
                // instead.
                return builder.getResponse();
            } catch (Exception e) {
                Log.v("String retun Null", e.toString());
                e.printStackTrace();
                return null;
            }
        }

        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Log.v("TAG URL Data ", String.valueOf(availableDrivers));
            if (s != null&&!s.isEmpty()){
             try{
                 // Expects a JSON array of objects with DriverNo, Latitude and Longitude; a
                 // missing key throws and ends the loop, leaving the drivers added so far in the
                 // list.
                 driversJson = new JSONArray(s);
                 float[] distence =new float [driversJson.length()];
                 for (int i = 0; i < driversJson.length(); i++) {
                     driverJson = driversJson.getJSONObject(i);
                     AllDriver model = new AllDriver();
                     model.setDriveNo(driverJson.getString("DriverNo"));
                     model.setLatitude(driverJson.getDouble("Latitude"));
                     model.setLongitude(driverJson.getDouble("Longitude"));
                     distence[i]= distance(driverJson.getDouble("Latitude"),driverJson.getDouble("Longitude"),latpick,longpick);
                     // the first driver returned is treated as the nearest
                     if(i==0){
                         model.setNearest("1");
                     }else{
                         model.setNearest("0");
                     }
                     availableDrivers.add(model);
                 }

                 Log.v("TAG URL Data ", String.valueOf(availableDrivers));
                 // The pin is shown before the directions task starts, and that task hides the
                 // progress dots.
                 toggleCenterMarker(true);
                 new getdrive(HomeSelection.this, mMap, false).execute();
             }catch (Exception e) {
              Log.v("String retun Null", e.toString());
              e.printStackTrace();
                 progressView.setVisibility(View.GONE);
          }

            }else{

                               // No reply: move to driverlat/driverlog at zoom 15 unless in
                               // sensors-only mode; a number that does not parse is ignored.
                               try {
                    if (HomeSelection.this.getLocationMode() != Settings.Secure.LOCATION_MODE_SENSORS_ONLY) {
                        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(driverlat), Double.parseDouble(driverlog)), 15);
                        mMap.animateCamera(cameraUpdate);


                    }
                } catch (Exception ex) {
                }

            }}

        /**
         * Stores the size and each item under derived keys: "ids" with two items writes "ids_size"
         * = 2, "ids_0" and "ids_1". commit writes synchronously and returns whether it succeeded.
         */
        public boolean saveArray(String[] array, String arrayName, Context mContext) {
            SharedPreferences prefs = mContext.getSharedPreferences("preferencename", 100);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(arrayName + "_size", array.length);
            for (int i = 0; i < array.length; i++)
                editor.putString(arrayName + "_" + i, array[i]);
            return editor.commit();
        }
    }

    /**
     * True when there is an active network in the connected state; it does not test whether a
     * server can be reached.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Lets the user rename the pickup title while keeping its coordinates and extra fields.
     */
    public void showPickupDialogue() {

        new SweetAlertDialog(HomeSelection.this, SweetAlertDialog.INPUT_TYPE)
                .setTitleText("Edit Address")
                .setContentText("You want to delete your work location!")
                .setConfirmText("Done")
                .setInput(mFromText.getText().toString())
                .showCancelButton(false)
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();

                    }

                    @Override
                    public void onClick(SweetAlertDialog sDialog, String etxtString) {
                        sDialog.dismissWithAnimation();
                        // Empty input, or no pickup found yet to take the coordinates from,
                        // leaves the pickup as it was.
                        if (!etxtString.isEmpty() && mFromText.getTag() != null) {

                            AddressModel model = (AddressModel) mFromText.getTag();


                            try {
                                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                    View currentFocus = getCurrentFocus();
                                    // With nothing focused a new View supplies the window token,
                                    // so the call has a view to read from.
                                    imm.hideSoftInputFromWindow((currentFocus == null ? new View(HomeSelection.this) : currentFocus).getWindowToken(), 0);

                            } catch (Exception e) {
                            }
                            // Builds a replacement address: typed "Gate B" with subtitle " Town"
                            // gives the line "Gate B, Town", with the old latitude and longitude.
                            Address temp = new Address(Locale.getDefault());
                            String address = mFromSubText.getText().toString();
                            temp.setAddressLine(0, etxtString + "," + address);
                            temp.setLatitude(model.address.getLatitude());
                            temp.setLongitude(model.address.getLongitude());
                            // Door, flight, type and comingfrom are carried over, so SaveBooking
                            // sees the same extra details after an edit.
                            AddressModel amodel = new AddressModel(temp, model.door, model.flight, model.type);
                            amodel.comingfrom = model.comingfrom;
                            mFromText.setText(etxtString);
                            mFromText.setTag(amodel);


                        }
                    }
                })
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.cancel();

                    }

                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog, String s) {

                    }
                })
                .show();


    }

    /**
     * Static vehicle name sent by drivelocation; set through setCarName.
     */
    private static String selectedCar = "";
    /**
     * Static index of the highlighted car, shared by every Cars_Adapter and reset to 0 after a
     * successful booking.
     */
    public static int selectedPos = 0;
    /**
     * Copied into the booking model at the start of SaveBooking().
     */
    String paymentType = "cash";
    /**
     * Set only by SaveBooking's default time; onDestroy writes "date/time" when it is non-empty.
     */
    private String mPickupDate = "";
    private String mPickupTime = "";
    public void getDrivers() {

    }
    /**
     * Filled by drivelocation, read by getdrive to build the request and the markers.
     */
    List<AllDriver> availableDrivers = new ArrayList<>();

    /**
     * Directions legs of the latest getdrive response, in leg order.
     */
    List<Timeset> path = new ArrayList<>();

    /**
     * Pairs the model that was sent with the server's raw reply, so onPostExecute can retry with
     * the same model or store it.
     */
    public static class BookingResultModel {
        private BookingDetailsModel model;
        private String result;

    }

    /**
     * Sends a booking over SOAP behind a progress dialog; on success stores it locally and shows
     * the booking list, and on a "failed>>" reply offers to pick a new time and resend.
     */
    public class SaveBooking extends AsyncTask<BookingDetailsModel, Void, BookingResultModel> {


        private ProgressDialog mDialog;

        private static final String METHOD_NAME = "ConfirmedBooking";

        private static final String HASHKEY_VALUE = "YOUR_HASH_KEY";


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            try {
                // The dialog cannot be cancelled, so the user waits for onPostExecute to dismiss
                // it.
                mDialog = new ProgressDialog(HomeSelection.this);
                mDialog.setTitle("Saving Booking");
                mDialog.setMessage("Please Wait");
                mDialog.setCancelable(false);
                mDialog.show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        @Override
        protected void onPostExecute(final BookingResultModel s) {
            super.onPostExecute(s);
            try {
                if (s != null && s.result != null && !s.result.isEmpty()) {
                    // Replies starting with "failed>>" in any case are rejections: "Failed>>Time
                    // not available" shows "Time not available".
                    if (s.result.toLowerCase().startsWith("failed>>")) {
                        if (mDialog != null) {
                            mDialog.dismiss();
                        }
                        String strings[] = s.result.split(">>");
                        new AlertDialog.Builder(HomeSelection.this)
                                .setMessage(strings[1])

                                .setTitle("Warning!").setCancelable(false)

                                .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        dialog.dismiss();


                                    }
                                }).setNegativeButton("Pick Date & Time", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();

                                // Picking a new date and time resends the same model with a new
                                // SaveBooking, since an AsyncTask instance runs only once.
                                new PickupDateTime().setOnSetResultListener(new OnSetResult() {

                                    @Override
                                    public void setResult(Intent data) {
                                        String date = data.getStringExtra("date");
                                        String time = data.getStringExtra("time");
                                         s.model.setPickUpDate(date);
                                        s.model.setPickUpTime(time);

                                        new SaveBooking().execute(s.model);

                                    }
                                });


                            }
                        }).show();

                    } else {


                        // Any other non-empty reply is treated as the booking reference and saved
                        // with status "Waiting".
                        DatabaseOperations databaseOperations = new DatabaseOperations(new DatabaseHelper(HomeSelection.this));

                        // Both comparisons are between different literals, so the condition holds
                        // and this first call, which also passes passenger and luggage counts, is
                        // the one that runs.
                        if (!"clientalpha".equals("clientbeta")

                                && !"clientalpha".equals("clientgamma")) {
                            databaseOperations.insertBooking(s.result,
                                    s.model.getPickUpDate(),
                                    s.model.getPickUpTime(),
                                    s.model.getReturnDate(),
                                    s.model.getReturnTime(),
                                    s.model.getJournyType() + "",
                                    s.model.getFromAddressDoorNO(),
                                    s.model.gettoAddressDoorNO(),
                                    s.model.getFromAddressFlightNo(),
                                    s.model.getFromAddressCommingFrom(),
                                    s.model.getFromAddress(),
                                    s.model.gettoAddress(),
                                    s.model.getCusomerName(),
                                    s.model.getCusomerMobile(),
                                    s.model.getCusomerPhone(),
                                    s.model.getCar(),
                                    s.model.getPaymentType(),
                                    "Waiting",
                                    s.model.getOneWayFare(),
                                    s.model.getReturnFare(),
                                    s.model.getFromAddressType(),
                                    s.model.gettoAddressType(),
                                    s.model.getDropLat(),
                                    s.model.getDropLon(),
                                    s.model.getPickupLat(),
                                    s.model.getPickupLon(),
                                    s.model.getViaPoints(),
                                    s.model.getTransactionId(),
                                    s.model.getPassengers(),
                                    s.model.getluggages(),
                                    s.model.getHandluggages()

                            );
                        } else {
                            databaseOperations.insertBooking(s.result,
                                    s.model.getPickUpDate(),
                                    s.model.getPickUpTime(),
                                    s.model.getReturnDate(),
                                    s.model.getReturnTime(),
                                    s.model.getJournyType() + "",
                                    s.model.getFromAddressDoorNO(),
                                    s.model.gettoAddressDoorNO(),
                                    s.model.getFromAddressFlightNo(),
                                    s.model.getFromAddressCommingFrom(),
                                    s.model.getFromAddress(),
                                    s.model.gettoAddress(),
                                    s.model.getCusomerName(),
                                    s.model.getCusomerMobile(),
                                    s.model.getCusomerPhone(),
                                    s.model.getCar(),
                                    s.model.getPaymentType(),
                                    "Waiting",
                                    s.model.getOneWayFare(),
                                    s.model.getReturnFare(),
                                    s.model.getFromAddressType(),
                                    s.model.gettoAddressType(),
                                    s.model.getDropLat(),
                                    s.model.getDropLon(),
                                    s.model.getPickupLat(),
                                    s.model.getPickupLon(),
                                    s.model.getViaPoints(),
                                    s.model.getTransactionId(),
                                    "");
                        }

                        // After saving: dismiss the dialog, reset the car selection, show the
                        // booking list and pop two entries from the platform fragment back stack.
                        if (mDialog != null) {
                            mDialog.dismiss();
                        }
                        selectedPos = 0;
                        CommonVariables.AppMainActivity.ShowBookingList();
                        getFragmentManager().popBackStack();
                        getFragmentManager().popBackStack();

                    }
                } else {
                    // A null or empty reply, including one left empty by a network or parse error,
                    // only shows a toast.
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                    Toast.makeText(HomeSelection.this, "Unable to connect to server, Please check back again later", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {

                if (mDialog != null) {
                    mDialog.dismiss();
                }
                ex.printStackTrace();
            }
        }

        @Override
        protected BookingResultModel doInBackground(BookingDetailsModel... params) {


            if (params != null && params.length > 0) {
                SettingsModel settingModel = new SharedPrefrenceHelper(HomeSelection.this).getSettingModel();
                BookingDetailsModel model = params[0];
                BookingResultModel resultModel = new BookingResultModel();
                resultModel.model = model;


                try {

                    // journeyType is always "1", returnFareRate "0.0" and transactionId empty;
                    // accountId is the saved account web id only when the payment type is exactly
                    // "Account", otherwise 0.
                    String result = new SoapHelper.Builder(2)
                            .setMethodName(METHOD_NAME, true)
                            .addProperty("defaultClientId", CommonVariables.localid, PropertyInfo.INTEGER_CLASS)
                            .addProperty("pickupDate", model.getPickUpDate(), PropertyInfo.STRING_CLASS)
                            .addProperty("pickupTime", model.getPickUpTime(), PropertyInfo.STRING_CLASS)
                            .addProperty("returnDate", model.getReturnDate(), PropertyInfo.STRING_CLASS)
                            .addProperty("returnTime", model.getReturnTime(), PropertyInfo.STRING_CLASS)
                            .addProperty("fromAddress", model.getFromAddress(), PropertyInfo.STRING_CLASS)
                            .addProperty("toAddress", model.gettoAddress(), PropertyInfo.STRING_CLASS)
                            .addProperty("customerName", model.getCusomerName(), PropertyInfo.STRING_CLASS)
                            .addProperty("customerPhoneNo", model.getCusomerPhone(), PropertyInfo.STRING_CLASS)
                            .addProperty("customerMobileNo", model.getCusomerMobile(), PropertyInfo.STRING_CLASS)
                            .addProperty("customerEmail", model.getCusomerEmail(), PropertyInfo.STRING_CLASS)
                            .addProperty("vehicleName", model.getCar(), PropertyInfo.STRING_CLASS)
                            .addProperty("PaymentType", model.getPaymentType(), PropertyInfo.STRING_CLASS)
                            .addProperty("specialInstruction", model.getSpecialNotes(), PropertyInfo.STRING_CLASS)
                            .addProperty("journeyType", "1", PropertyInfo.INTEGER_CLASS)
                            .addProperty("fareRate", model.getOneWayFare(), PropertyInfo.STRING_CLASS)
                            .addProperty("returnFareRate", "0.0", PropertyInfo.STRING_CLASS)
                            .addProperty("fromDoorNo", model.getFromAddressDoorNO(), PropertyInfo.STRING_CLASS)
                            .addProperty("fromComing", model.getFromAddressCommingFrom(), PropertyInfo.STRING_CLASS)
                            .addProperty("toDoorNo", model.gettoAddressDoorNO(), PropertyInfo.STRING_CLASS)
                            .addProperty("viaAddress", model.getViaAddString(), PropertyInfo.STRING_CLASS)
                            .addProperty("accountType", model.getPaymentType(), PropertyInfo.STRING_CLASS)
                            .addProperty("accountId", model.getPaymentType().equals("Account") ? settingModel.getAccountWebID() : 0, PropertyInfo.INTEGER_CLASS)
                            .addProperty("fromLocType", model.getFromAddressType(), PropertyInfo.STRING_CLASS)
                            .addProperty("toLocType", model.gettoAddressType(), PropertyInfo.STRING_CLASS)

                            .addProperty("transactionId", "", PropertyInfo.STRING_CLASS)
                            .addProperty("hashKey", HASHKEY_VALUE, PropertyInfo.STRING_CLASS)

                            .getResponse();


                    resultModel.result = result;
                } catch (IOException e) {
                    // IO and XML errors leave result null while the model is still returned.
                    e.printStackTrace();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                }

                return resultModel;
            }


            return null;
        }
    }


    /**
     * Pickup coordinates as numbers; 0 until GPS, geocoding or Picklocation sets them.
     */
    double latpick = 0;
    double longpick = 0;
    /**
     * Fixed fallback coordinates as strings, replaced by the first geocoded pickup; drivelocation
     * moves the camera here when it gets no reply.
     */
    String driverlat = "51.58844317474181";
    String driverlog = "0.4445352405309677";

    /**
     * Reverse geocodes the camera centre and makes it the pickup; posted by setCurrentLocation and
     * by onCameraIdle.
     */
    private Runnable mCameraMoveCallback = new Runnable() {
        @Override
        public void run() {

            try {

                // Skipped while the pickup was chosen rather than dragged, or while
                // isrouteComplete is true.
                if (!isChooseFromList && !isrouteComplete) {
                    isSearching = true;
                    mFromText.setText("Loading....");

                    mFromSubText.setText("Getting Location...");

                    if (Geocoder.isPresent() && isNetworkAvailable()) {
                        // The target is read on the main thread before the async lookup, so later
                        // camera moves do not change which point is geocoded.
                        final CameraPosition userPos = mMap.getCameraPosition();
                        new GeocoderHelperClass(HomeSelection.this).setResultInterface(new GeocoderHelperClass.SetResult() {
                            @Override
                            public void onGetResult(List<Address> addresses) {
                                String address = ViaListViewAdapter.getAddressAsString(addresses.get(0));
                                // Cleared as soon as any result arrives, including one with an
                                // empty address.
                                isSearching = false;
                                if (address != null && !address.isEmpty()) {
                                    pickup = address;
                                    mCurrentLocation = new AddressModel(addresses.get(0), "Address");
                                    mFromText.setTag(mCurrentLocation);


                                    if (address == null || address.equals("null") || address.equals("")) {
                                        mFromText.setVisibility(View.GONE);

                                        mFromSubText.setText("Unable to find address. Please try again");
                                        if (mFromSubText.getVisibility() == View.GONE) {
                                            mFromSubText.setVisibility(View.VISIBLE);
                                        }
                                    } else {//valid address

                                        latpick = mCurrentLocation.address.getLatitude();
                                        longpick = mCurrentLocation.address.getLongitude();

                                        driverlat = String.valueOf(latpick);
                                        driverlog = String.valueOf(longpick);
                                        latdriver = String.valueOf(latpick);
                                        longdriver = String.valueOf(longpick);
                                        pickup = address;
                                        if (driveLoc != null) driveLoc.cancel(true);

                                        if (mFromText.getVisibility() == View.GONE) {
                                            mFromText.setVisibility(View.VISIBLE);
                                        }
                                        if (address.contains(",")) {
                                            String address_split[] = address.split(",", 2);
                                            mFromText.setText(address_split[0]);
                                            if (address_split.length > 1 && address_split[1] != null && !address_split[1].equals("")) {
                                                mFromSubText.setText(address_split[1]);
                                                if (mFromSubText.getVisibility() == View.GONE) {
                                                    mFromSubText.setVisibility(View.VISIBLE);
                                                }
                                            } else {
                                                mFromSubText.setVisibility(View.GONE);
                                            }
                                        } else {

                                            mFromText.setText(address);
                                            mFromSubText.setVisibility(View.GONE);

                                        }


                                    }
                                }
                            }
                        }).execute(userPos.target.latitude, userPos.target.longitude);
                    } else {

                        // Without a Geocoder or a network the pickup is cleared and only an error
                        // line is shown.
                        mFromText.setVisibility(View.GONE);

                        mFromSubText.setText("Cannot find address. Please check internet connection.");
                        mCurrentLocation = null;

                    }

                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Gate checked by mCameraMoveCallback; starts false.
     */
    boolean isrouteComplete = false;

    /**
     * Booking model shared by the notes dialog and SaveBooking; created with the activity, so it
     * is never null.
     */
    BookingDetailsModel model = new BookingDetailsModel();

    /**
     * Horizontal list of vehicle names with icons; a click selects the car for driver lookups and
     * rebinds the list so only the selected row is highlighted.
     */
    class Cars_Adapter extends RecyclerView.Adapter<Cars_Adapter.VIEWHOLDER> {


        Context context;
        /**
         * Unselected and selected icons in the same order; index 2 is used for MPV-like names and
         * the last index for any name matched by no rule.
         */
        int[] cars = {R.drawable.bc_saloon_un,
                R.drawable.bc_estate_un, R.drawable.bc_mpv_un, R.drawable.bc_executive_un};

        int[] selectedcars = {R.drawable.bc_saloon_s,
                R.drawable.bc_estate_s, R.drawable.bc_mpv_s, R.drawable.bc_executive_s
        };
        String[] carNames;

        /**
         * Needs at least one name, since the first becomes CurrSelectedCar at once.
         */
        public Cars_Adapter(Context mContext, String[] carNames) {
            this.context = mContext;
            this.carNames = carNames;
            CurrSelectedCar=carNames[0];


        }

        @Override
        public VIEWHOLDER onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cars_item, parent, false);
            return new VIEWHOLDER(v);
        }

        @Override
        public void onBindViewHolder(final VIEWHOLDER holder, final int position) {
            String carnameString = carNames[position];
            // " CAR" is removed for display: "SALOON CAR" shows "SALOON", which then matches
            // "saloon" ignoring case; the tests below all use this displayed text.
            if (carnameString.contains("CAR")) {
                holder.cartxt.setText(carnameString.replace(" CAR", ""));
            } else {
                holder.cartxt.setText(carnameString);
            }


            // Rules are tried in order and the first match wins: "wheelchair" before digits, so
            // "Mini Bus" gets the van icon before the "bus" rule and "8 Seater" the van, while "5
            // Seater" gets the MPV-style icon.
            if (position == selectedPos) {
                if (holder.cartxt.getText().toString().equalsIgnoreCase("saloon")) {
                    holder.carimg.setImageDrawable(context.getResources().getDrawable(selectedcars[0]));
                    YoYo.with(Techniques.BounceIn)
                            .duration(400)
                            .repeat(0)
                            .playOn(holder.carimg);
                } else if (holder.cartxt.getText().toString().toLowerCase().equalsIgnoreCase("estate")) {
                    holder.carimg.setImageDrawable(context.getResources().getDrawable(selectedcars[1]));
                    YoYo.with(Techniques.BounceIn)
                            .duration(400)
                            .repeat(0)
                            .playOn(holder.carimg);
                } else if (holder.cartxt.getText().toString().toLowerCase().contains("wheelchair")) {
                    holder.carimg.setImageDrawable(context.getResources().getDrawable(R.drawable.bc_wheelchair_s));
                    YoYo.with(Techniques.BounceIn)
                            .duration(400)
                            .repeat(0)
                            .playOn(holder.carimg);
                } else if (holder.cartxt.getText().toString().contains("9") ||
                        holder.cartxt.getText().toString().contains("8") || holder.cartxt.getText().toString().toLowerCase().contains("mini bus") || holder.cartxt.getText().toString().equalsIgnoreCase("7 Seater")) {
                    holder.carimg.setImageDrawable(context.getResources().getDrawable(R.drawable.bc_van_s));
                    YoYo.with(Techniques.BounceIn)
                            .duration(400)
                            .repeat(0)
                            .playOn(holder.carimg);

                } else if (holder.cartxt.getText().toString().toLowerCase().contains("coach") || holder.cartxt.getText().toString().toLowerCase().contains("bus")) {
                    holder.carimg.setImageDrawable(context.getResources().getDrawable(R.drawable.bc_coach_s));
                    YoYo.with(Techniques.BounceIn)
                            .duration(400)
                            .repeat(0)
                            .playOn(holder.carimg);

                } else if (holder.cartxt.getText().toString().toLowerCase().contains("black cab") || holder.cartxt.getText().toString().contains("MPV") || holder.cartxt.getText().toString().equalsIgnoreCase("6 Seater") || holder.cartxt.getText().toString().contains("5")) {
                    holder.carimg.setImageDrawable(context.getResources().getDrawable(selectedcars[2]));
                    YoYo.with(Techniques.BounceIn)
                            .duration(400)
                            .repeat(0)
                            .playOn(holder.carimg);
                } else {
                    YoYo.with(Techniques.BounceIn)
                            .duration(400)
                            .repeat(0)
                            .playOn(holder.carimg);
                    holder.carimg.setImageDrawable(context.getResources().getDrawable(selectedcars[selectedcars.length - 1]));
                }
                // The selected row also gets the underline colour, and the others the plain
                // vehicle colour.
                holder.cartxt.setTextColor(context.getResources().getColor(R.color.car_underline));
            } else {
                // Same order of rules as above, with the unselected icons and no animation.
                if (holder.cartxt.getText().toString().equalsIgnoreCase("saloon")) {
                    holder.carimg.setImageDrawable(context.getResources().getDrawable(cars[0]));
                } else if (holder.cartxt.getText().toString().toLowerCase().equalsIgnoreCase("estate")) {
                    holder.carimg.setImageDrawable(context.getResources().getDrawable(cars[1]));
                } else if (holder.cartxt.getText().toString().toLowerCase().contains("wheelchair")) {
                    holder.carimg.setImageDrawable(context.getResources().getDrawable(R.drawable.bc_wheelchair_un));
                } else if (holder.cartxt.getText().toString().contains("9") ||
                        holder.cartxt.getText().toString().contains("8") || holder.cartxt.getText().toString().equalsIgnoreCase("7 Seater") || holder.cartxt.getText().toString().toLowerCase().contains("mini bus")) {
                    holder.carimg.setImageDrawable(context.getResources().getDrawable(R.drawable.bc_van_un));
                } else if (holder.cartxt.getText().toString().toLowerCase().contains("coach") || holder.cartxt.getText().toString().toLowerCase().contains("bus")) {
                    holder.carimg.setImageDrawable(context.getResources().getDrawable(R.drawable.bc_coach_un));

                } else if (holder.cartxt.getText().toString().equalsIgnoreCase("7 Seater") || holder.cartxt.getText().toString().toLowerCase().contains("black cab") || holder.cartxt.getText().toString().contains("MPV") || holder.cartxt.getText().toString().equalsIgnoreCase("6 Seater") || holder.cartxt.getText().toString().contains("5")) {
                    holder.carimg.setImageDrawable(context.getResources().getDrawable(cars[2]));
                } else {
                    holder.carimg.setImageDrawable(context.getResources().getDrawable(cars[cars.length - 1]));
                }
                holder.cartxt.setTextColor(context.getResources().getColor(R.color.vehicle_txt));
            }

            // A click stores the position and name statically, rebinds every row, and cancels any
            // driver lookup for the previous car.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
                @Override
                public void onClick(View v) {
                    selectedPos = position;
                    setCarName(carNames[position]);
                    CurrSelectedCar=carNames[position];

                    notifyDataSetChanged();
                    if (driveLoc != null) driveLoc.cancel(true);
                    // Progress dots and pin are shown only when no reverse geocode is running and
                    // the screen is in work mode.
                    if (!isSearching && imgGetQuote.getVisibility() == View.GONE) {
                        progressView.setVisibility(View.VISIBLE);
                        marker_center_pin.setVisibility(View.VISIBLE);
                    }


                }
            });
        }

        @Override
        public int getItemCount() {
            return carNames.length;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }


        /**
         * Holds the row's views, found once when the row is inflated.
         */
        public class VIEWHOLDER extends RecyclerView.ViewHolder {
            View container;
            ImageView carimg;
            TextView cartxt;
            View frw_line;

            public VIEWHOLDER(View parent) {
                super(parent);
                container = parent;
                carimg = (ImageView) parent.findViewById(R.id.carimage);
                cartxt = (TextView) parent.findViewById(R.id.carname);
                frw_line = parent.findViewById(R.id.frw_line);
            }
        }
    }
}
