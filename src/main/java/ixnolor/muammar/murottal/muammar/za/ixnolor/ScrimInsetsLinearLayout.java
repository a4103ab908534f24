/*
 * LinearLayout twin of ScrimInsetsFrameLayout: it reads a scrim drawable from the same
 * ScrimInsetsFrameLayout styleable, stores the insets given to fitSystemWindows, and after drawing
 * its children paints the scrim over each inset band.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
  private Drawable scrimDrawable;

  private Rect insets;
  private Rect scrimBounds = new Rect();
  private InsetsCallback insetsCallback;

  public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    readAttributes(context, attrs, 0);
  }

  public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    readAttributes(context, attrs, defStyle);
  }

  private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
    final TypedArray attributes =
            context.obtainStyledAttributes(attrs,
                    R.styleable.ScrimInsetsFrameLayout,
                    defStyle,
                    0);

    if (attributes == null) return;
    // Reads the styleable's first attribute; recycle must follow before the array is dropped.
    scrimDrawable = attributes.getDrawable(0);
    attributes.recycle();

    setWillNotDraw(true);
  }

  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);

    int width = getWidth();
    int height = getHeight();
    if (insets != null && scrimDrawable != null) {
      int saveCount = canvas.save();
      // The canvas is shifted by the scroll position so the bands land on the view's visible
      // edges, then restored afterwards.
      canvas.translate(getScrollX(), getScrollY());

      // Top
      scrimBounds.set(0, 0, width, insets.top);
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

      // Bottom
      scrimBounds.set(0, height - insets.bottom, width, height);
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

      // Left
      scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
      // Left and right bands are clipped vertically to the space between the top and bottom bands;
      // with height 1920, top 63 and bottom 126 they span y 63 to 1794.
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

      // Right
      scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);
      canvas.restoreToCount(saveCount);
    }
  }

  @Override
  protected boolean fitSystemWindows(Rect insets) {
    // A copy of the Rect is kept; drawing is switched on only when a scrim exists, and returning
    // true marks the insets consumed without applying padding.
    this.insets = new Rect(insets);
    setWillNotDraw(scrimDrawable == null);

    android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
    return true;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Set while attached so drawable invalidations redraw this view, removed again on detach.
    if (scrimDrawable != null) {
      scrimDrawable.setCallback(this);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (scrimDrawable != null) {
      scrimDrawable.setCallback(null);
    }
  }

  public void setOnInsetsCallback(InsetsCallback insetsCallback) {
    this.insetsCallback = insetsCallback;
  }

  public interface InsetsCallback {

  }
}
