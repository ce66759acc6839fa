package com.garlalia.openhouse;

import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garlalia.openhouse.feed.FeedServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URL;

/**
 * The start (README): serves stubs/feed/sample through the feed stand-in, launches MainActivity
 * as the launcher would, runs WorkerService when the app starts it, and prints the main screen.
 * Surefire leaves it out by default; `mvn test -Dtest=StartApp` runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppTestBase {
    @Test
    public void start() throws Exception {
        int port = new URL(app().getString(R.string.houses_zip_url)).getPort();
        feed = new FeedServer(new File("stubs/feed/sample"), port);
        MainActivity main = launch();
        // WorkerService's broadcasts reach the loading screen, which opens the main screen at 100.
        while (runStartedService()) {
            shadowOf(main.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        }
        System.out.println("Title: " + main.getSupportActionBar().getTitle());
        ListAdapter drawer = ((android.widget.ListView) main.findViewById(R.id.left_drawer)).getAdapter();
        for (int i = 0; i < drawer.getCount(); i++) {
            System.out.println("Drawer: " + ((TextView) drawer.getView(i, null, null).findViewById(R.id.menu_label)).getText());
        }
        GridView grid = (GridView) main.findViewById(R.id.mapGridView);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            android.view.View cell = grid.getAdapter().getView(i, null, grid);
            System.out.println("Row: " + text(cell, R.id.price) + " | " + text(cell, R.id.streetAddress) + " | "
                    + text(cell, R.id.cityState) + " | " + text(cell, R.id.openDate));
        }
    }

    private static CharSequence text(android.view.View cell, int id) {
        return ((TextView) cell.findViewById(id)).getText();
    }
}
