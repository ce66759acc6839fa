package com.garlalia.openhouse;

import static org.junit.Assert.assertEquals;

import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreensTest extends AppTestBase {

    @Test
    public void launchWithStoredListingsShowsTheMainScreen() throws Exception {
        store("11", "1 Near St", 36.861, -76.201, "2029-06-16", 200000, 2, 1, "http://localhost/1.png");
        store("12", "2 Far St", 36.95, -76.30, "2029-06-16", 300000, 3, 2, null);
        MainActivity main = launch();
        assertEquals("NEAR ME", main.getSupportActionBar().getTitle());
        assertEquals(5, ((ListView) main.findViewById(R.id.left_drawer)).getAdapter().getCount());
        GridView grid = (GridView) main.findViewById(R.id.mapGridView);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("1 Near St", ((Property) grid.getAdapter().getItem(0)).street_address);
    }
}
