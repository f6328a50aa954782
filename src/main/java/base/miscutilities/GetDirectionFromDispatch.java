/*
 * Asks a dispatch SOAP service for a route through a pickup address, a destination and any via
 * addresses, then draws that route on a GoogleMap. doInBackground packs the addresses into a
 * BookingInformation JSON and returns the raw service reply. onPostExecute then reads the Google
 * directions response embedded in that reply and adds pickup, drop and via markers and the
 * polyline, then fits the camera. It also sends a mileage sentence to the listener, or null on
 * most failures. onPreExecute shows a progress dialog that onPostExecute dismisses, and
 * setMilageListener must be called before execute for the listener to hear the result.
 */
package base.miscutilities;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import base.CommonVariables;
import base.miscactivities.BookingInformation;
import base.newui.HomeFragment;

import cn.pedant.SweetAlert.SweetAlertDialog;
import cn.pedant.SweetAlert.ViaAddresses;

import com.eurosofttech.kingscars.R;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.google.gson.Gson;
import com.support.parser.DirectionsJSONParser;
import com.support.parser.SoapHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

/**
 *
 * This class calls the dispatch route service for finding the direction
 * between pick up and destination details and draws it on the map.
 * It extends AsyncTask to run in a background task to not block the UI.
 *
 */
public class GetDirectionFromDispatch extends AsyncTask<String[], Void, String> {

    /**
     * Appended to the client id to form the uniqueKey property sent with each route request.
     */
    private final static String HASHKEY_VALUE = "HASHKEY_PLACEHOLDER";

    private final static String KEY_HASHKEY = "uniqueKey";
    private final static String KEY_DEFAULT_CLIENT_ID = "defaultclientId";
    private static final String Booking_information = "bookingInformation";
    private final static String KEY_FROM_ADDRESS = "fromAddresss";
    private final static String KEY_TO_ADDRESS = "toAddresss";
    private final static String KEY_VIA_POINTS = "viaPoints";
    private final static String KEY_VEHICLE_NAME = "vehicleName";
    private final static String KEY_TO_TYPE = "toType";
    private final static String KEY_FROM_TYPE = "fromType";
    private final static String KEY_MILES = "miles";
    private static final String Fare_TYPE = "fareType";

    private static final String TAG = "GetDirectionFromDispatc";

    private final static String GOOGLE_BASE_URL = CommonVariables.GOOGLE_MAPS_URL + "directions/json?";
    private final static String GOOGLE_PARAM_ORIGIN = "origin=";
    private final static String GOOGLE_PARAM_DESTINATION = "destination=";
    private final static String GOOGLE_PARAM_WAYPOINTS = "waypoints=";
    private final static String GOOGLE_PARAM_APIKEY = "key=";

    private Context mContext;
    /**
     * Reset at the start of each background run, then replaced by the via coordinates the parser
     * returns when the route is drawn.
     */
    private ArrayList<LatLng> mViaPoints;

    private GoogleDirectionsMilageCallback mMilageListener;

    private GoogleMap mMapDirections;
    /**
     * isDriverDirection is set only by the mode constructor and swaps in the passenger and car
     * icons. isTracking is false only when a caller passes false, and only then can the custom
     * label markers be built.
     */
    private boolean isTracking = false, isDriverDirection;
    private boolean isvia = false;
    /**
     * Via addresses taken from the task input at positions 2 onward, in order. They serve as via
     * marker titles when no viaAddressName list was given.
     */
    private ArrayList<String> viaString = new ArrayList<String>();
    private String METHOD_NAME = "GetRouteDetailsWithCoordinates";
    private String METHOD_NAME_ALL = "GetAllFaresFromDispatch";
    String mode = "driving";
    private SweetAlertDialog mDialog;
    /**
     * Label texts shown on the custom pickup and drop markers, set only by the longest
     * constructor.
     */
    private String totxt, fromtxt, eta_txt;
    List<String> viaAddressName;

    /**
     * Constructor expecting Context , GoogleMap and RouteType like driving,walking as arguments. They are used while Building the markers
     * on the MAp object drawing the polyLine between the cordinates.
     *
     * @param context
     * @param googleMap
     * @param mode
     */
    public GetDirectionFromDispatch(Context context, GoogleMap googleMap, String mode) {
        mContext = context;
        mMapDirections = googleMap;
        this.mode = mode;
        // Mode-based calls count as tracking, so the custom label markers are never built for
        // them.
        isTracking = true;
        isDriverDirection = true;
    }

    /**
     * Constructor taking only the map and the tracking flag.
     *
     * @param context
     * @param googleMap
     * @param isTracking
     */
    public GetDirectionFromDispatch(Context context, GoogleMap googleMap, boolean isTracking) {
        mContext = context;
        mMapDirections = googleMap;
        // mode keeps its "driving" default here, so the route is drawn as a plain solid line.
        this.isTracking = isTracking;
    }

