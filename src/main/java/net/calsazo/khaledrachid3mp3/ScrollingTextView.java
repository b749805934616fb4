/*
 * A TextView that always reports itself as focused and passes on only focus-gain events. TextView
 * behaviour that depends on focus, such as marquee scrolling, therefore stays active whether or
 * not the view holds focus.
 */
package net.calsazo.khaledrachid3mp3;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

    public ScrollingTextView(final Context context) {
        super(context);
    }

    public ScrollingTextView(final Context context, final AttributeSet attrs) {
        super(context,attrs);
    }

    public ScrollingTextView(final Context context, final AttributeSet attrs, int defStyleAttr) {
        super(context,attrs,defStyleAttr);
    }

    @Override
    public boolean isFocused() {
        return true;
    }

    /**
     * Focus-loss events are dropped before they reach TextView, so it never handles losing focus.
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        if (focused) {
            super.onFocusChanged(focused,
                                 direction, previouslyFocusedRect
                                );
        }
    }

    /**
     * Window focus loss is dropped the same way, so the view does not react when the window loses
     * focus.
     */
    @Override
    public void onWindowFocusChanged(boolean focused) {
        if (focused) {
            super.onWindowFocusChanged(focused);
        }
    }
}
