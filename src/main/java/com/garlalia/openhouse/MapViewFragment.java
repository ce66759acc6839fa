/*
 * Shows open-house properties as markers on a Google map with a grid of listings below it, in one
 * of three modes taken from the "view" argument: Near Me, Saved or By Date. onCreate picks the
 * mode and, for By Date, loads the distinct open-house dates and wires the action bar tabs.
 * onCreateView creates or reuses the child map fragment and installs the map listeners once the
 * map is ready. onResume, tab selection, Near Me camera moves and map load each run a query, put
 * up to ten rows in the grid and keep the rest in mInvisiblePropertyList for the scroll listener.
 * The static fields MainActivity.mTabIndex, mOrder and mOrderDefault choose the date filter and
 * sort across all of these.
 */
package com.garlalia.openhouse;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MapViewFragment extends Fragment {
    /**
     * Camera target and zoom given only to a newly created SupportMapFragment; a map fragment
     * found already in place keeps its own camera.
     */
    private static final LatLng DEFAULT_LAT_LNG = new LatLng(36.864823, -76.169595);
    private static final int DEFAULT_ZOOM_LEVEL = 10;

    private MainActivity mMainActivity;
    private GoogleMap mGoogleMap;

    /**
     * Rows from the latest query that are not yet in the grid; each reload replaces it and moves
     * its first ten rows into the adapter, and the scroll listener moves the rest in later.
     */
    private List<Property> mInvisiblePropertyList;
    private HouseAdapter mHouseAdapter;
    /**
     * Distinct open-house dates in ascending order; it is filled only in By Date mode, where index
     * i matches tab i because both come from the same query order.
     */
    private List<Date> mDateList;
    /**
     * Mode constant compared against Utils.FRAGMENT_*; it stays 0 when the fragment has no
     * arguments.
     */
    private int mViewIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // getInt returns 0 when the "view" key is absent.
            mViewIndex = bundle.getInt("view");
        }

        mMainActivity = (MainActivity) getActivity();
        mHouseAdapter = new HouseAdapter(mMainActivity);
        mInvisiblePropertyList = new ArrayList<>();

        ActionBar actionBar = mMainActivity.getSupportActionBar();

        if (mViewIndex == Utils.FRAGMENT_NEARME || mViewIndex == Utils.FRAGMENT_SAVED) {
            if (actionBar != null) {
                mMainActivity.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            }
        } else if (mViewIndex == Utils.FRAGMENT_BYDATE) {
            if (actionBar != null) {
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            }

            // Only the openhousedate column is selected, so openhouse_date is the only field these
            // rows are used for.
            List<Property> properties = Property.findWithQuery(Property.class,
                    "SELECT DISTINCT openhousedate FROM Property ORDER BY openhousedate ASC");
            mDateList = new ArrayList<>();
            for (Property p : properties) {
                mDateList.add(p.openhouse_date);
            }

            // Tabs are built only when the action bar has none; otherwise the existing tabs get a
            // new listener, so that selection reaches this instance's mDateList and adapter
            // instead of those of an earlier fragment.
            if (actionBar != null && actionBar.getNavigationItemCount() == 0) {
                // The pattern has no year and uses the default locale, giving a short weekday,
                // month and day label per tab.
                SimpleDateFormat dateFormat = new SimpleDateFormat("EE MMM d");
                ActionBar.TabListener tabListener = new CustomTabListener();
                for (Property p : properties) {
                    ActionBar.Tab tab = actionBar.newTab();
                    tab.setText(dateFormat.format(p.openhouse_date));
                    tab.setTabListener(tabListener);
                    actionBar.addTab(tab);
                }
            } else if (actionBar != null) {
                ActionBar.TabListener tabListener = new CustomTabListener();
                for (int i = 0; i < actionBar.getNavigationItemCount(); ++i) {
                    actionBar.getTabAt(i).setTabListener(tabListener);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.map_view_fragment, container, false);

        FragmentManager fm = getChildFragmentManager();
        // The map is a child fragment, so looking it up first keeps a recreated view from stacking
        // a second map on top of the first.
        SupportMapFragment supportMapFragment = (SupportMapFragment) fm.findFragmentById(R.id.supportMap);
        if (supportMapFragment == null) {
            GoogleMapOptions options = new GoogleMapOptions();
            options.camera(new CameraPosition(DEFAULT_LAT_LNG, DEFAULT_ZOOM_LEVEL, 0f, 0f));
            supportMapFragment = SupportMapFragment.newInstance(options);
            fm.beginTransaction().replace(R.id.supportMap, supportMapFragment).commit();
        }

        // The map arrives asynchronously, and mGoogleMap stays null until this callback runs; the
        // tab listener checks for that.
        supportMapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mGoogleMap = googleMap;

                mGoogleMap.setMyLocationEnabled(true);
                mGoogleMap.getUiSettings().setMyLocationButtonEnabled(true);
                if  (mViewIndex == Utils.FRAGMENT_NEARME) {
                    // Only Near Me reloads rows when the camera moves.
                    mGoogleMap.setOnCameraChangeListener(new NearMeChangeListener());
                }
                // Initial markers are drawn when the map finishes loading, in
                // CustomOnMapLoadedCallback, rather than here.
                mGoogleMap.setOnMapLoadedCallback(new CustomOnMapLoadedCallback());
                mGoogleMap.setOnMarkerClickListener(new CustomMarkerClickListener());
                mGoogleMap.setOnInfoWindowClickListener(new CustomInfoWindowClickListener());
                mGoogleMap.setOnMyLocationButtonClickListener(new CustomOnMyLocationButtonClickListener());
            }
        });

        // Grab TextView for the empty state of the grid view.
        TextView emptyView = null;
        // By Date has no empty view, so an empty grid there shows nothing.
        if (mViewIndex == Utils.FRAGMENT_NEARME) {
            emptyView = (TextView) rootView.findViewById(R.id.nearMeEmpty);
        } else if (mViewIndex == Utils.FRAGMENT_SAVED) {
            emptyView = (TextView) rootView.findViewById(R.id.savedEmpty);
        }

        // Only Near Me and Saved have an empty view, so only they get the font and setEmptyView.
        if (emptyView != null) {
            // Set TextView to selected font.
            Typeface openSansRegular = TypeFaceProvider.getTypeFace(getActivity(), "OpenSans-Regular");
            emptyView.setTypeface(openSansRegular);
            GridView gridView = (GridView) rootView.findViewById(R.id.mapGridView);
            gridView.setEmptyView(emptyView);
        }

        return rootView;
    }

    // Handle property database queries and update based on filtering.
    @Override
    public void onResume() {
        // The SQL is built as text, and MainActivity.mOrder is pasted in verbatim as the sort
        // expression.
        super.onResume();

        String query = "SELECT * FROM Property";
        if (mViewIndex == Utils.FRAGMENT_BYDATE) {
            // Stored dates are compared as the millisecond value from getTime(). With no date at
            // MainActivity.mTabIndex (an empty table, or fewer dates since the tabs were built) no
            // row matches.
            query += " WHERE " + (MainActivity.mTabIndex < mDateList.size()
                    ? "openhousedate = " + mDateList.get(MainActivity.mTabIndex).getTime() : "0");
        } else if (mViewIndex == Utils.FRAGMENT_SAVED) {
            query += " WHERE saved = 1";
        }
        // Without a chosen order, rows sort by a weighted squared difference from a fixed point,
        // smallest first. Example: a row at 36.874762, -76.169606 scores (-0.01)² + 0 = 0.0001.
        if (MainActivity.mOrder != null) {
            query += " ORDER BY " + MainActivity.mOrder + " ASC";
        } else {
            // Order by approximate distance from a fixed point.
            query += " ORDER BY ((36.864762 - latitude) * (36.864762 - latitude) + " +
                    "(-76.169606 - longitude) * (-76.169606 - longitude) * 0.64008608289444) ASC";
        }
        // The result replaces the pending list, dropping anything left from the previous load.
        mInvisiblePropertyList = Property.findWithQuery(Property.class, query);

        // Example: 23 matching rows put 10 in the adapter and leave 13 pending.
        mHouseAdapter.properties = new ArrayList<>(10);
        for (int i = 0; i < 10 && mInvisiblePropertyList.size() != 0; ++i) {
            mHouseAdapter.properties.add(mInvisiblePropertyList.remove(0));
        }

        // The grid is looked up in the activity's view hierarchy, which holds this fragment's view
        // by onResume; the adapter and both listeners are set again on each resume.
        GridView grid = (GridView) getActivity().findViewById(R.id.mapGridView);
        grid.setAdapter(mHouseAdapter);
        grid.setOnScrollListener(new CustomScrollListener());
        grid.setOnItemClickListener(new HousesGridClickListener(getActivity(),mHouseAdapter));
    }


    // On tab-switch, query and change map view according to date filter selected.
    private class CustomTabListener implements ActionBar.TabListener {
        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
            // The position is kept in a static field so that onResume reapplies the same date
            // after the fragment returns.
            MainActivity.mTabIndex = tab.getPosition();
            String query = "SELECT * FROM Property WHERE " + (MainActivity.mTabIndex < mDateList.size()
                    ? "openhousedate = " + mDateList.get(MainActivity.mTabIndex).getTime() : "0");
            // Without a chosen order this falls back to MainActivity.mOrderDefault, not the
            // distance expression used in onResume.
            if (MainActivity.mOrder != null) {
                query += " ORDER BY " + MainActivity.mOrder + " ASC";
            } else {
                query += " ORDER BY " + MainActivity.mOrderDefault + " ASC";
            }
            mInvisiblePropertyList = Property.findWithQuery(Property.class, query);

            mHouseAdapter.properties = new ArrayList<>(10);
            for (int i = 0; i < 10 && mInvisiblePropertyList.size() != 0; ++i) {
                mHouseAdapter.properties.add(mInvisiblePropertyList.remove(0));
            }
            // Needed because the adapter's list object was replaced, not edited in place.
            mHouseAdapter.notifyDataSetChanged();

            // Before the map is ready no markers are drawn here; CustomOnMapLoadedCallback draws
            // them once it loads.
            if (mGoogleMap != null) {
                // clear removes the previous date's markers; markers are then drawn only for the
                // rows in the grid, not for the pending ones.
                mGoogleMap.clear();

                if (mHouseAdapter.properties.size() > 0) {
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    // Keep from zooming in too far on one marker.
                    if (mHouseAdapter.properties.size() == 1) {
                        // A box of ±0.025 degrees around a lone marker gives newLatLngBounds an
                        // area to fit. Example: a row at 36.80, -76.20 yields bounds 36.775 to
                        // 36.825 and -76.225 to -76.175.
                        float delta = 0.025f;
                        Property properties = mHouseAdapter.properties.get(0);
                        LatLng tempNorthEast = new LatLng(properties.latitude + delta,
                                properties.longitude + delta);
                        builder.include(tempNorthEast);
                        LatLng tempSouthWest = new LatLng(properties.latitude - delta,
                                properties.longitude - delta);
                        builder.include(tempSouthWest);
                    }
                    for (Property p : mHouseAdapter.properties) {
                        mGoogleMap.addMarker(new MarkerOptions()
                                .position(new LatLng(p.latitude, p.longitude))
                                .title(p.street_address)
                                        // Replace default map icon with custom icon.
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker)));
                        builder.include(new LatLng(p.latitude, p.longitude));
                    }

                    LatLngBounds bounds = builder.build();
                    // 50 is the padding in pixels between the bounds and the map edges.
                    mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
                }
            }
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        }
    }

    // Open properties with the selected marker and close properties if the same marker
    // is selected.
    private class CustomMarkerClickListener implements GoogleMap.OnMarkerClickListener {
        /**
         * Marker whose info window this listener opened last, or null when none is open.
         */
        private Marker lastOpened;

        // Creates custom toggle functionality on the marker info windows.
        // If a users taps another marker, the previous marker closes.
        // If the user taps the same marker, the marker closes.
        // If a user taps a different marker, that marker opens.
        @Override
        public boolean onMarkerClick(Marker marker) {
            // Returning true in every branch consumes the tap, so the map's own default marker
            // handling does not run and only this toggle applies.
            if (lastOpened != null) {
                lastOpened.hideInfoWindow();
                // A tap on the marker already open closes it and resets the state, so the next tap
                // on it reopens it.
                if (lastOpened.equals(marker)) {
                    lastOpened = null;
                    return true;
                }
            }
            marker.showInfoWindow();
            lastOpened = marker;
            return true;
        }
    }

    // Open house detail implemented.
    private class CustomInfoWindowClickListener implements GoogleMap.OnInfoWindowClickListener {
        // Open property details if the users selects the info window.
        @Override
        public void onInfoWindowClick(Marker marker) {
            // The marker title is the street address set when the marker was added, so it is used
            // to find the row; when two rows share an address, the first one returned is opened.
            List<Property> list = Property.find(Property.class,
                    "streetaddress = ?", marker.getTitle());
            if (list.size() > 0) {
                Property p = list.get(0);

                Intent intent = new Intent(getActivity(), HouseActivity.class);
                // Passes the Sugar record id so the detail activity can load the row.
                intent.putExtra("id", p.getId());
                getActivity().startActivity(intent);
            }
        }
    }

    // Infinite scroll implemented.
    private class CustomScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Rows are added when the last visible item is within two of the end. Example: 10
            // items, first visible 4, 5 visible gives 9 ≥ 8, so up to 4 pending rows are added;
            // with none pending nothing happens.
            if (mInvisiblePropertyList.size() > 0 &&
                    (firstVisibleItem + visibleItemCount >= totalItemCount - 2)) {
                for (int i = 0; i < 4 && mInvisiblePropertyList.size() != 0; ++i) {
                    mHouseAdapter.properties.add(mInvisiblePropertyList.remove(0));
                }
                mHouseAdapter.notifyDataSetChanged();
            }
        }
    }

    // Near Me: reload the properties inside the visible map bounds when the camera changes.
    private class NearMeChangeListener implements GoogleMap.OnCameraChangeListener {
        @Override
        public void onCameraChange(CameraPosition cameraPosition){
            LatLngBounds latLngBounds = mGoogleMap.getProjection().getVisibleRegion().latLngBounds;
            LatLng northEast = latLngBounds.northeast;
            LatLng southWest = latLngBounds.southwest;
            // Taking min and max makes the comparisons hold whichever corner has the larger value;
            // the strict inequalities leave out rows lying exactly on an edge.
            double minLat = Math.min(northEast.latitude, southWest.latitude);
            double maxLat = Math.max(northEast.latitude, southWest.latitude);
            double minLong = Math.min(northEast.longitude, southWest.longitude);
            double maxLong = Math.max(northEast.longitude, southWest.longitude);

            String query = "SELECT * from Property" +
                    " WHERE latitude > " + minLat +
                    " AND latitude < " + maxLat +
                    " AND longitude > " + minLong +
                    " AND longitude < " + maxLong +
                    " ORDER BY " + (MainActivity.mOrder != null ? MainActivity.mOrder : MainActivity.mOrderDefault) +
                    " ASC";
            mInvisiblePropertyList = Property.findWithQuery(Property.class, query);

            if (mGoogleMap != null) {
                mGoogleMap.clear();

                // Markers are drawn for every row in the visible region before the list is
                // trimmed; afterwards only the first ten go into the grid and the rest stay
                // pending.
                for (Property p : mInvisiblePropertyList) {
                    mGoogleMap.addMarker(new MarkerOptions()
                            .position(new LatLng(p.latitude, p.longitude))
                                    .title(p.street_address)
                                    // Replace default map icon with custom icon.
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker))
                    );
                }
            }

            mHouseAdapter.properties = new ArrayList<>(10);
            for (int i = 0; i < 10 && mInvisiblePropertyList.size() != 0; ++i) {
                mHouseAdapter.properties.add(mInvisiblePropertyList.remove(0));
            }

            mHouseAdapter.notifyDataSetChanged();
        }
    }

    // Handle initial map view ordering.
    private class CustomOnMapLoadedCallback implements GoogleMap.OnMapLoadedCallback {
        @Override
        public void onMapLoaded() {
            // Base default view on sorted views by distance.
            if (mViewIndex == Utils.FRAGMENT_NEARME) {
                // Near Me loads at most ten rows here, straight into the adapter.
                String query = "SELECT * FROM Property ORDER BY ";
                if (MainActivity.mOrder != null) {
                    query += MainActivity.mOrder;
                } else {
                    query += "((36.864762 - latitude) * (36.864762 - latitude) + " +
                            "(-76.169606 - longitude) * (-76.169606 - longitude) * 0.64008608289444)";
                }
                query += " ASC LIMIT 10";
                mHouseAdapter.properties = Property.findWithQuery(Property.class, query);

                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                // Including the last user position, or with no fix the point the order falls back
                // to, keeps it in the camera frame. It also means the builder always has a point,
                // even when the query returns nothing.
                builder.include(mMainActivity.mLastLatLng != null ? mMainActivity.mLastLatLng : new LatLng(36.864762, -76.169606));
                for (Property p : mHouseAdapter.properties) {
                    mGoogleMap.addMarker(new MarkerOptions()
                                    .position(new LatLng(p.latitude, p.longitude))
                                            .title(p.street_address)
                                            // Replace default map icon with custom icon.
                                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker))
                    );
                    builder.include(new LatLng(p.latitude, p.longitude));
                }

                LatLngBounds bounds = builder.build();
                // In Near Me, the camera move this starts fires NearMeChangeListener, which then
                // reloads the rows inside the region now visible.
                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
            } else if ((mViewIndex == Utils.FRAGMENT_BYDATE || mViewIndex == Utils.FRAGMENT_SAVED)
                    && mHouseAdapter.properties.size() > 0) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                // Keep from zooming in too far on one marker.
                if (mHouseAdapter.properties.size() == 1) {
                    // Same ±0.025 degree box as in the tab listener, for the same single-marker
                    // case.
                    float delta = 0.025f;
                    Property properties = mHouseAdapter.properties.get(0);
                    LatLng tempNorthEast = new LatLng(properties.latitude + delta,
                            properties.longitude + delta);
                    builder.include(tempNorthEast);
                    LatLng tempSouthWest = new LatLng(properties.latitude - delta,
                            properties.longitude - delta);
                    builder.include(tempSouthWest);
                }
                for (Property p : mHouseAdapter.properties) {
                    mGoogleMap.addMarker(new MarkerOptions()
                                    .position(new LatLng(p.latitude, p.longitude))
                                            .title(p.street_address)
                                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker))
                                        // Replace default map icon with custom icon.
                    );
                    builder.include(new LatLng(p.latitude, p.longitude));
                }

                LatLngBounds bounds = builder.build();
                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
            }
        }
    }

    // Update user location when button clicked.
    private class CustomOnMyLocationButtonClickListener implements GoogleMap.OnMyLocationButtonClickListener {
        @Override
        public boolean onMyLocationButtonClick() {
            mMainActivity.updateUserLocation();
            // Returning false leaves the map's default button behaviour of moving the camera to
            // the user's location in place.
            return false;
        }
    }

}