    /**
     * THis constructor is used when we have the extra variables like totxt,fromtxt,eta_txt and
     * viaAdressNAme as exra parameters.
     *
     * @param context
     * @param googleMap
     * @param isTracking
     * @param totxt
     * @param fromtxt
     * @param eta_txt
     * @param viaAdresss
     */
    public GetDirectionFromDispatch(Context context, GoogleMap googleMap, boolean isTracking, String totxt, String fromtxt, String eta_txt, List<String> viaAdresss) {
        viaAddressName = viaAdresss;
        mContext = context;
        mMapDirections = googleMap;
        this.isTracking = isTracking;
        this.totxt = totxt;
        this.fromtxt = fromtxt;
        this.eta_txt = eta_txt;
    }

    /**
     * This is called before the DoInbackground Task is run.
     * We use it to show a loader for the time being.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        try {
            // The dialog is stored so that onPostExecute, and doInBackground on a failed call, can
            // dismiss it. Any error while showing it is only logged.
            mDialog = new SweetAlertDialog(mContext, SweetAlertDialog.PROGRESS_TYPE);
            mDialog.setTitleText("Getting Directions");
            mDialog.setContentText("Please Wait");
            mDialog.setCancelable(false);
            mDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the service response, reports the mileage, and draws the markers,
     * the route polyline and the via points on the map.
     */
    @Override
    protected void onPostExecute(String jsonData) {
        super.onPostExecute(jsonData);
        String strMileage = "";
        double sourceLatitude = 0, sourceLongitude = 0;
        // A null or empty reply comes from any failure in doInBackground and ends in a null
        // mileage report below.
        if (jsonData != null && !jsonData.isEmpty()) {
            try {
                JSONObject mainJSON = new JSONObject(jsonData);
                // The reply is expected to carry a HasError flag and a Data string. Data is itself
                // JSON holding GoogleResponse (also a JSON string) and Mileage.
                boolean hasError = mainJSON.getBoolean("HasError");
                if (hasError) {
                    if (mMilageListener != null)
                        mMilageListener.setMilage(null);
                } else {
                    JSONObject dataJSON = new JSONObject(mainJSON.getString("Data"));
                    // isvia was set in doInBackground when more than two addresses were passed,
                    // and it tells the parser to collect via points.
                    DirectionsJSONParser parser = new DirectionsJSONParser(isvia);
                    JSONObject jObject = new JSONObject(dataJSON.getString("GoogleResponse"));

                    // A status other than OK draws nothing and leaves the listener uncalled,
                    // although the dialog is still dismissed.
                    if (jObject.getString("status").equals("OK")) {
                        MarkerOptions sourceMarkerOptions = new MarkerOptions(), destinationMarkerOptions = new MarkerOptions();
                        if (isDriverDirection) {
                            sourceMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.bc_passengerpin));

                        }
                        if (isDriverDirection) {
                            destinationMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.avcar));
                        }
                        List<List<HashMap<String, String>>> routes = parser.parse(jObject);
                        if (DirectionsJSONParser.milesString != null) {
                            // Keeps the parser's sentence up to its first "distance is " and swaps
                            // in the service's own mileage. For example, "Total distance is 3.1
                            // miles" with Mileage "4.2" becomes "Total distance is 4.2 miles.".
                            strMileage = DirectionsJSONParser.milesString.split("distance is ")[0] + "distance is " + dataJSON.getString("Mileage") + " miles.";
                        }
                        if (!strMileage.isEmpty() && mMilageListener != null) {
                            mMilageListener.setMilage(strMileage);
                        }
                        ArrayList<LatLng> points = null;
                        PolylineOptions lineOptions;
                        LatLngBounds.Builder builder = null;
                        // Centers the flat pickup marker on its point instead of hanging it from
                        // the bottom edge.
                        sourceMarkerOptions.flat(true);
                        sourceMarkerOptions.anchor(0.5f, 0.6f);
                        try {
                            lineOptions = new PolylineOptions();
                            builder = LatLngBounds.builder();
                            lineOptions.width(10);
                            lineOptions.geodesic(true);
                            lineOptions.jointType(JointType.DEFAULT);
                            lineOptions.startCap(new RoundCap());
                            lineOptions.endCap(new RoundCap());
                            lineOptions.color(mContext.getResources().getColor(cn.pedant.SweetAlert.R.color.booknow_light));
                            points = new ArrayList<LatLng>();
                            try {
                                // Only the first route is drawn. A point whose lat or lng fails to
                                // parse is logged and skipped, so the polyline, bounds and points
                                // list hold only the valid ones.
                                for (int j = 0; j < routes.get(0).size(); j++) {
                                    try {
                                        double latitude = Double.parseDouble(routes.get(0).get(j).get("lat"));
                                        double longitude = Double.parseDouble(routes.get(0).get(j).get("lng"));
                                        LatLng point = new LatLng(latitude, longitude);
                                        lineOptions.add(point);
                                        builder.include(point);
                                        points.add(point);
                                    } catch (OutOfMemoryError p) {
                                        p.printStackTrace();
                                    } catch (Exception p) {
                                        p.printStackTrace();
                                    }
                                }
                            } catch (Exception ea) {
                                ea.printStackTrace();
                            }
                            try {
                                // The pickup marker sits on the first route point, falling back to
                                // 0,0 if that point cannot be read.
                                sourceLatitude = Double.parseDouble(routes.get(0).get(0).get("lat"));
                                sourceLongitude = Double.parseDouble(routes.get(0).get(0).get("lng"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            sourceMarkerOptions.position(new LatLng(sourceLatitude, sourceLongitude));
                            // The drop marker sits on the last polyline point. An empty route
                            // throws here and falls to the handler below, which reports a null
                            // mileage.
                            destinationMarkerOptions.position(lineOptions.getPoints().get(lineOptions.getPoints().size() - 1));
                            // Only the constructor with the label texts sets them; these labels are
                            // built only when tracking is off and the texts were given.
                            if (!isTracking && fromtxt != null){
                                // eta_txt and totxt are dereferenced as well, so both must be
                                // non-null whenever fromtxt is.
                                String eta = "";
                                if(eta_txt.equals("")){
                                    eta = "ETA\nN/A";
                                }
                                else{
                                    // For example, eta_txt "7" gives a label of "ETA" over "7
                                    // min(s)".
                                    eta = "ETA\n"+eta_txt+" min(s)";
                                }

                                // Any text over 40 characters is cut to its first 40 plus "...",
                                // so a 45-character address shows as 43 characters.
                                String fromText = fromtxt.length() > 40 ? fromtxt.substring(0,40) + "..." : fromtxt;
                                String toText = totxt.length() > 40 ? totxt.substring(0,40) + "..." : totxt;
                                sourceMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(HomeFragment.createCustomPickDropMarker(mContext, fromText, eta, true)));
                                // The drop label shows the trip duration the parser stored
                                // statically during parse.
                                destinationMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(HomeFragment.createCustomPickDropMarker(mContext, toText, "Journey \n" + DirectionsJSONParser.shortTime, false)));

                            }

                            // The tags let other code tell the pickup marker from the drop marker.
                            mMapDirections.addMarker(sourceMarkerOptions).setTag("pickup");
                            mMapDirections.addMarker(destinationMarkerOptions).setTag("drop");

                            // Walking routes get a dotted pattern with 10-pixel gaps, while every
                            // other mode gets a solid line.
                            if (mode.toLowerCase().equals("walking")) {
                                // Add a overlay to the map, using the drawn polyline.
                                Polyline polyline = mMapDirections.addPolyline(lineOptions);
                                polyline.setPattern(Arrays.asList(new Dot(), new Gap(10)));
                            } else {
                                lineOptions.startCap(new RoundCap()).endCap(new RoundCap()).geodesic(true).jointType(JointType.DEFAULT);
                                // Add a overlay to the map, using the drawn polyline.
                                mMapDirections.addPolyline(lineOptions);
                            }
                            if (parser.getVias() != null && parser.getVias().size() > 0) {
                                int i = 0;
                                mViaPoints = parser.getVias();
                                Log.d(TAG, "onPostExecute: mViaPoints Size  = " + mViaPoints.size());
                                for (LatLng stop : mViaPoints) {
                                    MarkerOptions options = new MarkerOptions();
                                    options.icon(BitmapDescriptorFactory.fromResource(R.drawable.via));
                                    options.position(stop);
                                    Marker marker = mMapDirections.addMarker(options);
                                    // Via names are matched to parsed via points by position, so
                                    // viaAddressName needs at least as many entries as the parser
                                    // returns, in the same order. Without names from the
                                    // constructor, the via addresses the task was given are used.
                                    String viaAddresss = (viaAddressName != null ? viaAddressName : viaString).get(i);
                                    viaAddresss = viaAddresss.length() > 40 ? viaAddresss.substring(0,40) + "..." : viaAddresss;
                                    marker.setTitle(viaAddresss);
                                    i++;
                                    marker.setSnippet("Via");
                                }
                            }

                            try
                            {
                                if (!isTracking) {
                                    // Pads the fitted route bounds by 200 pixels on every side.
                                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 200);
                                    mMapDirections.animateCamera(cu);
                                } else {
                                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 200);
                                    mMapDirections.animateCamera(cu);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                // Map not laid out yet, so bounds need an explicit size
                                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 800, 400, 0);
                                mMapDirections.animateCamera(cu);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            if (mMilageListener != null)
                                mMilageListener.setMilage(null);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (mMilageListener != null)
                    mMilageListener.setMilage(null);
            }
        } else {
            if (mMilageListener != null)
                mMilageListener.setMilage(null);
        }

