// Stand-in for Google Maps' Cap (play-services-maps): the end style of a polyline.
package com.google.android.gms.maps.model;

public class Cap {
}
