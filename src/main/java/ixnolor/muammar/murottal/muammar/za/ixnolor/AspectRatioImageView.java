/*
 * An ImageView that sizes itself from its drawable's intrinsic proportions, on the side or sides
 * picked by a flags attribute. The constructor reads the styled attributes once into final fields,
 * and onMeasure uses them on every pass. onMeasure takes the content bounds from the measure specs
 * minus padding. It may shrink them to a fraction of a chosen ancestor's size, then turns the
 * other side or sides into EXACTLY specs for ImageView's own measure. With no drawable, no flag or
 * an unknown intrinsic size, it measures as a plain ImageView.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean fixedWidth;
    private final boolean fixedHeight;
    private final int    parentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedValue =
                context.obtainStyledAttributes(attrs,
                        R.styleable.AspectRatioImageView,
                        defStyleAttr,
                        0);
        // Bit 1 of the integer at styleable index 0 sets fixedWidth and bit 2 sets fixedHeight, so
        // 3 sets both and 0 sets neither.
        fixedWidth = (( (typedValue.getInt(0, 0) & 1) == 1));
        fixedHeight = (( (typedValue.getInt(0, 0) & 2) == 2));
        // -1 means no ancestor cap; a cap also needs at least one ratio other than 1.0 before
        // onMeasure walks the view tree.
        parentId = typedValue.getResourceId(2, -1);
        widthRatio = typedValue.getFloat(3, 1.0f);
        heightRatio = typedValue.getFloat(1, 1.0f);
        // Recycle only after every read, because the TypedArray must not be used once recycled.
        typedValue.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int sourceWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int sourceHeight = MeasureSpec.getSize(heightMeasureSpec);
        final int paddingH = getPaddingLeft() + getPaddingRight();
        final int paddingV = getPaddingTop() + getPaddingBottom();
        // Content size is the spec size minus padding and can go negative when padding exceeds the
        // spec size.
        double newWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingH;
        double newHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingV;
        if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            double maxWidth = newWidth;
            double maxHeight = newHeight;
            // Limit the size to a fraction of the ancestor with the configured id
            View parent = (getParent() instanceof View) ? (View) getParent() : null;
            // Walks up the tree and stops at the first ancestor whose id matches; if none matches,
            // the bounds stay as they are.
            while (parent != null) {
                if (parent.getId() == parentId) {
                    ViewGroup.LayoutParams params = parent.getLayoutParams();
                    if (params != null) {
                        // A positive layout width is used directly; otherwise the ancestor's last
                        // measured width is used. Example: a width of 400 with ratio 0.5 and 20 px
                        // of horizontal padding gives a cap of 180.
                        maxWidth =
                            ( (params.width > 0) ? params.width * widthRatio : parent.getMeasuredWidth() * widthRatio) - paddingH;
                        maxHeight = ( (params.height > 0) ? params.height * heightRatio
                                                 : parent.getMeasuredHeight() * heightRatio)
                                      - paddingV;
                        // The cap only shrinks a bound, never grows it, and a cap of 0 or less is
                        // ignored.
                        newHeight = ( (maxHeight > 0) && (newHeight > maxHeight)) ? maxHeight : newHeight;
                        newWidth = ( (maxWidth > 0) && (newWidth > maxWidth)) ? maxWidth : newWidth;
                    }
                    break;
                }
                parent = (parent.getParent() instanceof View) ? (View) parent.getParent() : null;
            }
        }
        Drawable d = getDrawable();
        if (d != null) {
            if (fixedWidth && fixedHeight) {
                final double dwidth = d.getIntrinsicWidth();
                final double dheight = d.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, so the aspect cannot be derived
                // and the default measure is used.
                if ( (dwidth > 0) && (dheight > 0)) {
                    // Math.abs keeps the scale non-negative when padding has pushed a content
                    // bound below zero.
                    final double scaleW = Math.abs(newWidth / dwidth);
                    final double scaleH = Math.abs(newHeight / dheight);
                    // The smaller scale fits the drawable inside both bounds. Example: a 300x300
                    // box and a 100x50 drawable give scale 3, so 300x150 plus padding. An
                    // unspecified side offers no bound, so only the other side's scale applies.
                    final double scale = (heightMode == MeasureSpec.UNSPECIFIED) ? scaleW
                            : (widthMode == MeasureSpec.UNSPECIFIED) ? scaleH
                            : Math.min(scaleW, scaleH);
                    // Adding 0.5 before the int cast rounds the scaled size to the nearest pixel
                    // for non-negative values.
                    final int width = (int)(dwidth * scale + 0.5) + paddingH;
                    final int height = (int)(dheight * scale + 0.5) + paddingV;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width,
                            MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(height,
                                    MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // Only one side is fixed: that side's spec passes through unchanged and the other
                // side is forced to EXACTLY.
                if (fixedWidth) {
                    final double dwidth = d.getIntrinsicWidth();
                    if (dwidth > 0) {
                        final double dheight = d.getIntrinsicHeight();
                        // Example: a content width of 200 with a 100x50 drawable gives a height of
                        // 100, plus vertical padding.
                        final int height = (int)(newWidth * dheight / dwidth + 0.5) + paddingV;
                        super.onMeasure(widthMeasureSpec,
                                MeasureSpec.makeMeasureSpec(height,
                                        MeasureSpec.EXACTLY));
                    } else {
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    }
                } else if (fixedHeight) {
                    final double dheight = d.getIntrinsicHeight();
                    if (dheight > 0) {
                        // Example: a content height of 150 with a 100x50 drawable gives a width of
                        // 300, plus horizontal padding.
                        final int width = (int)(d.getIntrinsicWidth() * newHeight / dheight + 0.5) + paddingH;
                        super.onMeasure(MeasureSpec.makeMeasureSpec(width,
                                MeasureSpec.EXACTLY),
                                heightMeasureSpec);
                    } else {
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    }
                } else {
                    // Neither flag is set, so the drawable's proportions play no part in
                    // measuring.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
