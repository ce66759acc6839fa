// Stand-in for Google Maps' SupportMapFragment: a v4 Fragment that shows an empty view and, once it
// is up, hands its GoogleMap to each getMapAsync callback, then reports the map loaded once its view
// is laid out.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    GoogleMap mMap;
    private GoogleMapOptions mOptions;
    private final List<OnMapReadyCallback> mPending = new ArrayList<OnMapReadyCallback>();

    public static SupportMapFragment newInstance(GoogleMapOptions options) {
        SupportMapFragment fragment = new SupportMapFragment();
        fragment.mOptions = options;
        return fragment;
    }

    /**
     * A callback added after onResume's delivery has run waits for the next onResume here, unlike
     * Google Maps, which delivers it once the map is ready.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        mPending.add(callback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        deliver();
    }

    private void deliver() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mMap == null) {
                    mMap = new GoogleMap(getView(), mOptions != null && mOptions.mCamera != null ? mOptions.mCamera
                            : new CameraPosition(new LatLng(0, 0), 2, 0f, 0f));
                }
                while (!mPending.isEmpty()) {
                    mPending.remove(0).onMapReady(mMap);
                }
                // The map has loaded once its view has a size.
                if (getView().getWidth() > 0) {
                    mMap.reportLoaded();
                } else {
                    getView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            v.removeOnLayoutChangeListener(this);
                            mMap.reportLoaded();
                        }
                    });
                }
            }
        });
    }
}
