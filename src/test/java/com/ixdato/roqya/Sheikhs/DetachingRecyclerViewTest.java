/*
 * Checks that a DetachingRecyclerView removed from its window gives up its adapter. While it is
 * attached, the view must hold the adapter and the adapter must have an observer. After
 * removeView, the adapter is null and no observer is left, so the adapter no longer references the
 * view.
 */
package com.ixdato.roqya.Sheikhs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetachingRecyclerViewTest {

    @Test
    public void dropsItsAdapterWhenItLeavesTheWindow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        // The root is the activity's content view, so adding the recycler view below really
        // attaches it to a window.
        activity.setContentView(root);
        DetachingRecyclerView view = new DetachingRecyclerView(activity);
        view.setLayoutManager(new LinearLayoutManager(activity));
        // A minimal adapter with three plain text rows; only its registration matters to the test.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        };
        view.setAdapter(adapter);
        root.addView(view);
        assertTrue(view.isAttachedToWindow());
        assertSame(adapter, view.getAdapter());
        // RecyclerView registers an observer on the adapter it holds, which is what this checks.
        assertTrue(adapter.hasObservers());

        // Removing the view detaches it from the window, and the assertions below expect the
        // adapter and its observer to be dropped.
        root.removeView(view);

        assertNull(view.getAdapter());
        assertFalse(adapter.hasObservers());
    }
}
