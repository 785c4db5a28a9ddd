// Stand-in for Google Maps' UiSettings: keeps the gestures and controls it is set to.
package com.google.android.gms.maps;

public class UiSettings {
    private boolean scrollGesturesEnabled;
    private boolean zoomControlsEnabled;

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
