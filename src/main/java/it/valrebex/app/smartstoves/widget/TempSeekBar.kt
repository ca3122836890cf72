/*
 * Implements a horizontal slider for an integer value bounded by minValue and maxValue. The range
 * and the starting value are read from XML attributes in init. Touches reach a gesture detector
 * through onTouchEvent. Its listener keeps a running scroll total in the shared distanceSum, and
 * turns fast flings into a clamped jump of value that setValueWithAnimation passes to
 * onValueChangedListener. RulerView draws evenly spaced short and long tick marks whose sizes and
 * colour come from a RulerAttrs holder.
 */
package it.valrebex.app.smartstoves.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.support.v4.view.GestureDetectorCompat
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

import com.belvadex.library.ext.toDp

import it.valrebex.app.smartstoves.R

import kotlin.properties.Delegates.observable

class TempSeekBar @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var DEFAULT_MIN = 0

    private val DEFAULT_MAX = 10

    private val DEFAULT_MIN_BAR_PERCENT = 0.3f

    private var isMagnetEffect = true

    private var isFling = true

    private val gestureDetector: GestureDetectorCompat

    var minValue: Int = 0

    /**
     * Only a change to maxValue redraws the view; setting minValue or value does not invalidate
     * it.
     */
    var maxValue: Int by observable(0) { _, _, _ ->
        invalidate()
    }

    var value: Int = 0

    /** The callback for value change. */
    var onValueChangedListener: ((newValue: Int) -> Unit)? = null

    /**
     * Signed running total of horizontal scroll in whole pixels, shared with the gesture listener;
     * it is reset whenever the scroll direction flips.
     */
    private var distanceSum = 0

    private val intervalOfBar = 50f.toDp()

    /**
     * Step count between the bounds, e.g. the defaults 0 and 10 give 10.
     */
    private val numberOfBar: Int get() = maxValue - minValue

    init {
        isClickable = true
        gestureDetector = GestureDetectorCompat(context, GearSliderGestureListener())
        isMagnetEffect = false

        attrs.let {
            val a = context.obtainStyledAttributes(it, R.styleable.TempSeekBar, defStyleAttr, 0)

            minValue = a.getInt(R.styleable.TempSeekBar_tsbMinValue, DEFAULT_MIN)
            maxValue = a.getInt(R.styleable.TempSeekBar_tsbMaxValue, DEFAULT_MAX)

            // Falls back to minValue as read just above, so the slider starts at its lower bound
            // when tsbValue is absent.
            value = a.getInt(R.styleable.TempSeekBar_tsbValue, minValue)

            // Returns the TypedArray once all attributes are read; reading from it after this is
            // not allowed.
            a.recycle()
        }
    }

    /**
     * Every touch goes to the gesture detector and to the clickable frame, which claims the gesture
     * on its down and keeps its pressed state whole.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val detected = gestureDetector.onTouchEvent(event)
        return super.onTouchEvent(event) || detected
    }

    private fun setValueWithAnimation(value: Int) {
        // Assigns and notifies the listener on every call, even when the value is unchanged;
        // nothing here redraws the view.
        this.value = value
        onValueChangedListener?.invoke(value)
    }

    private fun playTickSound() {
    }

    inner class GearSliderGestureListener : GestureDetector.SimpleOnGestureListener() {
        // 刻度尺的滚动距离
        var rulerPosition = 0f

        override fun onScroll(e1: MotionEvent, e2: MotionEvent,
                              distanceX: Float, distanceY: Float): Boolean {
            //处理误差 交替滑动
            if (distanceSum > 0 && distanceX < 0)
                distanceSum = 0
            if (distanceSum < 0 && distanceX > 0)
                distanceSum = 0
            // A direction flip drops the earlier total, e.g. a sum of 12 followed by distanceX -3
            // resets to 0 and ends at -3; toInt truncates toward zero, so a move under one pixel
            // adds nothing.
            distanceSum += distanceX.toInt()
            return true
        }

        override fun onFling(event1: MotionEvent, event2: MotionEvent,
                             velocityX: Float, velocityY: Float): Boolean {
            // With isFling false the fling is left unhandled and reported as not consumed.
            if (!isFling) return false
            // 当滑动速度超过阈值
            if (Math.abs(velocityX) > 4000) {
                // Only flings faster than 4000 pixels per second in either direction change the
                // value; slower ones still return true.
                val moveValue = getMoveValue(Math.abs(velocityX))
                // A leftward fling (negative velocityX) raises the value and a rightward one
                // lowers it, clamped to the bounds, e.g. value 20, max 30 and velocityX -6000 give
                // a move of 13 and 33, clamped to 30.
                val i = if (velocityX < 0)
                    if (value + moveValue > maxValue)
                        maxValue
                    else
                        value + moveValue
                else if (value - moveValue < minValue)
                    minValue
                else
                    value - moveValue
                setValueWithAnimation(i)
            }
            return true
        }

        private fun getMoveValue(velocityX: Float): Int {
            // Speed in thousands maps linearly from about 5 just above 4 to 29 at exactly 10, e.g.
            // 6000 gives 4*2+5 = 13; anything above 10 is fixed at 50.
            if (velocityX / 1000f > 10)
                return 50
            return (4 * (velocityX/1000f - 4) + 5).toInt()
        }
    }

    inner class RulerView(context: Context, private var attrs: RulerAttrs) : View(context) {
        private val paint: Paint = Paint().apply {
            style = Paint.Style.STROKE
            strokeWidth = 1.5f.toDp()
            isAntiAlias = false
            color = attrs.barColor
        }

        //在测量宽高的时候得出尺子的宽高
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // Width is the whole ruler length, interval times tick count, whatever the width spec
            // says; height takes the spec size in every mode.
            setMeasuredDimension(attrs.intervalOfBar * attrs.numberOfBar,
                    View.MeasureSpec.getSize(heightMeasureSpec))
        }

        override
        fun onDraw(canvas: Canvas) {
            //长短刻度的起始高度
            val topOfLongBar = (height - attrs.heightOfLongBar).toInt() / 2
            // Both tick kinds are centred vertically, with the top offset truncated to whole
            // pixels.
            val topOfBar = (height - attrs.heightOfBar).toInt() / 2
            // The inclusive range draws numberOfBar + 1 ticks, and the last one sits at x equal to
            // the measured width.
            for (i in 0..attrs.numberOfBar) {
                val offset = attrs.intervalOfBar * i
                // Every intervalOfLongBar-th tick counted from 0 is long; an intervalOfLongBar of
                // zero makes the remainder throw ArithmeticException.
                if (i % attrs.intervalOfLongBar == 0) {
                    canvas.drawLine(offset.toFloat(), topOfLongBar.toFloat(),
                            offset.toFloat(), topOfLongBar + attrs.heightOfLongBar,
                            paint)
                } else {
                    canvas.drawLine(offset.toFloat(), topOfBar.toFloat(),
                            offset.toFloat(), topOfBar + attrs.heightOfBar,
                            paint)
                }
            }
        }
    }

    class RulerAttrs(
        //刻度之间的距离
        var intervalOfBar: Int,
        //每隔X个点高的刻度
        var intervalOfLongBar: Int,
        //整个尺子短刻度个数
        var numberOfBar: Int,
        var heightOfBar: Float,
        var heightOfLongBar: Float,
        //刻度颜色
        var barColor: Int
    )
}
