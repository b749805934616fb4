/*
 * A GridLayoutManager that, on tablets, replaces the requested column count with the count whose
 * column width, measured against the RecyclerView's actual width, comes closest to the screen
 * width divided by the requested count. The count is computed when the manager attaches; if the
 * view has no width yet, a one-shot global layout listener computes it after layout. On other
 * devices the requested count is used unchanged.
 */
package net.calsazo.khaledrachid3mp3;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Holds the count given to the constructor; computeSpanCount always starts from this count,
     * not from the one applied.
     */
    protected int spanCount;
    /**
     * A weak reference, so the manager does not keep a detached RecyclerView alive;
     * onDetachedFromWindow clears it.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.spanCount = spanCount;
    }

    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = this.recyclerRef.get();
        if(recyclerView == null) {
            return spanCount;
        } else {
            if(recyclerView.getWidth() == 0) {
                // While the width is 0, every call adds a listener, and each listener removes
                // itself on its first callback.
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnGridLayoutManager.GlobalLayoutListener(recyclerView));
                return spanCount;
            } else {
                Context context = recyclerView.getContext();
                if(DisplayUtils.isTablet(context)) {
                    int totalSpace = recyclerView.getWidth();
                    int targetColumnWidth = (DisplayUtils.getScreenWidth(context) / spanCount);
                    int cols = spanCount;
                    int min = Integer.MAX_VALUE;
                    int oldDiff = Integer.MAX_VALUE;

                    // Tries spanCount through spanCount + 8 columns and keeps the count whose
                    // width is nearest the target, so the result is never below the requested
                    // count. Example: screen 1600, spanCount 4, target 400, view 1200: n=4 gives w
                    // 300 and diff 100; n=5 gives w 240 and diff 160, which is above oldDiff, so
                    // the loop stops with 4 columns.
                    for (int i=0; i < 9;i++) {
                        int n = spanCount + i;
                        int w = totalSpace / n;
                        int diff = Math.abs(w - targetColumnWidth);
                        if (diff < min) {
                            cols = n;
                            min = diff;
                        } else if (diff > oldDiff) {
                            break;
                        }

                        oldDiff = diff;
                    }
                    spanCount = cols;
                }

                return spanCount;
            }
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerRef = new WeakReference<>(recyclerView);
        this.setSpanCount(this.computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerRef = new WeakReference<>(null);
    }

    /**
     * The applied count is not mirrored into spanCount, which keeps the count the constructor was
     * given, so computeSpanCount always starts from the requested count.
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
    }

    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it runs only once; API levels before Jelly Bean
            // have only the older method name.
            View view = this.recyclerView;
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager) this.recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
        }
    }
}
