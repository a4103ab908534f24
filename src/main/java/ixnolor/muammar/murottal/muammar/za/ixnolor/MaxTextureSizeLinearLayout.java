/*
 * Records the largest bitmap size a hardware-accelerated canvas accepts into
 * TextureLimits.maxWidth and maxHeight. Both constructors turn drawing on so that onDraw runs.
 * onDraw reads the limits and then sets willNotDraw, so later draw passes skip it.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
    //region Constructors
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyrAttr) {
        super(context, attrs, defStyrAttr);
        this.setWillNotDraw(false);
    }
    //endregion

    //region Overridden Methods
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Only a hardware-accelerated canvas on API 14 or later is read, so software-drawn
            // passes leave the stored limits unchanged.
            if (canvas.isHardwareAccelerated()) {
                TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
                TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
            }
        }
        this.setWillNotDraw(true);
    }
    //endregion
}
