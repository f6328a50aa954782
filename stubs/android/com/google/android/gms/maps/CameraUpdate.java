// Stand-in for Google Maps' CameraUpdate (play-services-maps): a camera move, worked out against
// the current camera and the map's size in pixels when applied.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
    CameraUpdate() {
    }

    abstract CameraPosition apply(CameraPosition current, int mapWidth, int mapHeight);
}
