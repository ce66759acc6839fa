package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

/** Does for the tests what a user's touches on the map stand-in would. */
public final class MapUser {
    public static GoogleMap map(SupportMapFragment fragment) {
        return fragment.mMap;
    }

    public static List<Marker> markers(GoogleMap map) {
        return map.mMarkers;
    }

    public static LatLngBounds camera(GoogleMap map) {
        return map.mCameraBounds;
    }

    /** A tap on a marker: the map shows its info window itself unless the listener consumed it. */
    public static void tapMarker(GoogleMap map, Marker marker) {
        if (map.mMarkerClickListener == null || !map.mMarkerClickListener.onMarkerClick(marker)) {
            marker.showInfoWindow();
        }
    }

    public static void tapInfoWindow(GoogleMap map, Marker marker) {
        map.mInfoWindowClickListener.onInfoWindowClick(marker);
    }

    public static void tapMyLocationButton(GoogleMap map) {
        map.mMyLocationButtonClickListener.onMyLocationButtonClick();
    }

    /** A drag of the map to show the given bounds. */
    public static void drag(GoogleMap map, LatLngBounds bounds) {
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
    }
}
