// Stand-in for Google Maps' BitmapDescriptorFactory: marker icons by hue, in degrees.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    public static final float HUE_ORANGE = 30.0f;
    public static final float HUE_YELLOW = 60.0f;

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue);
    }
}
