/*
 * doInBackground builds a Directions URL from the first array argument, encodes each part and
 * reads the whole reply as text. onPostExecute, on the UI thread, checks for status OK, turns the
 * first route's points into a polyline in colorPrimary and builds the mileage text from the
 * parser's static milesString. isVia is set in the background step and read afterwards, which
 * AsyncTask's ordering of the two steps makes visible. setMilageListener has to be called before
 * the result arrives, or the mileage is dropped.
 */
package base.miscutilities;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;

import base.CommonVariables;

import com.eurosofttech.kingscars.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.support.parser.DirectionsJSONParser;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

/**
 * Asks the Google Directions API for the route through the given points (pickup, drop-off, then
 * vias as waypoints), draws it on the map as a polyline and hands the mileage text
 * ("Your journey is N miles.") to the listener; any failure hands it null.
 */
public class GetGoogleDirections extends AsyncTask<String[], Void, String> {

    private Context mContext;
    private GoogleMap mMapDirections;
    private boolean isTracking;
    /**
     * Set in doInBackground and handed to DirectionsJSONParser in onPostExecute.
     */
    private boolean isVia;
    private GoogleDirectionsMilageCallback mMilageListener;

    public GetGoogleDirections(Context context, GoogleMap googleMap, boolean isTracking) {
        mContext = context;
        mMapDirections = googleMap;
        this.isTracking = isTracking;
    }

    /**
     * @param strings the first array: pickup, drop-off, then vias; each a postcode, an address or
     *                "lat,lng".
     * @return the Directions JSON, or null on a connection failure or fewer than two points
     */
    @Override
    protected String doInBackground(String[]... strings) {
        String[] points = strings.length > 0 ? strings[0] : null;
        if (points == null || points.length < 2 || points[0] == null || points[1] == null)
            return null;
        // More than two points means the request carries waypoints.
        isVia = points.length > 2;
        try {
            StringBuilder url = new StringBuilder(CommonVariables.GOOGLE_MAPS_URL + "directions/json?");
            url.append("origin=").append(URLEncoder.encode(points[0], "UTF-8"));
            url.append("&destination=").append(URLEncoder.encode(points[1], "UTF-8"));
            if (isVia) {
                StringBuilder waypoints = new StringBuilder();
                // Null vias are skipped; the rest are joined with "|" and encoded as one value, so
                // vias "A" and "B" are sent as "A%7CB".
                for (int i = 2; i < points.length; i++) {
                    if (points[i] == null)
                        continue;
                    if (waypoints.length() > 0)
                        waypoints.append("|");
                    waypoints.append(points[i]);
                }
                // If every via was null, an empty waypoints parameter is still sent.
                url.append("&waypoints=").append(URLEncoder.encode(waypoints.toString(), "UTF-8"));
            }
            url.append("&key=").append(URLEncoder.encode(CommonVariables.GOOGLE_API_KEY, "UTF-8"));

            URLConnection conn = new URL(url.toString()).openConnection();
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine drops the line breaks, so each line gets "\n" back; the JSON parser does
            // not depend on them.
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            reader.close();
            return sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String json) {
        super.onPostExecute(json);
        String mileage = null;
        if (json != null && !json.isEmpty()) {
            try {
                JSONObject jObject = new JSONObject(json);
                // Any status other than OK draws nothing and leaves the mileage null.
                if (jObject.getString("status").equals("OK")) {
                    DirectionsJSONParser parser = new DirectionsJSONParser(isVia);
                    List<List<HashMap<String, String>>> routes = parser.parse(jObject);
                    PolylineOptions lineOptions = new PolylineOptions()
                            .width(10)
                            .color(ContextCompat.getColor(mContext, R.color.colorPrimary));
                    // Only the first route is drawn; if the parser returns no routes, get(0)
                    // throws and the catch sets the mileage to null.
                    for (HashMap<String, String> point : routes.get(0)) {
                        lineOptions.add(new LatLng(Double.parseDouble(point.get("lat")), Double.parseDouble(point.get("lng"))));
                    }
                    mMapDirections.addPolyline(lineOptions);
                    // The text after "distance is " in the parser's static milesString is used, so
                    // a value of "... distance is 5.2 miles." becomes "Your journey is 5.2
                    // miles."; if that phrase is absent the index throws, and the mileage turns
                    // null while the line is already on the map.
                    mileage = "Your journey is " + DirectionsJSONParser.milesString.split("distance is ")[1];
                }
            } catch (Exception e) {
                e.printStackTrace();
                mileage = null;
            }
        }
        // Called on every finish, including when no JSON came back.
        if (mMilageListener != null)
            mMilageListener.setMilage(mileage);
    }

    public void setMilageListener(GoogleDirectionsMilageCallback callback) {
        mMilageListener = callback;
    }

    public interface GoogleDirectionsMilageCallback {
        void setMilage(String mileage);
    }
}
