package com.garlalia.openhouse;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.GridView;
import android.widget.ListView;

import com.garlalia.openhouse.feed.FeedServer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapUser;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** What the tests share: the device's fix, stored listings, the feed stand-in and the service. */
public abstract class AppTestBase {
    /** The device's fix: north of the app's fixed fallback point, so nearest-first orders differ. */
    static final double USER_LAT = 37.0, USER_LNG = -76.20;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    FeedServer feed;

    @Before
    public void resetProcessState() {
        // Static fields live as long as the app's process; each test is a new process.
        MainActivity.mOrder = null;
        MainActivity.mTabIndex = 0;
    }

    @After
    public void stopFeed() {
        if (feed != null) feed.stop();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static LocationManager locationManager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void setOnline(Context context, boolean online) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true) : null);
    }

    /** Stores a listing as WorkerService does, with an open house on the given day. */
    static Property store(String mlsid, String street, double lat, double lng, String day,
                          long price, float beds, float baths, String pictures) throws Exception {
        Property p = new Property();
        p.mlsid = mlsid;
        p.street_address = street;
        p.city_name = "Norfolk";
        p.state_code = "VA";
        p.zipcode = "23510";
        p.latitude = (float) lat;
        p.longitude = (float) lng;
        p.openhouse_date = new java.text.SimpleDateFormat("yyyy-MM-dd").parse(day);
        p.starttime = new java.text.SimpleDateFormat("kk:mm").parse("13:00");
        p.endtime = new java.text.SimpleDateFormat("kk:mm").parse("16:00");
        p.price = price;
        p.num_bedrooms = beds;
        p.num_bathrooms = baths;
        p.full_description = "Bright home &amp; garden. Owner&apos;s pride.";
        p.agent_name = "Pat Lee";
        p.agent_email = "pat@example.com";
        p.agent_phone = "7575550100";
        p.site_url = "http://localhost/listing/" + mlsid;
        p.picture_urls = pictures;
        p.picture_url = pictures == null ? null : pictures.split("\\|")[0];
        p.save();
        return p;
    }

    static MainActivity launch() {
        return launch(true, true);
    }

    /** Launches MainActivity as the launcher would, on a device with a fix, GPS and network on or off. */
    static MainActivity launch(boolean gps, boolean online) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(USER_LAT);
        fix.setLongitude(USER_LNG);
        fix.setTime(System.currentTimeMillis());
        return launch(gps, online, fix);
    }

    /** As above, with the given last known location, or none at all. */
    static MainActivity launch(boolean gps, boolean online, Location fix) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app(), MainActivity.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher);
        LocationManager manager = locationManager(controller.get());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        setOnline(controller.get(), online);
        controller.setup();
        idle();
        return controller.get();
    }

    /** Opens the drawer with the home button, chooses an item and waits for the screen to swap. */
    static void choose(MainActivity main, int position) {
        if (!((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START)) {
            main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            frames(main);
        }
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer.getChildAt(position), position, 0);
        frames(main);
    }

    /** A second of screen frames: each draw pass lets the drawer's slide go on, as on a device. */
    static void frames(MainActivity main) {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    static Fragment screen(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
    }

    static GoogleMap map(MainActivity main) {
        return MapUser.map((SupportMapFragment) screen(main).getChildFragmentManager().findFragmentById(R.id.supportMap));
    }

    static GridView grid(MainActivity main, int id) {
        return (GridView) main.findViewById(id);
    }

    static List<String> streets(GridView grid) {
        List<String> streets = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            streets.add(((Property) grid.getAdapter().getItem(i)).street_address);
        }
        return streets;
    }

    /** Serves an openhouses.xml made of the given property elements through the feed stand-in. */
    void serveFeed(String... properties) throws Exception {
        File folder = temp.newFolder();
        Files.write(new File(folder, "openhouses.xml").toPath(),
                ("<properties>" + String.join("", properties) + "</properties>").getBytes("UTF-8"));
        int port = new URL(app().getString(R.string.houses_zip_url)).getPort();
        feed = new FeedServer(folder, port);
    }

    /** One property element of the feed; expired or undated ones come from the date given. */
    static String feedProperty(String mlsid, String street, String lat, String date) {
        return "<property><mlsid>" + mlsid + "</mlsid><street-address>" + street + "</street-address>"
                + "<city-name>Norfolk</city-name><state-code>VA</state-code><zipcode>23510</zipcode>"
                + "<date>" + date + "</date><starttime>13:00</starttime><endtime>16:00</endtime>"
                + "<description>LOVELY HOME. CALL NOW!</description><latitude>" + lat + "</latitude>"
                + "<longitude>-76.2</longitude><num-bedrooms>3</num-bedrooms><num-bathrooms>2</num-bathrooms>"
                + "<picture-url>http://localhost/a.png</picture-url><price>250000</price></property>";
    }

    /** Does the host's part for a started WorkerService: runs it with the intent it was given. */
    static boolean runStartedService() {
        Intent intent = shadowOf(app()).getNextStartedService();
        if (intent == null) return false;
        Robolectric.buildService(WorkerService.class, intent).create().get().onHandleIntent(intent);
        idle();
        return true;
    }
}
