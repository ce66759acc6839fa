// Stand-in for Google Maps' GoogleMap. It draws nothing (no renderer on this host); it keeps the
// camera's bounds, the markers until clear, and the listeners, and tells the camera-change
// listener when animateCamera moves the camera to fit the map view.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    private final View mView;
    final List<Marker> mMarkers = new ArrayList<Marker>();
    final UiSettings mUiSettings = new UiSettings();
    LatLngBounds mCameraBounds;
    boolean mLoaded;
    OnCameraChangeListener mCameraChangeListener;
    OnMapLoadedCallback mMapLoadedCallback;
    /**
     * These three click listeners are kept but never called here, unlike Google Maps, which calls
     * them on user taps.
     */
    OnMarkerClickListener mMarkerClickListener;
    OnInfoWindowClickListener mInfoWindowClickListener;
    OnMyLocationButtonClickListener mMyLocationButtonClickListener;

    /** The first camera covers 360 / 2^zoom degrees of longitude around its target. */
    GoogleMap(View view, CameraPosition camera) {
        mView = view;
        double lngSpan = 360.0 / Math.pow(2, camera.zoom);
        double latSpan = lngSpan * Math.cos(Math.toRadians(camera.target.latitude));
        mCameraBounds = new LatLngBounds(
                new LatLng(camera.target.latitude - latSpan / 2, camera.target.longitude - lngSpan / 2),
                new LatLng(camera.target.latitude + latSpan / 2, camera.target.longitude + lngSpan / 2));
    }

    /**
     * Does nothing here, while Google Maps shows the my-location layer.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mCameraChangeListener = listener;
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mMapLoadedCallback = callback;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mInfoWindowClickListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        mMyLocationButtonClickListener = listener;
    }

    public void clear() {
        mMarkers.clear();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        return marker;
    }

    /** The camera shows the update's bounds inside the map view, less the padding on each side. */
    public void animateCamera(CameraUpdate update) {
        LatLng center = update.mBounds.getCenter();
        // A side no larger than twice the padding, zero included, scales by 1 here instead of
        // throwing IllegalStateException as Google Maps does before layout.
        double halfLat = (update.mBounds.northeast.latitude - center.latitude) * scale(mView.getHeight(), update.mPadding);
        double halfLng = (update.mBounds.northeast.longitude - center.longitude) * scale(mView.getWidth(), update.mPadding);
        mCameraBounds = new LatLngBounds(new LatLng(center.latitude - halfLat, center.longitude - halfLng),
                new LatLng(center.latitude + halfLat, center.longitude + halfLng));
        if (mCameraChangeListener != null) {
            float zoom = (float) (Math.log(360.0 / Math.max(2 * halfLng, 1e-9)) / Math.log(2));
            // Called at once from inside animateCamera, unlike Google Maps, which reports after
            // the camera has moved.
            mCameraChangeListener.onCameraChange(new CameraPosition(center, zoom, 0f, 0f));
        }
    }

    private static double scale(int size, int padding) {
        return size > 2 * padding ? size / (double) (size - 2 * padding) : 1;
    }

    public Projection getProjection() {
        return new Projection(new VisibleRegion(mCameraBounds));
    }

    /** Reports the map loaded to its OnMapLoadedCallback, once. */
    void reportLoaded() {
        if (!mLoaded && mMapLoadedCallback != null) {
            mLoaded = true;
            mMapLoadedCallback.onMapLoaded();
        }
    }
}
