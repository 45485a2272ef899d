/*
 * A RecyclerView that swaps its adapter for null when it leaves its window, passing true so
 * existing item views are removed and recycled first. The three constructors only forward to
 * RecyclerView.
 */
package com.evvezo.droid.lagu.india;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public DetachingRecyclerView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // release the adapter so it no longer holds on to this view
        swapAdapter(null, true);
    }
}
