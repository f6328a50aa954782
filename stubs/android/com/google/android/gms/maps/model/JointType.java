// Stand-in for Google Maps' JointType (play-services-maps): polyline joint styles.
package com.google.android.gms.maps.model;

public final class JointType {
    public static final int DEFAULT = 0;

    private JointType() {
    }
}
