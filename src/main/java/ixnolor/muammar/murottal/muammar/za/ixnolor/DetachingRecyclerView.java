/*
 * A RecyclerView that lets go of its adapter each time it is taken off the window, so the adapter
 * and its item views stay tied to it only while attached.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(final Context context) {
        super(context);
    }
    public DetachingRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
    public DetachingRecyclerView(final Context context, final AttributeSet attrs, final int style) {
        super(context, attrs, style);
    }
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the current item views while the adapter is swapped
        // out for null.
        swapAdapter(null, true);
    }
}
