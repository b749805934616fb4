package net.calsazo.khaledrachid3mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayoutWidgetsTest {

    private final Activity activity = Robolectric.setupActivity(Activity.class);

    private AttributeSet scrimAttributes() {
        return Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build();
    }

    private static int[] drawAt(View view, int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return new int[] {bitmap.getPixel(x, y), bitmap.getPixel(50, 50)};
    }

    @Test
    public void scrimCoversExactlyTheInsetBands() {
        Rect insets = new Rect(10, 20, 0, 30);
        ScrimInsetsFrameLayout frame = new ScrimInsetsFrameLayout(activity, scrimAttributes());
        checkScrim(frame, () -> frame.fitSystemWindows(insets));
        ScrimInsetsLinearLayout linear = new ScrimInsetsLinearLayout(activity, scrimAttributes());
        checkScrim(linear, () -> linear.fitSystemWindows(insets));
        ScrimInsetsRelativeLayout relative = new ScrimInsetsRelativeLayout(activity, scrimAttributes());
        checkScrim(relative, () -> relative.fitSystemWindows(insets));

        ScrimInsetsFrameLayout plain = new ScrimInsetsFrameLayout(activity, null);
        plain.layout(0, 0, 100, 100);
        plain.fitSystemWindows(insets);
        assertTrue(plain.willNotDraw());
    }

    private static void checkScrim(ViewGroup layout, Runnable applyInsets) {
        layout.layout(0, 0, 100, 100);
        // Before any insets arrive nothing is drawn.
        assertTrue(layout.willNotDraw());
        assertEquals(0, drawAt(layout, 5, 5)[0]);

        applyInsets.run();
        assertFalse(layout.willNotDraw());
        assertEquals(Color.RED, drawAt(layout, 50, 10)[0]);   // top band
        assertEquals(Color.RED, drawAt(layout, 50, 75)[0]);   // bottom band
        assertEquals(Color.RED, drawAt(layout, 5, 50)[0]);    // left band
        assertEquals(0, drawAt(layout, 95, 50)[0]);           // no right inset
        assertEquals(0, drawAt(layout, 50, 21)[1]);           // the middle stays clear
    }

    private static RecyclerView recycler(Context context, ColumnGridLayoutManager manager, int width) {
        RecyclerView recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(manager);
        recyclerView.layout(0, 0, width, 100);
        manager.onAttachedToWindow(recyclerView);
        return recyclerView;
    }

    @Test
    public void phoneKeepsTheRequestedColumnCount() {
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        recycler(activity, manager, 1500);
        assertEquals(2, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "sw800dp-w800dp-h1280dp-mdpi")
    public void tabletPicksTheColumnWidthClosestToTheTargetOnEveryAttach() {
        // The screen is 800 px wide, so 2 requested columns aim at 400 px: 1500 / 4 = 375 is closest.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        RecyclerView recyclerView = recycler(activity, manager, 1500);
        assertEquals(4, manager.getSpanCount());
        // Attached again, the list keeps its count: it is computed from the requested 2 again.
        manager.onDetachedFromWindow(recyclerView, null);
        manager.onAttachedToWindow(recyclerView);
        assertEquals(4, manager.getSpanCount());

        ColumnGridLayoutManager later = new ColumnGridLayoutManager(activity, 2);
        RecyclerView unmeasured = recycler(activity, later, 0);
        assertEquals(2, later.getSpanCount());
        unmeasured.layout(0, 0, 1500, 100);
        unmeasured.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(4, later.getSpanCount());
    }
}
