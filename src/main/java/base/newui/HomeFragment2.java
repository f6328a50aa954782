/*
 * Runs the booking map screen, where the user sets a pickup, a dropoff and via points. Each point
 * comes either from an address list or from panning the map, whose centre is reverse-geocoded
 * after each drag. Every address change calls onAddressChangeListener, which redraws the route
 * through GetGoogleDirections and, once the mileage text comes back, asks the dispatch SOAP
 * service for a fare through GetQuote. SaveBooking then fills bookingDetailsModel from the address
 * tags and stored settings, and either starts a PayPal sale, whose outcome returns in
 * onActivityResult, or posts the booking through the SaveBooking task and stores it locally. The
 * chosen AddressModel objects live as view tags on mFromText and mToText, and the static flags
 * isChooseFromList and isrouteComplete decide whether camera movement may still rewrite the
 * dropoff labels; onDestroy copies the journey into the activity's intent so that onCreateView can
 * restore it.
 */
package base.newui;

import android.app.Activity;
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
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import base.CommonVariables;
import base.OnSetResult;
import base.adapters.ViaListViewAdapter;
import base.databaseoperations.DatabaseHelper;
import base.databaseoperations.DatabaseOperations;
import base.mainactivities.InfoActivity;
import base.mainactivities.MainActivityNew;
import base.miscactivities.AllVehicleFares;
import base.miscactivities.BookingInformation;
import base.miscactivities.DoorNo;
import base.miscactivities.NewBookingDetails;
import base.miscactivities.PickupDateTime;
import base.miscutilities.AddressModel;
import base.miscutilities.AnyVehicleFareModel;
import base.miscutilities.BookingDetailsModel;
import base.miscutilities.GetGoogleDirections;
import base.miscutilities.SettingsModel;
import base.miscutilities.SharedPrefrenceHelper;
import base.miscutilities.VehicleModel;

import cn.pedant.SweetAlert.SweetAlertDialog;
import cn.pedant.SweetAlert.ViaAddresses;

import com.eurosofttech.kingscars.R;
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
import com.google.gson.Gson;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.support.google.GeocoderHelperClass;
import com.support.parser.DirectionsJSONParser;
import com.support.parser.SoapHelper;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Acts as its own map, camera, marker, click and address-result listener. setResult(Intent) is the
 * entry point for addresses picked in NewBookingDetails, and onBackStackChanged only hides the
 * keyboard.
 */
