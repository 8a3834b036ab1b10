/*
 * A RecyclerView that clears its adapter every time it is detached from its window, so that the
 * adapter and the item views it holds are let go when the view leaves the screen.
 */
package com.priteren.titanicringtonesoffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the existing item views rather than keeping them for a
        // new adapter, since none follows.
        swapAdapter(null, true);
    }
}
