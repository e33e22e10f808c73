/*
 * Keeps a RecyclerView grid's column count matched to its width: the requested count is stored,
 * and on attach, or after the first layout when the view has no width yet, a count computed from
 * it is applied to the grid. When ScreenUtils reports adaptive columns, the count is raised so
 * columns stay near the width they would have across the full screen.
 */
package com.ixdato.roqya.Sheikhs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int spanCount;

    /**
     * Weak so the manager does not keep a detached view alive; while it is empty, computeSpanCount
     * returns the request unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * One-shot: it removes itself before recomputing, and it holds the view strongly until it
     * fires.
     */
    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        @Override
        public final void onGlobalLayout() {
            View view = this.recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }

    /**
     * Tries the request plus 0 to 8 columns and never returns fewer than requested. Example:
     * screen 1080 and request 3 give target 360; a 1800-wide view gives widths 600, 450, 360, 300
     * and deltas 240, 90, 0, 60, so the loop stops at the rise and returns 5. A view no wider than
     * the screen keeps 3.
     */
    protected final int computeSpanCount(int spanCount) {
        int adjSpanCount = spanCount;
        RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView != null) {
            int viewWidth = recyclerView.getWidth();
            // A width of 0 means no layout yet: the request is returned now, and the listener
            // applies the computed count after layout.
            if (viewWidth == 0) {
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(recyclerView));
            } else {
                Context context = recyclerView.getContext();
                if (ScreenUtils.hasAdaptiveColumns(context)) {
                    int screenWidth = ScreenUtils.getScreenWidth(context);

                    // Pick the column count whose width is closest to the requested one
                    int targetColumnWidth = screenWidth / spanCount;
                    int bestSpanCount = spanCount;
                    int minDelta = Integer.MAX_VALUE;
                    int previousDelta = minDelta;
                    for (int i = 0; i < 9; i++) {
                        int delta = Math.abs((viewWidth / (spanCount + i)) - targetColumnWidth);
                        if (delta < minDelta) {
                            minDelta = delta;
                            bestSpanCount = spanCount + i;
                        } else if (delta > previousDelta) {
                            break;
                        }
                        previousDelta = delta;
                    }
                    adjSpanCount = bestSpanCount;
                }
            }
        }
        return adjSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        super.setSpanCount(computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Mirrors the requested count. The counts computed from it are applied through super, so
        // every attach computes from the request again.
        this.spanCount = spanCount;
    }
}
