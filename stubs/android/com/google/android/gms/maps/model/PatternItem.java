// Stand-in for Google Maps' PatternItem (play-services-maps): one element of a polyline's stroke pattern.
package com.google.android.gms.maps.model;

public class PatternItem {
}
