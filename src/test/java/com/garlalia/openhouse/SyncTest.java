/*
 * Checks how the app loads and refreshes listings from the feed: stubbed feed rows are served, the
 * app is launched, the started WorkerService is run, and then the stored Property rows and the
 * screen are checked. Other tests cover going online after an offline start, a feed download that
 * fails, a zip entry that points outside its folder, and the GPS toast as the provider is turned
 * on.
 */
package com.garlalia.openhouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SyncTest extends AppTestBase {
    /**
     * Serves as an open-house date the app keeps, set against 2020-01-01, which it treats as
     * expired.
     */
    static final String FUTURE = "2029-06-16";

    /**
     * Returns the first stored row with this mlsid, or null when there is none.
     */
    static Property stored(String mlsid) {
        List<Property> found = Property.find(Property.class, "mlsid = ?", mlsid);
        return found.isEmpty() ? null : found.get(0);
    }

    @Test
    public void firstLaunchLoadsTheFeedThenOpensTheMainScreen() throws Exception {
        // Of these five rows only 1 and 5 are stored: 2 has an unreadable date, 3 a zero latitude,
        // and 4 an expired date.
        serveFeed(feedProperty("1", "12 OAK LANE", "36.9", FUTURE),
                feedProperty("2", "1 No Date St", "36.9", "soon"),
                feedProperty("3", "1 Nowhere St", "0", FUTURE),
                feedProperty("4", "1 Old St", "36.9", "2020-01-01"),
                // The first slot lacks a start time, so the second complete slot is taken; the third is ignored.
                feedProperty("5", "1 Two Slot St", "36.9", FUTURE).replace("<date>", "<date>2029-06-20</date>"
                        + "<starttime>x</starttime><endtime>16:00</endtime><date>"
                        ).replace("<description>", "<date>2029-06-30</date><starttime>09:00</starttime><endtime>10:00</endtime><description>"));
        MainActivity main = launch();
        ProgressBar bar = (ProgressBar) main.findViewById(R.id.loadingProgressBar);
        // The loading screen hides the action bar until the sync has finished.
        assertFalse(main.getSupportActionBar().isShowing());

        // runStartedService is true here because the launch started WorkerService.
        assertTrue(runStartedService());

        assertTrue(bar.getProgress() > 10);
        assertEquals("NEAR ME", main.getSupportActionBar().getTitle());
        assertEquals(2, Property.listAll(Property.class).size());
        Property oak = stored("1");
        // The feed's upper-case street is stored title-cased.
        assertEquals("12 Oak Lane", oak.street_address);
        assertEquals("Lovely home. Call now!", oak.full_description);
        assertEquals(FUTURE, new SimpleDateFormat("yyyy-MM-dd").format(stored("5").openhouse_date));
    }

    @Test
    public void offlineFirstLaunchSyncsOnceWhenTheNetworkReturns() throws Exception {
        serveFeed(feedProperty("1", "12 Oak Lane", "36.9", FUTURE));
        MainActivity main = launch(true, false);
        // While offline, launching starts no service.
        assertNull(shadowOf(app()).peekNextStartedService());
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals("No network access. Enable for latest properties and mapping.", ShadowToast.getTextOfLatestToast());

        setOnline(main, true);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Two broadcasts after the network returns still start the service only once, as the true
        // then false below shows.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertTrue(runStartedService());
        assertFalse(runStartedService());
        assertEquals("NEAR ME", main.getSupportActionBar().getTitle());
        assertNotNull(stored("1"));
    }

    @Test
    public void laterLaunchSyncsStoredListings() throws Exception {
        Property saved = store("1", "Old Name", 36.9, -76.2, FUTURE, 1, 1, 1, null);
        saved.saved = true;
        saved.save();
        Property savedExpired = store("2", "2 Saved St", 36.9, -76.2, FUTURE, 1, 1, 1, null);
        savedExpired.saved = true;
        savedExpired.save();
        store("3", "3 Expiring St", 36.9, -76.2, FUTURE, 1, 1, 1, null);
        Property stale = store("4", "4 Stale St", 36.9, -76.2, FUTURE, 1, 1, 1, null);
        // Two hours back (7,200,000 ms); this row is missing from the feed and is removed.
        stale.last_updated_at = new Date(System.currentTimeMillis() - 2 * 3600 * 1000);
        stale.save();
        Property recent = store("5", "5 Recent St", 36.9, -76.2, FUTURE, 1, 1, 1, null);
        // Thirty minutes back (1,800,000 ms); this row is also missing from the feed but is kept.
        recent.last_updated_at = new Date(System.currentTimeMillis() - 30 * 60 * 1000);
        recent.save();
        serveFeed(feedProperty("1", "1 NEW NAME", "36.9", FUTURE),
                feedProperty("2", "2 Saved St", "36.9", "2020-01-01"),
                feedProperty("3", "3 Expiring St", "36.9", "2020-01-01"));

        launch();
        assertTrue(runStartedService());

        // Row 1 takes the feed's new name and keeps its saved flag, while 2 is kept despite its
        // expired date because it is saved; 3 is unsaved and expired, so it is dropped.
        assertEquals("1 New Name", stored("1").street_address);
        assertTrue(stored("1").saved);
        assertNotNull(stored("2"));
        assertNull(stored("3"));
        assertNull(stored("4"));
        assertNotNull(stored("5"));
    }

    @Test
    public void zipEntryOutsideTheFolderIsSkipped() throws Exception {
        File folder = temp.newFolder("cache");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // An entry named ../x would be written one level above the target folder if extracted
            // as named.
            zip.putNextEntry(new ZipEntry("../x"));
            zip.write(1);
            zip.putNextEntry(new ZipEntry("openhouses.xml"));
            zip.write(("<properties>" + feedProperty("1", "1 Oak St", "36.9", FUTURE) + "</properties>").getBytes());
        }
        // The feed serves this zip as it is.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost",
                new URL(app().getString(R.string.houses_zip_url)).getPort()), 0);
        // The handler sends the prebuilt zip for any path, with its exact length as the content
        // length.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, bytes.size());
            exchange.getResponseBody().write(bytes.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            // onHandleIntent is called directly, so the download and unzip finish before the
            // server stops.
            Intent intent = new Intent(app(), WorkerService.class).putExtra(WorkerService.PARAM_IN, folder.getPath());
            Robolectric.buildService(WorkerService.class, intent).create().get().onHandleIntent(intent);
        } finally {
            // Stopping in finally frees the port that the feed URL names for later tests even when
            // the service throws.
            server.stop(0);
        }

        // The sibling of the cache folder must not exist, while the valid entry is still read and
        // stored.
        assertFalse(new File(folder.getParentFile(), "x").exists());
        assertNotNull(stored("1"));
    }

    @Test
    public void aFailedDownloadKeepsTheStoredListings() throws Exception {
        Property stale = store("4", "4 Stale St", 36.9, -76.2, FUTURE, 1, 1, 1, null);
        stale.last_updated_at = new Date(System.currentTimeMillis() - 2 * 3600 * 1000);
        stale.save();
        // No feed is served, so the download fails.
        launch();
        assertTrue(runStartedService());
        // With no server, the stale row, which a successful sync would drop, is kept.
        assertNotNull(stored("4"));
    }

    @Test
    public void gpsOffShowsTheToastUntilGpsIsOn() throws Exception {
        store("1", "1 Oak St", 36.9, -76.2, FUTURE, 1, 1, 1, null);
        // The launch flags start the app with GPS off, so the toast appears at once.
        MainActivity main = launch(false, true);
        assertEquals("No GPS. Enable for most accurate location.", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();

        app().sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        idle();
        // A provider change while GPS is still off shows the toast again.
        assertEquals("No GPS. Enable for most accurate location.", ShadowToast.getTextOfLatestToast());

        shadowOf(locationManager(main)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        app().sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        idle();
        // Once GPS is on, the toast still showing is cancelled rather than replaced.
        assertTrue(shadowOf(ShadowToast.getLatestToast()).isCancelled());
    }
}
