/*
 * Converts a dp spacing to pixels once and gives every RecyclerView item that margin on all four
 * sides, so neighbouring items end up twice the spacing apart.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Puts the same space on every side of each grid item.
 */
public class SpacingDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;

    /**
     * @param dp Space on each side, in density-independent pixels.
     */
    public SpacingDecoration(Context context, float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 +
        // 0.5 = 5.0, cast to 5.
        spacing = (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(spacing, spacing, spacing, spacing);
    }
}
