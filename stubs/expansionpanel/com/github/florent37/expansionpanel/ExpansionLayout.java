// Stand-in for the expansion panel library (com.github.florent37.expansionpanel), not served here; written from
// the app's callers and layouts.
package com.github.florent37.expansionpanel;

import android.content.Context;
import android.transition.TransitionManager;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/** Content that shows when expanded and is gone when collapsed (it starts collapsed); its ExpansionHeader toggles it. */
public class ExpansionLayout extends FrameLayout {
    public interface Listener {
        void onExpansionChanged(ExpansionLayout expansionLayout, boolean expanded);
    }

    private final List<Listener> listeners = new ArrayList<>();
    private boolean expanded;

    public ExpansionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void expand(boolean animated) {
        setExpanded(true, animated);
    }

    public void collapse(boolean animated) {
        setExpanded(false, animated);
    }

    private void setExpanded(boolean expand, boolean animated) {
        if (expand == expanded) return;
        expanded = expand;
        if (animated && getParent() instanceof ViewGroup) TransitionManager.beginDelayedTransition((ViewGroup) getParent());
        setVisibility(expand ? VISIBLE : GONE);
        for (Listener listener : listeners) listener.onExpansionChanged(this, expand);
    }
}
