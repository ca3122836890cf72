/*
 * Draws a round temperature dial and lets the user drag it to pick a whole-number value between
 * setPointMin and setPointMax. Values are held as zero-based states (value minus setPointMin)
 * spread over a 240° arc that runs from lower left, over the top, to lower right. calcAngle turns
 * a state into the angle used for ticks, labels and knob rotation, and setValueByAngle turns a
 * touch angle back into a state. Setting setPoint, setPointMin or setPointMax runs initStates,
 * which rebuilds the step size and moves the current state back to the set point. onLayout sizes
 * controlRectF, which all drawing and touch math rely on.
 */
package it.valrebex.app.smartstoves.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.text.DynamicLayout
import android.text.Layout
import android.text.TextPaint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import com.belvadex.library.ext.ColorExt
import com.belvadex.library.ext.toDp
import it.valrebex.app.smartstoves.R
import it.valrebex.app.smartstoves.utils.formatDegrees

class KnobView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {

    /**
     * Receives the absolute value (state plus setPointMin) on every move event, even when the
     * state did not change.
     */
    var onProgressChangedListener: ((value: Int) -> Unit)? = null
    /**
     * Called on finger down with the absolute value shown before the drag.
     */
    var onStartTrackingTouch: ((value: Int) -> Unit)? = null
    /**
     * Called on finger up or cancel, only when the dragged state differs from the set point state;
     * the view never copies the value into setPoint itself.
     */
    var onStopTrackingTouch: ((value: Int) -> Unit)? = null

    /**
     * Only shown as the center text; changing it redraws without touching any state.
     */
    var temp: Int = 0
        set(value) {
            field = value
            postInvalidate()
        }

    /**
     * Each of these three setters reruns initStates, so a dragged but unreported position snaps
     * back to the set point; postInvalidate lets them be called off the UI thread.
     */
    var setPoint: Int = 0
        set(value) {
            field = value
            initStates()
            postInvalidate()
        }

    var setPointMin: Int = 0
        set(value) {
            field = value
            initStates()
            postInvalidate()
        }

    var setPointMax: Int = 0
        set(value) {
            field = value
            initStates()
            postInvalidate()
        }

    private var setPointState: Int = 0  // set point min is always 0 state
    /**
     * State under the finger, 0..numberOfStates, reported outward as currentState + setPointMin.
     */
    private var currentState: Int = 0
    /**
     * Fallback that setValueByAngle keeps when a touch maps outside the state range.
     */
    private var previousState: Int = 0

    private var numberOfStates: Int = 0  // setPointMax - setPointMin
    /**
     * Radians in the calcAngle convention for currentState; drawKnob rotates the knob by it.
     */
    private var currentAngle: Double = 0.0
    /**
     * Radians between neighboring ticks: 240° divided by numberOfStates, or 1 rad when there are
     * no steps.
     */
    private var singleStepAngleRad: Float = 0f
    private var angleRangeMin: Float = -120f  // angle start offset
    private var angleRangeMax: Float = 120f  // angle end offset

    private val backgroundDrawable: Drawable? = ContextCompat.getDrawable(context, R.drawable.bg_knob)
    private val knobDrawable: Drawable? = ContextCompat.getDrawable(context, R.drawable.knob)

    /**
     * Tick colors, read from resources in init.
     */
    private val unselectedStateColor: Int
    private val setPointMinMaxStateColor: Int
    private val setPointStateColor: Int
    private val hotStartStateColor: Int
    private val hotEndStateColor: Int
    private val coldStartStateColor: Int
    private val coldEndStateColor: Int

    /**
     * Padded content area, then the square dial centered in it; both are set in onLayout.
     */
    private var widgetRectF = RectF()
    private var controlRectF = RectF()
    /**
     * Scratch bounds reused on every draw instead of allocating new ones.
     */
    private val rectText = Rect()
    private val rectFText = RectF()

