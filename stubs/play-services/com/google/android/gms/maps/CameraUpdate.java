// Stand-in for Google Maps' CameraUpdate: the bounds the camera is to show, with padding in pixels.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    final LatLngBounds mBounds;
    final int mPadding;

    CameraUpdate(LatLngBounds bounds, int padding) {
        mBounds = bounds;
        mPadding = padding;
    }
}
