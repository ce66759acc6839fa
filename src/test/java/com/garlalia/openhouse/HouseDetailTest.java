/*
 * Robolectric tests of the listing detail screen and of the full-screen gallery it opens. Each
 * test stores one listing with listing(). open() then launches the main screen, clicks that
 * listing's grid cell and builds HouseActivity from the intent the click started, so the screen
 * gets the same extras the app passes. The tests read view text, look for analytics hits in log
 * lines tagged Analytics, and pull the next started activity or request from the shadows. Gallery
 * round trips are driven by hand with startGallery, turn and returnResult, in that order.
 */
package com.garlalia.openhouse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class HouseDetailTest extends AppTestBase {
    /**
     * Three URLs joined by '|', the separator store() splits on to take the first as picture_url.
     * Three URLs give a gallery with pages 0, 1 and 2.
     */
    static final String PICTURES = "http://localhost/a.png|http://localhost/b.png|http://localhost/c.png";

    /**
     * Every listing here gets mlsid "1", which the saved-toggle test reads back, and sits 0.01
     * degrees south of the fix at the same longitude; only price, beds, baths and pictures vary by
     * test.
     */
    static Property listing(long price, float beds, float baths, String pictures) throws Exception {
        return store("1", "1 Main St", USER_LAT - 0.01, USER_LNG, "2029-06-16", price, beds, baths, pictures);
    }

    /** Opens the listing's detail screen from a tap on its grid cell, as the app starts it. */
    static ActivityController<HouseActivity> open(Property listing) {
        MainActivity main = launch();
        android.widget.GridView grid = grid(main, R.id.mapGridView);
        // Matches by mlsid, not by position, because grid order follows distance from the fix; no
        // view is passed, so only the position chooses the listing that is clicked.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((Property) grid.getAdapter().getItem(i)).mlsid.equals(listing.mlsid)) {
                grid.performItemClick(null, i, 0);
            }
        }
        // Under Robolectric the click only queues the start. getNextStartedActivity pops that
        // intent, and setup runs create, start and resume on an activity built from it; if no cell
        // matched, the popped intent is null.
        ActivityController<HouseActivity> house = Robolectric.buildActivity(HouseActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        // Runs the work the activity posted to the main looper during setup before the tests read
        // its views.
        idle();
        return house;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Matches by substring, so "action=Call" also matches a longer hit line that also holds the
     * category and label.
     */
    static boolean logged(String text) {
        return ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.contains(text));
    }

    /**
     * Each call pops one started activity, so right after a button click it sees that click's
     * start. It fails unless the start was an ACTION_CHOOSER wrapper, and returns the intent
     * wrapped in EXTRA_INTENT.
     */
    static Intent chosen(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void detailShowsTheListing() throws Exception {
        HouseActivity house = open(listing(1234567, 3, 2, PICTURES)).get();
        assertEquals("1 Main St", house.getSupportActionBar().getTitle());
        assertEquals("MLS: 1", text(house, R.id.mls));
        assertEquals("Agent: Pat Lee", text(house, R.id.agent));
        assertEquals("1 Main St", text(house, R.id.street_address));
        assertEquals("Norfolk,  VA 23510", text(house, R.id.city_state_zip));
        // The stored description holds the entities &amp; and &apos;, and the screen must show
        // them decoded to & and '.
        assertEquals("Bright home & garden. Owner's pride.", text(house, R.id.description));
        // A price of 1234567 shows with a dollar sign and thousands separators; beds and baths are
        // floats, so 3 shows as 3.0.
        assertEquals("$1,234,567", text(house, R.id.price));
        assertEquals("Beds: 3.0 Baths: 2.0", text(house, R.id.beds_baths));
        // 2029-06-16 falls on a Saturday; the stored 13:00 and 16:00 show in 12-hour form, joined
        // by a hyphen.
        assertEquals("Sat, Jun 16 | 1:00 PM-4:00 PM", text(house, R.id.open_house_date));
        // The screen view sent for the detail screen is named after the street address.
        assertTrue(logged("screen=Property: 1 Main St"));
        house.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(house.isFinishing());
    }

    /**
     * Native graphics lets views measure real text, which the width and line-count checks at the
     * end of this test depend on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void listingWithoutPicturesOrEndTimeOpens() throws Exception {
        Property bare = listing(1, 1, 1, null);
        // An endtime at the epoch, saved before the screen opens, makes the date line below show
        // the start time alone.
        bare.endtime = new Date(0);
        bare.save();
        HouseActivity house = open(bare).get();
        ViewPager gallery = (ViewPager) house.findViewById(R.id.gallery);
        assertEquals(0, gallery.getAdapter().getCount());
        assertEquals("Sat, Jun 16 | 1:00 PM", text(house, R.id.open_house_date));
        // Next with zero pages keeps the current item at 0 rather than moving past the end.
        house.findViewById(R.id.next_button).performClick();
        assertEquals(0, gallery.getCurrentItem());
        View call = house.findViewById(R.id.call_button);
        int[] at = new int[2];
        call.getLocationInWindow(at);
        // The call button must have a width, and its right edge must lie within the window's
        // width, so it is not pushed off screen.
        assertTrue(call.getWidth() > 0 && at[0] + call.getWidth() <= house.getWindow().getDecorView().getWidth());
        // Each share and contact label must fit on a single line.
        for (int button : new int[] {R.id.twitter_button, R.id.facebook_button, R.id.email_button, R.id.text_button, R.id.call_button}) {
            assertEquals(1, ((TextView) house.findViewById(button)).getLineCount());
        }
    }

    @Test
    public void listingWithoutPicturesTurnsToLandscapeAndBack() throws Exception {
        ActivityController<HouseActivity> controller = open(listing(1, 1, 1, null));
        HouseActivity house = controller.get();
        // Turning the detail screen to landscape requests the full-screen gallery for a result;
        // startGallery fails if that request was not made.
        turn(controller, Configuration.ORIENTATION_LANDSCAPE);
        ActivityController<GalleryActivity> turned = startGallery(house);
        assertEquals(0, ((ViewPager) turned.get().findViewById(R.id.fullscreenPager)).getAdapter().getCount());
        turn(turned, Configuration.ORIENTATION_PORTRAIT);
        // Turning the gallery back to portrait must finish it, and its result, handed back, leaves
        // the empty detail pager at 0.
        returnResult(house, turned.get());
        assertEquals(0, ((ViewPager) house.findViewById(R.id.gallery)).getCurrentItem());
    }

    @Test
    public void galleryButtonsMoveOnePageAndHideAtTheEnds() throws Exception {
        HouseActivity house = open(listing(1, 1, 1, PICTURES)).get();
        ViewPager gallery = (ViewPager) house.findViewById(R.id.gallery);
        View prev = house.findViewById(R.id.prev_button);
        View next = house.findViewById(R.id.next_button);
        assertEquals(3, gallery.getAdapter().getCount());
        ImageView page = (ImageView) gallery.getChildAt(0);
        // Before any picture loads, a page shows the house_loading drawable.
        assertEquals(R.drawable.house_loading, shadowOf(page.getDrawable()).getCreatedFromResId());
        // On page 0 prev is INVISIBLE, which hides it but keeps its place in the layout.
        assertEquals(View.INVISIBLE, prev.getVisibility());

        // Each click moves exactly one page. Going from 0 to 1 shows prev, going from 1 to 2 hides
        // next on the last page, and two prevs go back to 0, where prev hides and next shows
        // again.
        next.performClick();
        assertEquals(1, gallery.getCurrentItem());
        assertEquals(View.VISIBLE, prev.getVisibility());
        next.performClick();
        assertEquals(2, gallery.getCurrentItem());
        assertEquals(View.INVISIBLE, next.getVisibility());
        prev.performClick();
        prev.performClick();
        assertEquals(0, gallery.getCurrentItem());
        assertEquals(View.INVISIBLE, prev.getVisibility());
        assertEquals(View.VISIBLE, next.getVisibility());
    }

    @Test
    public void savedToggleFlipsTheStoredFlagAndItsLook() throws Exception {
        HouseActivity house = open(listing(1, 1, 1, null)).get();
        View toggle = house.findViewById(R.id.savedToggle);
        assertEquals(R.drawable.saved_toggle_off, shadowOf(toggle.getBackground()).getCreatedFromResId());
        toggle.performClick();
        // Half a second of main-looper time lets the click's posted work and the toggle's rotation
        // run to their end before the checks.
        shadowOf(house.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        // The first tap stores saved as true for mlsid 1, turns the toggle 45 degrees and switches
        // its background to saved_toggle_on; the second tap undoes all three.
        assertTrue(SyncTest.stored("1").saved);
        assertEquals(45f, toggle.getRotation(), 0f);
        assertEquals(R.drawable.saved_toggle_on, shadowOf(toggle.getBackground()).getCreatedFromResId());
        toggle.performClick();
        shadowOf(house.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertFalse(SyncTest.stored("1").saved);
        assertEquals(0f, toggle.getRotation(), 0f);
        assertEquals(R.drawable.saved_toggle_off, shadowOf(toggle.getBackground()).getCreatedFromResId());
    }

    /** Turns the screen of an activity that handles orientation changes itself. */
    static void turn(ActivityController<?> controller, int orientation) {
        // Copying the current configuration keeps every other field, so the only change delivered
        // is the orientation.
        Configuration turned = new Configuration(controller.get().getResources().getConfiguration());
        turned.orientation = orientation;
        controller.configurationChange(turned);
    }

    /** Starts the gallery the detail screen asked for, and hands its result back when it closes. */
    static ActivityController<GalleryActivity> startGallery(HouseActivity house) {
        // Pops the next request made for a result, so each gallery start is used once; a start of
        // any other activity fails the class check here.
        Intent request = shadowOf(house).getNextStartedActivityForResult().intent;
        assertEquals(GalleryActivity.class.getName(), request.getComponent().getClassName());
        return Robolectric.buildActivity(GalleryActivity.class, request).setup();
    }

    static void returnResult(HouseActivity house, GalleryActivity gallery) {
        assertTrue(gallery.isFinishing());
        // Robolectric finds the request code by matching this intent against the one started for a
        // result, so it must name GalleryActivity. The result code and data are the ones the
        // gallery set before finishing.
        shadowOf(house).receiveResult(new Intent(house, GalleryActivity.class),
                shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
    }

    @Test
    public void fullScreenGalleryOpensAtThePageAndReturnsTheLastOne() throws Exception {
        ActivityController<HouseActivity> controller = open(listing(1, 1, 1, PICTURES));
        HouseActivity house = controller.get();
        ViewPager gallery = (ViewPager) house.findViewById(R.id.gallery);
        // With the detail pager on page 1, clicking that page opens the full-screen gallery at the
        // same page.
        gallery.setCurrentItem(1);
        gallery.getChildAt(1).performClick();
        GalleryActivity full = startGallery(house).get();
        ViewPager pager = (ViewPager) full.findViewById(R.id.fullscreenPager);
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(2);
        // A down and then an up that moves only 5 by 8 pixels counts as a tap on the pager. The
        // tap closes the gallery, and its result carries page 2, the page it was on.
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 105, 208, 0));
        returnResult(house, full);
        assertEquals(2, gallery.getCurrentItem());

        // In landscape the gallery opens at the detail's page 2; moving it to 0 and turning back
        // to portrait returns 0.
        turn(controller, Configuration.ORIENTATION_LANDSCAPE);
        ActivityController<GalleryActivity> turned = startGallery(house);
        assertEquals(2, ((ViewPager) turned.get().findViewById(R.id.fullscreenPager)).getCurrentItem());
        ((ViewPager) turned.get().findViewById(R.id.fullscreenPager)).setCurrentItem(0);
        turn(turned, Configuration.ORIENTATION_PORTRAIT);
        returnResult(house, turned.get());
        assertEquals(0, gallery.getCurrentItem());

        gallery.getChildAt(0).performClick();
        GalleryActivity back = startGallery(house).get();
        // Closing with back still returns the gallery's page, here 0, unchanged.
        back.onBackPressed();
        returnResult(house, back);
        assertEquals(0, gallery.getCurrentItem());
    }

    @Test
    public void shareAndContactOpenTheirIntentsAndSendEvents() throws Exception {
        HouseActivity house = open(listing(1, 1, 1, PICTURES)).get();
        house.findViewById(R.id.twitter_button).performClick();
        Intent tweet = shadowOf(house).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tweet.getAction());
        // The tweet text and the listing URL are form-encoded into query parameters: spaces become
        // '+', and the ':' and '/' in the URL become %3A and %2F.
        assertEquals("https://twitter.com/intent/tweet?text=Open+house+at+1+Main+St&url=http%3A%2F%2Flocalhost%2Flisting%2F1",
                tweet.getDataString());
        assertTrue(logged("action=Twitter"));

        house.findViewById(R.id.email_button).performClick();
        Intent email = chosen(house);
        // The address comes from agent_email, and the subject names the street.
        assertEquals("message/rfc822", email.getType());
        assertArrayEquals(new String[] {"pat@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Property at 1 Main St", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(logged("action=Email"));

        house.findViewById(R.id.text_button).performClick();
        Intent sms = chosen(house);
        // The agent_phone digits form the sms: URI, and the message goes in the sms_body extra.
        assertEquals("sms:7575550100", sms.getDataString());
        assertEquals("I am interested in your property listing at 1 Main St", sms.getStringExtra("sms_body"));
        assertTrue(logged("action=Text"));

        house.findViewById(R.id.call_button).performClick();
        Intent call = chosen(house);
        // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:7575550100", call.getDataString());
        assertTrue(logged("action=Call"));

        house.findViewById(R.id.facebook_button).performClick();
        // In this environment the Facebook button takes its error path: a toast and an event with
        // category Social and label Error.
        assertEquals("There was an error, is the Facebook app installed?", ShadowToast.getTextOfLatestToast());
        assertTrue(logged("action=Facebook, category=Social, label=Error"));
    }
}
