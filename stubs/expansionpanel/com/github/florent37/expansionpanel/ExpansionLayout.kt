// Stand-in for the expansion panel library (com.github.florent37.expansionpanel), not served here; written from
// the app's callers and layouts. Kotlin: kotlinc 1.2 cannot read android.* types in Java sources' signatures.
package com.github.florent37.expansionpanel

import android.content.Context
import android.transition.TransitionManager
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/** Content that shows when expanded and is gone when collapsed (it starts collapsed); its ExpansionHeader toggles it. */
class ExpansionLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val listeners = mutableListOf<(expansionLayout: ExpansionLayout, expanded: Boolean) -> Unit>()

    var isExpanded = false
        private set

    init {
        visibility = View.GONE
    }

    fun addListener(listener: (expansionLayout: ExpansionLayout, expanded: Boolean) -> Unit) {
        listeners += listener
    }

    fun expand(animated: Boolean) = setExpanded(true, animated)

    fun collapse(animated: Boolean) = setExpanded(false, animated)

    private fun setExpanded(expand: Boolean, animated: Boolean) {
        if (expand == isExpanded) return
        isExpanded = expand
        if (animated) (parent as? ViewGroup)?.let { TransitionManager.beginDelayedTransition(it) }
        visibility = if (expand) View.VISIBLE else View.GONE
        listeners.forEach { it(this, expand) }
    }
}

/** A tap expands or collapses the ExpansionLayout that follows it in its parent, while that layout is enabled. */
class ExpansionHeader(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    init {
        setOnClickListener {
            val layout = (parent as ViewGroup).run { getChildAt(indexOfChild(this@ExpansionHeader) + 1) } as? ExpansionLayout
            layout?.takeIf { it.isEnabled }?.run { if (isExpanded) collapse(true) else expand(true) }
        }
    }
}
