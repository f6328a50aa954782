package com.support.google;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Reverse geocoding off the main thread: execute(lat, lng) looks the point up with the platform
 * Geocoder and hands the addresses to the SetResult on the main thread. Nothing is handed over
 * when the lookup fails or finds no address, since the callers read the first address.
 */
public class GeocoderHelperClass extends AsyncTask<Double, Void, List<Address>> {

    public interface SetResult {
        void onGetResult(List<Address> addresses);
    }

    private final Context mContext;
    private SetResult mResult;

    public GeocoderHelperClass(Context context) {
        // The application context keeps the background task from holding an activity after it is
        // gone.
        mContext = context.getApplicationContext();
    }

    public GeocoderHelperClass setResultInterface(SetResult result) {
        mResult = result;
        return this;
    }

    @Override
    protected List<Address> doInBackground(Double... latLng) {
        try {
            // latLng[0] is the latitude and latLng[1] the longitude. At most one address is asked
            // for, formatted for Locale.UK.
            return new Geocoder(mContext, Locale.UK).getFromLocation(latLng[0], latLng[1], 1);
        } catch (IOException | IllegalArgumentException e) {
            Log.w("GeocoderHelperClass", "reverse geocoding failed: " + e);
            // IllegalArgumentException covers latitude or longitude out of range. Returning null
            // means the listener is not called.
            return null;
        }
    }

    @Override
    protected void onPostExecute(List<Address> addresses) {
        // The listener only needs to be set before the lookup finishes.
        if (mResult != null && addresses != null && !addresses.isEmpty()) {
            mResult.onGetResult(addresses);
        }
    }
}
