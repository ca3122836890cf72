// Stand-in for the expansion panel library (com.github.florent37.expansionpanel), not served here; written from
// the app's callers and layouts.
package com.github.florent37.expansionpanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** A tap expands or collapses the ExpansionLayout that follows it in its parent, while that layout is enabled. */
public class ExpansionHeader extends FrameLayout {
    public ExpansionHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> {
            ViewGroup parent = (ViewGroup) getParent();
            View next = parent.getChildAt(parent.indexOfChild(this) + 1);
            if (next instanceof ExpansionLayout && next.isEnabled()) {
                ExpansionLayout layout = (ExpansionLayout) next;
                if (layout.isExpanded()) layout.collapse(true); else layout.expand(true);
            }
        });
    }
}