    // consts dimensions
    private val markerPadding: Float = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            8f,
            context.resources.displayMetrics)

    /**
     * Length of each tick, which runs inward from markerPadding inside the dial edge.
     */
    private val markerSize: Float = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            23f,
            context.resources.displayMetrics)

    private val markerDefaultWidth: Float = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            1f,
            context.resources.displayMetrics)

    /**
     * Width of the extra inner stroke drawn only at the first and last ticks.
     */
    private val markerMinMaxWidth: Float = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            3f,
            context.resources.displayMetrics)

    private val markerSetpointWidth: Float = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            3f,
            context.resources.displayMetrics)

    /**
     * Current-state tick width, one dip wider than the set point tick.
     */
    private val markerCurrentWidth: Float = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            4f,
            context.resources.displayMetrics)

    /**
     * Radius of the center disc behind the temperature; the temperature layout is twice this wide.
     */
    private val currentTextRadius: Float = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            45f,
            context.resources.displayMetrics)

    /**
     * Margin on each side of the dial, leaving room outside it for the edge labels.
     */
    private val internalPadding: Float = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            22f,
            context.resources.displayMetrics)

    private val tempTextPaint: TextPaint = TextPaint().apply {
        color = Color.BLACK
        textSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                40f,
                context.resources.displayMetrics)
        isAntiAlias = true
        textAlign = Paint.Align.LEFT
        style = Paint.Style.FILL
    }

    /**
     * Shared by all edge labels; drawTextAtAngle overwrites its color for each label.
     */
    private val setPointTextPaint: TextPaint = TextPaint().apply {
        color = 0xFFA0A0A0.toInt()
        textSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                12f,
                context.resources.displayMetrics)
        isAntiAlias = true
        textAlign = Paint.Align.LEFT
        style = Paint.Style.FILL
    }

    /**
     * Translucent black disc drawn under the background drawable.
     */
    private val backgroundPaint: Paint = Paint().apply {
        color = 0x28000000
        isAntiAlias = true
        style = Paint.Style.FILL_AND_STROKE
    }

    private val backgroundCurrentTextPaint: Paint = Paint().apply {
        color = 0xFFF6F6F6.toInt()
        isAntiAlias = true
        style = Paint.Style.FILL_AND_STROKE
    }

    /**
     * Scratch layout, rebuilt by drawCurrentText and by every drawTextAtAngle call.
     */
    private var currentTextLayout: DynamicLayout? = null

    /**
     * Color and stroke width are reassigned for every tick in drawMarkers.
     */
    private val statePaint: Paint = Paint().apply {
        color = 0xFFDADADA.toInt()
        style = Paint.Style.FILL_AND_STROKE
        strokeWidth = 2f
        isAntiAlias = true
    }

    init {
        unselectedStateColor = ContextCompat.getColor(context, R.color.knob_state_unselected)
        setPointMinMaxStateColor = ContextCompat.getColor(context, R.color.knob_state_setpoint_min_max)
        setPointStateColor = ContextCompat.getColor(context, R.color.knob_state_setpoint)
        hotStartStateColor = ContextCompat.getColor(context, R.color.knob_state_hot_start)
        hotEndStateColor = ContextCompat.getColor(context, R.color.knob_state_hot_end)
        coldStartStateColor = ContextCompat.getColor(context, R.color.knob_state_cold_start)
        coldEndStateColor = ContextCompat.getColor(context, R.color.knob_state_cold_end)

        // Each assignment runs its setter and so initStates; the final initStates call below
        // recomputes from all three values in any case.
        context.obtainStyledAttributes(attrs, R.styleable.KnobView, defStyleAttr, 0).apply {
            setPointMax = getInt(R.styleable.KnobView_smartstoves_setPointMax, 0)
            setPointMin = getInt(R.styleable.KnobView_smartstoves_setPointMin, 0)
            setPoint = getInt(R.styleable.KnobView_smartstoves_setPoint, 0)
            temp = getInt(R.styleable.KnobView_smartstoves_temp, 0)
            recycle()
        }

        // Fonts are not loaded in the layout editor preview.
        if (!isInEditMode) {
            setPointTextPaint.typeface = ResourcesCompat.getFont(context, R.font.helveticaneue_medium)
            tempTextPaint.typeface = ResourcesCompat.getFont(context, R.font.helveticaneue_light)
        }

        initStates()
    }

    /**
     * Rebuilds the state grid from setPoint and the limits. Example: min 150, max 250 and set
     * point 200 give 100 states, 2.4° steps, set point state 50 and a current angle of 180°, the
     * top of the dial. Equal limits give zero states and a 1 rad step, so nothing divides by zero.
     */
    private fun initStates() {
        setPointState = setPoint - setPointMin
        numberOfStates = setPointMax - setPointMin

        singleStepAngleRad = if (numberOfStates != 0) {
            Math.toRadians(((angleRangeMax - angleRangeMin) / numberOfStates).toDouble()).toFloat()
        } else {
            1f
        }

        // Any dragged position is discarded here.
        currentState = setPointState  // initial state
        currentAngle = calcAngle(currentState)
    }

    /**
     * Bounds are recomputed only when the layout changed.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        if (changed) {
            widgetRectF.set(
                    paddingLeft.toFloat(),
                    paddingTop.toFloat(),
                    width - paddingRight.toFloat(),
                    height - paddingBottom.toFloat()
            )

            // The dial is the largest square that fits, shrunk by internalPadding on each side.
            // Example: a 300×200 px area with no padding and internalPadding of 22 px gives
            // diameter 156, left 72 and top 22.
            val diameter = Math.min(widgetRectF.width(), widgetRectF.height()) - (internalPadding * 2)
            val left = paddingLeft + (widgetRectF.width() - diameter) / 2f
            val top = paddingTop + (widgetRectF.height() - diameter) / 2f

            controlRectF.set(
                    left,
                    top,
                    left + diameter,
                    top + diameter
            )
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (isEnabled) {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    onStartTrackingTouch?.invoke(currentState + setPointMin)
                    // Keeps a scrolling parent from taking over the drag.
                    parent?.requestDisallowInterceptTouchEvent(true)
                }

                MotionEvent.ACTION_MOVE -> {
                    // The touch angle is measured around the dial center taken from controlRectF.
                    setValueByAngle(Math.atan2(
                            (event.y - controlRectF.centerY()).toDouble(),
                            (event.x - controlRectF.centerX()).toDouble())
                    )
                    onProgressChangedListener?.invoke(currentState + setPointMin)
                    invalidate()
                }

                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                    // A drag that ends back on the set point reports nothing.
                    if(setPointState != currentState) {
                        onStopTrackingTouch?.invoke(currentState + setPointMin)
                    }
                    isPressed = false
                }
            }
        }

        return isEnabled
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // A disabled knob is drawn faded; onDraw also leaves out its ticks and texts.
        alpha = if (enabled) 1f else 0.3f
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Layer order: the knob drawable covers the ticks, and the texts go on top of both.
        drawBackground(canvas, controlRectF)
        if (isEnabled) {
            drawMarkers(canvas, controlRectF)
        }
        drawKnob(canvas, controlRectF)
        if (isEnabled) {
            drawCurrentText(canvas, controlRectF)
            drawSetPointTexts(canvas, controlRectF)
        }
    }

    private fun drawBackground(canvas: Canvas, rectF: RectF) {
        canvas.save()
        canvas.drawOval(rectF, backgroundPaint)
        backgroundDrawable?.apply {
            setBounds(
                    rectF.left.toInt(),
                    rectF.top.toInt(),
                    rectF.right.toInt(),
                    rectF.bottom.toInt()
            )
            draw(canvas)
        }
        canvas.restore()
    }

    private fun drawKnob(canvas: Canvas, rectF: RectF) {
        canvas.save()
        // Example: state 0 sits at 300°, giving a rotation of -480°, which is 120°
        // counterclockwise; the middle state at 180° gives a turn of -360°, so no visible
        // rotation.
        canvas.rotate(
                -Math.toDegrees(currentAngle + Math.PI).toFloat(),
                rectF.centerX(),
                rectF.centerY()
        )

        knobDrawable?.apply {
            setBounds(
                    rectF.left.toInt(),
                    rectF.top.toInt(),
                    rectF.right.toInt(),
                    rectF.bottom.toInt()
            )
            draw(canvas)
        }
        canvas.restore()
    }

    private fun drawMarkers(canvas: Canvas, rectF: RectF) {
        canvas.save()

        // Inclusive range, so n states draw n + 1 ticks.
        for (state in 0..numberOfStates) {
            // Width is reset on each pass because the previous tick may have left it wider.
            statePaint.strokeWidth = markerDefaultWidth

            // The set point wins over the current state when both fall on the same tick.
            if (state == setPointState) {
                statePaint.color = setPointStateColor
                statePaint.strokeWidth = markerSetpointWidth
            } else if (state == currentState) {
                statePaint.color = setPointStateColor
                statePaint.strokeWidth = markerCurrentWidth
            } else {
                // The end ticks keep the limit color unless they are the set point or the current
                // state.
                if (state == 0 || state == numberOfStates) {
                    statePaint.color = setPointMinMaxStateColor
                } else if (currentState + 1 <= state && setPointState >= state) {
                    statePaint.color = ColorExt.colorFromGradient(
                            coldStartStateColor,
                            coldEndStateColor,
                            1 - progress(state, currentState, setPointState)
                    )
                } else if (setPointState <= state && currentState - 1 >= state) {
                    statePaint.color = ColorExt.colorFromGradient(
                            hotStartStateColor,
                            hotEndStateColor,
                            progress(state, setPointState, currentState)
                    )
                } else {
                    statePaint.color = unselectedStateColor
                }
            }

            // Sin gives x and cos gives y, so an angle of 300° lands lower left, 180° at the top
            // and 60° lower right.
            val outerCircleRadius = rectF.width() / 2 - this.markerPadding
            val innerCircleRadius = outerCircleRadius - this.markerSize
            val tickAngle = calcAngle(state)

            canvas.drawLine(
                    rectF.centerX() + (innerCircleRadius * Math.sin(tickAngle)).toFloat(),
                    rectF.centerY() + (innerCircleRadius * Math.cos(tickAngle)).toFloat(),
                    rectF.centerX() + (outerCircleRadius * Math.sin(tickAngle)).toFloat(),
                    rectF.centerY() + (outerCircleRadius * Math.cos(tickAngle)).toFloat(),
                    statePaint
            )

            // The limit ticks get a second, thicker stroke further in, running from 0.6 to 1.2
            // marker sizes inside the outer tick end.
            if (state == 0 || state == numberOfStates) {
                statePaint.strokeWidth = markerMinMaxWidth
                val outerCircleRadius = (rectF.width() / 2 - this.markerPadding) - this.markerSize * 0.6f
                val innerCircleRadius = (outerCircleRadius) - this.markerSize * 0.6f
                val tickAngle = calcAngle(state)

                canvas.drawLine(
                        rectF.centerX() + (innerCircleRadius * Math.sin(tickAngle)).toFloat(),
                        rectF.centerY() + (innerCircleRadius * Math.cos(tickAngle)).toFloat(),
                        rectF.centerX() + (outerCircleRadius * Math.sin(tickAngle)).toFloat(),
                        rectF.centerY() + (outerCircleRadius * Math.cos(tickAngle)).toFloat(),
                        statePaint
                )
            }
        }
        canvas.restore()
    }

    private fun drawCurrentText(canvas: Canvas, rectF: RectF) {
        canvas.save()

        val temperature = temp.toString().formatDegrees()

        // The layout is as wide as the center disc and centered within it; rebuilding it on each
        // draw picks up changes to temp.
        currentTextLayout = DynamicLayout(
                temperature,
                tempTextPaint,
                currentTextRadius.toInt() * 2,
                Layout.Alignment.ALIGN_CENTER,
                1f,
                0f,
                false
        )

        rectFText.run {
            set(
                    rectF.centerX() - currentTextRadius,
                    rectF.centerY() - currentTextRadius,
                    rectF.centerX() + currentTextRadius,
                    rectF.centerY() + currentTextRadius
            )
        }

        canvas.drawOval(
                rectFText,
                backgroundCurrentTextPaint
        )

        canvas.save()
        // Centers the layout on the dial, then moves it 5.toDp() right and 2.toDp() up.
        canvas.translate(
                rectF.centerX() - (currentTextLayout!!.width / 2f) + 5.toDp(),
                rectF.centerY() - (currentTextLayout!!.height / 2f) - 2.toDp()
        )
        currentTextLayout!!.draw(canvas)
        canvas.restore()

        canvas.restore()
    }

    private fun drawSetPointTexts(canvas: Canvas, rectF: RectF) {
        canvas.save()
        //draw min
        val minAngle = calcAngle(0)
        // Limit labels are gray; the set point and a differing current value are red.
        drawTextAtAngle(canvas, rectF, setPointMin, minAngle, 0xFF808080.toInt())
        //draw max
        val maxAngle = calcAngle(numberOfStates)
        drawTextAtAngle(canvas, rectF, setPointMax, maxAngle, 0xFF808080.toInt())
        //draw set point
        val setPointAngle = calcAngle(setPointState)
        drawTextAtAngle(canvas, rectF, setPoint, setPointAngle, 0xFFD82531.toInt())
        //draw current
        if (currentState != setPointState) {
            // Drawn only off the set point tick, since on it the label would land on the same
            // spot.
            val currentAngle = calcAngle(currentState)
            drawTextAtAngle(canvas, rectF, currentState + setPointMin, currentAngle, 0xFFD82531.toInt())
        }
        canvas.restore()
    }

    /**
     * Places a label just outside the dial at radius (width + 8.toDp()) / 2, shifted outward by
     * half its size along the angle. Example: at the top (sin 0, cos -1), dy becomes y - height,
     * so the label sits fully above the point; at 300° (sin ≈ -0.87) its center moves left by
     * about 0.87 of half its width.
     */
    private fun drawTextAtAngle(canvas: Canvas, rectF: RectF, value: Int, angle: Double, color: Int) {
        val textRadius = (rectF.width() + 8.toDp()) / 2
        val x = rectF.centerX() + (textRadius * Math.sin(angle)).toFloat()
        val y = rectF.centerY() + (textRadius * Math.cos(angle)).toFloat()
        val s = value.toString().formatDegrees()

        setPointTextPaint.getTextBounds(s.toString(), 0, s.length, rectText)
        // The layout width is the measured text width.
        currentTextLayout = DynamicLayout(
                s,
                setPointTextPaint,
                rectText.width(),
                Layout.Alignment.ALIGN_CENTER,
                1f,
                0f,
                false
        )

        val dx = x - (currentTextLayout!!.width / 2f) + (currentTextLayout!!.width / 2f) * Math.sin(angle).toFloat()
        val dy = y - (currentTextLayout!!.height / 2f) + (currentTextLayout!!.height / 2f) * Math.cos(angle).toFloat()

        // Set after the layout is built; the layout draws with this same paint object, so the
        // color still applies.
        setPointTextPaint.color = color

        canvas.save()
        canvas.translate(dx, dy)
        currentTextLayout!!.draw(canvas)
        canvas.restore()
    }

    /**
     * Maps an atan2 touch angle in screen coordinates to a state. Adding π/2 makes straight up 0
     * and lets angles grow clockwise; the arc runs from 240° at lower left to just under 480° at
     * lower right, after unwrapping by 2π. Example: a touch toward lower left gives atan2 150°,
     * hence 240°, state 0.
     */
    private fun setValueByAngle(angle: Double) {
        previousState = currentState
        var startAngle = normalizeAngle(Math.toRadians(angleRangeMin.toDouble()))
        var endAngle = Math.toRadians(angleRangeMax.toDouble() - 0.0001)

        while (startAngle > endAngle) {
            endAngle += Math.PI * 2
        }

        var progressAngle = normalizeAngle(angle + Math.PI / 2)

        // Unwraps the touch angle so it is measured forward from startAngle.
        while (progressAngle < startAngle) {
            progressAngle += Math.PI * 2
        }

        val finalAngle: Double

        // In the bottom gap past either end, the touch snaps to the nearer end.
        if (progressAngle > endAngle) {
            finalAngle = if (progressAngle - endAngle > (startAngle - progressAngle + Math.PI * 2)) {
                startAngle
            } else {
                endAngle
            }
        } else {
            finalAngle = progressAngle
        }

        // Truncation selects state k while the finger is between tick k and tick k+1. Example with
        // 12° steps: a touch straight up (360°) gives (360 - 240) / 12 = 10. A touch snapped to the
        // end, just under 480°, is the last state.
        val stateIndex = if (finalAngle == endAngle) numberOfStates else ((finalAngle - startAngle) / singleStepAngleRad).toInt()

        // With the snapping above the index stays in range; only equal min and max (1 rad steps)
        // can go past the last state, and then the previous state is kept.
        if (stateIndex < 0 || numberOfStates < stateIndex) {
            currentState = previousState
        } else {
            currentState = stateIndex
        }

        // The knob snaps to the tick of the chosen state instead of following the finger exactly.
        currentAngle = calcAngle(currentState)
        postInvalidate()
    }

    /**
     * Angle of a state in the drawing convention: π minus angleRangeMin gives 300° for state 0,
     * and each step subtracts singleStepAngleRad, so with 20 states at 12° state 20 lands at 60°.
     */
    private fun calcAngle(position: Int): Double {
        return normalizeAngle(Math.PI - Math.toRadians(angleRangeMin.toDouble()) - position * singleStepAngleRad)
    }

    /**
     * Wraps into [0, 2π) by whole turns; for example, -120° becomes 240°.
     */
    private fun normalizeAngle(angle: Double): Double {
        var currentAngle = angle

        while (currentAngle < 0) {
            currentAngle += 2 * Math.PI
        }

        while (currentAngle >= 2 * Math.PI) {
            currentAngle -= 2 * Math.PI
        }

        return currentAngle
    }

    /**
     * Linear fraction of value between min and max, clamped to 0..1; drawMarkers only calls it
     * with min below max.
     */
    private fun progress(value: Int, min: Int, max: Int): Float {
        return if (value < min) {
            0f
        } else if (value > max) {
            1f
        } else {
            (value - min) / (max - min).toFloat()
        }
    }
}
