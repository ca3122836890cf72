/*
 * Draws divider lines over a RecyclerView's children after they are drawn, forming a grid: a band
 * under every child and a strip to its right. The Drawable comes from the theme's listDivider
 * attribute at construction or from setDrawable. Both drawing passes read it with !!, so it must
 * be non-null before the first draw. Each pass walks the currently attached children and sizes
 * bounds from the child's edges, its margins and the Drawable's intrinsic size.
 */
package com.belvadex.library.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.support.v7.widget.RecyclerView
import android.util.Log

class GridDividerItemDecoration : RecyclerView.ItemDecoration {
    private var mDivider: Drawable?


    constructor(context: Context) {
        val styledAttrs = context.obtainStyledAttributes(ATTRS)
        mDivider = styledAttrs.getDrawable(0)
        if (mDivider == null) {
            // Only warns; a null divider is still kept, and drawing will throw until setDrawable
            // is called.
            Log.w(TAG, "@android:attr/listDivider was not set in the theme used for this " +
                    "DividerItemDecoration. Please set that attribute all call setDrawable()")
        }
        styledAttrs.recycle()
    }


    fun setDrawable(drawable: Drawable) {

        mDivider = drawable
    }


    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        drawVertical(c, parent)
        drawHorizontal(c, parent)

    }

    private fun drawVertical(c: Canvas, parent: RecyclerView) {
        if (parent.childCount == 0) {
            return
        }
        c.save()
        val childCount = parent.childCount

        var i = 0
        while (i < childCount) {
            val child = parent.getChildAt(i)

            val params = child.layoutParams as RecyclerView.LayoutParams

            // A child spanning x 0 to 100 with bottom 200, no margins and a 2px-high divider gets
            // bounds (0, 200, 100, 202).
            val left = child.left - params.leftMargin
            val right = child.right + params.rightMargin
            val top = child.bottom + params.bottomMargin
            val bottom = top + mDivider!!.intrinsicHeight

            mDivider!!.setBounds(left, top, right, bottom)
            mDivider!!.draw(c)
            i++
        }
        c.restore()
    }

    private fun drawHorizontal(c: Canvas, parent: RecyclerView) {
        c.save()
        val childCount = parent.childCount

        var i = 0
        while (i < childCount) {
            val child = parent.getChildAt(i)

            val params = child.layoutParams as RecyclerView.LayoutParams

            // The strip starts past the right margin and is intrinsicWidth wide, running from the
            // top margin to the bottom margin.
            val left = child.right + params.rightMargin
            val right = left + mDivider!!.intrinsicWidth
            val top = child.top - params.topMargin
            val bottom = child.bottom + params.bottomMargin

            mDivider!!.setBounds(left, top, right, bottom)
            mDivider!!.draw(c)
            i++
        }
        c.restore()
    }

    companion object {

        private var TAG = "GridDividerItem"
        private val ATTRS = intArrayOf(android.R.attr.listDivider)
    }
}
