// Stand-in for Google Maps' GoogleMapOptions.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class GoogleMapOptions {
    CameraPosition mCamera;

    public GoogleMapOptions camera(CameraPosition camera) {
        mCamera = camera;
        return this;
    }
}
