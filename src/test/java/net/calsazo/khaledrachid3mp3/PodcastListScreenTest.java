package net.calsazo.khaledrachid3mp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PodcastListScreenTest {
    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        host.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void explore() throws Exception {
        ActivityController<Podcast_1589501713_2b54970d6a> c = Robolectric.buildActivity(Podcast_1589501713_2b54970d6a.class).setup();
        host.settle(1500);
        RecyclerView list = c.get().findViewById(R.id.recycler);
        System.out.println("ROWS " + list.getChildCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("ROW " + ((TextView) list.getChildAt(i).findViewById(R.id.track_row_title)).getText()
                + " | " + ((TextView) list.getChildAt(i).findViewById(R.id.track_row_status)).getText());
        }
    }
}
