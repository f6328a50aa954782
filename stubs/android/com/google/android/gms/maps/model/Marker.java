// Stand-in for Google Maps' Marker (play-services-maps): a marker on the stand-in GoogleMap;
// remove() takes it off the map's list.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> owner;
    private LatLng position;
    private BitmapDescriptor icon;
    private boolean flat;
    private float anchorU, anchorV;
    private String title, snippet;
    private Object tag;

    /** Made by GoogleMap.addMarker; owner is the map's marker list. */
    public Marker(MarkerOptions options, List<Marker> owner) {
        this.owner = owner;
        position = options.position;
        icon = options.icon;
        flat = options.flat;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
    }

    public void setAnchor(float u, float v) { anchorU = u; anchorV = v; }
    public void setTag(Object tag) { this.tag = tag; }
    public void setTitle(String title) { this.title = title; }
    public void setSnippet(String snippet) { this.snippet = snippet; }

    public void remove() {
        owner.remove(this);
    }
}