public class HomeFragment2 extends Fragment implements
        OnMapReadyCallback,
        GoogleMap.OnCameraMoveStartedListener,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnCameraChangeListener,
        View.OnClickListener, OnSetResult, FragmentManager.OnBackStackChangedListener {

    /**
     * Null until onMapReady runs. onAddressChangeListener wraps its use in a try, so an earlier
     * call is only logged.
     */
    private GoogleMap mMap;
    public static double lats,lons;
    public static final String KEY_FROM_LOCATION = "keyFromLocation";
    public static final String KEY_TO_LOCATION = "keyToLocation";
    public static final String KEY_VIA_LOCATION = "keyViaLocation";
    public static final String KEY_TIME = "keyTimeStatus";
    public static final String KEY_SELECTED_VEHICLE = "selectedvehicle";
    public static final String KEY_RESULT_BOOKING = "result";
    public static final String KEY_Driver_LOCATION = "Driverlocation";
    public static final String KEY_RESULT_LATITUDE = "lat";
    public static final String KEY_RESULT_LONGITUDE = "lon";
    private static final String KEY_MILAGE = "keyMilage";
    /**
     * Each call of getViaAddresses appends one "lat,lng" string per via point, and nothing in this
     * class empties the list.
     */
    public ArrayList<String> latlng = new ArrayList<>();

    /**
     * PayPal runs against its sandbox environment, and config is handed to PaymentActivity in
     * onBuyPressed.
     */
    private static final String CONFIG_ENVIRONMENT = PayPalConfiguration.ENVIRONMENT_SANDBOX;
    private static final String CONFIG_CLIENT_ID = "";
    private static PayPalConfiguration config = new PayPalConfiguration()
            .environment(CONFIG_ENVIRONMENT)
            .clientId(CONFIG_CLIENT_ID);
    /**
     * Both flags are static, so they are shared by every instance. While isChooseFromList is true,
     * mCameraMoveCallback leaves the dropoff labels alone. It turns true when an address comes
     * from a list, from the done button or from a finished route, and it turns false on a user
     * drag or a my-location tap while isrouteComplete is false. isrouteComplete turns true when
     * the mileage arrives and false on menu_btn.
     */
    public static boolean isChooseFromList,isrouteComplete;
    public static final String TAG_HOME_STACK = "homeStack", TAG_INFO = "infofrag";
    private static final int REQUEST_CODE_PAYMENT = 1;
    /**
     * One static flag serves both star icons. mCameraMoveCallback sets it from whether the
     * geocoded address is a stored favourite, and a tap on either star reads it to choose between
     * delete and insert.
     */
    public static boolean alreadInFav;
    public static String address, CurrSelectedCar = "";
    /**
     * These hold the journey ends as read in onCreateView. Later choices live in the view tags
     * instead, but onMapReady still centres on from and menu_btn still hands it on.
     */
    AddressModel from;
    AddressModel to = null;
    RelativeLayout cardLyt;
    RelativeLayout marker_center_pin;
    TextView fare_txt;
    Context context;
    RelativeLayout cashLyt;
    public ImageView fav_icon,Dfave_icon;
    SupportMapFragment frag;
    AllDriver data;
    private static final String TAG = "test";
    RecyclerView carlist;
    /**
     * Both handlers are created in onCreate. mBounceHandler runs the marker bounce frames and
     * mCameraHandler runs mCameraMoveCallback, so both run on the main thread's looper.
     */
    private Handler mBounceHandler = null, mCameraHandler;
    /**
     * Stays true until the first user drag or my-location tap, so the camera settling after
     * onMapReady's own animation does not trigger a reverse-geocode.
     */
    public boolean firstLoad = true;
    String etaText;
    String driverlat = "51.58844317474181";
    String driverlog = "0.4445352405309677";
    private AsyncTask<String[], Void, String> driveLoc;
    private ArrayList<LatLng> mDrivepoint;
    int PLACE_AUTOCOMPLETE_REQUEST_CODE = 1;
    /**
     * getdrive fills this from the legs of the first route, and the duration of leg 0 becomes the
     * nearest driver's ETA.
     */
    List<Timeset> routeLegs = new ArrayList<>();
    /**
     * drivelocation appends to this list and getdrive reads it to place car markers. Entries from
     * earlier loads stay in it.
     */
    List<AllDriver> driverslist = new ArrayList<>();
    private ViaListViewAdapter mViaListViewAdapter;
    List<String> driverslist2 = new ArrayList<>();
    List<String> latlonglist = new ArrayList<>();
    /**
     * The candidate address waiting to be placed: either the geocoded map centre or an address
     * delivered to setResult. setCurrentLocation puts it into the slot named by
     * mCurrentAddressType, and the favourite stars and the door-number dialog also read it.
     */
    private AddressModel mCurrentLocation;
    /**
     * Names the slot that setCurrentLocation fills. ShowDialog, set_asBtn and btnCancelPickup
     * change it.
     */
    private AddressLocationType mCurrentAddressType = AddressLocationType.Pickup;
    /**
     * The type stored on addresses that arrive in setResult: "Airport" for the Airports list and
     * "Address" otherwise.
     */
    private String mAddressType = "Address";
    private TextView mFromText, mFromSubText, mToText, mtoSubText;
    private TextView pickLoc;
    private TextView ETA_txt;
    /**
     * Date and time of the last quote. onDestroy saves them as "date/time", and
     * showAllVehicleFares copies them into the review.
     */
    private String mPickupTime = "", mPickupDate = "";
    View locationButton;
    private TextView imggetqoute;

    Handler handle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * mAnimation holds the running bounce so that onMarkerClick can cancel it. mCameraMoveCallback
     * reverse-geocodes the camera centre into the dropoff labels when isChooseFromList is false.
     * The first result is split at its first comma, so "12 High St, Leeds LS1 1AA" shows "12 HIGH
     * ST" above " LEEDS LS1 1AA". That result also becomes mCurrentLocation, and the dropoff star
     * shows whether it is a stored favourite. Without a geocoder or a network it clears
     * mCurrentLocation and shows a message instead.
     */
    private Runnable mAnimation,mCameraMoveCallback = new Runnable() {
        @Override
        public void run() {

            try {
                if (!isChooseFromList) {
                    View mView = getView();
                    final TextView mTxt = (TextView) mView.findViewById(R.id.txtCurrentLocation);
                    // This placeholder text stays until the asynchronous geocoder answers.
                    mToText.setText("Loading....");
                    mtoSubText.setText("Getting Location...");
                    if (Geocoder.isPresent() && ((MainActivityNew) getActivity()).isNetworkAvailable()) {
                        CameraPosition cameraPosition = mMap.getCameraPosition();
                        GeocoderHelperClass geohelp = new GeocoderHelperClass(getActivity());

                        geohelp.setResultInterface(new GeocoderHelperClass.SetResult() {
                            @Override
                            public void onGetResult(List<Address> result) {
                                // Only the first address is used. An empty string returns here,
                                // before any label or mCurrentLocation changes.
                                String addr = ViaListViewAdapter.getAddressAsString(result.get(0));
                                if (addr == null || addr.isEmpty()) {
                                    return;
                                }

                                mCurrentLocation = new AddressModel(result.get(0),"Address");
                                mToText.setTag(mCurrentLocation);

                                // The literal text "null" also counts as no address.
                                if (addr == null || addr.equals("null") || addr.equals("")) {
                                    mToText.setVisibility(View.GONE);
                                    mtoSubText.setText("Unable to find address. Please try again");
                                    if (mtoSubText.getVisibility() == View.GONE) {
                                        mtoSubText.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    if (mToText.getVisibility() == View.GONE) {
                                        mToText.setVisibility(View.VISIBLE);
                                    }
                                    if (addr.contains(",")) {

                                        String arr[] = addr.split(",", 2);
                                        mToText.setText(arr[0].toUpperCase(Locale.US));

                                        if (arr.length > 1 && arr[1] != null && !arr[1].equals("")) {
                                            mtoSubText.setText(arr[1].toUpperCase(Locale.US));
                                            if (mtoSubText.getVisibility() == View.GONE) {
                                                mtoSubText.setVisibility(View.VISIBLE);
                                            }
                                        } else {
                                            mtoSubText.setVisibility(View.GONE);
                                        }
                                    } else {
                                        mToText.setText(addr.toUpperCase(Locale.US));
                                        mtoSubText.setVisibility(View.GONE);
                                    }

                                    // Compares the full address string against the stored
                                    // favourite names. The getActivity check keeps getResources
                                    // from running on a fragment that detached while the geocoder
                                    // was working.
                                    DatabaseOperations dop = new DatabaseOperations(new DatabaseHelper(getActivity()));
                                    ArrayList<String> favaddlist = dop.getFavAdressNames();
                                    if(getActivity()!=null && getActivity().getResources()!=null) {
                                        if (favaddlist.size() > 0 && favaddlist.contains(addr)) {
                                            Dfave_icon.setImageDrawable(getResources().getDrawable(R.drawable.bc_favstar));

                                            alreadInFav = true;
                                        } else {
                                            alreadInFav = false;
                                            Dfave_icon.setImageDrawable(getResources().getDrawable(R.drawable.bc_favstar2));
                                        }
                                    }
                                }
                            }
                        }).execute(cameraPosition.target.latitude, cameraPosition.target.longitude);
                    } else {
                        // With no geocoder or no network, the main label is hidden and the
                        // candidate is dropped, so set_asBtn and adding a favourite do nothing.
                        mToText.setVisibility(View.GONE);
                        mtoSubText.setText("Cannot find address. Please check internet connection.");
                        mtoSubText.setVisibility(View.VISIBLE);
                        mCurrentLocation = null;
                    }
                }
            } catch(Exception ex){
                ex.printStackTrace();
            }

        }
    };
    private String journeyMiles = "";
    private TextView dropdone;

    /**
     * Converts dp to pixels, rounding to the nearest pixel. At density 2.0, 16.3 dp gives 32.6 +
     * 0.5 = 33.1, which is cast to 33. Any failure, such as a null context, returns 0.
     */
    public static int dip2px(Context pContext, float pDpValue) {
        try {
            final float scale = pContext.getResources().getDisplayMetrics().density;
            return (int)(pDpValue * scale + 0.5f);
        } catch (Throwable e) {
            return 0;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handlers are made here so that they bind to the main looper before any view or map
        // callback posts to them.
        mCameraHandler = new Handler();
        mBounceHandler = new Handler();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the keyboard on return, then listens for back-stack changes only while resumed.
        // onPause removes the same listener, so a paused fragment is not called.
        onBackStackChanged();
        getFragmentManager().addOnBackStackChangedListener(this);

    }

    @Override
    public void onPause() {

        super.onPause();
        getFragmentManager().removeOnBackStackChangedListener(this);
    }

    /**
     * Builds the view, wires the buttons, restores the journey and starts the map. The address
     * tags set here are what every later step reads.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.new_home_activity2, container, false);
        // Each created view gets a new booking model. Payment starts as "cash" until cardLyt is
        // tapped.
        bookingDetailsModel = new BookingDetailsModel();
        bookingDetailsModel.setPaymentType("cash");

        view.findViewById(R.id.header_addresses_pickup).setOnClickListener(this);
        view.findViewById(R.id.header_addresses_dropoff).setOnClickListener(this);

        dropdone= (TextView) view.findViewById(R.id.doneDropoff);
        dropdone.setOnClickListener(this);

        view.findViewById(R.id.btnVia).setOnClickListener(this);
        view.findViewById(R.id.btnCancelPickup).setOnClickListener(this);
        view.findViewById(R.id.btnCancelFinalDestination).setOnClickListener(this);

        context = getActivity();
        cashLyt = (RelativeLayout) view.findViewById(R.id.cashLyt);
        fare_txt = (TextView) view.findViewById(R.id.fare_txt);
        cardLyt = (RelativeLayout) view.findViewById(R.id.cardLyt);
        // The two payment panels act as a toggle. The tapped panel turns active, the other turns
        // deactive, and the payment type becomes "cash" or "credit card", which SaveBooking uses
        // to decide on PayPal.
        cashLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cashLyt.setBackgroundColor(HomeFragment2.this.getResources().getColor(com.craftman.cardform.R.color.active));
                cardLyt.setBackgroundColor(HomeFragment2.this.getResources().getColor(cn.pedant.SweetAlert.R.color.deactive));
                bookingDetailsModel.setPaymentType("cash");
            }
        });
        cardLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cardLyt.setBackgroundColor(HomeFragment2.this.getResources().getColor(com.craftman.cardform.R.color.active));
                cashLyt.setBackgroundColor(HomeFragment2.this.getResources().getColor(cn.pedant.SweetAlert.R.color.deactive));
                bookingDetailsModel.setPaymentType("credit card");
            }
        });
        View setAddress = view.findViewById(R.id.set_asBtn);
        setAddress.setOnClickListener(this);
        fav_icon = (ImageView) view.findViewById(R.id.markFav);
        Dfave_icon = (ImageView) view.findViewById(R.id.markFavDrop);
        fav_icon.setOnClickListener(this);
        Dfave_icon.setOnClickListener(this);

        view.findViewById(R.id.menu_btn).setOnClickListener(this);
        view.findViewById(R.id.imgInfo).setOnClickListener(this);
        imggetqoute= (TextView) view.findViewById(R.id.imgGetQuote);
        imggetqoute.setOnClickListener(this);

        view.findViewById(R.id.pickasap).setOnClickListener(this);
        view.findViewById(R.id.picklater).setOnClickListener(this);

        mFromText = (TextView) view.findViewById(R.id.txtPickupAddress);
        mFromSubText = (TextView) view.findViewById(R.id.subtxtPickupAddress);
        mtoSubText = (TextView) view.findViewById(R.id.subtxtDropAddress);

        mtoSubText.setSelected(true);
        mFromText.setSelected(true);
        mFromText.setSelected(true);
        mFromSubText.setSelected(true);
        mToText = (TextView) view.findViewById(R.id.txtFinalDestination);

        pickLoc = (TextView) view.findViewById(R.id.pickLocation);
        ETA_txt = (TextView) view.findViewById(R.id.ETA_txt);

        marker_center_pin = (RelativeLayout) view.findViewById(R.id.marker_center_pin);

        // Each change that the via adapter reports through its notifier recomputes the route.
        mViaListViewAdapter = new ViaListViewAdapter(getActivity(), android.R.layout.simple_list_item_1);
        final ListView viaListView = (ListView) view.findViewById(R.id.viaListView);
        viaListView.setAdapter(mViaListViewAdapter);
        mViaListViewAdapter.setNotifier(new ViaListViewAdapter.OnListChangeNotifier() {
            @Override
            public void onListChanged(int listSize) {
                onAddressChangeListener();
            }
        });
        // The starting journey has three sources, tried in this order. A rebook bundle
        // (again=true) brings pickup, dropoff, car and vias. A bundle with only "pickDetail"
        // brings a pickup, an optional car and an optional time. Otherwise the extras that
        // onDestroy left on the activity's intent are used.
        ArrayList<AddressModel> viaPointsModels = null;
        if (getArguments() != null && getArguments().getBoolean("again",false)) {
            from = getArguments().getParcelable("frommodel");
            to = getArguments().getParcelable("tomodel");
            // A rebooked journey keeps its own vehicle.
            bookingDetailsModel.setCar(getArguments().getString("carname", "Saloon"));
            if(getArguments().getParcelableArrayList("viamodellist")!=null) {
                viaPointsModels = getArguments().getParcelableArrayList("viamodellist");
            }
        }else if (getArguments() != null && getArguments().getParcelable("pickDetail") != null) {
            from = getArguments().getParcelable("pickDetail");

            // A named car copies its passenger and luggage counts from the local vehicle table.
            // With no name the car is "Saloon" and no counts are set here.
            if(getArguments().getString("carname")!=null && !getArguments().getString("carname").equals(""))
            {
                DatabaseOperations dop = new DatabaseOperations(new DatabaseHelper(getActivity()));
                VehicleModel vehicleModel = dop.getVehicleByName(getArguments().getString("carname"));
                bookingDetailsModel.setCar(getArguments().getString("carname"));
                bookingDetailsModel.setluggages(vehicleModel.getTotalLugages());
                bookingDetailsModel.setHandluggages(vehicleModel.getTotalHandLuggages());
                bookingDetailsModel.setPassengers(vehicleModel.getTotalPassengers());
            }
            else {
                bookingDetailsModel.setCar("Saloon");
            }
            // A passed pickup date is taken together with its time. Without one the booking keeps
            // a null time, which onAddressChangeListener or SaveBooking later fills as now plus
            // ten minutes.
            if(getArguments().getString("pickdate")!=null && !getArguments().getString("pickdate").equals(""))
            {
                bookingDetailsModel.setPickUpDate(getArguments().getString("pickdate"));
                bookingDetailsModel.setPickUpTime(getArguments().getString("picktime"));
            }
        } else {
            from = getActivity().getIntent().getParcelableExtra(KEY_FROM_LOCATION);
            to = getActivity().getIntent().getParcelableExtra(KEY_TO_LOCATION);
            viaPointsModels = getActivity().getIntent().getParcelableArrayListExtra(KEY_VIA_LOCATION);
        }

        // The pickup label is split at the first comma, so "5 Park Rd, Hull HU1 1AA" shows "5 Park
        // Rd" over " HULL HU1 1AA". Without a comma, getFilteredAddress puts the town or postcode
        // tail in the sub label. Having a pickup moves the prompt on to the dropoff step.
        if (from != null) {
            if (from.toString().contains(",")) {
                String arr[] = from.toString().split(",", 2);
                mFromText.setText(arr[0]);
                if (arr.length > 1 && arr[1] != null && !arr[1].equals("")) {
                    mFromSubText.setText(arr[1].toUpperCase(Locale.US));
                    if (mFromSubText.getVisibility() == View.GONE) {
                        mFromSubText.setVisibility(View.VISIBLE);
                    }
                } else {
                    mFromSubText.setVisibility(View.GONE);
                }
            } else {
                String[] address = getFilteredAddress(from.toString());
                if (address != null && address.length > 0)
                    mFromSubText.setText(address[1]);
                else
                    mFromSubText.setText("");
                if (address != null)
                    mFromText.setText(address[0]);
                else
                    mFromText.setText(from.toString());
            }
            pickLoc.setText("SET DROPOFF LOCATION");
            mFromText.setTag(from);
        }else{
            pickLoc.setText("SET PICKUP LOCATION");
        }

        // The dropoff is shown as one unsplit text.
        if (to != null) {
            mToText.setText(to.toString());
            mToText.setTag(to);
        }

        if (viaPointsModels != null && !viaPointsModels.isEmpty()) {
            for (AddressModel model : viaPointsModels) {
                mViaListViewAdapter.add(model);
            }
        }
        // The map fragment goes into map_container through this fragment's manager. getMapAsync
        // later calls onMapReady, which centres the camera and loads drivers.
        frag = SupportMapFragment.newInstance();
        getFragmentManager().beginTransaction().add(R.id.map_container, frag, null).commit();

        frag.getMapAsync(this);

        return view;
    }

    /**
     * The pickup header is tested on its own. Every other id runs through the else-if chain below,
     * and an id that matches none of them does nothing.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void onClick(View v) {

        if (v.getId() == R.id.header_addresses_pickup) {
            ShowDialog("Choose For Pickup", 1);
        }

        // Confirms the current dropoff. Setting isChooseFromList stops later camera moves from
        // overwriting it, and the route and quote are then rebuilt.
        if(v.getId()==R.id.doneDropoff){
            isChooseFromList=true;
            onAddressChangeListener();

        }else if (v.getId() == R.id.header_addresses_dropoff) {
            ShowDialog("Choose For Dropoff", 2);

        } else if (v.getId() == R.id.btnVia) {
            ShowDialog("Choose for Via", 3);
        } else if (v.getId() == R.id.set_asBtn) {

            // The map-centre button fills the pickup when none is set and the dropoff otherwise.
            // It needs a geocoded candidate, and it first asks for a door number, pre-filled with
            // the address text.
            if (mFromText.getTag() != null) {
                mCurrentAddressType = AddressLocationType.Dropoff;
            } else {
                mCurrentAddressType = AddressLocationType.Pickup;
            }

            if (mCurrentLocation != null) {
                final DoorNo fragment = new DoorNo();
                Bundle args = new Bundle();
                args.putString("keyDoorNumber", mCurrentLocation.toString());
                fragment.setOnSetResultListener(new OnSetResult() {
                    public void setResult(Intent data) {

                        String door = data.getStringExtra("keyDoorNumber");

                        // A missing door extra keeps the candidate's existing door value.
                        if (door != null) {
                            mCurrentLocation.door = door;
                        }
                        setCurrentLocation();
                    }
                });
                fragment.show(getFragmentManager(), null);
            }
        } else if (v.getId() == R.id.btnCancelFinalDestination) {

            // Clearing the dropoff sets the prompt to the step still needed: pickup if the pickup
            // label is empty, dropoff otherwise.
            if(mFromText.getText().toString().matches("") || mFromText.getText().toString().isEmpty()){
                pickLoc.setText("SET PICKUP LOCATION");
            }else {
                pickLoc.setText("SET DROPOFF LOCATION");
            }

            mToText.setText("");
            mToText.setTag(null);
            onAddressChangeListener();

        } else if (v.getId() == R.id.menu_btn) {

            // Leaves for HomeFragment with the pickup read in onCreateView, not the current tag.
            // Clearing isrouteComplete lets map drags reposition again.
            HomeFragment currentfrag = new HomeFragment();
            Bundle b = new Bundle();
            b.putParcelable("pickDetail", from);
            currentfrag.isHomeVissibel = true;
            currentfrag.setArguments(b);
            isrouteComplete=false;
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.enter, R.anim.exit)
                    .replace(R.id.content_frame, currentfrag, "current")
                    .commit();
        }
        else if (v.getId() == R.id.markFav) {


            // Pickup star: alreadInFav chooses between a confirmed delete and an insert. Both key
            // the favourite by the candidate's first address line, and the insert stores its
            // coordinates as strings.
            if (alreadInFav) {
                new android.app.AlertDialog.Builder(getActivity())
                        .setTitle("Are You want to delete this address from favorites?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                DatabaseOperations dop = new DatabaseOperations(new DatabaseHelper(getActivity()));
                                dop.DeleteFavouriteADD(mCurrentLocation.address.getAddressLine(0));
                                fav_icon.setImageDrawable(getResources().getDrawable(R.drawable.bc_favstar2));
                                alreadInFav = false;
                            }

                        })
                        .setNegativeButton("No", null).show();
            } else {
                if (mCurrentLocation != null) {
                    DatabaseOperations dop = new DatabaseOperations(new DatabaseHelper(getActivity()));
                    dop.insertFavAdress(mCurrentLocation.address.getAddressLine(0), "", String.valueOf(mCurrentLocation.address.getLatitude()), String.valueOf(mCurrentLocation.address.getLongitude()));
                    fav_icon.setImageDrawable(getResources().getDrawable(R.drawable.bc_favstar));
                    alreadInFav = true;
                }
            }
        }else if (v.getId() == R.id.markFavDrop) {


            // The same toggle for the dropoff star. It shares alreadInFav and mCurrentLocation
            // with the pickup star, so both act on the latest candidate address.
            if (alreadInFav) {
                new android.app.AlertDialog.Builder(getActivity())
                        .setTitle("Are You want to delete this address from favorites?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                DatabaseOperations dop = new DatabaseOperations(new DatabaseHelper(getActivity()));
                                dop.DeleteFavouriteADD(mCurrentLocation.address.getAddressLine(0));
                                Dfave_icon.setImageDrawable(getResources().getDrawable(R.drawable.bc_favstar2));
                                alreadInFav = false;
                            }

                        })
                        .setNegativeButton("No", null).show();
            } else {
                if (mCurrentLocation != null) {
                    DatabaseOperations dop = new DatabaseOperations(new DatabaseHelper(getActivity()));
                    dop.insertFavAdress(mCurrentLocation.address.getAddressLine(0), "", String.valueOf(mCurrentLocation.address.getLatitude()), String.valueOf(mCurrentLocation.address.getLongitude()));
                    Dfave_icon.setImageDrawable(getResources().getDrawable(R.drawable.bc_favstar));
                    alreadInFav = true;
                }
            }
        } else if (v.getId() == R.id.imgInfo) {
            // The info screen is added only when no fragment tagged TAG_INFO is present, so
            // repeated taps do not stack copies.
            Fragment fragmentByTag = getFragmentManager().findFragmentByTag(TAG_INFO);
            if (fragmentByTag == null)
                getFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.fall, R.anim.fall_below, R.anim.fall, R.anim.fall_below)
                        .add(android.R.id.content, new InfoActivity(), TAG_INFO)
                        .addToBackStack(null)
                        .commit();

        } else if (v.getId() == R.id.btnCancelPickup) {
            // Clearing the pickup returns to the pickup step. onAddressChangeListener then finds
            // no pair of ends and shows the centre marker again.
            mFromText.setTag(null);
            mFromText.setText("");
            pickLoc.setText("SET PICKUP LOCATION");
            mCurrentAddressType = AddressLocationType.Pickup;
            onAddressChangeListener();

        } else if (v.getId() == R.id.imgGetQuote) {

            // SaveBooking relies on this check that both tags are set.
            if (mFromText.getTag() != null && mToText.getTag() != null) {
                SaveBooking();
            } else {
                Toast.makeText(getActivity(), "Please select pickup and dropoff points", Toast.LENGTH_SHORT).show();
            }

        }  else if (v.getId() == R.id.pickasap) {
            // ASAP books for now plus 600000 ms, that is ten minutes, so 14:55 becomes 15:05 in
            // the format from CommonVariables.getDateFormat(3).
            final AddressModel from = (AddressModel) mFromText.getTag();
            final AddressModel to = (AddressModel) mToText.getTag();

            if (from != null && to != null) {
                String format = CommonVariables.getDateFormat(3);
                SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
                long curTime = Calendar.getInstance().getTimeInMillis();
                curTime = curTime + (1000 * 60 * 10);

                String dateTime = dateFormat.format(new Date(curTime));

                ViaAddresses[] vias = new ViaAddresses[mViaListViewAdapter.getCount()];
                for (int i = 0; i < mViaListViewAdapter.getCount(); i++) {
                    vias[i] = new ViaAddresses();
                    vias[i].Viaaddress = mViaListViewAdapter.getItem(i).toString();
                    vias[i].Viatype = mViaListViewAdapter.getItem(i).type;
                }
                // Without a stored name, the user-details popup opens and no quote runs. An empty
                // or "Any Vehicle Type" preference runs a quote for every vehicle and remembers
                // its date and time. Any other preference runs a single quote.
                SettingsModel model = new SharedPrefrenceHelper(getActivity()).getSettingModel();
                if (model.getName() == null || model.getName().isEmpty()) {
                    ((MainActivityNew) getActivity()).showUserDetailsPopUp();
                }else if(model.getVehicleType()==null || model.getVehicleType().isEmpty() || model.getVehicleType().equals("Any Vehicle Type")){
                // Only a date-time that contains a space is split into date and time. If the
                // format has no space, nothing is quoted.
                if(dateTime!=null && dateTime.contains(" ")) {
                    String qdate[] = dateTime.split(" ");
                    if (qdate != null && qdate.length >= 2) {
                        String date = qdate[0];
                        String time = qdate[1];
                        Object[] details = new Object[]{"", from.toString(), to.toString(), from.type, to.type,vias,date+" "+time};
                        mPickupDate = date;
                        mPickupTime = time;
                        new GetQuote(true).listAllFares().execute(details);
                    }
                }
                }else{
                    Object[] details = new Object[]{model.getVehicleType(), from.toString(), to.toString(), from.type, to.type,vias,dateTime};
                    new GetQuote(false).execute(details);
                }


            } else {
                Toast.makeText(getActivity(), "Please select pickup and dropoff points", Toast.LENGTH_SHORT).show();
            }
        } else if (v.getId() == R.id.picklater) {
            final AddressModel from = (AddressModel) mFromText.getTag();
            final AddressModel to = (AddressModel) mToText.getTag();

            // Schedule later: both tags are read now, before the date-time dialog opens, so a
            // change made while the dialog is open is not seen. The dialog's date and time go
            // straight into the quote, and the branches match pickasap.
            PickupDateTime fragment = new PickupDateTime();
            fragment.setOnSetResultListener(new OnSetResult() {
                @Override
                public void setResult(Intent data) {
                    String date = data.getStringExtra("date");
                    String time = data.getStringExtra("time");

                    if (from != null && to != null) {

                        ViaAddresses[] vias = new ViaAddresses[mViaListViewAdapter.getCount()];
                        for (int i = 0; i < mViaListViewAdapter.getCount(); i++) {
                            vias[i] = new ViaAddresses();
                            vias[i].Viaaddress = mViaListViewAdapter.getItem(i).toString();
                            vias[i].Viatype = mViaListViewAdapter.getItem(i).type;
                        }
                        SettingsModel model = new SharedPrefrenceHelper(getActivity()).getSettingModel();
                        if (model.getName() == null || model.getName().isEmpty()) {
                            ((MainActivityNew) getActivity()).showUserDetailsPopUp();
                        }else if(model.getVehicleType()==null || model.getVehicleType().isEmpty() || model.getVehicleType().equals("Any Vehicle Type")){
                            Object[] details = new Object[]{"", from.toString(), to.toString(), from.type, to.type,vias,date+" "+time};
                            mPickupDate = date;
                            mPickupTime = time;
                            new GetQuote(true).listAllFares().execute(details);
                        }else{
                            Object[] details = new Object[]{model.getVehicleType(), from.toString(), to.toString(), from.type, to.type,vias,date+" "+time};
                            new GetQuote(false).execute(details);
                        }
                    } else {
                        Toast.makeText(getActivity(), "Please select pickup and dropoff points", Toast.LENGTH_SHORT).show();
                    }

                }
            });
            fragment.show(getFragmentManager(), null);
        }
    }

    /**
     * Show / hide center marker.
     *
     * @param show value of visibility
     */
    private void toggleCenterMarker(boolean show) {
        // getView is null once the view is destroyed. The catch absorbs that case for late callers
        // such as drivelocation's onPostExecute.
        try {
            if (show) {
                getView().findViewById(R.id.center_markerlayout).setVisibility(View.VISIBLE);
            } else {
                getView().findViewById(R.id.center_markerlayout).setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Places mCurrentLocation into the slot chosen by mCurrentAddressType, unless checkDuplicate
     * finds it within 100 m of an existing point. Dropoff updates the labels and reroutes. Pickup
     * clears the map, updates the labels, moves the prompt to dropoff and calls Picklocation,
     * which reroutes. Via adds a point while the count is 0, 1 or 2, so at most three are added
     * this way. The camera callback is posted in every case.
     */
    private void setCurrentLocation() {
        if (mCurrentLocation != null && !checkDuplicate(mCurrentLocation)) {
            String[] address = getFilteredAddress(mCurrentLocation.toString());
            switch (mCurrentAddressType) {
                case Dropoff:
                    if (mCurrentLocation.toString().contains(",")) {
                        String arr[] = mCurrentLocation.toString().split(",", 2);
                        mToText.setText(arr[0].toUpperCase(Locale.US));

                        if (arr.length > 1 && arr[1] != null && !arr[1].equals("")) {
                            mtoSubText.setText(arr[1].toUpperCase(Locale.US));

                            if (mtoSubText.getVisibility() == View.GONE) {
                                mtoSubText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            mtoSubText.setVisibility(View.GONE);
                        }
                    } else {
                        address = getFilteredAddress(mCurrentLocation.toString());
                        if (address != null && address.length > 0)
                            mtoSubText.setText(address[1]);
                        else
                            mtoSubText.setText("");
                        if (address != null)
                            mToText.setText(address[0]);
                        else
                            mToText.setText(mCurrentLocation.toString());
                    }
                    mToText.setTag(mCurrentLocation);
                    onAddressChangeListener();
                    break;
                case Pickup:
                    // Clears the old markers and route before Picklocation adds the pickup marker
                    // and the drivers again.
                    mMap.clear();
                    if (mCurrentLocation.toString().contains(",")) {
                        String arr[] = mCurrentLocation.toString().split(",", 2);
                        mFromText.setText(arr[0].toUpperCase(Locale.US));

                        if (arr.length > 1 && arr[1] != null && !arr[1].equals("")) {
                            mFromSubText.setText(arr[1].toUpperCase(Locale.US));
                            if (mFromSubText.getVisibility() == View.GONE) {
                                mFromSubText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            mFromSubText.setVisibility(View.GONE);
                        }
                    } else {
                        address = getFilteredAddress(mCurrentLocation.toString());
                        if (address != null && address.length > 0)
                            mFromSubText.setText(address[1]);
                        else
                            mFromSubText.setText("");
                        if (address != null)
                            mFromText.setText(address[0]);
                        else
                            mFromText.setText(mCurrentLocation.toString());
                    }
                    mFromText.setTag(mCurrentLocation);
                    pickLoc.setText("SET DROPOFF LOCATION");
                    Picklocation();
                    break;
                case Via:
                    if (mViaListViewAdapter.getCount() <= 2) {
                        mViaListViewAdapter.addAddress(mCurrentLocation);
                    } else {
                        Toast.makeText(getActivity(), "Maximum Via Points Added", Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
        }
        mCameraHandler.post(mCameraMoveCallback);
    }
    /**
     * The slots an address can fill. Driverlocation has no branch in setCurrentLocation and falls
     * through to default.
     */
    public enum AddressLocationType {
        Pickup,
        Dropoff,
        Via,
        Driverlocation
    }

    /**
     * Picklocation copies the pickup coordinates here for drivelocation's pickup marker. latdriver
     * and longdriver hold the same values as text, and pickup holds them as "lat,lng".
     */
    String latdriver;
    String longdriver;
    String pickup;
    double longpick, latpick;
    double firstdiv;

    /**
     * Requires a pickup tag. It reads the tag's coordinates, starts drivelocation on the thread
     * pool so that it does not wait behind AsyncTasks on the default serial executor, and then
     * reroutes.
     */
    private void Picklocation() {

        AddressModel pickupAddress = (AddressModel) mFromText.getTag();
        latpick = pickupAddress.address.getLatitude();
        latdriver = Double.toString(latpick);

        longpick = pickupAddress.address.getLongitude();
        longdriver = Double.toString(longpick);
        pickup = String.valueOf(pickupAddress.address.getLatitude()) + "," + String.valueOf(pickupAddress.address.getLongitude());

        firstdiv = (pickupAddress.address.getLatitude() + pickupAddress.address.getLongitude());

        drivelocation mdrive = new drivelocation();
        mdrive.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[][]{});
        onAddressChangeListener();
    }

    /**
     * Opens NewBookingDetails over the whole content view with back-stack support. Its choice
     * comes back through setResult(Intent), because this fragment is its listener. Tag 1 means
     * pickup, 2 dropoff and 3 via. The mode is set before the check, so a refused dropoff or via
     * request still changes mCurrentAddressType. Dropoff and via need a pickup first.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void ShowDialog(String title, int tag) {
        final CharSequence menu[] = new CharSequence[]{"Search Address", "Airports", "Stations", "Current Location", "Favourites"};

        Bundle addressBundle = new Bundle();
        NewBookingDetails addressFragment = new NewBookingDetails();
        addressFragment.setArguments(addressBundle);
        addressFragment.setOnSetListener(this);

        switch (tag) {
            case 1:
                addressBundle.putString("ShowFor", "Pickup");
                mCurrentAddressType = AddressLocationType.Pickup;
                break;

            case 2:
                addressBundle.putString("ShowFor", "Drop");
                mCurrentAddressType = AddressLocationType.Dropoff;
                break;
            case 3:
                addressBundle.putString("ShowFor", "Drop");
                mCurrentAddressType = AddressLocationType.Via;
                break;
        }

        try {
            if (mFromText.getTag() == null && tag != 1) {
                Toast.makeText(getActivity(), "Please set pickup address first.", Toast.LENGTH_SHORT).show();
            } else {
                mAddressType = "Address";
                addressBundle.putString("ActivityString", "Address");
                getFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.fall, R.anim.fall_below, R.anim.fall, R.anim.fall_below)
                        .add(android.R.id.content, addressFragment, null)
                        .addToBackStack(null)
                        .commit();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Forward-geocodes with a UK locale and at most one result. An empty list makes get(0) throw
     * IndexOutOfBoundsException, and geocoder I/O failures come out as IOException.
     */
    public Address getLatlngFromPostCode(String postCode) throws IOException {
        Address location = null;
        Geocoder coder = new Geocoder(getActivity(), Locale.UK);

        List<Address> list = coder.getFromLocationName(
                postCode, 1);

        if (list.get(0) != null) {
            location = list.get(0);
        }
        return location;
    }

    /**
     * Rebuilds the route after any address change. It clears the map and any mileage panel. With
     * both ends set, it hides the centre marker and sends GetGoogleDirections a list: pickup,
     * dropoff, then one entry per via. When the mileage returns it shows the panel, locks the
     * route, fills a missing pickup time with now plus ten minutes and asks for the fare. With
     * either end missing it only shows the centre marker. Exceptions are logged, not thrown.
     */
    public void onAddressChangeListener() {
        try {
            mMap.clear();
            MilageFragment oldMilage = (MilageFragment) getFragmentManager().findFragmentByTag(KEY_MILAGE);
            if (oldMilage != null) {
                getFragmentManager().
                        beginTransaction().
                        remove(oldMilage).
                        setCustomAnimations(R.anim.pop_up, R.anim.pop_down).
                        commit();
            }

            final AddressModel from = (AddressModel) mFromText.getTag();
            final AddressModel to = (AddressModel) mToText.getTag();

            List<String> viaList = getViaAddresses();

            // The array gets two slots plus one per via, so two vias give four slots: [from, to,
            // via1, via2].
            String[] postCodes;
            if (viaList != null && viaList.size() > 0) {
                postCodes = new String[2 + viaList.size()];
            } else {
                postCodes = new String[2];
            }
            if (from != null && to != null) {
                toggleCenterMarker(false);

                    // Each end becomes a postcode when its last two words pass isAlphaNumeric, so
                    // "1 High St AB1 2CD" gives "AB1 2CD". If either end has no postcode, both
                    // ends switch to "lat,lng" text such as "53.79,-1.54".
                    String fromPostCode = getPostalCodeFromAddress(from.toString());
                    String toPostCode = getPostalCodeFromAddress(to.toString());

                    if (fromPostCode == null || toPostCode == null) {
                        fromPostCode = from.address.getLatitude() + "," + from.address.getLongitude();
                        toPostCode = to.address.getLatitude() + "," + to.address.getLongitude();
                    }
                    // getdrive's onPostExecute draws driver markers and the route only for a
                    // non-empty JSON result.
                    getdrive mdrivedirection = new getdrive(getActivity(), mMap, false);

                    mdrivedirection.execute(new String[][]{});

                    if (fromPostCode.equals("0,0")) {
                        fromPostCode = getPostCode(from.toString());
                    }

                    if (toPostCode.equals("0,0")) {
                        toPostCode = getPostCode(to.toString());
                    }

                    postCodes[0] = fromPostCode;
                    postCodes[1] = toPostCode;

                    if (!(viaList == null)) {

                        // A via whose text has no postcode is sent as its full text.
                        for (int i = 0; i < viaList.size(); i++) {
                            try {
                                String viaPostCode = getPostalCodeFromAddress(viaList.get(i));
                                if (viaPostCode != null) {
                                    postCodes[i + 2] = viaPostCode;
                                } else {
                                    postCodes[i + 2] = viaList.get(i);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // setMilage receives the mileage text. SetJourneyMileage expects that text to
                    // contain "journey is " and to end in " miles.".
                    GetGoogleDirections directions = new GetGoogleDirections(getActivity(), mMap, false);

                    directions.setMilageListener(new GetGoogleDirections.GoogleDirectionsMilageCallback() {
                        @Override
                        public void setMilage(String mileageText) {
                            MilageFragment milage = new MilageFragment();
                            Bundle b = new Bundle();
                            b.putString(MilageFragment.KEY_MILAGE_TEXT, mileageText);
                            milage.setArguments(b);
                            // The panel is added under KEY_MILAGE so that the next
                            // onAddressChangeListener can find and remove it.
                            getFragmentManager().beginTransaction().
                                    add(R.id.containerMilage, milage, KEY_MILAGE).
                                    setCustomAnimations(R.anim.pop_up, R.anim.pop_down).
                                    commit();

                            // Once the route is done, the pin and done button hide and the quote
                            // button shows. Both flags stop camera moves from touching the
                            // dropoff.
                            isChooseFromList = true;
                            isrouteComplete = true;
                            marker_center_pin.setVisibility(View.GONE);
                            dropdone.setVisibility(View.GONE);
                            imggetqoute.setVisibility(View.VISIBLE);
                            SetJourneyMileage(mileageText);

                            // Only a booking without a pickup time gets now plus ten minutes. A
                            // time from the arguments or an earlier run is kept.
                            if (bookingDetailsModel != null && bookingDetailsModel.getPickUpTime() == null) {
                                String format = CommonVariables.getDateFormat(3);
                                SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
                                long curTime = Calendar.getInstance().getTimeInMillis();
                                curTime = curTime + (1000 * 60 * 10);
                                String dateTime = dateFormat.format(new Date(curTime));
                                if (dateTime != null && dateTime.contains(" ")) {
                                    String qdate[] = dateTime.split(" ");
                                    if (qdate != null && qdate.length >= 2) {
                                        String date = qdate[0];
                                        String time = qdate[1];
                                        bookingDetailsModel.setPickUpDate(date);
                                        bookingDetailsModel.setPickUpTime(time);
                                        mPickupDate = date;
                                        mPickupTime = time;
                                    }
                                }
                            }
                            ViaAddresses[] vias = viaAddressesOnScreen();
                            // Quotes for the booking's own car, with the booking date and time
                            // joined by a space, which is the form GetQuote reads at index 6.
                            Object[] details = new Object[]{"", from.toString(), to.toString(), from.type, to.type,vias,bookingDetailsModel.getPickUpDate()+" "+bookingDetailsModel.getPickUpTime()};
                            new GetQuote(true).execute(details);
                        }
                    });
                    directions.execute(postCodes);

            } else {
                toggleCenterMarker(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * True when the lower-cased word starts with digits followed by a letter, or letters followed
     * by a digit, and holds only letters and digits. "sw1a" and "2aa" pass, while "1234", "road"
     * and "a-1" fail.
     */
    private boolean mixesLettersAndDigits(String word) {
        final String pattern = "^(\\d+[a-z]|[a-z]+\\d)[a-z\\d]*$";
        final Pattern regex = Pattern.compile(pattern);
        final Matcher matcher = regex.matcher(word.toLowerCase());
        final boolean found = matcher.find();
        boolean mixed = false;
        if (found) {
            mixed = true;
        }
        return mixed;
    }

    /**
     * Rebuilds a postcode from the last two words of the address and returns it only if
     * isAlphaNumeric accepts it. Otherwise it returns null. Example: "1 High St AB1 2CD" is
     * reversed, dropping the first word, into "2CD AB1 St High". Swapping the first two of those
     * gives "AB1 2CD". An address of two words or fewer has no such pair and gives null.
     */
    public String getPostalCodeFromAddress(String address) throws IOException {
        String[] arr = address.split(" ");

        String postCode = "";

        for (int i = arr.length - 1; i > 0; i--) {
            postCode += arr[i] + " ";
        }
        postCode = postCode.trim();

        String[] arr2 = postCode.split(" ");

        String value = arr2.length > 1 ? arr2[1] + " " + arr2[0] : null;
        if (isAlphaNumeric(value)) {
            return value;
        } else {
            return null;
        }
    }

    /**
     * True only when both space-separated words have at most four characters and pass
     * mixesLettersAndDigits. "SW1A 2AA" and "LS1 1AA" pass, "LEEDS LS1" fails on length, a single
     * word fails because the second flag stays false, and null gives false.
     */
    public boolean isAlphaNumeric(String address) {
        boolean result = false;

        boolean arr2[] = {false, false};

        if (address != null) {
            String arr[] = address.split(" ");

            for (int i = 0; i < arr.length; i++) {
                if (arr[i].length() > 4)
                    return false;
                if (mixesLettersAndDigits(arr[i])) {
                    arr2[i] = true;
                } else {
                    arr2[i] = false;
                }
            }

            if (arr2[0] && arr2[1]) {
                result = true;
            }
        }
        return result;
    }


    /**
     * Keeps the number from the mileage text for the quote's Miles field. Commas become dots, the
     * part after "journey is " is taken and " miles." is removed, so "Your journey is 1,2 miles."
     * gives "1.2". Text without "journey is " makes index 1 throw, and null or blank text gives
     * "".
     */
    private void SetJourneyMileage(String mile) {

        if (mile != null && mile.trim().length() > 0) {
            journeyMiles = mile.replace(",", ".").split("journey is ")[1];
            journeyMiles = journeyMiles.replace(" miles.", "");
        } else {
            journeyMiles = "";
        }
    }

    /**
     * Returns each via's address text in list order, since getPostCode returns it unchanged. Each
     * call also appends the via's coordinates to latlng.
     */
    private List<String> getViaAddresses() {
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < mViaListViewAdapter.getCount(); i++) {
            list.add(getPostCode(mViaListViewAdapter.getItem(i).toString()));

            double latitude = mViaListViewAdapter.getItem(i).address.getLatitude();
            double longitude = mViaListViewAdapter.getItem(i).address.getLongitude();
            latlng.add(latitude + "," + longitude);
        }
        return list;
    }

    /**
     * The address text as it is, for routing: the callers read a postcode from it where it has one
     * (getPostalCodeFromAddress).
     */
    private String getPostCode(String addressString) {
        String[] arr = addressString.split("");
        if (arr != null && arr.length > 0) {
            return addressString;
        }
        return addressString;
    }

    /**
     * A new point counts as a duplicate when Location.distanceBetween puts it within 100 m of the
     * pickup, the dropoff or any via. The first match shows a toast and returns true. Any
     * exception, such as an Address without coordinates, is logged and the point is accepted.
     */
    private boolean checkDuplicate(AddressModel addressModel) {
        boolean checkded = false;
        try {

            float[] results = new float[1];

            if (mFromText.getTag() != null) {
                AddressModel tempAddress = (AddressModel) mFromText.getTag();
                Location.distanceBetween(tempAddress.address.getLatitude(), tempAddress.address.getLongitude(),
                        addressModel.address.getLatitude(), addressModel.address.getLongitude(), results);
                if (results[0] <= 100) {
                    Toast.makeText(getActivity(), "Place already added, Please choose different place.",
                            Toast.LENGTH_LONG).show();
                    checkded = true;
                    return checkded;
                }
            }
            if (mToText.getTag() != null) {
                AddressModel tempAddress = (AddressModel) mToText.getTag();
                Location.distanceBetween(tempAddress.address.getLatitude(), tempAddress.address.getLongitude(),
                        addressModel.address.getLatitude(), addressModel.address.getLongitude(), results);
                if (results[0] <= 100) {
                    Toast.makeText(getActivity(), "Place already added, Please choose different place.",
                            Toast.LENGTH_LONG).show();
                    checkded = true;
                    return checkded;
                }
            }

            if (mViaListViewAdapter.getCount() > 0) {
                for (int i = 0; i < mViaListViewAdapter.getCount(); i++) {
                    AddressModel tempAddress = mViaListViewAdapter.getItem(i);
                    Location.distanceBetween(tempAddress.address.getLatitude(), tempAddress.address.getLongitude(),
                            addressModel.address.getLatitude(), addressModel.address.getLongitude(), results);
                    if (results[0] <= 100) {
                        Toast.makeText(getActivity(), "Place already added, Please choose different place.",
                                Toast.LENGTH_LONG).show();
                        checkded = true;
                        return checkded;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return checkded;
    }

    @Override
    public void onCameraChange(CameraPosition position) {
    }

    /**
     * Bounces the tapped marker for 1.5 s. The previous bounce runnable is removed first, so only
     * one animation runs at a time. Returning true consumes the tap, so the map neither shows the
     * info window nor moves the camera.
     */
    @Override
    public boolean onMarkerClick(final Marker marker) {
        if (mBounceHandler != null) {
            final long start = SystemClock.uptimeMillis();
            final long duration = 1500;

            mBounceHandler.removeCallbacks(mAnimation);
            // Cancels the previous animation
            mAnimation = new BounceAnimation(start, duration, marker, mBounceHandler);
            mBounceHandler.post(mAnimation);
        }
        return true;
    }

    /**
     * Clears isChooseFromList on a user drag before the route is complete. onMapReady registers
     * its own listener on the map, which also clears firstLoad.
     */
    @Override
    public void onCameraMoveStarted(int reason) {
        if (reason == REASON_GESTURE && !isrouteComplete) {
                isChooseFromList = false;
        }
    }

    @Override
    public void setResult(Intent data) {
        isChooseFromList = true;
        String location = data.getStringExtra(KEY_RESULT_BOOKING);
        String doorNumber = data.getStringExtra("keyDoorNumber");
        String flightNo = data.getStringExtra("keyFlightNo");
        String latitude = data.getStringExtra(KEY_RESULT_LATITUDE);
        String longitude = data.getStringExtra(KEY_RESULT_LONGITUDE);
        String viaPoint = data.getStringExtra("keyComingFrom");
        String addressType = null;

        if (viaPoint == null) {
            viaPoint = "";
        }
        if (doorNumber == null) {
            doorNumber = "";
        }

        if (flightNo == null) {
            flightNo = "";
        }
        if (!flightNo.isEmpty()) {
            doorNumber = flightNo;
        }

        try {
            addressType = data.getStringExtra("keyAddressType");
            Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, location);
            address.setLatitude(Double.parseDouble(latitude));
            address.setLongitude(Double.parseDouble(longitude));
            if (addressType != null && addressType.equals("Airports")) {
                mAddressType = "Airport";
            } else {
                mAddressType = "Address";
            }

            mCurrentLocation = new AddressModel(address, doorNumber, flightNo, mAddressType);
            mCurrentLocation.comingfrom = viaPoint;
        } catch (Exception ex) {
            ex.printStackTrace();
            mCurrentLocation = null;
        } finally {
            if (mCurrentLocation != null) {
                setCurrentLocation();
            } else {
                Toast.makeText(getActivity(), "Unable to get address please try again.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Drops the marker back onto its point. t runs from 1 to 0 along a BounceInterpolator over
     * mDuration, and the anchor's y is 1 + 1.2t. At the start the anchor is 2.2, so the marker
     * sits 1.2 of its own heights above the point, and it settles at 1.0.
     */
    private static class BounceAnimation implements Runnable {
        private final Interpolator mInterpolator;
        private final long mDuration;
        private final long mStart;
        private final Marker mMarker;
        private final Handler mHandler;

        private BounceAnimation(long start, long duration, Marker m, Handler handler) {
            mStart = start;
            mDuration = duration;
            mMarker = m;
            mHandler = handler;
            mInterpolator = new BounceInterpolator();
        }

        /**
         * Frames repeat every 16 ms while t > 0. Math.max clamps t at 0 once the elapsed time
         * passes the duration, which ends the loop.
         */
        public void run() {
            long elapsed = SystemClock.uptimeMillis() - mStart;
            float t = Math.max(1 - mInterpolator.getInterpolation((float) elapsed / mDuration), 0);
            mMarker.setAnchor(0.5f, 1.0f + 1.2f * t);

            if (t > 0.0) {
                // Post again 16ms later.
                mHandler.postDelayed(this, 16);
            }
        }
    }

    /**
     * Cancels driveLoc, then writes the pickup, dropoff, vias and pickup time to the activity's
     * intent, where the fallback branch of onCreateView reads them next time. Absent values are
     * written as null or "", so older extras are overwritten. The time is stored as mPickupDate +
     * "/" + mPickupTime.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (driveLoc != null) {
            driveLoc.cancel(true);
        }
        if (getActivity() != null) {
            if (mFromText != null && mFromText.getTag() != null)
                getActivity().getIntent().putExtra(KEY_FROM_LOCATION, (Parcelable) mFromText.getTag());
            else
                getActivity().getIntent().putExtra(KEY_FROM_LOCATION, (Parcelable) null);
            if (mToText != null && mToText.getTag() != null)
                getActivity().getIntent().putExtra(KEY_TO_LOCATION, (Parcelable) mToText.getTag());
            else
                getActivity().getIntent().putExtra(KEY_TO_LOCATION, (Parcelable) null);
            if (mViaListViewAdapter != null && !mViaListViewAdapter.isEmpty()) {
                ArrayList<AddressModel> addressModels = new ArrayList<>();
                for (int i = 0; i < mViaListViewAdapter.getCount(); i++) {
                    addressModels.add(mViaListViewAdapter.getItem(i));
                }
                getActivity().getIntent().putExtra(KEY_VIA_LOCATION, addressModels);
            } else {
                ArrayList<AddressModel> addressModels = null;
                getActivity().getIntent().putExtra(KEY_VIA_LOCATION, addressModels);
            }
            if (mPickupDate != null && !mPickupDate.isEmpty()) {
                getActivity().getIntent().putExtra(KEY_TIME, mPickupDate + "/" + mPickupTime);
            } else {
                getActivity().getIntent().putExtra(KEY_TIME, "");
            }


        }
    }


    /**
     * Google Maps
     */
    @Override
    public void onMapReady(GoogleMap map) {
        // Centres on the pickup at zoom 15 and loads drivers through Picklocation. If anything
        // here throws, for example Picklocation with no pickup tag, the catch centres the camera
        // on the best provider's last known location instead.
        try {
            mMap = map;
            mMap.setBuildingsEnabled(false);

            if (hasLocationPermission()) {
                // Inside this branch, at least one location permission has been granted.
                mMap.setMyLocationEnabled(true);
            }
            try {
                CameraUpdate myLocation = CameraUpdateFactory.newLatLngZoom(new LatLng(from.address.getLatitude(), from.address.getLongitude()), 15);
                mMap.animateCamera(myLocation);
            }catch(Exception ex){
                ex.printStackTrace();
            }
            Picklocation();

        }catch(Exception ex){
            ex.printStackTrace();

            try {
                LocationManager lm = (LocationManager) getActivity()
                        .getSystemService(Context.LOCATION_SERVICE);
                // Passing true makes getBestProvider return only an enabled provider.
                // getLastKnownLocation can return null, and the catch absorbs the resulting
                // failure.
                String provider = lm.getBestProvider(new Criteria(), true);
                if (provider != null && hasLocationPermission()) {
                    Location loc = lm.getLastKnownLocation(provider);

                    CameraUpdate myLocation = CameraUpdateFactory.newLatLngZoom(new LatLng(loc.getLatitude(), loc.getLongitude()), 15);
                    mMap.animateCamera(myLocation);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        // The my-location layer is enabled again after the try, so it is on even if the steps
        // above threw.
        if (hasLocationPermission())
            mMap.setMyLocationEnabled(true);
        mMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {

            @Override
            public boolean onMyLocationButtonClick() {
                isChooseFromList = false;
                return false;
            }
        });

        // A user drag before the route is complete unlocks the dropoff and ends firstLoad, so the
        // next idle reverse-geocodes the centre.
        mMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {

            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onCameraMoveStarted(int reason) {
                if (reason == REASON_GESTURE && !isrouteComplete) {
                    isChooseFromList = false;
                    firstLoad = false;
                }
            }
        });

        // After firstLoad ends, each idle drops any pending geocode and posts a new one, so a
        // quick series of moves triggers one lookup per idle.
        mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                if (!firstLoad) {
                    mCameraHandler.removeCallbacks(mCameraMoveCallback);
                    mCameraHandler.postDelayed(mCameraMoveCallback, 0);
                }
            }
        });


        if (hasLocationPermission())
            mMap.setMyLocationEnabled(true);

        // This listener replaces the one set above, because the map keeps only one; this one also
        // ends firstLoad. Returning false keeps the default camera move to the user's location,
        // and the idle that follows geocodes it.
        mMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {

            @Override
            public boolean onMyLocationButtonClick() {
                isChooseFromList = false;
                firstLoad = false;
                return false;
            }
        });

        // Finds a view in the map fragment's own hierarchy and moves it to the bottom, with 30 px
        // margins on the right and the bottom. The step is skipped when the first lookup finds
        // nothing.
        View mapView = frag.getView();
        if (mapView != null &&
                mapView.findViewById(Integer.parseInt("1")) != null) {
            // Get the button view
            locationButton = ((View) mapView.findViewById(Integer.parseInt("1")).getParent())
                    .findViewById(Integer.parseInt("2"));
            // and place it on the bottom right
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                    locationButton.getLayoutParams();
            // position on right bottom
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            layoutParams.setMargins(0, 0, 30, 30);
            locationButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the soft keyboard whenever the back stack changes, for example when the address picker
     * closes. It is skipped once the view is gone.
     */
    @Override
    public void onBackStackChanged() {
        if (getView() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0, null);
        }
    }

    private void resetToPickup() {

        mCurrentAddressType = AddressLocationType.Pickup;
        onAddressChangeListener();
    }

    private OnSetResult mListener;

    public void setOnSetListener(OnSetResult listener) {
        mListener = listener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE) {

        }
        // PayPal's answer (its request code is the same 1): a confirmed payment saves the booking
        // with the payment's id.
        if (requestCode == REQUEST_CODE_PAYMENT) {
            PaymentConfirmation confirm = resultCode == Activity.RESULT_OK && data != null
                    ? (PaymentConfirmation) data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION) : null;
            if (confirm != null) {
                bookingDetailsModel.setTransactionId(confirm.getProofOfPayment().getPaymentId());
                new SaveBooking().execute(bookingDetailsModel);
            } else {
                Toast.makeText(getActivity(), "Payment cancelled", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Reads a directions JSON reply. With status "OK" it fills routeLegs from the first route's
     * legs, draws a car marker for each entry in driverslist, writes the first leg's duration as
     * the nearest driver's ETA, and fits the camera to the route's points. An empty result changes
     * nothing.
     */
    private class getdrive extends AsyncTask<String[], Void, String> {

        private static final String KEY_VEHICLE_NAME = "vehicleName";
        private static final String KEY_FROM_TYPE = "fromType";
        private static final String KEY_TO_TYPE = "toType";
        private static final String KEY_VIA_POINTS = "viaPoints";

        private static final String KEY_DEFAULT_CLIENT_ID = "defaultclientId";
        private static final String HASHKEY_VALUE = "YOUR_HASH_KEY";
        private static final String KEY_HASHKEY = "hashKey";
        private final String GOOGLE_BASE_URL=CommonVariables.GOOGLE_MAPS_URL + "directions/json?";
        private static final String GOOGLE_PARAM_ORIGIN="origin=";
        private static final String GOOGLE_PARAM_DESTINATION="destination=";
        private static final String GOOGLE_PARAM_WAYPOINTS="waypoints=";
        private static final String GOOGLE_PARAM_APIKEY="key=";
        private ProgressDialog mDialog;
        private GoogleMap mMapDirections;
        private Context mContext;
        private boolean isTracking;
        private String METHOD_NAME1 = "GetAvailableDrivers";
        private static final String KEY_Lat = "latitude";
        private static final String KEY_Long = "longitude";
        private ArrayList<LatLng> mDrivepoint;


        public getdrive(Context context, GoogleMap map, boolean tracking) {
            mContext = context;
            mMapDirections = map;
            isTracking = tracking;

        }

        @Override
        protected String doInBackground(String[]... params) {

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if(result!=null && !result.isEmpty()) {
                try {
                    // Only status "OK" continues. Any other status, or a JSON error, leaves the
                    // map unchanged.
                    JSONObject jObject = new JSONObject(result);
                    String status = jObject.getString("status");
                    if (status!=null && status.equals("OK")){
                        try {
                            JSONObject jsonObject =null;
                            JSONArray jRoutes, jLegs, jSteps;
                            if (result != null) {
                                jObject = new JSONObject(result);

                                jRoutes = jObject.optJSONArray("routes");

                                if (jRoutes != null) {
                                    jsonObject = jRoutes.getJSONObject(0);

                                    jLegs = jsonObject.optJSONArray("legs");

                                    if (jLegs != null) {
                                        // routeLegs is cleared first, so index 0 holds this
                                        // reply's first leg.
                                        routeLegs.clear();
                                        for (int j = 0; j < jLegs.length(); j++) {
                                            JSONObject leg = jLegs.getJSONObject(j);
                                            JSONObject distance = leg.getJSONObject("distance");
                                            JSONObject duration = leg.getJSONObject("duration");
                                            Timeset data = new Timeset();
                                            data.setDistances(distance.getString("text"));
                                            data.setDuration(duration.getString("text"));
                                            routeLegs.add(data);
                                            Log.v("TAG URL Data ", String.valueOf(routeLegs));

                                        }
                                    }
                                }
                            }

                        } catch (JSONException e) {
                            Log.d("error :", e.getMessage());
                        }

                        for(int i = 0;i<driverslist.size();i++){

                            MarkerOptions mark = new MarkerOptions().position(new LatLng(driverslist.get(i).getLatitude(), driverslist.get(i).getLongitude()
                            ));

                            // Both branches use the same car icon. Only the nearest driver writes
                            // ETA_txt.
                            if (driverslist.get(i).getNearest().equals("1")) {
                                Timeset firstLeg = routeLegs.get(0);
                                etaText =firstLeg.getDuration();
                                ETA_txt.setText(etaText);
                                mark.icon(BitmapDescriptorFactory.fromResource(R.drawable.avcar));

                            }else {
                                mark.icon(BitmapDescriptorFactory.fromResource(R.drawable.avcar));
                            }
                            mMapDirections.addMarker(mark);

                        }
                        Log.v("TAG URL Data ", String.valueOf(driverslist2));
                        // routes.get(0) is a list of point maps with "lat" and "lng" strings, and
                        // each parsed point extends the bounds. A point that fails to parse is
                        // skipped.
                        DirectionsJSONParser parser = new DirectionsJSONParser();
                        List<List<HashMap<String,String>>> routes = parser.parse(jObject);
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
                                } catch (OutOfMemoryError e) {
                                    e.printStackTrace();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            double doublelat = Double.parseDouble(routes.get(0).get(0).get("lat"));
                            double doublelonge = Double.parseDouble(routes.get(0).get(0).get("lng"));



                            // newLatLngBounds with padding throws IllegalStateException before the
                            // map has a layout size. The fallback gives an explicit 800 by 400
                            // size with no padding.
                            try {
                                CameraUpdate updateCarZoomBounds = CameraUpdateFactory.newLatLngBounds(
                                        builder.build(), (int) mContext.getResources().getDimension(R.dimen.maps_padding)
                                );
                                mMapDirections.animateCamera(updateCarZoomBounds);
                            } catch (IllegalStateException ex) {
                                ex.printStackTrace();
                                CameraUpdate updateCarZoomBounds = CameraUpdateFactory.newLatLngBounds(
                                        builder.build(), 800, 400, 0
                                );
                                mMapDirections.animateCamera(updateCarZoomBounds);
                            }
                        } catch (NullPointerException ex) {
                            ex.printStackTrace();
                        } catch (IllegalStateException ex) {
                            ex.printStackTrace();
                        }

                    }
                }catch(JSONException ex){
                    ex.printStackTrace();

                }}else if(driverslist.size()==0) {

            }

        }
    }

    /**
     * Adds the pickup marker and loads available drivers from a JSON array. The first driver is
     * flagged nearest. Drivers are appended to driverslist, which is never cleared.
     */
    private class drivelocation extends AsyncTask<String[], Void, String> {
        JSONArray array;
        private ArrayList<LatLng> mDrivepoint;
        JSONObject driverJson;
        private String METHOD_NAME1 = "GetAvailableDrivers";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * The pickup marker is added whatever the result. A JSON array of objects with DriverNo,
         * Latitude and Longitude adds one AllDriver per object, and then the centre marker is
         * shown. A parse error stops at the failing entry and keeps those already added.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.v("TAG URL Data ", String.valueOf(driverslist));
            MarkerOptions mark = new MarkerOptions().position(new LatLng(latpick, longpick));
            mMap.addMarker(mark);
            if (result != null && !result.isEmpty()) {
                try {
                    array = new JSONArray(result);
                    for (int i = 0; i < array.length(); i++) {
                        driverJson = array.getJSONObject(i);
                        AllDriver driver = new AllDriver();
                        driver.setDriveNo(driverJson.getString("DriverNo"));
                        driver.setLatitude(driverJson.getDouble("Latitude"));
                        driver.setLongitude(driverJson.getDouble("Longitude"));
                        // the first driver in the list is the nearest one
                        if (i == 0) {
                            driver.setNearest("1");
                        } else {
                            driver.setNearest("0");
                        }
                        driverslist.add(driver);
                    }
                    Log.v("TAG URL Data ", String.valueOf(driverslist));
                    toggleCenterMarker(true);
                } catch (Exception e) {
                    Log.v("String retun Null", e.toString());
                    e.printStackTrace();
                }
            }
        }

        /**
         * Stores an array in a preferences file as name_size plus name_0, name_1 and so on. For
         * ["a","b"] under "ids" it writes ids_size=2, ids_0="a" and ids_1="b". Returns whether
         * commit succeeded.
         */
        public boolean saveArray(String[] values, String arrayName, Context mContext) {
            SharedPreferences.Editor editor = mContext.getSharedPreferences("preferencename", 100).edit();
            editor.putInt(arrayName + "_size", values.length);
            for (int i = 0; i < values.length; i++) {
                editor.putString(arrayName + "_" + i, values[i]);
            }
            return editor.commit();
        }

        @Override
        protected String doInBackground(String[]... params) {
            return null;
        }
    }


    /**
     * Fetches fares from the dispatch SOAP method, sending the booking as JSON. execute takes one
     * Object[]: [1] from text, [2] to text, [3] from type, [4] to type, [5] ViaAddresses[], [6]
     * "date time". A plain run sets the booking's one-way fare and shows it. listAllFares instead
     * opens AllVehicleFares with every vehicle's fare. Failures open showFetchingDialogue.
     */
    public class GetQuote extends AsyncTask<Object[], Void, String> {
        private static final String KEY_VEHICLE_NAME = "vehicleName";
        private static final String KEY_FROM_TYPE = "fromType";
        private static final String KEY_TO_TYPE = "toType";
        private static final String KEY_VIA_POINTS = "viaPoints";
        private static final String KEY_FROM_ADDRESS = "fromAddresss";
        private static final String KEY_TO_ADDRESS = "toAddresss";
        private static final String KEY_DEFAULT_CLIENT_ID = "defaultclientId";
        private static final String KEY_MILES = "miles";
        private static final String HASHKEY_VALUE = "YOUR_HASH_KEY";
        private static final String KEY_HASHKEY = "hashKey";
        private static final String JSON_PASSAENGERS = "NoOfPassengers";
        private static final String JSON_LUGGAGE = "NoOfLuggages";
        private static final String JSON_HAND_LUGGAGE = "HandLuggages";
        private static final String JSON_ONEWAY_FARE = "Fare";
        private static final String JSON_RETURN_FARE = "ReturnFare";
        private static final String JSON_CAR_NAME = "Name";
        private static final String Booking_information = "bookingInformation";
        private static final String Fare_TYPE = "fareType";

        private String METHOD_NAME = "GetAllFaresFromDispatch";
        private String METHOD_NAME_ALL = "GetAllFaresFromDispatch";

        private SweetAlertDialog mDialog;
        private boolean isAll;

        public GetQuote(boolean all) {
            isAll = all;
        }

        /** "Any Vehicle Type": every vehicle is quoted and the fares are listed (AllVehicleFares). */
        private boolean listAll;

        /**
         * A builder-style switch that must be set before execute, since onPreExecute and
         * doInBackground read it. Returns this for chaining.
         */
        GetQuote listAllFares() {
            listAll = true;
            return this;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // The fares list leaves the booking screen's own fare as it is.
                if (!listAll) {
                    fare_txt.setVisibility(View.VISIBLE);
                    fare_txt.setText("Getting Fares...");
                }
                // The progress dialog cannot be cancelled and is dismissed at the end of
                // onPostExecute on every path.
                mDialog = new SweetAlertDialog(context, SweetAlertDialog.PROGRESS_TYPE);
                mDialog.setTitleText("Getting Directions");
                mDialog.setContentText("Please wait..");
                mDialog.setCancelable(false);
                mDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(Object[]... params) {
            if (params != null && params.length > 0) {
                // Fewer than six elements return null, which onPostExecute reports as a connection
                // problem.
                if (params[0].length < 6) {
                    return null;
                }
                BookingInformation bookingInformation = new BookingInformation();
                bookingInformation.FromAddress = String.valueOf(params[0][1]);
                bookingInformation.ToAddress = String.valueOf(params[0][2]);
                bookingInformation.FromType = String.valueOf(params[0][3]);
                bookingInformation.ToType = String.valueOf(params[0][4]);
                // A fares list asks for "Any Vehicle Type"; otherwise the booking's car is used,
                // such as the "Saloon" set in onCreateView.
                bookingInformation.vehicle = listAll ? "Any Vehicle Type" : bookingDetailsModel.getCar();
                bookingInformation.Via=(ViaAddresses[])params[0][5];
                bookingInformation.PickupDateTime=String.valueOf(params[0][6]);

                // The miles parsed by SetJourneyMileage, which stay "" until a route has returned.
                bookingInformation.Miles = journeyMiles;

                Gson gson = new Gson();
                String jsonBookingInformation = gson.toJson(bookingInformation);

                SoapHelper.Builder builder = new SoapHelper.Builder(2);
                builder.setMethodName(isAll ? METHOD_NAME_ALL : METHOD_NAME, true).
                        addProperty(KEY_DEFAULT_CLIENT_ID, CommonVariables.clientid, PropertyInfo.LONG_CLASS)
                        .addProperty(Fare_TYPE, "dispatch", PropertyInfo.STRING_CLASS)
                        .addProperty(Booking_information, jsonBookingInformation, PropertyInfo.STRING_CLASS)
                        .addProperty(KEY_HASHKEY, HASHKEY_VALUE, PropertyInfo.STRING_CLASS);

                try {
                    // Any exception during the call falls through to return null.
                    return builder.getResponse();
                } catch (Exception e) {
                    e.printStackTrace();
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null && !result.isEmpty()) {
                try {
                    JSONArray jsonArray = new JSONArray(result);

                    // An empty array opens the retry dialog, and the loop below then does nothing.
                    if(jsonArray.length()<=0){
                        showFetchingDialogue();

                    }

                    List<VehicleModel> listObject = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        String oneWayFare = null;

                        // The fare is formatted to two decimal places with a decimal point, as in
                        // 12.50. That same string is later parsed by BigDecimal for the PayPal
                        // payment.
                        oneWayFare = String.format(Locale.UK, "%.2f",jsonObject.getDouble(JSON_ONEWAY_FARE));

                        if (oneWayFare==null){
                            showFetchingDialogue();

                        } else if (oneWayFare.equals("")){
                            showFetchingDialogue();

                        } else if (!listAll) {

                        // In a plain run with several vehicles, each entry overwrites the booking
                        // fare, so the last entry's fare is kept and shown. The card option
                        // becomes visible once a fare is known.
                        bookingDetailsModel.setOneWayFare(oneWayFare);
                        cardLyt.setVisibility(View.VISIBLE);

                        fare_txt.setText("Fares: \u00A3 " + oneWayFare);

                    }
                }
                    // A fares list with at least one entry opens AllVehicleFares. An empty one has
                    // already shown the retry dialog.
                    if (listAll && jsonArray.length() > 0) {
                        showAllVehicleFares(jsonArray);
                    }
                } catch (Exception e) {
                    // A non-JSON reply, such as a server error message, is shown raw in the toast,
                    // and other failures get a generic message. Both paths open the retry dialog.
                    e.printStackTrace();
                    if (e instanceof JSONException) {
                        showFetchingDialogue();
                        Toast.makeText(getActivity(), "Unable to retrieve fares from server.\nError: " + result, Toast.LENGTH_SHORT).show();
                        Log.d("Server Error", result);
                    } else {
                        showFetchingDialogue();
                        Toast.makeText(getActivity(), "Something went wrong,  Please try again later", Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(getActivity(), "Problems in getting fare. Please check your internet connection", Toast.LENGTH_SHORT).show();
                showFetchingDialogue();
            }
            if (mDialog != null) {
                mDialog.dismiss();
            }


        }

    }
    /**
     * Opens AllVehicleFares with each vehicle's fares (keys as GetQuote names them) and the booking
     * on screen: addresses, vias and the quoted pickup time.
     */
    private void showAllVehicleFares(JSONArray fares) throws JSONException {
        ArrayList<AnyVehicleFareModel> fareList = new ArrayList<>();
        for (int i = 0; i < fares.length(); i++) {
            JSONObject fare = fares.getJSONObject(i);
            // The car name and the one-way fare are required, since getString and getDouble throw
            // when they are absent. The counts default to "" and the return fare to 0.00, and a
            // fare of 9.5 becomes "9.50".
            fareList.add(new AnyVehicleFareModel(fare.getString(GetQuote.JSON_CAR_NAME),
                    fare.optString(GetQuote.JSON_PASSAENGERS), fare.optString(GetQuote.JSON_LUGGAGE),
                    fare.optString(GetQuote.JSON_HAND_LUGGAGE),
                    String.format(Locale.UK, "%.2f", fare.getDouble(GetQuote.JSON_ONEWAY_FARE)),
                    String.format(Locale.UK, "%.2f", fare.optDouble(GetQuote.JSON_RETURN_FARE, 0))));
        }
        AddressModel fromModel = (AddressModel) mFromText.getTag();
        AddressModel toModel = (AddressModel) mToText.getTag();
        // The setters below act on this new review model, built from bookingDetailsModel plus the
        // on-screen addresses and the quote's date and time.
        BookingDetailsModel review = new BookingDetailsModel(bookingDetailsModel);
        review.setPickUpDate(mPickupDate);
        review.setPickUpTime(mPickupTime);
        review.setFromAddress(fromModel.toString(false));
        review.setFromAddressDoorNO(fromModel.door);
        review.setFromAddressFlightNo(fromModel.flight);
        review.setFromAddressCommingFrom(fromModel.comingfrom);
        review.setFromAddressType(fromModel.type);
        // Coordinates become strings through "" + double, such as "53.79".
        review.setPickupLat("" + fromModel.address.getLatitude());
        review.setPickupLon("" + fromModel.address.getLongitude());
        review.settoAddress(toModel.toString(false));
        review.settoAddressDoorNO(toModel.door);
        review.settoAddressType(toModel.type);
        review.setDropLat("" + toModel.address.getLatitude());
        review.setDropLon("" + toModel.address.getLongitude());
        review.setViaPoints(viaPointsOnScreen());
        Bundle b = new Bundle();
        b.putSerializable(AllVehicleFares.KEY_FARE_LIST, fareList);
        b.putSerializable("keyReviewBundle", review);
        AllVehicleFares allFares = new AllVehicleFares();
        allFares.setArguments(b);
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.fall, R.anim.fall_below, R.anim.fall, R.anim.fall_below)
                .add(android.R.id.content, allFares, null)
                .addToBackStack(null)
                .commit();
    }

    /** The via points on screen with their types, as a quote sends them. */
    private ViaAddresses[] viaAddressesOnScreen() {
        ViaAddresses[] vias = new ViaAddresses[mViaListViewAdapter.getCount()];
        for (int i = 0; i < mViaListViewAdapter.getCount(); i++) {
            vias[i] = new ViaAddresses();
            vias[i].Viaaddress = mViaListViewAdapter.getItem(i).toString();
            vias[i].Viatype = mViaListViewAdapter.getItem(i).type;
        }
        return vias;
    }

    /** Whether the user granted fine or coarse location, which my-location needs. */
    private boolean hasLocationPermission() {
        return ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /** The via points on screen, as the booking stores and sends them. */
    private ArrayList<String> viaPointsOnScreen() {
        ArrayList<String> vias = new ArrayList<>();
        for (int i = 0; i < mViaListViewAdapter.getCount(); i++) {
            vias.add(mViaListViewAdapter.getItem(i).toString());
        }
        return vias;
    }

    public void setDateTime(String dateTime) {


    }

    /**
     * Saves the booking only when a user name is stored. It fills the pickup time, customer
     * details, both addresses and the vias into bookingDetailsModel. With no fare it re-quotes, and with no
     * payment type it shows an alert. Credit card goes to PayPal, and anything else saves,
     * optionally asking for a driver note first. Both address tags must be non-null, which the
     * quote button checks before calling this.
     */
    public void SaveBooking() {

        if (checkUserDetails()) {


            // A booking with no pickup time gets now plus ten minutes, split at the space in the
            // format from CommonVariables.getDateFormat(3).
            if (bookingDetailsModel != null && bookingDetailsModel.getPickUpTime() == null) {
                String format = CommonVariables.getDateFormat(3);
                SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
                long curTime = Calendar.getInstance().getTimeInMillis();
                curTime = curTime + (1000 * 60 * 10);

                String dateTime = dateFormat.format(new Date(curTime));


                if (dateTime != null && dateTime.contains(" ")) {
                    String qdate[] = dateTime.split(" ");
                    if (qdate != null && qdate.length >= 2) {
                        String date = qdate[0];
                        String time = qdate[1];

                        bookingDetailsModel.setPickUpDate(date);
                        bookingDetailsModel.setPickUpTime(time);
                        mPickupDate = date;
                        mPickupTime = time;
                    }
                }
            }



            // Customer details are read from stored settings each time, so a profile edit applies
            // to the next booking.
            SettingsModel model = new SharedPrefrenceHelper(getActivity()).getSettingModel();

            bookingDetailsModel.setCusomerEmail(model.getEmail());
            bookingDetailsModel.setCusomerName(model.getName());
            bookingDetailsModel.setCusomerMobile(model.getMobile());
            bookingDetailsModel.setCusomerPhone(model.getPhone());

            // toString(false) gives the form of each address that is stored and sent.
            bookingDetailsModel.setFromAddressDoorNO(((AddressModel) mFromText.getTag()).door);
            bookingDetailsModel.setFromAddressFlightNo(((AddressModel) mFromText.getTag()).flight);
            bookingDetailsModel.setFromAddress(((AddressModel) mFromText.getTag()).toString(false));
            bookingDetailsModel.setFromAddressType(((AddressModel) mFromText.getTag()).type);
            bookingDetailsModel.setFromAddressCommingFrom(((AddressModel) mFromText.getTag()).comingfrom);

            bookingDetailsModel.setPickupLat("" + ((AddressModel) mFromText.getTag()).address.getLatitude());
            bookingDetailsModel.setPickupLon("" + ((AddressModel) mFromText.getTag()).address.getLongitude());

            bookingDetailsModel.settoAddress(((AddressModel) mToText.getTag()).toString(false));

            bookingDetailsModel.settoAddressDoorNO(((AddressModel) mToText.getTag()).door);
            bookingDetailsModel.settoAddressType(((AddressModel) mToText.getTag()).type);
            bookingDetailsModel.setDropLat("" + ((AddressModel) mToText.getTag()).address.getLatitude());
            bookingDetailsModel.setDropLon("" + ((AddressModel) mToText.getTag()).address.getLongitude());
            bookingDetailsModel.setViaPoints(viaPointsOnScreen());

            bookingDetailsModel.setFromAddressCommingFrom(((AddressModel) mFromText.getTag()).comingfrom);
            // Journey type 1 makes getThingToBuy charge the one-way fare.
            bookingDetailsModel.setJournyType(1);
            if (bookingDetailsModel.getJournyType() == 2) {
                String returnDate = bookingDetailsModel.getReturnDate();
                if (returnDate.isEmpty()) {
                    Toast.makeText(getActivity(), "Please enter return date", Toast.LENGTH_LONG).show();
                    return;
                }
            }

            String paymentType = bookingDetailsModel.getPaymentType();

            // Without a fare yet, it re-quotes instead of saving, and the user taps again once the
            // fare is shown.
            if (bookingDetailsModel.getOneWayFare() == null || bookingDetailsModel.getOneWayFare().equals("")) {
                final AddressModel from = (AddressModel) mFromText.getTag();
                final AddressModel to = (AddressModel) mToText.getTag();
                ViaAddresses[] vias = viaAddressesOnScreen();
                Object[] details = new Object[]{"", from.toString(), to.toString(), from.type, to.type, vias, bookingDetailsModel.getPickUpDate() + " " + bookingDetailsModel.getPickUpTime()};
                new GetQuote(true).execute(details);

            } else if ((paymentType.equals("") || paymentType.equals("enter payment method") || paymentType.equals(null))) {
                // An empty payment type or "enter payment method" blocks saving with an alert.
                new AlertDialog.Builder(this.getContext())
                        .setTitle("Alert!")
                        .setMessage("Please select a valid payment method.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).setCancelable(false).create().show();
            } else if (paymentType.equals("credit card")) {

                // The booking is saved only after PayPal confirms, in onActivityResult.
                onBuyPressed();
            } else {
                // Cash and other types ask once for a driver note when none is stored. Done saves
                // with or without text, and Cancel saves nothing.
                if (bookingDetailsModel.getSpecialNotes().equals("")) {
                    final EditText noteEdit = new EditText(getActivity());

                    new AlertDialog.Builder(getActivity()).setTitle("Enter Driver Note").setView(noteEdit)
                            .setPositiveButton("Done", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if (!noteEdit.getText().toString().isEmpty()) {
                                        bookingDetailsModel.setSpecialNotes(noteEdit.getText().toString());
                                        new SaveBooking().execute(bookingDetailsModel);
                                        dialog.dismiss();
                                    } else {
                                        new SaveBooking().execute(bookingDetailsModel);
                                        dialog.dismiss();
                                    }
                                }
                            }).setNegativeButton("Cancel", null).show();

                } else {
                    new SaveBooking().execute(bookingDetailsModel);
                }
            }
        }
    }

    /**
     * True only when the stored settings hold a non-empty name. Otherwise a toast asks for user
     * details.
     */
    private boolean checkUserDetails() {
        SettingsModel model = new SharedPrefrenceHelper(getActivity()).getSettingModel();
        boolean checked = false;
        if (model.getName() != null && !model.getName().isEmpty()) {
            checked = true;
        }
        if (!checked) {
            Toast.makeText(getActivity(), "Please enter user details", Toast.LENGTH_SHORT).show();


        }
        return checked;
    }

    //Paypal implementation

    public void onBuyPressed() {

        // Builds a sale for the booking fare in GBP and starts PayPal's PaymentActivity with the
        // sandbox config. The outcome arrives in onActivityResult under REQUEST_CODE_PAYMENT.
        PayPalPayment thingToBuy = getThingToBuy(PayPalPayment.PAYMENT_INTENT_SALE);

        Intent intent = new Intent(getActivity(), PaymentActivity.class);

        intent.putExtra("com.paypal.android.sdk.paypalConfiguration", config);

        intent.putExtra(PaymentActivity.EXTRA_PAYMENT, thingToBuy);

        startActivityForResult(intent, REQUEST_CODE_PAYMENT);
    }

    /**
     * The amount is the fare string as a BigDecimal, such as "12.50" from GetQuote's formatting.
     * Journey type 1 uses the one-way fare and any other type the return fare. A null fare throws
     * NullPointerException and a non-numeric one NumberFormatException.
     */
    private PayPalPayment getThingToBuy(String paymentIntent) {
        String JourneyFare = "";
        if (bookingDetailsModel.getJournyType() == 1) {
            JourneyFare = bookingDetailsModel.getOneWayFare();
        } else {
            JourneyFare = bookingDetailsModel.getReturnFare();
        }
        return new PayPalPayment(new BigDecimal(JourneyFare), "GBP", "Booking Payment",
                paymentIntent);
    }

    /**
     * The booking being built. It is created per view in onCreateView, filled by quotes, the
     * payment toggle and SaveBooking, and then sent by the SaveBooking task.
     */
    BookingDetailsModel bookingDetailsModel;

    /**
     * Pairs the booking that was sent with the server's reply, so the result handler can resend or
     * store that same booking.
     */
    public static class BookingResultModel {
        private BookingDetailsModel model;
        private String result;
    }


    /**
     * Splits an address into a head and a tail for the two labels. The tail is the last two words,
     * or the last three when the third word from the end is London, Belfast or Coventry (any
     * case), which needs at least four words. "10 Downing St London SW1A 2AA" gives "10 Downing St
     * " and "London SW1A 2AA ". Both parts keep a trailing space, one or two words leave the head
     * empty, and the array always has two entries.
     */
    public static String[] getFilteredAddress(String address) {
        String[] addresses = address.split(" ");
        int index = addresses.length - 2;
        if (addresses.length >= 4 && (addresses[addresses.length - 3].equalsIgnoreCase("london")
                || addresses[addresses.length - 3].equalsIgnoreCase("belfast")
                || addresses[addresses.length - 3].equalsIgnoreCase("coventry"))) {
            index = addresses.length - 3;
        }
        String mPre = "";
        String mPost = "";
        for (int i = 0; i < addresses.length; i++) {
            if (i >= index) {
                mPost += addresses[i] + " ";
            } else {
                mPre += addresses[i] + " ";
            }
        }
        return new String[]{mPre, mPost};
    }

    /**
     * A non-cancelable error dialog that reads both tags when it is built. Try Again runs a plain
     * quote with the booking's date and time and needs both tags set. Cancel leaves for
     * HomeFragment with the pickup.
     */
    public void showFetchingDialogue() {

        final AddressModel from = (AddressModel) mFromText.getTag();
        final AddressModel to = (AddressModel) mToText.getTag();

        new AlertDialog.Builder(getActivity())
                .setTitle("Error in fetching fares!")
                .setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ViaAddresses[] vias = viaAddressesOnScreen();
                        Object[] details = new Object[]{"", from.toString(), to.toString(), from.type, to.type, vias, bookingDetailsModel.getPickUpDate() + " " + bookingDetailsModel.getPickUpTime()};
                        new GetQuote(true).execute(details);
                        dialog.dismiss();

                    }
                })

                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        HomeFragment currentfrag = new HomeFragment();
                        Bundle b = new Bundle();
                        b.putParcelable("pickDetail", from);
                        currentfrag.isHomeVissibel = true;
                        currentfrag.setArguments(b);
                        dialog.dismiss();
                        getFragmentManager().beginTransaction()
                                .setCustomAnimations(R.anim.enter, R.anim.exit)
                                .replace(R.id.content_frame, currentfrag, "current")
                                .commit();
                    }
                })

                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Sends the booking to the ConfirmedBooking SOAP method. A reply starting with "failed>>" in
     * any case shows the server's message and offers to pick a new date and time and resend the
     * same model. Any other non-empty reply is stored locally with the booking and status
     * "Waiting", and the screen moves to the booking list. No reply shows a connection toast.
     */
    public class SaveBooking extends AsyncTask<BookingDetailsModel, Void, BookingResultModel> {

        private static final String KEY_DEFAULT_CLIENT_ID = "defaultClientId";
        private static final String HASHKEY_VALUE = "YOUR_HASH_KEY";
        private static final String KEY_HASHKEY = "hashKey";
        private static final String METHOD_NAME = "ConfirmedBooking";
        private ProgressDialog mDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                mDialog = new ProgressDialog(getActivity());
                mDialog.setTitle("Saving Booking");
                mDialog.setMessage("Please Wait");
                mDialog.setCancelable(false);
                mDialog.show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(final BookingResultModel result) {
            super.onPostExecute(result);
            try {
                if (result != null && result.result != null && !result.result.isEmpty()) {
                    if (result.result.toLowerCase().startsWith("failed>>")) {
                        if (mDialog != null) {
                            mDialog.dismiss();
                        }
                        // The message is the text between the first and second ">>", so
                        // "Failed>>Time is too soon" shows "Time is too soon".
                        String[] arr = result.result.split(">>");
                        new AlertDialog.Builder(getActivity())
                                .setMessage(arr[1])
                                .setTitle("Warning!")
                                .setCancelable(false)
                                .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                })

                                .setNegativeButton("Pick Date & Time", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        PickupDateTime fragment = new PickupDateTime();
                                        fragment.setOnSetResultListener(new OnSetResult() {
                                            @Override
                                            public void setResult(Intent data) {
                                                String date = data.getStringExtra("date");
                                                String time = data.getStringExtra("time");
                                                // The retry changes the date and time on the same
                                                // model and runs a new task, because an AsyncTask
                                                // instance can run only once.
                                                result.model.setPickUpDate(date);
                                                result.model.setPickUpTime(time);
                                                new SaveBooking().execute(result.model);
                                            }
                                        });
                                        fragment.show(getFragmentManager(), null);
                                    }

                                })

                                .show();
                    } else {
                        DatabaseOperations dp = new DatabaseOperations(new DatabaseHelper(getActivity()));
                        if (!"gammacabs".equals("alphataxis") && !"gammacabs".equals("betataxis")) {
                            // The server's reply is passed as insertBooking's first argument,
                            // together with the model's fields and the status "Waiting".
                            dp.insertBooking(result.result, result.model.getPickUpDate(), result.model.getPickUpTime(),
                                    result.model.getReturnDate(), result.model.getReturnTime(),
                                    "" + result.model.getJournyType(), result.model.getFromAddressDoorNO(),
                                    result.model.gettoAddressDoorNO(), result.model.getFromAddressFlightNo(),
                                    result.model.getFromAddressCommingFrom(), result.model.getFromAddress(),
                                    result.model.gettoAddress(), result.model.getCusomerName(),
                                    result.model.getCusomerMobile(), result.model.getCusomerPhone(),
                                    result.model.getCar(), result.model.getPaymentType(), "Waiting",
                                    result.model.getOneWayFare(), result.model.getReturnFare(),
                                    result.model.getFromAddressType(), result.model.gettoAddressType(),
                                    result.model.getDropLat(), result.model.getDropLon(),
                                    result.model.getPickupLat(), result.model.getPickupLon(),
                                    result.model.getViaPoints(), result.model.getTransactionId(),
                                    result.model.getPassengers(),  result.model.getluggages(),
                                    result.model.getHandluggages());
                        } else {

                            dp.insertBooking(result.result, result.model.getPickUpDate(), result.model.getPickUpTime(),
                                    result.model.getReturnDate(), result.model.getReturnTime(),
                                    "" +result.model.getJournyType(), result.model.getFromAddressDoorNO(),
                                    result.model.gettoAddressDoorNO(), result.model.getFromAddressFlightNo(),
                                    result.model.getFromAddressCommingFrom(), result.model.getFromAddress(),
                                    result.model.gettoAddress(), result.model.getCusomerName(),
                                    result.model.getCusomerMobile(), result.model.getCusomerPhone(),
                                    result.model.getCar(), result.model.getPaymentType(), "Waiting",
                                    result.model.getOneWayFare(), result.model.getReturnFare(),
                                    result.model.getFromAddressType(), result.model.gettoAddressType(),
                                    result.model.getDropLat(), result.model.getDropLon(),
                                    result.model.getPickupLat(), result.model.getPickupLon(),
                                    result.model.getViaPoints(), result.model.getTransactionId(),
                                    bookingDetailsModel.getCusomerName());

                        }
                        if (mDialog != null) {
                            mDialog.dismiss();
                        }

                        HomeFragment.selectedPos = 0;

                        CommonVariables.AppMainActivity.ShowBookingList();

                        getFragmentManager().popBackStack();
                        getFragmentManager().popBackStack();
                    }
                } else {
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                    Toast.makeText(getActivity(), "Unable to connect to server, Please check back again later", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {
                // Any failure while handling the reply still closes the progress dialog.
                if (mDialog != null) {
                    mDialog.dismiss();
                }
                ex.printStackTrace();
            }
        }

        /**
         * Returns a model even when the SOAP call fails, with its result left null, so
         * onPostExecute shows the connection toast. Only an empty parameter list returns null.
         */
        @Override
        protected BookingResultModel doInBackground(BookingDetailsModel... params) {
            if (params != null && params.length > 0) {
                SettingsModel model = new SharedPrefrenceHelper(getActivity()).getSettingModel();
                BookingDetailsModel booking = params[0];

                BookingResultModel resultModel = new BookingResultModel();
                resultModel.model = booking;
                SoapHelper.Builder builder = new SoapHelper.Builder(2);
                try {
                    // journeyType is sent as 1 and the return fare as "0.0". accountId is the
                    // stored account web id only for payment type "Account", and 0 otherwise.
                    builder.setMethodName(METHOD_NAME, true).
                            addProperty(KEY_DEFAULT_CLIENT_ID, CommonVariables.localid, PropertyInfo.INTEGER_CLASS).
                            addProperty("pickupDate", booking.getPickUpDate(), PropertyInfo.STRING_CLASS).
                            addProperty("pickupTime", booking.getPickUpTime(), PropertyInfo.STRING_CLASS).
                            addProperty("returnDate", booking.getReturnDate(), PropertyInfo.STRING_CLASS).
                            addProperty("returnTime", booking.getReturnTime(), PropertyInfo.STRING_CLASS).
                            addProperty("fromAddress", booking.getFromAddress(), PropertyInfo.STRING_CLASS).
                            addProperty("toAddress", booking.gettoAddress(), PropertyInfo.STRING_CLASS).
                            addProperty("customerName", booking.getCusomerName(), PropertyInfo.STRING_CLASS).
                            addProperty("customerPhoneNo", booking.getCusomerPhone(), PropertyInfo.STRING_CLASS).
                            addProperty("customerMobileNo", booking.getCusomerMobile(), PropertyInfo.STRING_CLASS).
                            addProperty("customerEmail", booking.getCusomerEmail(), PropertyInfo.STRING_CLASS).
                            addProperty("vehicleName", booking.getCar(), PropertyInfo.STRING_CLASS).
                            addProperty("PaymentType", booking.getPaymentType(), PropertyInfo.STRING_CLASS).
                            addProperty("specialInstruction", booking.getSpecialNotes(), PropertyInfo.STRING_CLASS).
                            addProperty("journeyType", "1", PropertyInfo.INTEGER_CLASS).
                            addProperty("fareRate", booking.getOneWayFare(), PropertyInfo.STRING_CLASS).
                            addProperty("returnFareRate", "0.0", PropertyInfo.STRING_CLASS).
                            addProperty("fromDoorNo", booking.getFromAddressDoorNO(), PropertyInfo.STRING_CLASS).
                            addProperty("fromComing", booking.getFromAddressCommingFrom(), PropertyInfo.STRING_CLASS).
                            addProperty("toDoorNo", booking.gettoAddressDoorNO(), PropertyInfo.STRING_CLASS).
                            addProperty("viaAddress", booking.getViaAddString(), PropertyInfo.STRING_CLASS).
                            addProperty("accountType", booking.getPaymentType(), PropertyInfo.STRING_CLASS).
                            addProperty("accountId", booking.getPaymentType().equals("Account") ? model.getAccountWebID() : 0, PropertyInfo.INTEGER_CLASS).
                            addProperty("fromLocType", booking.getFromAddressType(), PropertyInfo.STRING_CLASS).
                            addProperty("toLocType", booking.gettoAddressType(), PropertyInfo.STRING_CLASS).
                            addProperty("transactionId", "", PropertyInfo.STRING_CLASS).
                            addProperty(KEY_HASHKEY, HASHKEY_VALUE, PropertyInfo.STRING_CLASS);


                    resultModel.result = builder.getResponse();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                }
                return resultModel;
            }
            return null;
        }
    }
}
