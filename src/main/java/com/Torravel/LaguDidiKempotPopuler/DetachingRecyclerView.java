/*
 * Extends RecyclerView only to drop its adapter once the view leaves the window; the three
 * constructors just pass through to the matching RecyclerView ones.
 */
package com.Torravel.LaguDidiKempotPopuler;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that releases its adapter when it is detached from the window.
 */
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
        // Runs after the parent's detach work; passing null with true clears the existing views
        // along with the adapter reference.
        swapAdapter(null, true);
    }
}