        // Reached on every path, including errors, so the dialog opened in onPreExecute does not
        // stay on screen.
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    /**
     * @param strings the first array holds the pickup address, the destination address
     *                and then any via addresses.
     * @return String data of json sructure returned by the route service
     */
    @Override
    protected String doInBackground(String[]... strings) {

        // Only the first array is read. Index 0 is the pickup, index 1 is the destination and any
        // further entries are vias.
        String[] points = strings[0];
        if (points.length > 2) {
            isvia = true;
        }
        // With fewer than two addresses no request is made, and the null result leads to a null
        // mileage report.
        if (points == null || points.length < 2)
            return null;
        // Cleared on each run so vias from an earlier execution are not reused.
        mViaPoints = new ArrayList<>();
        viaString = new ArrayList<String>();
        // Indices 0 and 1 are skipped on purpose, so viaString holds only the via addresses, in
        // input order.
        for (int i = 0; i < points.length; i++) {
            switch (i) {
                case 0:
                    break;
                case 1:
                    break;
                default:
                    try {
                        viaString.add(points[i]);
                        if (points[i].contains(",")) {
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
        try {

            // The map key is loaded once from the "googlemapkey" preference when still empty, and
            // kept in the shared static for later calls. Errors here are ignored, leaving the key
            // empty.
            if(CommonVariables.GOOGLE_API_KEY.equals(""))
                CommonVariables.GOOGLE_API_KEY = PreferenceManager.getDefaultSharedPreferences(mContext).getString("googlemapkey","");
        }catch (Exception e){

        }

        try {
            BookingInformation bookingInformation = new BookingInformation();
            bookingInformation.FromAddress = points[0];
            bookingInformation.ToAddress = points[1];

            // Each via is sent as a free-text address with type "Address", in the same order as
            // the input.
            ViaAddresses[] viaAddresssArray = new ViaAddresses[viaString.size()];
            for (int i = 0; i < viaString.size(); i++) {
                ViaAddresses viaAddresses = new ViaAddresses();
                viaAddresses.Viaaddress = viaString.get(i);
                viaAddresses.Viatype = "Address";
                viaAddresssArray[i] = viaAddresses;
            }
            bookingInformation.Via = viaAddresssArray;
            // Asks for the shortest route, with Miles left empty for the service to fill in.
            bookingInformation.DistanceType = "shortest";
            bookingInformation.Miles = "";


            Gson gson = new Gson();
            // The booking is sent to the service as one JSON string property instead of separate
            // fields.
            String bookingJson = gson.toJson(bookingInformation);

            SoapHelper.Builder builder = new SoapHelper.Builder(2);
            // Sends the client id, the booking JSON, a fixed "GB" region, the map key and the
            // uniqueKey to GetRouteDetailsWithCoordinates.
            builder.setMethodName(METHOD_NAME, true)
                    .addProperty(KEY_DEFAULT_CLIENT_ID, CommonVariables.clientid, PropertyInfo.STRING_CLASS)
                    .addProperty(Booking_information, bookingJson, PropertyInfo.STRING_CLASS)
                    .addProperty("region", "GB", PropertyInfo.STRING_CLASS)
                    .addProperty("mapKey",CommonVariables.GOOGLE_API_KEY, PropertyInfo.STRING_CLASS)
                    .addProperty(KEY_HASHKEY, CommonVariables.clientid + HASHKEY_VALUE, PropertyInfo.STRING_CLASS);
            try {
                // The raw response string is handed unchanged to onPostExecute. A failed call
                // closes the dialog and returns null.
                return builder.getResponse();
            } catch (Exception e) {
                e.printStackTrace();
                if (mDialog != null)
                    mDialog.dismiss();
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Must be set before the task finishes to get a result. The callback then gets the mileage
     * sentence, or null when the reply is empty, reports an error or cannot be parsed or drawn.
     */
    public void setMilageListener(GoogleDirectionsMilageCallback callback) {
        mMilageListener = callback;
    }

    public interface GoogleDirectionsMilageCallback {
        /**
         * mileage is a readable sentence ending in " miles.", or null when no usable route came
         * back.
         */
        void setMilage(String mileage);
    }
}
