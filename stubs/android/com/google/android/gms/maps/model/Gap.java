// Stand-in for Google Maps' Gap (play-services-maps): a gap of the given length in a polyline's stroke pattern.
package com.google.android.gms.maps.model;

public final class Gap extends PatternItem {
    public final float length;

    public Gap(float length) {
        this.length = length;
    }
}
