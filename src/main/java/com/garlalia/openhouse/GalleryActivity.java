/*
 * Shows a full-screen photo pager for one property. The property is found by the "mlsid" extra,
 * and its pipe-separated picture_urls are split into one page per image URL. The pager starts at
 * the "position" extra, and every page change is recorded in mCurrentPosition. When the user
 * presses back, taps without swiping, or rotates to portrait, that page index is returned as
 * "position" with RESULT_OK and the activity finishes. onStart reports a screen view to the app
 * tracker when a property was found.
 */
package com.garlalia.openhouse;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import java.util.List;

public class GalleryActivity extends ActionBarActivity {
    /**
     * Page index shown. It starts from the intent extra, is updated by onPageSelected, and is sent
     * back in every result intent.
     */
    private int mCurrentPosition;
    /**
     * Stays null when no property matches the mlsid, in which case no pager adapter is set.
     */
    private Property mCurrentProperty;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_gallery);

        // Get intent data
        Intent i = getIntent();

        // Get the mlsid of the selected property
        String mlsid = i.getStringExtra("mlsid");
        // Defaults to the first page when the caller sends no position.
        mCurrentPosition = i.getIntExtra("position", 0);

        // Takes the first row whose mlsid column equals the extra; with no match the pager stays
        // empty.
        List<Property> properties = Property.find(Property.class, "mlsid = ?", mlsid);
        if(properties.size() > 0)
        {
            mCurrentProperty = properties.get(0);

            // Locate the full-screen ViewPager
            ViewPager viewPager = (ViewPager) findViewById(R.id.fullscreenPager);
            // Pass results to CustomPagerAdapter Class
            CustomPagerAdapter customPagerAdapter = new CustomPagerAdapter();
            // Binds the Adapter to the ViewPager
            customPagerAdapter.mImages = mCurrentProperty.picture_urls == null ? new String[0] : mCurrentProperty.picture_urls.split("\\|");
            // mImages must be set before setAdapter, because getCount reads it. A URL string like
            // "a.jpg|b.jpg" gives two pages, and null gives none.
            viewPager.setAdapter(customPagerAdapter);
            // The limit equals the page count, so every page is kept instantiated and none is torn
            // down while swiping.
            viewPager.setOffscreenPageLimit(customPagerAdapter.getCount());
            // 30 / 2 gives a 15-pixel gap between pages.
            viewPager.setPageMargin(30 / 2);
            viewPager.setClipChildren(false);
            viewPager.setCurrentItem(mCurrentPosition);

            viewPager.setOnPageChangeListener(new CustomOnPageChangeListener());
            viewPager.setOnTouchListener(new CustomOnTouchListener());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Without a property there is no street_address to name the screen, so no hit is sent.
        if (mCurrentProperty == null) return;
        MyApplication application = (MyApplication) getApplication();
        Tracker t = application.getTracker(MyApplication.TrackerName.APP_TRACKER);
        t.setScreenName("Property: " + mCurrentProperty.street_address);
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Returns the page being viewed so the caller can line its own pager up with it.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("position", mCurrentPosition);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only a change to portrait closes the gallery; landscape keeps it open.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("position", mCurrentPosition);
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    }


    /**
     * Makes one ImageView per URL and adds it to the pager. The view itself is the page key, which
     * is why isViewFromObject compares identity.
     */
    private class CustomPagerAdapter extends PagerAdapter {
        // Declare Variables
        public String[] mImages;

        @Override
        public int getCount() {
            // Return the number of pages
            return mImages.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Declare Variables
            ImageView imageView;

            imageView = new ImageView(container.getContext());

            // Picasso loads the image asynchronously, showing house_loading until it arrives.
            Picasso.with(container.getContext())
                    .load(mImages[position])
                    .placeholder(R.drawable.house_loading)
                    .into(imageView);

            container.addView(imageView);

            return imageView;
        }
    }

    private class CustomOnPageChangeListener implements ViewPager.OnPageChangeListener{
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
        @Override
        public void onPageSelected(int position) {
            // Keeps the result position in step with swipes.
            mCurrentPosition = position;
        }
        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    /**
     * Tells a tap from a swipe by comparing where the finger went down and where it lifted. A tap
     * closes the gallery with the current position as the result.
     */
    private class CustomOnTouchListener implements View.OnTouchListener {
        private float downX, downY, upX, upY;
        /**
         * A movement threshold in pixels, applied separately on each axis.
         */
        private float TOL = 10;
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            boolean mayConsume = true;
            // Returning true here consumes ACTION_DOWN. Moves and other events return false and
            // reach the pager's own handling.
            if( motionEvent.getAction() == MotionEvent.ACTION_DOWN ) {
                downX = motionEvent.getX();
                downY = motionEvent.getY();
            }
            else
            if( motionEvent.getAction() == MotionEvent.ACTION_UP ) {
                upX = motionEvent.getX();
                upY = motionEvent.getY();
                // Example: down at (100,200) and up at (105,203) differ by 5 and 3, both under 10,
                // so this counts as a tap. Up at (160,200) differs by 60 and counts as a swipe.
                if(Math.abs(downX - upX) < TOL && Math.abs(downY - upY) < TOL) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("position", mCurrentPosition);
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
                else
                {
                    // must have been a swipe
                    mayConsume = false;
                }
            }
            else
            {
                mayConsume = false;
            }
            return mayConsume;
        }
    };
}
