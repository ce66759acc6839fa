/*
 * Robolectric tests of the main screen: the Near Me map and grid, the drawer that swaps screens,
 * the date tabs, the Saved and About screens, grid row reuse and the Play Services client's
 * lifecycle. Each test stores its listings before launching, since the screens show what is stored
 * when they open. AppTestBase resets MainActivity's static fields before each test. The drawer
 * positions the tests choose are 1 for Near Me, 2 for the date tabs, 3 for Saved and 4 for About.
 */
package com.garlalia.openhouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapUser;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreensTest extends AppTestBase {

    /** Listings 1..n, each 0.01 degrees further south of the user; odd ones on Jun 16, even on Jun 17. */
    static void storeRow(int n) throws Exception {
        // For example, i = 2 gives latitude USER_LAT - 0.02, date 2029-06-17, price 200000, i % 3
        // + 1 = 3 beds and i % 2 + 1 = 1 bath, with no pictures and so no picture_url.
        for (int i = 1; i <= n; i++) {
            store(String.valueOf(i), i + " Main St", USER_LAT - 0.01 * i, USER_LNG,
                    i % 2 == 1 ? "2029-06-16" : "2029-06-17", 100000L * i, i % 3 + 1, i % 2 + 1, null);
        }
    }

    /**
     * Inclusive on all four edges, and it compares longitudes directly, so it only holds for
     * bounds that do not wrap across the 180th meridian.
     */
    static boolean contains(LatLngBounds bounds, double lat, double lng) {
        return bounds.southwest.latitude <= lat && lat <= bounds.northeast.latitude
                && bounds.southwest.longitude <= lng && lng <= bounds.northeast.longitude;
    }

    /**
     * position is a child index among the visible rows, not an adapter position; the
     * scrolled-drawer test converts between them with 3 - first.
     */
    static int color(MainActivity main, int position) {
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        return ((TextView) drawer.getChildAt(position).findViewById(R.id.menu_label)).getCurrentTextColor();
    }

    @Test
    public void launchWithStoredListingsShowsTheMainScreen() throws Exception {
        // Near St is 0.001 degrees north of the fix, and Far St is about 0.09 north and 0.1 west,
        // so nearest-first order puts Near St first.
        store("11", "1 Near St", USER_LAT + 0.001, USER_LNG, "2029-06-16", 200000, 2, 1, "http://localhost/1.png");
        store("12", "2 Far St", USER_LAT + 0.09, USER_LNG - 0.1, "2029-06-16", 300000, 3, 2, null);
        MainActivity main = launch();
        assertEquals("NEAR ME", main.getSupportActionBar().getTitle());
        // The drawer adapter holds five entries, positions 0 to 4.
        assertEquals(5, ((ListView) main.findViewById(R.id.left_drawer)).getAdapter().getCount());
        assertEquals(Arrays.asList("1 Near St", "2 Far St"), streets(grid(main, R.id.mapGridView)));
    }

    @Test
    public void withoutAFixNearMeOrdersFromTheFallbackPoint() throws Exception {
        store("21", "2 Far St", USER_LAT, USER_LNG, "2029-06-16", 300000, 3, 2, null);
        // With no last known location, listing 22 at 36.87, -76.17 comes first, even though
        // listing 21 sits on the fix itself. The camera must cover 36.864762, -76.169606, which is
        // about 0.005 degrees from listing 22.
        store("22", "1 Near St", 36.87, -76.17, "2029-06-16", 200000, 2, 1, null);
        MainActivity main = launch(true, true, null);
        assertEquals("NEAR ME", main.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("1 Near St", "2 Far St"), streets(grid(main, R.id.mapGridView)));
        List<Marker> markers = MapUser.markers(map(main));
        assertEquals(2, markers.size());
        assertTrue(contains(MapUser.camera(map(main)), 36.864762, -76.169606));
    }

    @Test
    public void startSendsTheBrowsingScreenView() {
        launch();
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.contains("screen=Browsing")));
    }

    @Test
    public void drawerSwapsTheScreenOnceItHasClosed() throws Exception {
        storeRow(2);
        MainActivity main = launch();
        int primary = main.getResources().getColor(R.color.revised_primary);
        int white = main.getResources().getColor(R.color.white);
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // At start, item 1's label uses revised_primary and the other labels are white; the bar's
        // navigation icon is ic_drawer.
        assertEquals(primary, color(main, 1));
        assertEquals(white, color(main, 3));
        Toolbar bar = (Toolbar) main.findViewById(R.id.action_bar);
        assertEquals(R.drawable.ic_drawer, shadowOf(bar.getNavigationIcon()).getCreatedFromResId());

        // Home toggles the drawer, and frames lets the slide finish. While the drawer is open the
        // title reads OPEN HOUSE, and closing the drawer brings the screen's own title back.
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        frames(main);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals("OPEN HOUSE", main.getSupportActionBar().getTitle());
        ImageView icon = (ImageView) ((ListView) main.findViewById(R.id.left_drawer)).getChildAt(4).findViewById(R.id.shadow);
        assertEquals(R.drawable.ic_menu_about, shadowOf(icon.getDrawable()).getCreatedFromResId());
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        frames(main);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals("NEAR ME", main.getSupportActionBar().getTitle());
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        frames(main);

        Fragment nearMe = screen(main);
        ListView items = (ListView) main.findViewById(R.id.left_drawer);
        // Clicking Saved with only the looper idled moves the highlight at once but leaves the
        // Near Me fragment in place; the swap waits until the drawer has finished closing.
        items.performItemClick(items.getChildAt(3), 3, 0);
        idle();
        assertSame(nearMe, screen(main));
        assertEquals(white, color(main, 1));
        assertEquals(primary, color(main, 3));
        // After the frames, the fragment in the frame has view=3 in its arguments, the drawer is
        // shut and the title is SAVED.
        frames(main);
        assertEquals(3, screen(main).getArguments().getInt("view"));
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals("SAVED", main.getSupportActionBar().getTitle());

        // Choosing the item that is already shown keeps the same fragment and only closes the
        // drawer.
        Fragment saved = screen(main);
        choose(main, 3);
        assertSame(saved, screen(main));
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    /**
     * The w480dp-h200dp-land qualifier gives a screen 200dp tall, short enough that the drawer
     * list scrolls.
     */
    @Test
    @Config(qualifiers = "w480dp-h200dp-land")
    public void onASmallScreenTheDrawerScrollsToItsOwnItems() throws Exception {
        storeRow(1);
        MainActivity main = launch();
        ListView items = (ListView) main.findViewById(R.id.left_drawer);
        // Scrolls by one list height. Each visible row must then show the menu_items name for its
        // adapter position first + i, so reused rows carry no stale labels.
        items.scrollListBy(items.getHeight());
        frames(main);
        String[] names = main.getResources().getStringArray(R.array.menu_items);
        int first = items.getFirstVisiblePosition();
        assertTrue(first > 0);
        for (int i = 0; i < items.getChildCount(); i++) {
            assertEquals(names[first + i], ((TextView) items.getChildAt(i).findViewById(R.id.menu_label)).getText());
        }
        // The click uses adapter position 3 but child index 3 - first, and the highlight must land
        // on that same visible row.
        items.performItemClick(items.getChildAt(3 - first), 3, 0);
        assertEquals(main.getResources().getColor(R.color.revised_primary), color(main, 3 - first));
    }

    @Test
    public void aRecycledGridRowShowsOnlyItsNewListing() throws Exception {
        // Listing 1 gets a picture URL and a price. store takes a primitive price, so listing 2's
        // null price is set after it is stored.
        store("1", "1 Main St", USER_LAT, USER_LNG, "2029-06-16", 200000, 2, 1, "http://localhost:1/1.png");
        Property bare = store("2", "2 Main St", USER_LAT - 0.01, USER_LNG, "2029-06-16", 0, 2, 1, null);
        bare.price = null;
        bare.save();
        GridView grid = grid(launch(), R.id.mapGridView);
        // Passing child 0, which shows listing 1, as the view to reuse makes the adapter rebind it
        // to listing 2. The rebound row must have empty price text and no image, not listing 1's.
        View row = grid.getAdapter().getView(1, grid.getChildAt(0), grid);
        assertEquals("2 Main St", ((TextView) row.findViewById(R.id.streetAddress)).getText());
        assertEquals("", ((TextView) row.findViewById(R.id.price)).getText());
        assertNull(((ImageView) row.findViewById(R.id.imageView)).getDrawable());
    }

    @Test
    public void playServicesFollowTheActivityAndACancelledResolution() throws Exception {
        storeRow(1);
        // Built without the launcher intent or any location setup; mGoogleApiClient is private, so
        // it is read by reflection.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        GoogleApiClient client = ReflectionHelpers.getField(main, "mGoogleApiClient");
        // The client disconnects on stop and connects again on the next start.
        controller.pause().stop();
        assertFalse(client.isConnected());
        controller.restart().start().resume();
        assertTrue(client.isConnected());

        // The library reports a failure with a resolution; the user backs out of its screen.
        main.onConnectionFailed(new ConnectionResult(4, PendingIntent.getActivity(main, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE)));
        // After a failure that carries a PendingIntent, restarting does not reconnect, and a
        // RESULT_CANCELED for REQUEST_RESOLVE_ERROR keeps it disconnected through resume.
        controller.pause().stop().restart().start();
        assertFalse(client.isConnected());
        main.onActivityResult(MainActivity.REQUEST_RESOLVE_ERROR, Activity.RESULT_CANCELED, null);
        controller.resume();
        assertFalse(client.isConnected());
    }

    @Test
    public void nearMeShowsTheNearestAndFollowsTheMap() throws Exception {
        // The 16 listings lie 0.01 to 0.16 degrees south of the fix, and the grid first holds the
        // ten nearest, in order.
        storeRow(16);
        MainActivity main = launch();
        GridView grid = grid(main, R.id.mapGridView);
        assertEquals(Arrays.asList("1 Main St", "2 Main St", "3 Main St", "4 Main St", "5 Main St",
                "6 Main St", "7 Main St", "8 Main St", "9 Main St", "10 Main St"), streets(grid));
        GoogleMap map = map(main);
        // The camera must cover the fix, listing 10 at USER_LAT - 0.1 and every marker, and there
        // must be at least ten markers.
        LatLngBounds camera = MapUser.camera(map);
        assertTrue(contains(camera, USER_LAT, USER_LNG));
        assertTrue(contains(camera, USER_LAT - 0.1, USER_LNG));
        for (Marker marker : MapUser.markers(map)) {
            assertTrue(contains(camera, marker.getPosition().latitude, marker.getPosition().longitude));
        }
        assertTrue(MapUser.markers(map).size() >= 10);

        // Selecting the last of the ten rows brings more listings in, up to 14.
        grid.setSelection(9);
        idle();
        assertEquals(14, grid.getAdapter().getCount());

        // The detail intent carries the listing's database id as the long extra "id".
        grid.performItemClick(null, 1, 0);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(HouseActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(((Property) grid.getAdapter().getItem(1)).getId().longValue(), detail.getLongExtra("id", 0));

        // Dragging the camera to latitudes 0.025 to 0.055 below the fix keeps only the listings at
        // 0.03, 0.04 and 0.05, that is 3, 4 and 5, both in the grid and as markers.
        MapUser.drag(map, new LatLngBounds(new LatLng(USER_LAT - 0.055, USER_LNG - 0.01), new LatLng(USER_LAT - 0.025, USER_LNG + 0.01)));
        assertEquals(Arrays.asList("3 Main St", "4 Main St", "5 Main St"), streets(grid));
        assertEquals(3, MapUser.markers(map).size());

        // Bounds that hold no listings empty the grid and show nearMeEmpty.
        MapUser.drag(map, new LatLngBounds(new LatLng(10, 10), new LatLng(11, 11)));
        assertEquals(0, grid.getAdapter().getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.nearMeEmpty).getVisibility());

        // A later fix at 40, -75 is picked up when the my-location button is tapped, and it is
        // stored in mLastLatLng.
        Location moved = new Location(LocationManager.GPS_PROVIDER);
        moved.setLatitude(40.0);
        moved.setLongitude(-75.0);
        moved.setTime(System.currentTimeMillis() + 1000);
        shadowOf(locationManager(main)).setLastKnownLocation(LocationManager.GPS_PROVIDER, moved);
        MapUser.tapMyLocationButton(map);
        assertEquals(new LatLng(40.0, -75.0), main.mLastLatLng);
    }

    @Test
    public void byDateHasOneTabPerDate() throws Exception {
        storeRow(4);
        MainActivity main = launch();
        choose(main, 2);
        ActionBar bar = main.getSupportActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
        // There is one tab per distinct date, labelled like "Sat Jun 16", and the first tab is
        // chosen on entry, showing listings 1 and 3.
        assertEquals(2, bar.getTabCount());
        assertEquals("Sat Jun 16", bar.getTabAt(0).getText());
        assertEquals("Sun Jun 17", bar.getTabAt(1).getText());
        GridView grid = grid(main, R.id.mapGridView);
        assertEquals(Arrays.asList("1 Main St", "3 Main St"), streets(grid));

        // The second tab shows the Jun 17 listings, and the camera covers both of their markers.
        bar.selectTab(bar.getTabAt(1));
        idle();
        assertEquals(Arrays.asList("2 Main St", "4 Main St"), streets(grid));
        List<Marker> markers = MapUser.markers(map(main));
        assertEquals(2, markers.size());
        for (Marker marker : markers) {
            assertTrue(contains(MapUser.camera(map(main)), marker.getPosition().latitude, marker.getPosition().longitude));
        }

        // Going to Saved and back to the date tabs keeps the second tab chosen.
        choose(main, 3);
        choose(main, 2);
        assertEquals(Arrays.asList("2 Main St", "4 Main St"), streets(grid(main, R.id.mapGridView)));

        // A sync drops Jun 17 while the bar keeps both tabs, the second one chosen.
        choose(main, 3);
        // Jun 17's rows are deleted while Saved is showing. Back on the date tabs the grid is
        // empty, and choosing tab 0 and then tab 1 again leaves it empty.
        Property.deleteAll(Property.class, "mlsid = ? OR mlsid = ?", "2", "4");
        choose(main, 2);
        assertEquals(0, grid(main, R.id.mapGridView).getAdapter().getCount());
        bar.selectTab(bar.getTabAt(0));
        bar.selectTab(bar.getTabAt(1));
        assertEquals(0, grid(main, R.id.mapGridView).getAdapter().getCount());
    }

    @Test
    public void savedShowsOnlySavedListings() throws Exception {
        storeRow(3);
        MainActivity main = launch();
        choose(main, 3);
        assertEquals(0, grid(main, R.id.mapGridView).getAdapter().getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.savedEmpty).getVisibility());

        choose(main, 1);
        GridView grid = grid(main, R.id.mapGridView);
        // Child 1 of the Near Me grid is listing 2 in nearest-first order. Its toggle saves it, so
        // Saved then lists only 2 Main St, with the toggle turned 45 degrees and showing
        // saved_toggle_on.
        grid.getChildAt(1).findViewById(R.id.savedToggle).performClick();
        choose(main, 3);
        assertEquals(Arrays.asList("2 Main St"), streets(grid(main, R.id.mapGridView)));
        View toggle = grid(main, R.id.mapGridView).getChildAt(0).findViewById(R.id.savedToggle);
        assertEquals(45f, toggle.getRotation(), 0f);
        assertEquals(R.drawable.saved_toggle_on, shadowOf(toggle.getBackground()).getCreatedFromResId());
    }

    @Test
    public void markerTapsToggleInfoWindowsAndOpenTheListing() throws Exception {
        storeRow(3);
        MainActivity main = launch();
        GoogleMap map = map(main);
        // Tapping a marker shows its info window and hides the other marker's window; tapping a
        // marker whose window is shown hides it.
        Marker first = MapUser.markers(map).get(0);
        Marker second = MapUser.markers(map).get(1);
        MapUser.tapMarker(map, first);
        assertTrue(first.isInfoWindowShown());
        MapUser.tapMarker(map, second);
        assertFalse(first.isInfoWindowShown());
        assertTrue(second.isInfoWindowShown());
        MapUser.tapMarker(map, second);
        assertFalse(second.isInfoWindowShown());

        // Tapping the info window opens the detail screen for the listing whose street address is
        // the marker's title.
        MapUser.tapInfoWindow(map, second);
        Intent detail = shadowOf(main).getNextStartedActivity();
        Property shown = Property.findById(Property.class, detail.getLongExtra("id", 0));
        assertEquals(second.getTitle(), shown.street_address);
    }

    @Test
    public void aboutShowsTheFourHelpSections() throws Exception {
        storeRow(1);
        MainActivity main = launch();
        choose(main, 4);
        // Each of the four sections must have text, and none may contain a literal <b> tag.
        String[] ids = {"aboutSearchTextView", "aboutNearMeTextView", "aboutByDateTextView", "aboutSavedTextView"};
        for (String id : ids) {
            TextView section = (TextView) main.findViewById(main.getResources().getIdentifier(id, "id", main.getPackageName()));
            assertFalse(section.getText().toString().isEmpty());
            assertFalse(section.getText().toString().contains("<b>"));
        }
        // The About screen leaves tab navigation.
        assertEquals("ABOUT", main.getSupportActionBar().getTitle());
        assertNotSame(ActionBar.NAVIGATION_MODE_TABS, main.getSupportActionBar().getNavigationMode());
    }
}
