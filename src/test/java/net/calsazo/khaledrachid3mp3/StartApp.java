/*
 * Opens the Podcast_1589501713_2b54970d6a screen through an AppHost that is started before each
 * test and stopped after it. It reads the title of each laid-out row of the recycler into shown
 * and prints it, then draws the window's decor view into an ARGB_8888 bitmap and writes it as a
 * PNG to PICTURE. Subclasses reuse host, shown and PICTURE from their own @Before and @After
 * methods.
 */
package net.calsazo.khaledrachid3mp3;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, as Android starts it, under Robolectric: opens the launcher screen, the
 * podcast list, lets its playlist manager expand the feed from the podcast's host (run
 * stubs/server.py first), prints the episodes on screen and saves a picture of it as
 * target/start-screen.png. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * A relative path, so it resolves against the working directory; StartAppTest deletes and
     * checks this same file.
     */
    static final String PICTURE = "target/start-screen.png";

    final AppHost host = new AppHost();
    final List<String> shown = new ArrayList<>();

    @Before
    public void startHost() {
        host.start();
    }

    @After
    public void stopHost() {
        host.stop();
    }

    @Test
    public void start() throws Exception {
        Podcast_1589501713_2b54970d6a screen = host.open(Podcast_1589501713_2b54970d6a.class, null);

        System.out.println(screen.getTitle());
        RecyclerView list = screen.findViewById(R.id.recycler);
        // getChildCount counts only rows laid out as child views, so rows outside the visible area
        // are never recorded.
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(((TextView) list.getChildAt(i).findViewById(R.id.track_row_title)).getText().toString());
            System.out.println("  " + shown.get(i));
        }

        View window = screen.getWindow().getDecorView();
        // Sized from the decor view's laid-out size; a width or height of zero would make
        // createBitmap throw IllegalArgumentException.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (OutputStream out = new FileOutputStream(PICTURE)) {
            // PNG is lossless, so the quality value 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: " + PICTURE);
    }
}
