/*
 * Drives pickup selection from the map camera. A user gesture or the my-location button sets
 * geocodeOnIdle, and the next camera idle posts mCameraMoveCallback through mCameraHandler, which
 * records the centre in latpick/longpick, shows a loading text and hands a geocoding result, or
 * null, to mGeocoderResultListener. A pickup passed in the arguments skips the lookup and goes to
 * that listener directly. DONE and GET QUOTE need a current location whose pickup text passes
 * isLocInUk before openBooking swaps in HomeFragment2; drivelocation fetches nearby drivers and
 * redraws their markers.
 */
package base.newui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import base.CommonVariables;
import base.databaseoperations.DatabaseHelper;
import base.databaseoperations.DatabaseOperations;
import base.databaseoperations.InitializeAppDb;
import base.mainactivities.MainActivityNew;
import base.miscutilities.AddressModel;
import base.miscutilities.GPSTracker;

import com.eurosofttech.kingscars.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.support.google.GeocoderHelperClass;
import com.support.parser.SoapHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

/**
 * The main screen: a map whose centre pin is the pickup. The map opens on the user's position;
 * each time it settles after the user moved it, the centre is reverse-geocoded and
 * GeocoderResultListener fills the pickup, checks the service area, shows the nearby drivers and
 * the favourite star. DONE takes the pickup to HomeFragment2.
 */
public class HomeFragment extends Fragment implements OnMapReadyCallback, View.OnClickListener {

    /**
     * Static, so the value outlives this fragment instance; toggleFavourite reads it to choose
     * between asking to delete and adding.
     */
    public static boolean alreadInFav = false;
    /**
     * True while this screen is resumed; openBooking clears it just before replacing the screen.
     */
    public static boolean isHomeVissibel = true;
    public static int selectedPos = 0;
    /** Preference key (SharedPrefrenceHelper.getBoolVal): whether the status service runs in the background. */
    public static String isServiceRunningInBackground = "isServiceRunningInBackground";

    public enum AddressLocationType {
        Pickup,
        Dropoff,
        Via,
        Driverlocation
    }

    /** A UK postcode such as "SW1A 2AA" or "E1 6AN". */
    private static final Pattern UK_POSTCODE = Pattern.compile("\\b[A-Z]{1,2}[0-9][A-Z0-9]? ?[0-9][A-Z]{2}\\b");

    Context mContext;
    private GoogleMap mMap;
    AddressLocationType mCurrentAddressType = AddressLocationType.Pickup;
    /**
     * onClick and toggleFavourite both refuse to go on while this is null.
     */
    AddressModel mCurrentLocation;
    TextView mFromText, mFromSubText;
    TextView pickdone;
    Button imgGetQuote;
    RelativeLayout marker_center_pin;
    View nopin, noareapin;
    ImageView fav_icon;
    List<String> favlist = new ArrayList<>();
    AsyncTask<String[], Void, String> driveLoc;
    String pickup;
    String driverlat = "51.58844317474181";
    String driverlog = "0.4445352405309677";
    /**
     * Coordinates sent as text to GetAvailableDriversByVehicle by drivelocation.
     */
    String latdriver;
    String longdriver;
    /**
     * The map centre last sent for lookup, or the given pickup's position.
     */
    double latpick, longpick;
    List<AllDriver> driverslist = new ArrayList<>();
    /**
     * The driver markers now on the map, kept so a new driver list can remove exactly these.
     */
    private ArrayList<Marker> markers = new ArrayList<>();

    // What the screen was opened with: a pickup, or a whole journey to book again.
    private AddressModel presetPickup, presetTo;
    private ArrayList<AddressModel> presetVias;
    /**
     * Set only from the "again" argument; openBooking then passes the whole journey on.
     */
    private boolean again;
    /**
     * Stays empty unless a rebooked journey names a vehicle; sent as vehicleName and passed on as
     * carname.
     */
    private String selectedVehicle = "";

