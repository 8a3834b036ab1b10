/*
 * Checks that DetachingRecyclerView gives up its adapter when it leaves the window. The view is
 * attached under a live activity's content FrameLayout with a one-row adapter, then removed from
 * that parent, after which getAdapter() must return null.
 */
package com.priteren.titanicringtonesoffline;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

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
    public void dropsAdapterWhenDetached() {
        // setupActivity runs the activity through resume, so its window exists and a view added to
        // the content root is attached to it.
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView view = new DetachingRecyclerView(activity);
        view.setLayoutManager(new LinearLayoutManager(activity));
        // Minimal adapter with one plain TextView row; binding does nothing, because only whether
        // the view keeps the adapter is checked.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter =
                new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                    @Override
                    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                        return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
                        };
                    }

                    @Override
                    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                    }

                    @Override
                    public int getItemCount() {
                        return 1;
                    }
                };
        view.setAdapter(adapter);
        root.addView(view);
        assertSame(adapter, view.getAdapter());
        // Removing the view from its parent detaches it from the window, which is the event under
        // test.
        root.removeView(view);
        assertNull(view.getAdapter());
    }
}
