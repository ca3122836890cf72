/*
 * An ImageView that draws its drawable centred along the bottom edge, then lays a translucent
 * rectangle over it from the top down to the fraction `percent` of the height, with an outline.
 * open() moves that fraction toward minPercent and close() toward maxPercent, either at once or
 * through one shared ValueAnimator whose update listener writes `percent` and redraws. error()
 * stops any animation and shows a half fill. `status` records the last requested state, so
 * repeated calls are ignored unless forced. The limits and the full-travel duration come from XML
 * attributes read once at construction.
 */
package it.valrebex.app.smartstoves.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import com.belvadex.library.ext.toDp
import it.valrebex.app.smartstoves.R

class DoorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ImageView(context, attrs, defStyleAttr) {

    private val DEFAULT_MIN_PERCENT = 0.0f
    private val DEFAULT_MAX_PERCENT = 1.0f
    private val DEFAULT_DURATION = 14000

    /**
     * Starts at maxPercent, the full fill that matches the initial closed status.
     */
    private var percent = DEFAULT_MAX_PERCENT
    private var minPercent = DEFAULT_MIN_PERCENT
    private var maxPercent = DEFAULT_MAX_PERCENT
    private var duration = DEFAULT_DURATION
    // 3 = closed, 4 = open, 0 = error
    private var status = 3

    private val valueAnimator: ValueAnimator = ValueAnimator.ofFloat(0f, 0f).apply {
        interpolator = LinearInterpolator()
        addUpdateListener {
            // Each frame writes the fill fraction that onDraw reads, then asks for a redraw.
            percent = it.animatedValue as Float
            invalidate()
        }
        duration = DEFAULT_DURATION.toLong()
    }

    private val paintFill = Paint().apply {
        color = 0xCCF3F3F3.toInt()
        style = Paint.Style.FILL
    }

    private val paintStroke = Paint().apply {
        color = 0xFF353534.toInt()
        style = Paint.Style.STROKE
        strokeWidth = 1.5f.toDp()
        strokeCap = Paint.Cap.SQUARE
    }

    private val rectF = RectF()

    init {
        // Values missing from XML keep the defaults, and the typed array is recycled once all
        // three are read.
        context.obtainStyledAttributes(attrs, R.styleable.DoorView, defStyleAttr, 0).apply {
            minPercent = getFloat(R.styleable.DoorView_minPercent, DEFAULT_MIN_PERCENT)
            maxPercent = getFloat(R.styleable.DoorView_maxPercent, DEFAULT_MAX_PERCENT)
            duration = getInt(R.styleable.DoorView_duration, DEFAULT_DURATION)
        }.recycle()
    }

    fun open(animate: Boolean = true, force: Boolean = false) {
        // Skipped when already fully open or already heading open. Force bypasses both checks.
        // After error(), status is 0 and percent is 0.5, so open runs.
        if ((percent != minPercent && status != 4) || force) {

            status = 4

            if (animate) {
                if (valueAnimator.isRunning) {
                    // Starts from the current animated value so that reversing mid-travel does not
                    // jump.
                    valueAnimator.setFloatValues(valueAnimator.animatedValue as Float, minPercent)
                    // Scales the duration by the share of the full range left to cover. With the
                    // default 14000 ms, reversing at a fill of 0.25 takes 3500 ms to open.
                    valueAnimator.duration = (duration * (percent - minPercent) / (maxPercent - minPercent)).toLong()
                } else {
                    valueAnimator.setFloatValues(maxPercent, minPercent)
                    valueAnimator.duration = duration.toLong()
                }
                valueAnimator.start()
            } else {
                // Cancelling first stops a running animation from overwriting the jump to the
                // final fill.
                valueAnimator.cancel()
                percent = minPercent
                invalidate()
            }
        }
    }

    fun close(animate: Boolean = true, force: Boolean = false) {
        if ((percent != maxPercent && status != 3) || force) {

            status = 3

            if (animate) {
                if (valueAnimator.isRunning) {
                    valueAnimator.setFloatValues(valueAnimator.animatedValue as Float, maxPercent)
                    // Mirrors open's scaling. With the default 14000 ms, reversing at a fill of
                    // 0.75 takes 3500 ms to close.
                    valueAnimator.duration = (duration * (maxPercent - percent) / (maxPercent - minPercent)).toLong()
                } else {
                    valueAnimator.setFloatValues(minPercent, maxPercent)
                    valueAnimator.duration = duration.toLong()
                }
                valueAnimator.start()
            } else {
                valueAnimator.cancel()
                percent = maxPercent
                invalidate()
            }
        }
    }

    fun error() {
        // Cancel first so a running open or close cannot overwrite the half fill set next.
        valueAnimator.cancel()
        status = 0
        percent = 0.5f
        invalidate()
    }

    override fun onDraw(c: Canvas) {
        c.save()
        // Bounds use the intrinsic size, centred horizontally and touching the bottom, so the
        // image is never scaled to the view.
        drawable.setBounds((c.width - drawable.intrinsicWidth) / 2, c.height - drawable.intrinsicHeight, (c.width - drawable.intrinsicWidth) / 2 + drawable.intrinsicWidth, c.height - drawable.intrinsicHeight + drawable.intrinsicHeight)
        drawable.draw(c)
        c.restore()

        c.save()
        // The fill grows from the top. At a percent of 0.5 on a 200 px tall canvas it covers 100
        // px.
        rectF.set(0f, 0f, c.width.toFloat(), c.height * percent)
        c.drawRect(rectF, paintFill)
        rectF.set(paintStroke.strokeWidth, -paintStroke.strokeWidth, rectF.width() - paintStroke.strokeWidth, rectF.height() - paintStroke.strokeWidth)
        c.drawRect(rectF, paintStroke)
        c.restore()
    }
}
