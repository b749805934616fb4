/*
 * Reuses StartApp's start test, deleting any earlier picture and having the host serve itself
 * beforehand, then checking afterwards that the shown titles equal PodcastListScreenTest.EPISODES
 * and that the picture is not empty.
 */
package net.calsazo.khaledrachid3mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Before;

/** The README's start, with the test serving the podcast's host itself. */
public class StartAppTest extends StartApp {

    @Before
    public void serveHost() throws Exception {
        new File(PICTURE).delete();
        host.serve();
    }

    @After
    public void checkScreen() {
        assertEquals(PodcastListScreenTest.EPISODES, shown);
        assertTrue(new File(PICTURE).length() > 0);
    }
}
