/*
 * A TextView that always reports itself as focused, so marquee scrolling runs without real focus.
 */
package com.briridex.mediaanywhere.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AlwaysMarqueeTextView extends TextView {
    public AlwaysMarqueeTextView(Context context) {
        super(context);
    }

    public AlwaysMarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlwaysMarqueeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Marquee scrolling only runs on a focused view, so returning true keeps the text moving
     * whatever holds focus.
     */
    @Override
    public boolean isFocused() {
        return true;
    }
}
