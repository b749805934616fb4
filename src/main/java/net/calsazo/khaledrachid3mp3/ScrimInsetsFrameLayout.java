/*
 * A FrameLayout that paints a drawable from the insetForeground attribute over the strips that the
 * system window insets cover. fitSystemWindows stores the insets and enables drawing. draw() then
 * paints the top, bottom, left and right strips over the children. The drawable's callback is set
 * when the view attaches and cleared when it detaches.
 */
package net.calsazo.khaledrachid3mp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable scrimDrawable;
    private Rect insets;
    /**
     * Reused on every draw to avoid allocating a Rect each frame.
     */
    private Rect scrimBounds= new Rect();

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context,attrs);
        readAttributes(context,attrs,0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context,attrs,defStyle);
        readAttributes(context,attrs,defStyle);
    }

    /**
     * Drawing stays off here; fitSystemWindows turns it on once insets arrive and a drawable
     * exists. If no TypedArray comes back, the drawable stays null.
     */
    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a= context.obtainStyledAttributes(attrs,R.styleable.ScrimInsetsFrameLayout,
                                                     defStyle,0);
        if (a == null) {
            return;
        }
        scrimDrawable= a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // The children are drawn first, so the scrim lands on top of them.
        super.draw(canvas);
        int width= getWidth();
        int height= getHeight();
        if (insets != null && scrimDrawable != null) {
            int saveCount= canvas.save();
            // Offsets the canvas by the scroll position so the strips stay on the visible edges
            // while the content scrolls.
            canvas.translate(getScrollX(),getScrollY());

            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Right
            scrimBounds.set(width - insets.right, insets.top, width,
                            height - insets.bottom
                           );
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(final Rect windowInsets) {
        // Copied because the Rect passed in belongs to the caller. Returning true consumes the
        // insets, so children do not apply them.
        insets= new Rect(windowInsets);
        setWillNotDraw(scrimDrawable == null);
        // Schedules a redraw on the next animation frame so the new strips appear.
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (scrimDrawable != null) {
            // Lets an animated or stateful drawable invalidate this view. The callback is cleared
            // on detach so the drawable no longer refers to the view.
            scrimDrawable.setCallback(this);
        }

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public static interface OnInsetsCallback {
    }

    private OnInsetsCallback insetsCallback;

    public void setOnInsetsCallback(OnInsetsCallback callback) {
        insetsCallback= callback;
    }
}
