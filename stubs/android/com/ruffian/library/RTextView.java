/*
 * Stand-in for RWidgetHelper's RTextView (com.ruffian.library), which no registry serves:
 * a plain TextView, without the library's shape and state drawing.
 */
package com.ruffian.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class RTextView extends TextView {

    public RTextView(Context context) {
        super(context);
    }

    public RTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
