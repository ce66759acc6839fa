// Stand-in for Google Maps' UiSettings: there is no map UI to show a button on.
package com.google.android.gms.maps;

public final class UiSettings {
    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
