/*
 * Exercises the search screen: before each test, sixteen listings are stored, the app is launched
 * and drawer entry 0 is chosen, after which the title reads SEARCH. Each test then drives the
 * screen as a user would, through slider drags, radio clicks, search actions from the keyboard and
 * touches on the panel handle. Each test checks the grid's street list and the summary texts. The
 * main and grid fields are set in openSearch, and a test that rebuilds the screen must look the
 * grid up again.
 */
package com.garlalia.openhouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AppTestBase {
    MainActivity main;
    GridView grid;

    @Before
    public void openSearch() throws Exception {
        // The counts asserted below (ten on the first page, 14 after scrolling, five three-bed
        // rows) rest on these sixteen stored rows.
        MainScreensTest.storeRow(16);
        // The first query's AsyncTask runs as soon as it is started.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        main = launch();
        choose(main, 0);
        grid = grid(main, R.id.searchGridView);
    }

    /** A user's drag of the slider's thumb to the given step. */
    static void slide(SeekBar bar, int progress) {
        // SeekBar's own listener field is read by reflection so that start and stop tracking can
        // be called as a finger would; setProgress alone reports only the change, and the filter
        // is applied on release.
        SeekBar.OnSeekBarChangeListener user = ReflectionHelpers.getField(bar, "mOnSeekBarChangeListener");
        user.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        user.onStopTrackingTouch(bar);
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    void search(String text) {
        EditText field = (EditText) main.findViewById(R.id.searchTextField);
        field.setText(text);
        // Sends the keyboard's search action to the field's editor listener, as pressing the
        // search key would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    void touch(View view, int action, float y) {
        // Down time and event time are both 0 and x is fixed at 5, so only the vertical position
        // varies between events.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, y, 0));
    }

    @Test
    public void startsWithTheNearestAndLoadsMoreOnScroll() {
        assertEquals("SEARCH", main.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("1 Main St", "2 Main St", "3 Main St", "4 Main St", "5 Main St",
                "6 Main St", "7 Main St", "8 Main St", "9 Main St", "10 Main St"), streets(grid));
        // Selecting row 9, the last of the first ten, reaches the end of the list; after idle the
        // adapter holds 14 rows instead of 10.
        grid.setSelection(9);
        idle();
        assertEquals(14, grid.getAdapter().getCount());
    }

    @Test
    public void aSearchDuringTheFirstLoadKeepsItsOwnRows() {
        List<Runnable> loads = new ArrayList<>();
        // From here on, started tasks are queued in loads rather than run, so the loads begun by
        // leaving and re-entering the screen can be run late, all at once.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        choose(main, 3);
        choose(main, 0);
        grid = grid(main, R.id.searchGridView);
        // Running the held loads only after the new grid is found leaves it with no rows, which
        // the next assertion checks.
        loads.forEach(Runnable::run);
        assertEquals(0, grid.getAdapter().getCount());
        search("11 main");
        idle();
        // 11 Main St lies past the first ten nearest rows, so only the search itself can have put
        // it in the grid.
        assertEquals(Arrays.asList("11 Main St"), streets(grid));
    }

    @Test
    public void priceSlidersStepCannotCrossAndFilterOnRelease() {
        SeekBar min = (SeekBar) main.findViewById(R.id.minPriceSeek);
        SeekBar max = (SeekBar) main.findViewById(R.id.maxPriceSeek);
        slide(min, 8);
        // Step 8 reads $200,000 and step 9 reads $225,000, i.e. $25,000 per step; at step 40 the
        // value is $1,000,000, shown with a plus.
        assertEquals("$200,000", text(R.id.minPriceText));
        assertEquals("2 Main St", streets(grid).get(0));
        assertEquals("$200,000+", text(R.id.smallSearchPriceRange));

        slide(max, 4);
        // Dragging the maximum to 4, below the minimum of 8, leaves it at 9, one step above the
        // minimum.
        assertEquals(9, max.getProgress());
        assertEquals("$225,000", text(R.id.maxPriceText));
        assertEquals(Arrays.asList("2 Main St"), streets(grid));
        assertEquals("$200,000 - $225,000", text(R.id.smallSearchPriceRange));

        slide(min, 12);
        // The minimum cannot pass the maximum of 9, so a drag to 12 leaves it at 8.
        assertEquals(8, min.getProgress());
        assertEquals("$200,000", text(R.id.minPriceText));

        slide(max, 40);
        assertEquals("$1,000,000+", text(R.id.maxPriceText));
        assertEquals(10, grid.getAdapter().getCount());
    }

    @Test
    public void bedsBathsAndTextFilter() {
        main.findViewById(R.id.bedsRadio3).performClick();
        // Three or more beds keeps every third row, 2 through 14, and two or more baths then
        // narrows that to 5 and 11.
        assertEquals(Arrays.asList("2 Main St", "5 Main St", "8 Main St", "11 Main St", "14 Main St"), streets(grid));
        main.findViewById(R.id.bathsRadio2).performClick();
        assertEquals(Arrays.asList("5 Main St", "11 Main St"), streets(grid));
        assertEquals("3+ BED 2+ BATH", text(R.id.smallSearchBedsBaths));

        search("11 main");
        assertEquals(Arrays.asList("11 Main St"), streets(grid));
        assertEquals("3+ BED 2+ BATH, \"11 main\"", text(R.id.smallSearchBedsBaths));
        search("23510");
        assertEquals(2, grid.getAdapter().getCount());
        // Text holding quotes and query words finds no row, so it is matched as plain text rather
        // than widening the result to every listing.
        search("O'Brien\" OR 1=1 --");
        assertEquals(0, grid.getAdapter().getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.searchEmpty).getVisibility());
    }

    @Test
    public void handleTapsAndDragsCollapseAndExpandThePanel() {
        View big = main.findViewById(R.id.bigSearch);
        View small = main.findViewById(R.id.smallSearch);
        View handle = main.findViewById(R.id.collapseButton);
        int bigHeight = big.getMeasuredHeight();
        int smallHeight = small.getMeasuredHeight();
        assertTrue(bigHeight > smallHeight);

        // A down and an up at the same y count as a tap, which toggles the panel between its
        // measured big and small heights.
        touch(handle, MotionEvent.ACTION_DOWN, 300);
        touch(handle, MotionEvent.ACTION_UP, 300);
        assertEquals(smallHeight, big.getLayoutParams().height);
        assertEquals(1f, small.getAlpha(), 0f);
        touch(handle, MotionEvent.ACTION_DOWN, 300);
        touch(handle, MotionEvent.ACTION_UP, 300);
        assertEquals(bigHeight, big.getLayoutParams().height);

        View bar = main.findViewById(R.id.collapseBar);
        // The drag covers 70% of the distance between the two heights, yet the panel ends fully
        // collapsed and then fully expanded, never part way.
        float drag = 0.7f * (bigHeight - smallHeight);
        touch(bar, MotionEvent.ACTION_DOWN, 300);
        touch(bar, MotionEvent.ACTION_MOVE, 300 - drag);
        touch(bar, MotionEvent.ACTION_UP, 300 - drag);
        assertEquals(smallHeight, big.getLayoutParams().height);
        assertEquals(180f, handle.getRotation(), 0f);
        touch(bar, MotionEvent.ACTION_DOWN, 300);
        touch(bar, MotionEvent.ACTION_MOVE, 300 + drag);
        touch(bar, MotionEvent.ACTION_UP, 300 + drag);
        assertEquals(bigHeight, big.getLayoutParams().height);
        assertEquals(0f, small.getAlpha(), 0f);
    }
}
