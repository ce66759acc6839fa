/*
 * Shows one property's listing details. onCreate loads the Property named by the "id" extra and
 * fills the text views, the photo pager and the saved toggle, and the handlers below read that
 * same mProperty. A UiLifecycleHelper created in onCreate is forwarded onCreate, onResume,
 * onPause, onSaveInstanceState, onDestroy and every activity result, so Facebook share dialogs can
 * report back through onActivityResult. The layout's buttons call the public handlers, which open
 * Twitter, Facebook, email, SMS or the dialer and log an analytics event. A switch to landscape
 * opens GalleryActivity for a result, and the position it returns is put back on the pager.
 */
package com.garlalia.openhouse;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HouseActivity extends ActionBarActivity
{
    /**
     * Shared by the landscape gallery launch and the check in onActivityResult, which separates
     * the gallery's result from the others that also pass through the helper.
     */
    public final int GALLERY_REQUEST_CODE = 1234;

    private Property       mProperty;
    private ViewPager      mGalleryViewPager;
    private UiLifecycleHelper mUiHelper;
    /**
     * Photo URLs split from the property's pipe-separated field; left null when the property has
     * none.
     */
    private String[]       mImages;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_house);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The helper has to exist and receive onCreate before the later lifecycle overrides
        // forward to it, since each of them dereferences mUiHelper; no status callback is passed.
        mUiHelper = new UiLifecycleHelper(this, null);
        mUiHelper.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // A missing extra falls back to id 0, and the rest of onCreate dereferences mProperty, so
        // the lookup must find a row.
        mProperty = Property.findById(Property.class, intent.getLongExtra("id", 0));

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.revised_primary)));
        getSupportActionBar().setTitle(mProperty.street_address);

        Typeface tfBold = TypeFaceProvider.getTypeFace(this, "OpenSans-Bold");
        Typeface tfRegular = TypeFaceProvider.getTypeFace(this, "OpenSans-Regular");

        // Set the action bar title text view typeface to open sans bold.
        int actionBarTitle = getResources().getIdentifier("action_bar_title", "id", "android");
        // The lookup by name may yield no view, so the result is checked for null before the font
        // is applied.
        TextView actionBarTitleTextView = (TextView)findViewById(actionBarTitle);
        if(actionBarTitleTextView != null) {
            actionBarTitleTextView.setTypeface(tfBold);
        }

        mGalleryViewPager = (ViewPager) findViewById(R.id.gallery);
        GalleryAdapter galleryAdapter = new GalleryAdapter(HouseActivity.this, mProperty.mlsid);

        if(mProperty.picture_urls != null) {
            // split takes a regex, so the pipe is escaped: "a.jpg|b.jpg" gives two entries. When
            // picture_urls is null, the adapter's images field is left untouched.
            mImages = mProperty.picture_urls.split("\\|");
            galleryAdapter.images = mImages;
        }

        mGalleryViewPager.setAdapter(galleryAdapter);
        // The offscreen limit equals the page count, so the pager keeps every built page instead
        // of recreating pages while swiping; with 8 photos, all 8 stay alive.
        mGalleryViewPager.setOffscreenPageLimit(galleryAdapter.getCount());
        mGalleryViewPager.setClipChildren(true);
        // The listener captures the page count now and does not follow later changes to the
        // adapter.
        mGalleryViewPager.setOnPageChangeListener(new CustomOnPageChangeListener(galleryAdapter.getCount()));

        TextView savedToggle = (TextView) findViewById(R.id.savedToggle);

        // Saved state is shown by rotating the toggle 45 degrees and swapping its background;
        // setRotation is only called above API 10, so older devices get just the background
        // change.
        if(mProperty.saved) {
            if(Build.VERSION.SDK_INT > 10) {
                savedToggle.setRotation(45.0f);
            }
            savedToggle.setBackgroundResource(R.drawable.saved_toggle_on);
        }
        else {
            if(Build.VERSION.SDK_INT > 10) {
                savedToggle.setRotation(0.0f);
            }
            savedToggle.setBackgroundResource(R.drawable.saved_toggle_off);
        }
        // The listener is keyed by MLS id, not by the database id that loaded the property.
        SavedToggleListener stl = new SavedToggleListener(mProperty.mlsid);
        savedToggle.setOnClickListener(stl);

        ((TextView) findViewById(R.id.mls)).setText("MLS: " + mProperty.mlsid);
        ((TextView) findViewById(R.id.mls)).setTypeface(tfRegular);

        ((TextView) findViewById(R.id.agent)).setText("Agent: " + mProperty.agent_name);
        ((TextView) findViewById(R.id.agent)).setTypeface(tfRegular);

        ((TextView) findViewById(R.id.street_address)).setText(mProperty.street_address);
        ((TextView) findViewById(R.id.street_address)).setTypeface(tfRegular);

        ((TextView) findViewById(R.id.city_state_zip)).setText(mProperty.city_name + ",  "
                + mProperty.state_code + " " + mProperty.zipcode);
        ((TextView) findViewById(R.id.city_state_zip)).setTypeface(tfRegular);

        // Decode encoded ampersands and apostrophes.
        ((TextView) findViewById(R.id.description))
                .setText(mProperty.full_description.replace("&amp;", "&").replace("&apos;", "'"));
        ((TextView) findViewById(R.id.description)).setTypeface(tfRegular);

        // A null price leaves the price view with its layout text. The pattern groups digits and
        // drops the fraction, so 450000 becomes "$450,000" and 1234567.89 becomes "$1,234,568".
        if(mProperty.price != null) {
            DecimalFormat dec = new DecimalFormat("$###,###,###");
            String formattedPrice = dec.format(mProperty.price);
            ((TextView) findViewById(R.id.price)).setText(formattedPrice);
            ((TextView) findViewById(R.id.price)).setTypeface(tfRegular);
        }

        ((TextView) findViewById(R.id.beds_baths))
                .setText("Beds: " + mProperty.num_bedrooms + " Baths: " + mProperty.num_bathrooms);
        ((TextView) findViewById(R.id.beds_baths)).setTypeface(tfRegular);

        // Format datetime
        TextView openHouseDate = (TextView) findViewById(R.id.open_house_date);
        openHouseDate.setTypeface(tfRegular);
        // Builds the formatted day, " | ", and the start time such as "1:00 PM", then appends
        // "-4:00 PM" only when an end time is present. An end time equal to the epoch, Date(0),
        // means none. Any runtime failure, such as a null date field, shows "ERROR" instead of
        // ending the activity.
        try {
            SimpleDateFormat openhouse_date_format = new SimpleDateFormat("EEE, MMM d");
            SimpleDateFormat openhouse_time_format = new SimpleDateFormat("h:mm a");
            String open_house_date_string = openhouse_date_format.format(mProperty.openhouse_date) + " | " + openhouse_time_format.format(mProperty.starttime);
            if (!mProperty.endtime.equals(new Date(0))) {
                open_house_date_string += ("-" + openhouse_time_format.format(mProperty.endtime));
            }
            openHouseDate.setText(open_house_date_string);
        }
        catch (RuntimeException e) {
            openHouseDate.setText("ERROR");
        }
    }

    /**
     * Bound as the next button's onClick; it moves one page forward with a smooth scroll.
     */
    public void goNext(View v) {
        if(mGalleryViewPager.getCurrentItem() < mGalleryViewPager.getAdapter().getCount()) {
            mGalleryViewPager.setCurrentItem(mGalleryViewPager.getCurrentItem() + 1, true);
        }
    }

    /**
     * Bound as the previous button's onClick; it stops at the first page.
     */
    public void goPrev(View v) {
        if(mGalleryViewPager.getCurrentItem() > 0) {
            mGalleryViewPager.setCurrentItem(mGalleryViewPager.getCurrentItem() - 1, true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The Up arrow enabled in onCreate simply finishes this screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result passes through the helper first, so a pending Facebook dialog call can
        // complete. Its callback logs a Social/Facebook event labelled Error, with a toast, or
        // Success.
        mUiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
            @Override
            public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
                Toast.makeText(HouseActivity.this, "There was an error sharing on Facebook.", Toast.LENGTH_LONG).show();

                // Send event
                Tracker t = ((MyApplication) getApplication()).getTracker(
                        MyApplication.TrackerName.APP_TRACKER);
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("Social")
                        .setAction("Facebook")
                        .setLabel("Error")
                        .build());
            }

            @Override
            public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
                // Send event
                Tracker t = ((MyApplication) getApplication()).getTracker(
                        MyApplication.TrackerName.APP_TRACKER);
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("Social")
                        .setAction("Facebook")
                        .setLabel("Success")
                        .build());
            }
        });

        // Only a successful gallery return restores a position, so a cancelled one leaves the
        // pager where it was. A result without "position" goes to page 0.
        if(requestCode == GALLERY_REQUEST_CODE && resultCode==RESULT_OK) {
            // Restore the gallery position returned from the full-screen gallery.
            int position = data.getIntExtra("position", 0);
            mGalleryViewPager = (ViewPager) findViewById(R.id.gallery);
            mGalleryViewPager.setCurrentItem(position);
        }
    }

    // Send a screen view to Google Analytics each time this Activity instance becomes active.
    @Override
    public void onStart() {
        super.onStart();

        // onStart runs after onCreate, so mProperty is already loaded. Putting the street address
        // in the screen name reports each property as its own screen.
        Tracker t = ((MyApplication) getApplication()).getTracker(
                MyApplication.TrackerName.APP_TRACKER);

        // Set screen name.
        t.setScreenName("Property: " + mProperty.street_address);

        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    // The following are all required for Facebook integration.
    @Override
    protected void onResume() {
        super.onResume();
        mUiHelper.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The helper's state goes into the same bundle that a recreated activity passes back to
        // mUiHelper.onCreate.
        mUiHelper.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        mUiHelper.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mUiHelper.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Checks the orientation of the screen
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // The current page and MLS id go to the full-screen gallery. Its result comes back
            // under GALLERY_REQUEST_CODE, and onActivityResult restores the page.
            Intent intent = new Intent(this, GalleryActivity.class);
            intent.putExtra("mlsid", mProperty.mlsid);
            intent.putExtra("position", mGalleryViewPager.getCurrentItem());
            startActivityForResult(intent, GALLERY_REQUEST_CODE);
        }
    }

    public void TwitterButtonClickHandler(View view) {
        try {
            // The street address fills tweet_text's placeholder. URLEncoder uses form encoding, so
            // "12 Oak St" becomes "12+Oak+St" in the query.
            String tweetText = getString(R.string.tweet_text, mProperty.street_address);
            String tweetUrl = "https://twitter.com/intent/tweet?text=" + URLEncoder.encode(tweetText, "UTF-8") + "&url=" + URLEncoder.encode(mProperty.site_url, "UTF-8");
            Uri uri = Uri.parse(tweetUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            startActivity(intent);

            // Send event
            Tracker t = ((MyApplication) getApplication()).getTracker(
                    MyApplication.TrackerName.APP_TRACKER);
            // Success is logged as soon as the intent starts, not when a tweet is actually posted.
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Social")
                    .setAction("Twitter")
                    .setLabel("Success")
                    .build());
        } catch (UnsupportedEncodingException e) {
            // Send event
            Tracker t = ((MyApplication) getApplication()).getTracker(
                    MyApplication.TrackerName.APP_TRACKER);
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Social")
                    .setAction("Twitter")
                    .setLabel("Error")
                    .build());
        }
    }

    public void FacebookButtonClickHandler(View view) {
        try {
            // The caption reads like "12 Oak St | MLS: 123". present() returns a pending call, and
            // the helper tracks it so onActivityResult can match the dialog's result. A
            // FacebookException while building or presenting the dialog shows a toast and logs an
            // Error event.
            FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(this)
                    .setPicture(mProperty.picture_url)
                    .setCaption(mProperty.street_address + " | MLS: " + mProperty.mlsid)
                    .setLink(mProperty.site_url)
                    .build();
            mUiHelper.trackPendingDialogCall(shareDialog.present());
        } catch(FacebookException e) {
            Toast.makeText(HouseActivity.this, "There was an error, is the Facebook app installed?", Toast.LENGTH_LONG).show();

            // Send event
            Tracker t = ((MyApplication) getApplication()).getTracker(
                    MyApplication.TrackerName.APP_TRACKER);
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Social")
                    .setAction("Facebook")
                    .setLabel("Error")
                    .build());
        }
    }

    public void EmailButtonClickHandler(View view) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The rfc822 type narrows the chooser to email apps. The agent address goes in an array
        // because EXTRA_EMAIL takes a list of recipients.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {mProperty.agent_email});
        intent.putExtra(Intent.EXTRA_SUBJECT, "Property at " + mProperty.street_address);
        intent.putExtra(Intent.EXTRA_TEXT, "I am interested in your property listing at " + mProperty.street_address + ", " + mProperty.city_name + ", " + mProperty.state_code + " " + mProperty.zipcode + ".");
        startActivity(Intent.createChooser(intent, "Email Agent"));

        // Send event
        Tracker t = ((MyApplication) getApplication()).getTracker(
                MyApplication.TrackerName.APP_TRACKER);
        // The Contact event is labelled with the street address and is sent once the chooser
        // opens, whether or not a message is sent.
        t.send(new HitBuilders.EventBuilder()
                .setCategory("Contact")
                .setAction("Email")
                .setLabel(mProperty.street_address)
                .build());
    }

    public void TextButtonClickHandler(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The sms: URI carries the agent's number, and sms_body prefills the message text.
        intent.setData(Uri.parse("sms:" + mProperty.agent_phone));
        intent.putExtra("sms_body", "I am interested in your property listing at " + mProperty.street_address);
        startActivity(Intent.createChooser(intent, "Text Agent"));

        // Send event
        Tracker t = ((MyApplication) getApplication()).getTracker(
                MyApplication.TrackerName.APP_TRACKER);
        t.send(new HitBuilders.EventBuilder()
                .setCategory("Contact")
                .setAction("Text")
                .setLabel(mProperty.street_address)
                .build());
    }

    public void CallButtonClickHandler(View view) {
        // ACTION_DIAL only fills in the dialer; the user still places the call.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + mProperty.agent_phone));
        startActivity(Intent.createChooser(intent, "Call Agent"));

        // Send event
        Tracker t = ((MyApplication) getApplication()).getTracker(
                MyApplication.TrackerName.APP_TRACKER);
        t.send(new HitBuilders.EventBuilder()
                .setCategory("Contact")
                .setAction("Call")
                .setLabel(mProperty.street_address)
                .build());
    }

    /**
     * Shows or hides the prev/next buttons for the selected page, using the page count fixed at
     * construction.
     */
    private class CustomOnPageChangeListener implements ViewPager.OnPageChangeListener {
        private int mLength = 0;

        public CustomOnPageChangeListener(int length) {
            mLength = length;
        }

        @Override
        public void onPageScrolled(int position, float offset, int offsetPix) {
        }

        @Override
        public void onPageSelected(int pos) {
            // The first page is checked before the last one. With 5 pages, page 0 hides prev, page
            // 4 hides next, and pages 1–3 show both. With a single page, page 0 matches the first
            // branch, so next stays visible.
            if(pos == 0) {
                findViewById(R.id.prev_button).setVisibility(View.INVISIBLE);
                findViewById(R.id.next_button).setVisibility(View.VISIBLE);
            }
            else if(pos == mLength - 1) {
                findViewById(R.id.next_button).setVisibility(View.INVISIBLE);
                findViewById(R.id.prev_button).setVisibility(View.VISIBLE);
            }
            else {
                findViewById(R.id.prev_button).setVisibility(View.VISIBLE);
                findViewById(R.id.next_button).setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageScrollStateChanged(int position) {
        }
    }
}
