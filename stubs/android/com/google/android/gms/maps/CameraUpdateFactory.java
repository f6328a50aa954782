// Stand-in for Google Maps' CameraUpdateFactory (play-services-maps). Bounds are fitted on a Web
// Mercator world 256 pixels wide at zoom 0.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private static final float MIN_ZOOM = 2f, MAX_ZOOM = 21f;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int w, int h) {
                return position;
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int w, int h) {
                return new CameraPosition(latLng, zoom, current.tilt, current.bearing);
            }
        };
    }

    /** Needs the map laid out: applying it to a map of no size throws IllegalStateException. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int w, int h) {
                if (w <= 0 || h <= 0) {
                    throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occurred for the map view.");
                }
                return fit(bounds, w, h, padding);
            }
        };
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int w, int h) {
                return fit(bounds, width, height, padding);
            }
        };
    }

    private static CameraPosition fit(LatLngBounds bounds, int width, int height, int padding) {
        double dx = (bounds.northeast.longitude - bounds.southwest.longitude) / 360.0;
        double dy = mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude);
        double w = Math.max(1, width - 2 * padding), h = Math.max(1, height - 2 * padding);
        double zoom = MAX_ZOOM;
        // Bounds that cross the 180th meridian give a negative dx here, so only latitude sets the
        // zoom, whereas the library fits such bounds across the meridian.
        if (dx > 0) zoom = Math.min(zoom, log2(w / (256 * dx)));
        if (dy > 0) zoom = Math.min(zoom, log2(h / (256 * dy)));
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        return new CameraPosition(bounds.getCenter(), (float) zoom, 0, 0);
    }

    /** Web Mercator y in world fractions (0..1 across the map). */
    private static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude)));
        return Math.log(Math.tan(Math.PI / 4 + lat / 2)) / (2 * Math.PI);
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }
}
