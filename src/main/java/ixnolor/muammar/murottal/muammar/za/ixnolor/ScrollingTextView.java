/*
 * TextView that keeps its marquee scrolling by always reporting focus and passing on only focus
 * gains, never losses, for both view and window focus.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

  // Always report focus so the marquee keeps scrolling.
  @Override
  public boolean isFocused() {
    return true;
  }

  public ScrollingTextView(Context context) {
    super(context);
  }

  public ScrollingTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
    // A focus loss is not forwarded, so TextView never sees the view lose focus.
    if(focused) {
      super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }
  }

  @Override
  public void onWindowFocusChanged(boolean focused) {
    // Losing window focus is ignored so the marquee does not stop.
    if(focused) {
      super.onWindowFocusChanged(focused);
    }
  }
}
