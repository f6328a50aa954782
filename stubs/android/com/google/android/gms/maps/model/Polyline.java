// Stand-in for Google Maps' Polyline (play-services-maps): a line on the stand-in GoogleMap.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<LatLng> points;
    private List<PatternItem> pattern;

    /** Made by GoogleMap.addPolyline; copies the options' points. */
    public Polyline(PolylineOptions options) {
        points = new ArrayList<LatLng>(options.points);
    }

    public void setPattern(List<PatternItem> pattern) {
        this.pattern = pattern;
    }
}