    /** Set when the next camera idle should look up the centre: first position, user gesture or my-location. */
    private boolean geocodeOnIdle;
    /**
     * Created in onCreate on the main thread, so posted lookups run there; posting rather than
     * calling lets removeCallbacks drop a lookup not yet run.
     */
    private Handler mCameraHandler;
    private GeocoderResultListener mGeocoderResultListener;

    /** Reverse-geocodes the camera centre; the result goes to GeocoderResultListener. */
    private final Runnable mCameraMoveCallback = new Runnable() {
        @Override
        public void run() {
            // The map may not be ready yet, and a lookup can still run after the fragment has left
            // its activity.
            if (mMap == null || !isAdded()) {
                return;
            }
            CameraPosition cameraPosition = mMap.getCameraPosition();
            // The centre being looked up is the pickup the driver lookup asks about.
            latpick = cameraPosition.target.latitude;
            longpick = cameraPosition.target.longitude;
            // Moving the map brings back the normal pin in place of nopin or noareapin.
            showPin(marker_center_pin);
            if (mFromText.getVisibility() == View.GONE) {
                mFromText.setVisibility(View.VISIBLE);
            }
            mFromText.setText("Loading....");
            mFromSubText.setText("Getting Location...");
            // Without a geocoder or a network, null goes straight to the listener on this thread,
            // with no background lookup.
            if (Geocoder.isPresent() && ((MainActivityNew) getActivity()).isNetworkAvailable()) {
                new GeocoderHelperClass(mContext) {
                    @Override
                    protected void onPostExecute(List<Address> addresses) {
                        // GeocoderResultListener answers an empty result itself ("Cannot find address").
                        if (isAdded()) {
                            // Checked again because the answer arrives later, when the fragment
                            // may be gone.
                            mGeocoderResultListener.onGetResult(addresses);
                        }
                    }
                }.setResultInterface(mGeocoderResultListener).execute(latpick, longpick);
            } else {
                mGeocoderResultListener.onGetResult(null);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Handler() binds to the main looper, as onCreate runs on the main thread.
        mCameraHandler = new Handler();
        mGeocoderResultListener = new GeocoderResultListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mContext is the hosting activity, taken anew with each view.
        View view = inflater.inflate(R.layout.home_fragment, container, false);
        mContext = getActivity();

        mFromText = (TextView) view.findViewById(R.id.txtPickupAddress);
        mFromSubText = (TextView) view.findViewById(R.id.subtxtPickupAddress);
        mFromText.setSelected(true);
        mFromSubText.setSelected(true);
        marker_center_pin = (RelativeLayout) view.findViewById(R.id.marker_center_pin);
        nopin = view.findViewById(R.id.nopin);
        noareapin = view.findViewById(R.id.noareapin);
        fav_icon = (ImageView) view.findViewById(R.id.markFav);
        pickdone = (TextView) view.findViewById(R.id.donepickup);
        imgGetQuote = (Button) view.findViewById(R.id.imgGetQuote);
        fav_icon.setOnClickListener(this);
        pickdone.setOnClickListener(this);
        imgGetQuote.setOnClickListener(this);
        view.findViewById(R.id.menu_btn).setOnClickListener(this);

        // Read once per view; toggleFavourite keeps this list in step with the database
        // afterwards.
        favlist = new DatabaseOperations(new DatabaseHelper(mContext)).getFavAdressNames();

        // A rebooked journey ("again") brings pickup, drop-off, vias and vehicle; otherwise the
        // screen may be given the pickup to start from ("pickDetail").
        Bundle args = getArguments();
        if (args != null && args.getBoolean("again", false)) {
            again = true;
            presetPickup = args.getParcelable("frommodel");
            presetTo = args.getParcelable("tomodel");
            presetVias = args.getParcelableArrayList("viamodellist");
            // The null check keeps selectedVehicle as empty text when no vehicle is given.
            if (args.getString("vehicle") != null) {
                selectedVehicle = args.getString("vehicle");
            }
        } else if (args != null) {
            presetPickup = args.getParcelable("pickDetail");
        }
        // A pickup without an Address would fail in onMapReady, so it is treated as none and the
        // map starts at the user's position.
        if (presetPickup != null && presetPickup.address == null) {
            presetPickup = null;
        }

        SupportMapFragment frag = SupportMapFragment.newInstance();
        getChildFragmentManager().beginTransaction().add(R.id.home_map_container, frag, "mapFrag").commit();
        // onMapReady runs later, once the child map fragment has its map.
        frag.getMapAsync(this);

        new NotifyServiceThread(this).start();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        isHomeVissibel = true;
    }

    @Override
    public void onDestroyView() {
        // Drops a lookup not yet run; a cancelled AsyncTask gets onCancelled instead of
        // onPostExecute, so no markers are drawn into a destroyed view.
        mCameraHandler.removeCallbacks(mCameraMoveCallback);
        if (driveLoc != null) {
            driveLoc.cancel(true);
        }
        super.onDestroyView();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map can arrive after the fragment was removed.
        if (!isAdded()) {
            return;
        }
        mMap = googleMap;
        mMap.setBuildingsEnabled(false);
        // setMyLocationEnabled throws a SecurityException without a location permission, so either
        // grant is checked first.
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
        }
        mMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                // Returning false lets the map do its own recentring; the idle that follows then
                // looks up the new centre.
                geocodeOnIdle = true;
                return false;
            }
        });
        mMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {
                // Only gestures set the flag, so the fragment's own animateCamera, e.g. to a given
                // pickup, never replaces that pickup with a lookup.
                if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                    geocodeOnIdle = true;
                    showPin(marker_center_pin);
                }
            }
        });
        mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                if (geocodeOnIdle) {
                    // Cleared first so later idles without a new gesture do nothing; remove then
                    // post keeps at most one lookup queued.
                    geocodeOnIdle = false;
                    mCameraHandler.removeCallbacks(mCameraMoveCallback);
                    mCameraHandler.post(mCameraMoveCallback);
                }
            }
        });

        LatLng target;
        if (presetPickup != null) {
            // A given pickup is shown as if the map centre had been geocoded to it.
            target = new LatLng(presetPickup.address.getLatitude(), presetPickup.address.getLongitude());
            latpick = target.latitude;
            longpick = target.longitude;
            // geocodeOnIdle stays false on this path, so the camera animation below does not look
            // the address up again.
            mGeocoderResultListener.onGetResult(Collections.singletonList(presetPickup.address));
            mCurrentLocation = presetPickup;
            // With a whole journey given, GET QUOTE takes it on as it is.
            if (again && presetTo != null && isLocInUk(pickup)) {
                imgGetQuote.setVisibility(View.VISIBLE);
                pickdone.setVisibility(View.GONE);
            }
        } else {
            target = userPosition();
            // The first settle on the user's position is looked up as if the user had moved the
            // map.
            geocodeOnIdle = true;
        }
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(target, 16));
    }

    /** The device's position, else the base position the dispatch service sent, else central London. */
    private LatLng userPosition() {
        GPSTracker gpsTracker = new GPSTracker(mContext);
        // Both coordinates zero counts as no fix; one non-zero coordinate is enough to use the
        // device position.
        if (gpsTracker.getLatitude() != 0 || gpsTracker.getLongitude() != 0) {
            return new LatLng(gpsTracker.getLatitude(), gpsTracker.getLongitude());
        }
        try {
            // Text that is not a number, e.g. "abc", throws NumberFormatException and the fixed
            // central London point is used.
            return new LatLng(Double.parseDouble(InitializeAppDb.LAT), Double.parseDouble(InitializeAppDb.LNG));
        } catch (NumberFormatException e) {
            return new LatLng(51.509865, -0.118092);
        }
    }

    /** Shows one of the three centre pins. */
    private void showPin(View pin) {
        // Exactly one pin is visible after a call with one of the three; any other view hides them
        // all.
        marker_center_pin.setVisibility(pin == marker_center_pin ? View.VISIBLE : View.GONE);
        nopin.setVisibility(pin == nopin ? View.VISIBLE : View.GONE);
        noareapin.setVisibility(pin == noareapin ? View.VISIBLE : View.GONE);
    }

    /**
     * The service-area check: the address names the UK or carries a UK postcode, e.g.
     * "10 Downing Street, London SW1A 2AA, UK".
     */
    boolean isLocInUk(String address) {
        if (address == null) {
            return false;
        }
        String text = address.toUpperCase(Locale.UK);
        // Each comma-separated part must be exactly UK or UNITED KINGDOM, so "Kyiv, Ukraine" does
        // not pass through the letters UK inside UKRAINE.
        for (String part : text.split(",")) {
            String name = part.trim();
            if (name.equals("UK") || name.equals("UNITED KINGDOM")) {
                return true;
            }
        }
        // Run on the upper-cased text, so "e1 6an" matches as "E1 6AN"; the space is optional, so
        // "E16AN" matches too.
        return UK_POSTCODE.matcher(text).find();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.menu_btn) {
            ((MainActivityNew) getActivity()).toggleDrawer();
        } else if (v.getId() == R.id.markFav) {
            toggleFavourite();
        } else if (v.getId() == R.id.donepickup || v.getId() == R.id.imgGetQuote) {
            // The location check comes first so a missing address gets its own message rather than
            // the area message, which isLocInUk(null) would otherwise give.
            if (mCurrentLocation == null) {
                Toast.makeText(mContext, "Cannot find address. Please move the map to your pickup.", Toast.LENGTH_SHORT).show();
            } else if (!isLocInUk(pickup)) {
                Toast.makeText(mContext, "Sorry, we do not cover this area", Toast.LENGTH_SHORT).show();
            } else {
                openBooking();
            }
        }
    }

    /** Adds the pickup to the favourites, or removes it after asking when it is one already. */
    private void toggleFavourite() {
        // Nothing is added or removed while no address or pickup text is set.
        if (mCurrentLocation == null || pickup == null) {
            return;
        }
        final DatabaseOperations dop = new DatabaseOperations(new DatabaseHelper(mContext));
        if (alreadInFav) {
            // Deleting asks first; adding, below, happens at once.
            new AlertDialog.Builder(mContext)
                    .setTitle("Are You want to delete this address from favorites?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The favourite is deleted by its pickup text.
                            dop.DeleteFavouriteADD(pickup);
                            // remove(Object) drops the first equal name only.
                            favlist.remove(pickup);
                            fav_icon.setImageDrawable(getResources().getDrawable(R.drawable.bc_star));
                            alreadInFav = false;
                        }
                    })
                    .setNegativeButton("No", null).show();
        } else {
            // Coordinates are stored as their decimal text, e.g. 51.5 becomes "51.5".
            dop.insertFavAdress(pickup, "", String.valueOf(mCurrentLocation.address.getLatitude()), String.valueOf(mCurrentLocation.address.getLongitude()));
            favlist.add(pickup);
            fav_icon.setImageDrawable(getResources().getDrawable(R.drawable.bc_favstar));
            alreadInFav = true;
        }
    }

    /** Opens the booking screen with the pickup, and with the rest of a rebooked journey. */
    private void openBooking() {
        HomeFragment2 fragment = new HomeFragment2();
        Bundle b = new Bundle();
        // mCurrentLocation goes out as both pickDetail and frommodel, so a pickup moved on this
        // screen replaces the one the journey came with.
        b.putParcelable("pickDetail", mCurrentLocation);
        if (again) {
            b.putBoolean("again", true);
            b.putParcelable("frommodel", mCurrentLocation);
            b.putParcelable("tomodel", presetTo);
            b.putParcelableArrayList("viamodellist", presetVias);
            // The vehicle arrives under "vehicle" and leaves under "carname".
            b.putString("carname", selectedVehicle);
        }
        fragment.setArguments(b);
        isHomeVissibel = false;
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.enter, R.anim.exit)
                .replace(R.id.content_frame, fragment, "current")
                .commit();
    }

    /**
     * A map marker image: the label (ETA, or journey time) in a dark box beside the address text,
     * green for the pickup and red for the drop-off.
     */
    public static Bitmap createCustomPickDropMarker(Context context, String text, String eta, boolean isPickup) {
        float density = context.getResources().getDisplayMetrics().density;
        // Padding is 6 dp in pixels, truncated by the cast: at density 2.75, 6 × 2.75 = 16.5 gives
        // 16 px.
        int pad = (int) (6 * density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setBackgroundColor(isPickup ? Color.rgb(46, 125, 50) : Color.rgb(198, 40, 40));
        TextView etaView = new TextView(context);
        etaView.setText(eta);
        etaView.setTextColor(Color.WHITE);
        etaView.setBackgroundColor(Color.rgb(33, 33, 33));
        etaView.setPadding(pad, pad, pad, pad);
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(Color.WHITE);
        textView.setPadding(pad, pad, pad, pad);
        layout.addView(etaView);
        layout.addView(textView);
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // Unspecified specs let the views take their natural size; layout must follow measure
        // before draw places anything.
        layout.measure(unspecified, unspecified);
        layout.layout(0, 0, layout.getMeasuredWidth(), layout.getMeasuredHeight());
        // Math.max(1, …) keeps createBitmap from throwing when the measured size is zero.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, layout.getMeasuredWidth()), Math.max(1, layout.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Asks the dispatch service for the drivers near the pickup (latdriver/longdriver) with the
     * chosen vehicle, and shows them on the map; the first one listed is the nearest.
     */
    class drivelocation extends AsyncTask<String[], Void, String> {
        private static final String METHOD_NAME = "GetAvailableDriversByVehicle";

        @Override
        protected String doInBackground(String[]... params) {
            SoapHelper.Builder builder = new SoapHelper.Builder(2);
            builder.setMethodName(METHOD_NAME, true)
                    .addProperty("defaultClientId", CommonVariables.clientid, PropertyInfo.LONG_CLASS)
                    .addProperty("latitude", latdriver, PropertyInfo.STRING_CLASS)
                    .addProperty("longitude", longdriver, PropertyInfo.STRING_CLASS)
                    .addProperty("vehicleName", selectedVehicle, PropertyInfo.STRING_CLASS)
                    .addProperty("uniqueValue", CommonVariables.clientid + "YOUR_HASH_KEY", PropertyInfo.STRING_CLASS);
            try {
                // Any failure of the call is logged and returns null, which onPostExecute treats
                // as no drivers.
                return builder.getResponse();
            } catch (Exception e) {
                Log.w("drivelocation", e.toString());
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // The result can arrive after the view or map is gone.
            if (mMap == null || !isAdded()) {
                return;
            }
            // Old markers go before the answer is read, so a failed or empty answer leaves the map
            // without drivers.
            for (Marker marker : markers) {
                marker.remove();
            }
            markers.clear();
            driverslist.clear();
            if (result == null || result.isEmpty()) {
                return;
            }
            try {
                // The answer must be a JSON array; anything else is logged, and drivers read
                // before a bad entry stay on the map.
                JSONArray array = new JSONArray(result);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject driverJson = array.getJSONObject(i);
                    AllDriver driver = new AllDriver();
                    driver.setDriveNo(driverJson.getString("DriverNo"));
                    driver.setLatitude(driverJson.getDouble("Latitude"));
                    driver.setLongitude(driverJson.getDouble("Longitude"));
                    // Nearest is by list order only: index 0 gets "1", all others "0".
                    driver.setNearest(i == 0 ? "1" : "0");
                    driverslist.add(driver);
                    markers.add(mMap.addMarker(new MarkerOptions()
                            .position(new LatLng(driver.getLatitude(), driver.getLongitude()))
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.avcar))));
                }
            } catch (JSONException e) {
                Log.w("drivelocation", "unreadable drivers: " + e);
            }
        }
    }
}
