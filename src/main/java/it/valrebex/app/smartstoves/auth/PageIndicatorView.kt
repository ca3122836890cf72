/*
 * Custom view: the setters store the dot count and the active index, then invalidate. onDraw lays
 * out the dots, centred, from the view's current size.
 */
package it.valrebex.app.smartstoves.auth

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.View
import it.valrebex.app.smartstoves.R

/**
 * A row of dots, one per onboarding page; the active page's dot is drawn in the accent colour.
 */
class PageIndicatorView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var dotCount = 0
    private var activeDot = 0

    fun setDotCount(count: Int) {
        dotCount = count
        invalidate()
    }

    fun setActiveDot(index: Int) {
        activeDot = index
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // Dots scale with the view height: the radius is a quarter of it, and centres are four
        // radii apart.
        val radius = height / 4f
        val step = radius * 4
        // Centres the row. For example, width 200, height 40 and 3 dots give radius 10 and step
        // 40, so centres fall at 60, 100 and 140.
        var x = (width - step * (dotCount - 1)) / 2
        for (i in 0 until dotCount) {
            paint.color = if (i == activeDot) ContextCompat.getColor(context, R.color.colorAccent) else Color.LTGRAY
            canvas.drawCircle(x, height / 2f, radius, paint)
            x += step
        }
    }
}
