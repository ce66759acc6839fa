/*
 * Runs the app's main screen. If the local Property table is empty, it shows a loading layout and
 * updates its progress bar from WorkerService broadcasts until a value of 100 arrives; otherwise
 * it goes straight to startMain, which builds the action bar, the navigation drawer and the first
 * map fragment. A Google Play services location client connects in onStart and disconnects in
 * onStop, and each connection turns the last known fix into the static SQL distance expression
 * mOrder. Broadcast receivers are unregistered in onPause and registered again in onResume,
 * provided their filter was created.
 */
package com.garlalia.openhouse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class MainActivity extends ActionBarActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    public static final int REQUEST_RESOLVE_ERROR = 1001;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    public static int mTabIndex = 0;
    /**
     * True until startMain runs; ResponseReceiver ignores progress broadcasts once it is false.
     */
    private boolean loading = true;
    /**
     * Drawer position of the view on screen. It also indexes the menu_items string array when the
     * drawer closes, so the array order must match the drawer rows.
     */
    private int currentLayout = Utils.FRAGMENT_NEARME;
    private Toast GPStoast;
    /**
     * Fixed-point fallback with the same shape as the expression updateUserLocation builds: the
     * squared latitude difference plus the squared longitude difference times a scaling factor.
     */
    public static final String mOrderDefault = "((36.864762 - latitude) * (36.864762 - latitude) + (-76.169606 - longitude) * (-76.169606 - longitude) * 0.64008608289444)";
    private IntentFilter mIntentFilter;
    private ResponseReceiver mResponseReceiver;
    /**
     * Keeps onCreate and startMain from both starting WorkerService in one launch.
     */
    public boolean mStartedService = false;
    public boolean mIsForeground = true;
    private ConnectionChangeReceiver mConnectionChangeReceiver;
    private LocationChangeReceiver mLocationChangeReceiver;
    private IntentFilter mConnectivityIntentFilter;
    private IntentFilter mLocationIntentFilter;
    /**
     * Set when onCreate has already registered the connectivity receiver, so startMain does not
     * register a second one.
     */
    private boolean mHasRegisteredConnectionReceiver = false;
    /**
     * Stays null until the location client delivers a fix, and keeps its last value if later fixes
     * are missing.
     */
    public static String mOrder = null; //Default value is null
    private GoogleApiClient mGoogleApiClient;
    /**
     * True while a Play services resolution screen is open; onStart skips connect and
     * onConnectionFailed skips new resolutions until onActivityResult clears it.
     */
    private boolean mResolvingError = false;
    public LatLng mLastLatLng;

    /**
     * Builds the main UI. It is reached either directly from onCreate when properties exist, or
     * from ResponseReceiver once the service reports 100.
     */
    private void startMain() {
        // Sets the content of the activity to the initial view
        setContentView(R.layout.activity_main);

        // Cleared first so progress broadcasts that arrive later no longer touch the replaced
        // loading layout.
        loading = false;

        getSupportActionBar().show();

        Typeface tf = TypeFaceProvider.getTypeFace(this, "OpenSans-Bold");

        //get action bar title and change the font
        TextView actionBarTitle = ((TextView) findViewById(getResources().getIdentifier("action_bar_title", "id", "android")));

        //change the font of the action bar title
        if(actionBarTitle != null) {
            // The platform title view is looked up by name and may not exist, hence the null check
            // before setting the font.
            actionBarTitle.setTypeface(tf);
        }

        //changes the color of the action bar
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.revised_primary)));

        //prepare to service the request for properties from the server if connected
        ConnectivityManager cm =
                (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // The fetch starts only with an active connection and only if onCreate has not already
        // started it. The cache directory path goes to the service as PARAM_IN.
        if(!mStartedService && ni != null && ni.isConnected())
        {
            String path = getApplicationContext().getCacheDir().getPath();
            Intent msgIntent = new Intent(MainActivity.this, WorkerService.class);
            msgIntent.putExtra(WorkerService.PARAM_IN,path);
            startService(msgIntent);
            mStartedService = true;
        }
        if(!mHasRegisteredConnectionReceiver) {
            mConnectivityIntentFilter = new IntentFilter(
                    ConnectivityManager.CONNECTIVITY_ACTION);
            mConnectionChangeReceiver = new ConnectionChangeReceiver();
            registerReceiver(mConnectionChangeReceiver, mConnectivityIntentFilter);
            mHasRegisteredConnectionReceiver = true;
        }

        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The toast is kept in GPStoast so onPause can cancel it if the activity leaves before it
        // ends.
        if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
            GPStoast = Toast.makeText(this,"No GPS. Enable for most accurate location.", Toast.LENGTH_LONG);
            GPStoast.show();
        }

        mLocationIntentFilter = new IntentFilter("android.location.PROVIDERS_CHANGED");
        mLocationChangeReceiver = new LocationChangeReceiver();
        registerReceiver(mLocationChangeReceiver, mLocationIntentFilter);

        // Default view when the app opens.
        FragmentManager fragmentManager = getSupportFragmentManager();
        // MapViewFragment reads which view to show from the "view" argument; the same key is used
        // when the drawer swaps map views.
        Fragment fragment = new MapViewFragment();
        Bundle args = new Bundle();
        // Near Me is the startup map view, and it matches currentLayout's initial value.
        args.putInt("view", Utils.FRAGMENT_NEARME);
        fragment.setArguments(args);
        fragmentManager.beginTransaction().replace(R.id.frame_layout, fragment).commit();

        // Set the action bar title.
        getSupportActionBar().setTitle("NEAR ME");

        // Instantiates the navigation drawer.
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ListView mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mDrawerList.setAdapter(new DrawerListAdapter(this));

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                String[] layout_names = getResources().getStringArray(R.array.menu_items);
                // Restores the title of the selected layout, which was replaced by "OPEN HOUSE"
                // while the drawer was open.
                getSupportActionBar().setTitle(layout_names[currentLayout]);
            }
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                getSupportActionBar().setTitle("OPEN HOUSE");
            }
        };
        // Navigation drawer and its toggle.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_drawer);
        // Aligns the toggle's indicator with the drawer's current open or closed state after
        // setup.
        mDrawerToggle.syncState();

        // Display the selected menu item.
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                // If the user selects the layout that's currently displayed, just close the drawer.
                if (currentLayout == position) {
                    mDrawerLayout.closeDrawer(Gravity.START);


                }
                // Else, change layouts and update title accordingly.
                else {
                    // Relies on the adapter's items being row views that contain menu_label; the
                    // old row is reset to white before the new one is tinted.
                    TextView prevMenuLabel = (TextView) ((View) parent.getItemAtPosition(currentLayout)).findViewById(R.id.menu_label);
                    prevMenuLabel.setTextColor(getResources().getColor(R.color.white));
                    // Updated before the delayed runnable, which reads the field when it runs. If
                    // a second row is tapped within 250 ms, both runnables build the fragment for
                    // the later position.
                    currentLayout = position;
                    TextView menuLabel = (TextView) ((View) parent.getItemAtPosition(currentLayout)).findViewById(R.id.menu_label);
                    menuLabel.setTextColor(getResources().getColor(R.color.revised_primary));
                    // Delay the fragment swap so the drawer closes smoothly.

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            FragmentManager fragmentManager = getSupportFragmentManager();

                            Fragment fragment;
                            // If search button pressed in menu
                            if(currentLayout==Utils.FRAGMENT_SEARCH) {
                                fragment = new SearchViewFragment();
                            }
                            else if(currentLayout == 4) {
                                fragment = new AboutViewFragment();
                            }
                            else {
                                fragment = new MapViewFragment();
                                Bundle args = new Bundle();
                                args.putInt("view", currentLayout);
                                fragment.setArguments(args);
                            }

                            fragmentManager.beginTransaction()
                                    .replace(R.id.frame_layout, fragment).commit();
                        }
                    }, 250);

                    // The drawer starts closing at once, while the fragment replacement follows
                    // 250 ms later.
                    mDrawerLayout.closeDrawer(Gravity.START);

                }
            }
        });
    }

    /**
     * Returns null when the client was never built or when the fused provider has no last fix, so
     * callers must handle null.
     */
    public LatLng getLastLocation() {
        LatLng latLng = null;
        if (mGoogleApiClient != null) {
            Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(
                    mGoogleApiClient);
            if (mLastLocation != null) {
                latLng = new LatLng(mLastLocation.getLatitude(),
                        mLastLocation.getLongitude());

            }
        }
        return latLng;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get tracker.
        ((MyApplication) getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);


        // Built here so that onStart, which runs next, has a client to connect.
        buildGoogleApiClient();

        //make sure we have some properties to work with. This will also start our fetching service before
        //attempting to display them if we need to fetch them
        List<Property> tempproperties = Property.findWithQuery(Property.class, "SELECT * from Property LIMIT 1");
        if(tempproperties.size()==0) {
            getSupportActionBar().hide();
            setContentView(R.layout.loading);
            mIntentFilter = new IntentFilter(ResponseReceiver.ACTION_RESP);
            mIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mResponseReceiver = new ResponseReceiver();
            // Constructed after the loading layout is set, so the receiver's constructor can find
            // the progress bar.
            registerReceiver(mResponseReceiver, mIntentFilter);

            ConnectivityManager cm =
                    (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            // Without a connection, no fetch starts here and the loading screen stays up.
            // mStartedService stays false so startMain may start the fetch later.
            if(ni != null && ni.isConnected())
            {
                mStartedService = true;
                String path = getApplicationContext().getCacheDir().getPath();
                Intent msgIntent = new Intent(this, WorkerService.class);
                msgIntent.putExtra(WorkerService.PARAM_IN,path);
                startService(msgIntent);
            }
            mConnectivityIntentFilter = new IntentFilter(
                    ConnectivityManager.CONNECTIVITY_ACTION);
            mConnectionChangeReceiver = new ConnectionChangeReceiver();
            registerReceiver(mConnectionChangeReceiver, mConnectivityIntentFilter);
            // Recorded so startMain skips its own registration of this receiver.
            mHasRegisteredConnectionReceiver = true;
        }
        else {
            startMain();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // While a resolution screen is open, its result decides whether to connect again.
        if (!mResolvingError) {
            // Connection results arrive through onConnected or onConnectionFailed.
            mGoogleApiClient.connect();
        }
        // Sends a "Browsing" screen view to analytics each time the activity starts.
        Tracker t = ((MyApplication) getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);

        t.setScreenName("Browsing");
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onStop() {
        // onStart connects again.
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles clicks.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
            return super.onOptionsItemSelected(item);
        }

    public void onPause() {
        super.onPause();
        // Cancels pending toasts, then unregisters only the receivers that were created, because
        // which ones exist depends on the path onCreate took.
        mIsForeground=false;
        if(GPStoast!=null) {
            GPStoast.cancel();
        }
        if (mResponseReceiver!=null) {
            unregisterReceiver(mResponseReceiver);
        }
        if(mConnectionChangeReceiver!=null) {
            if(mConnectionChangeReceiver.mToast !=null) {
                mConnectionChangeReceiver.mToast.cancel();
            }
            unregisterReceiver(mConnectionChangeReceiver);
        }
        if(mLocationChangeReceiver!=null) {
            if(mLocationChangeReceiver.mToast !=null) {
                mLocationChangeReceiver.mToast.cancel();
            }
            unregisterReceiver(mLocationChangeReceiver);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            case REQUEST_RESOLVE_ERROR:
                // Resolution finished; reconnect if it succeeded and not already connecting or
                // connected.
                mResolvingError = false;
                // Reconnects only after a successful resolution, and only when the client is
                // neither connecting nor connected, so no second connect overlaps one in progress.
                if (resultCode == RESULT_OK && !mGoogleApiClient.isConnecting() &&
                        !mGoogleApiClient.isConnected()) {
                    mGoogleApiClient.connect();
                }
                break;
        }
    }

    /**
     * Inner class so it can read loading, call startMain and look up views in the activity's
     * current layout.
     */
    public class ResponseReceiver extends BroadcastReceiver
    {
        public static final String ACTION_RESP = "intent.action.MESSAGE_PROCESSED";
        public ProgressBar mProgressBar;

        public ResponseReceiver()
        {
            // May be null if the current layout has no progress bar; onReceive looks it up again
            // before use.
            mProgressBar = (ProgressBar) findViewById(R.id.loadingProgressBar);
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(loading) {
                // A missing extra reads as 0. Exactly 100 switches to the main UI; any other value
                // is shown as progress, for example 40 fills the bar to 40.
                int progress = intent.getIntExtra(WorkerService.PARAM_OUT, 0);
                switch (progress) {
                    case 100:
                        startMain();
                        break;
                    default:
                        if (mProgressBar == null) {
                            mProgressBar = ((ProgressBar) findViewById(R.id.loadingProgressBar));
                        }
                        mProgressBar.setProgress(progress);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsForeground = true;
        // Each receiver is registered again only if its filter was created, so receivers that
        // onCreate or startMain never made stay unregistered.
        if (mResponseReceiver !=null && mIntentFilter!=null) {
            registerReceiver(mResponseReceiver, mIntentFilter);
        }
        if(mConnectionChangeReceiver!=null && mConnectivityIntentFilter!=null) {
            registerReceiver(mConnectionChangeReceiver, mConnectivityIntentFilter);
        }
        if(mLocationChangeReceiver!=null && mLocationIntentFilter!=null) {
            registerReceiver(mLocationChangeReceiver, mLocationIntentFilter);
        }
    }

    protected synchronized void buildGoogleApiClient() {
        // Only the location services API is added, and this activity receives both the connection
        // callbacks and the failure callbacks.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Runs on each successful connection, so the distance ordering is rebuilt every time the
        // activity starts again.
        updateUserLocation();
    }

    /**
     * Builds a sort expression in which the squared longitude difference is scaled by z =
     * cos²(latitude), which corrects for meridians converging. At latitude 60, cos is 0.5 and z is
     * 0.25, so one degree of longitude weighs the same as half a degree of latitude. The sum grows
     * with squared distance over short ranges, so a smaller value means a nearer row.
     */
    public void updateUserLocation() {
        LatLng tempLatLng = getLastLocation();
        // With no fix, mLastLatLng and mOrder keep their previous values.
        if(tempLatLng!=null) {
            mLastLatLng = tempLatLng;
            double z = Math.pow(Math.cos(Math.toRadians(mLastLatLng.latitude)), 2);
            mOrder = "((" + mLastLatLng.latitude + " - latitude) * (" + mLastLatLng.latitude + " - latitude) + (" + mLastLatLng.longitude + " - longitude) * (" + mLastLatLng.longitude + " - longitude)" + " * " + z + ")";
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Attempts to resolve the error if it has one.
        if (!mResolvingError) {
            // The flag is set before the resolution screen opens so that further failures do not
            // open a second one. If the intent cannot be sent, the client simply tries to connect
            // again.
            if (connectionResult.hasResolution()) {
                try {
                    mResolvingError = true;
                    connectionResult.startResolutionForResult(this, REQUEST_RESOLVE_ERROR);
                } catch (IntentSender.SendIntentException e) {
                    // The resolution intent could not be sent.
                    //  Attempt to connect again.
                    mGoogleApiClient.connect();
                }
            } else {
                // Tell the user when resolution isn't available.

                Toast.makeText(this, "Error: Make sure Google Play Services is installed and enabled",
                        Toast.LENGTH_LONG).show();

            }
        }
    }
}
