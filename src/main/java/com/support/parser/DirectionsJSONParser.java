package com.support.parser;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Reads a Google Directions JSON answer: the points of each route (from the step polylines),
 * the total distance and time of the first route, and the via points between its legs.
 */
public class DirectionsJSONParser {

    /** Total distance of the last parsed route, e.g. "Total distance is 4.2 miles." */
    public static String milesString;
    /** Total driving time of the last parsed route, e.g. "25 mins" or "1 hr 5 mins". */
    public static String shortTime;

    /**
     * This is fixed per instance and decides whether parse collects via points.
     */
    private boolean isVia;
    private ArrayList<LatLng> vias = new ArrayList<LatLng>();

    public DirectionsJSONParser() {
        this(false);
    }

    /**
     * @param isVia true when the route was asked with waypoints: the end of every leg but the
     *              last is then kept as a via point (see getVias()).
     */
    public DirectionsJSONParser(boolean isVia) {
        this.isVia = isVia;
    }

    /**
     * One list of points per route, each point a map with "lat" and "lng". Also sets milesString
     * and shortTime from the first route.
     */
    public List<List<HashMap<String, String>>> parse(JSONObject jObject) {
        List<List<HashMap<String, String>>> routes = new ArrayList<List<HashMap<String, String>>>();
        // The list is replaced on every parse, so getVias only reflects the latest answer.
        vias = new ArrayList<LatLng>();
        try {
            JSONArray jRoutes = jObject.getJSONArray("routes");
            for (int i = 0; i < jRoutes.length(); i++) {
                List<HashMap<String, String>> path = new ArrayList<HashMap<String, String>>();
                JSONArray jLegs = jRoutes.getJSONObject(i).getJSONArray("legs");
                for (int j = 0; j < jLegs.length(); j++) {
                    JSONObject leg = jLegs.getJSONObject(j);
                    JSONArray jSteps = leg.getJSONArray("steps");
                    for (int k = 0; k < jSteps.length(); k++) {
                        String polyline = jSteps.getJSONObject(k).getJSONObject("polyline").getString("points");
                        for (LatLng point : decodePoly(polyline)) {
                            HashMap<String, String> hm = new HashMap<String, String>();
                            hm.put("lat", Double.toString(point.latitude));
                            hm.put("lng", Double.toString(point.longitude));
                            path.add(hm);
                        }
                    }
                    // Only the first route is used. The last leg ends at the destination, so it is
                    // skipped: three legs (two waypoints) give two via points.
                    if (i == 0 && isVia && j < jLegs.length() - 1) {
                        JSONObject end = leg.getJSONObject("end_location");
                        vias.add(new LatLng(end.getDouble("lat"), end.getDouble("lng")));
                    }
                }
                routes.add(path);
            }
            // A JSONException in the loops above ends parsing with the routes built so far.
            // parseEstimate is then skipped, and milesString and shortTime keep their earlier
            // values.
            parseEstimate(jObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return routes;
    }

    /**
     * Sums the legs of the first route into milesString and shortTime; returns shortTime, or null
     * when the answer has no route.
     */
    public String parseEstimate(JSONObject jObject) {
        try {
            // With no route, getJSONObject(0) throws, null is returned and the static fields are
            // left unchanged.
            JSONArray jLegs = jObject.getJSONArray("routes").getJSONObject(0).getJSONArray("legs");
            long metres = 0, seconds = 0;
            for (int j = 0; j < jLegs.length(); j++) {
                // The Directions API gives distance values in metres and duration values in
                // seconds. Legs are summed over the whole trip.
                metres += jLegs.getJSONObject(j).getJSONObject("distance").getLong("value");
                seconds += jLegs.getJSONObject(j).getJSONObject("duration").getLong("value");
            }
            // Example: 6759 m / 1609.344 = 4.2 miles.
            milesString = "Total distance is " + String.format(Locale.UK, "%.1f", metres / 1609.344) + " miles.";
            // Rounded to the nearest minute, at least 1. Example: 20 s gives "1 mins", and 3900 s
            // gives 65 minutes, "1 hr 5 mins". 3600 s gives "1 hr 0 mins".
            long minutes = Math.max(1, Math.round(seconds / 60.0));
            shortTime = minutes < 60 ? minutes + " mins" : (minutes / 60) + " hr " + (minutes % 60) + " mins";
            return shortTime;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The via points of the last parse (empty unless built with isVia true). */
    public ArrayList<LatLng> getVias() {
        return vias;
    }

    /** Decodes Google's encoded polyline format. */
    private List<LatLng> decodePoly(String encoded) {
        List<LatLng> poly = new ArrayList<LatLng>();
        // Each point holds two values: latitude then longitude. Each value is a run of characters
        // offset by 63. Each carries 5 bits, lowest first, and bit 0x20 marks that another
        // character follows.
        int index = 0, len = encoded.length();
        int lat = 0, lng = 0;
        while (index < len) {
            int b, shift = 0, result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // Bit 0 carries the sign: result 4 gives +2, result 3 gives ~1 = -2. Values are deltas
            // added to the previous point.
            lat += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            lng += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            // Coordinates are stored at 1e5 precision: a running lat of 3850000 gives 38.5.
            poly.add(new LatLng(lat / 1E5, lng / 1E5));
        }
        return poly;
    }
}
