// Stand-in for the expansion panel library (com.github.florent37.expansionpanel), not served here; written from
// the app's callers and layouts.
package com.github.florent37.expansionpanel;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** A tap expands or collapses the ExpansionLayout named by app:expansion_layout, while that layout is enabled. */
public class ExpansionHeader extends FrameLayout {
    public ExpansionHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        int attr = getResources().getIdentifier("expansion_layout", "attr", context.getPackageName());
        TypedArray values = context.obtainStyledAttributes(attrs, new int[]{attr});
        final int layoutId = values.getResourceId(0, NO_ID);
        values.recycle();
        setOnClickListener(v -> {
            ExpansionLayout layout = getRootView().findViewById(layoutId);
            if (layout != null && layout.isEnabled()) {
                if (layout.isExpanded()) layout.collapse(true); else layout.expand(true);
            }
        });
    }
}
