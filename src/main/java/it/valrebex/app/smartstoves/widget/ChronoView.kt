/*
 * A custom View draws a weekly schedule as seven round day buttons across the top, a 24-hour
 * vertical chart below them with each day's intervals as coloured bars, and hour labels with grid
 * lines. onLayout works out the geometry (rectsDays, rectChartF, minutesInterval), and both onDraw
 * and onTouchEvent depend on it. A plain tap reports the tapped day column and interval index
 * through onScheduleClick. Between startCopySession and stopCopySession, taps also pick one source
 * day and toggle destination days. stopCopySession(true) then writes the source day's schedule
 * into every destination key of chrono.
 */
package it.valrebex.app.smartstoves.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.support.v4.graphics.ColorUtils
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.belvadex.library.ext.getStringByName
import com.belvadex.library.ext.toDp
import it.valrebex.app.smartstoves.R
import it.valrebex.app.smartstoves.sdk.Chrono
import java.util.Calendar
import java.util.Date

class ChronoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {

    /**
     * Sentinel for sourceDay meaning no source day has been picked; column indexes run 0..6, so -1
     * cannot collide with one.
     */
    private val UNSELECTED_DAY = -1

    /*
     * Public view property
     */

    var chrono: Chrono = Chrono()
        set(value) {
            // Redraw so the new schedule appears; touch hit-testing reads chrono directly, so it
            // needs no extra refresh.
            field = value
            invalidate()
        }

    /**
     * Receives the day column 0..6 and the index of the tapped interval within that day's list, or
     * -1 when the tap fell outside every interval.
     */
    var onScheduleClick: ((dayNumber: Int, scheduleIndex: Int) -> Unit)? = null
    var onCopySessionStarted: (() -> Unit)? = null
    var onCopySessionCompleted: (() -> Unit)? = null

    /*
     * Public view state
     */

    val hasEdited: Boolean get() = sourceDay != UNSELECTED_DAY
    /**
     * stopCopySession clears neither sourceDay nor destDays, so hasEdited and this flag keep their
     * values after a session ends until startCopySession resets them.
     */
    val hasDaysToCopy: Boolean get() = destDays.isNotEmpty()

    /*
     * Private view states
     */

    //Paint object
    private val hoursPaint: Paint
    private val dayButtonPaint: Paint
    private val dayTextButtonPaint: TextPaint
    private val dayTextDestinationButtonPaint: Paint
    private val intervalPaint: Paint

    //Rects
    private val rectF = RectF()
    private val rectChartF = RectF()
    private val rectHour = Rect()
    private val rectTextDay = Rect()
    /**
     * One square per day column, all zero-sized until the first onLayout sets them.
     */
    private val rectsDays = mutableListOf<RectF>().apply { repeat(7) { this += RectF() } }

    //Colors
    private val dayBarColor: Int
    /**
     * Keyed by the interval's scenario name; a name missing from the map is drawn with colour 0.
     */
    private val scenarioColors: Map<String, Int>

    //Step hour text and lines in vertical chart
    private val hourTextStep = 4
    /**
     * With these steps, hours 0, 4, 8 … 24 get a label and a darker line, and every other hour
     * gets only a faint line.
     */
    private val hourLineStep = 1

    //Pixels for 1 minute in vertical chart
    private var minutesInterval = 0f

    //Day of Copy Session
    private var isInCopySession = false
    /**
     * Column chosen as the copy source, or UNSELECTED_DAY.
     */
    private var sourceDay = UNSELECTED_DAY
    /**
     * Destination columns toggled during a copy session; a column is never added twice because a
     * second tap removes it.
     */
    private val destDays = mutableListOf<Int>()

    /**
     * Position of ACTION_DOWN, compared on ACTION_UP to tell a tap from a drag.
     */
    private var startX = 0f
    private var startY = 0f

    //Drawables
    private val copyIcon: Drawable
    private val selectedIcon: Drawable

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // Geometry is recomputed only when the bounds change.
        if (changed) {
            //Set RectF
            rectF.set(0f, 0f, (right - left).toFloat(), (bottom - top).toFloat())

            // The width is split into nine day widths. For example, width 900 gives dayWidth 100
            // and spaceWidth (900-800)/9 = 11.
            val dayWidth = (rectF.width().div(9)).toInt()
            val spaceWidth = ((rectF.width() - (dayWidth*8)).div(9)).toInt()

            // Column i starts at (space+day)*(i+1)+space, so the first slot stays free for hour
            // labels. With the numbers above, column 0 spans 122..222 and column 6 spans 788..888.
            rectsDays.forEachIndexed { index, rectDay ->
                val startX = ((spaceWidth+dayWidth)*(index+1))+spaceWidth
                val endX = startX + dayWidth

                // Buttons are squares of side dayWidth at the top edge.
                rectDay.set(startX.toFloat(), 0f, endX.toFloat(), dayWidth.toFloat())
            }

            // The chart starts 8dp below the buttons and leaves one hour-text height free at the
            // bottom. Its left edge is spaceWidth, where the hour labels are drawn.
            rectChartF.set(spaceWidth.toFloat(), rectsDays[0].bottom + 8.toDp(), rectF.width(), rectF.bottom - hoursPaint.textSize)

            // Pixels per minute of the day; a 1440 px tall chart gives exactly 1 px per minute.
            minutesInterval = rectChartF.height() / (24 * 60)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A disabled view returns false, so it consumes nothing and the gesture goes to the
        // parent.
        if (!isEnabled) return isEnabled

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                startX = event.x
                startY = event.y
            }
            MotionEvent.ACTION_UP -> {
                // Movement beyond the system touch slop on either axis counts as a drag. The event
                // is consumed but nothing is selected.
                val differenceX = Math.abs(startX - event.x) > ViewConfiguration.get(context).scaledTouchSlop
                val differenceY = Math.abs(startY - event.y) > ViewConfiguration.get(context).scaledTouchSlop
                if (differenceX || differenceY) return@onTouchEvent true

                // Only the x coordinate is tested, so a tap anywhere in a column's horizontal span
                // counts, buttons and chart alike.
                rectsDays.forEachIndexed { dayOfWeek, rectDay ->
                    if (event.x in rectDay.left..rectDay.right) {
                        //Manage scenario calendar copy
                        if (isInCopySession) {
                            // The first tap picks the source and clears destinations. Tapping the
                            // source again deselects it. Any other column toggles as a
                            // destination.
                            when {
                                sourceDay == UNSELECTED_DAY -> {
                                    sourceDay = dayOfWeek
                                    destDays.clear()
                                }
                                sourceDay == dayOfWeek -> {
                                    sourceDay = UNSELECTED_DAY
                                    destDays.clear()
                                }
                                destDays.contains(dayOfWeek) -> {
                                    destDays.remove(dayOfWeek)
                                }
                                else -> destDays.add(dayOfWeek)
                            }

                            invalidate()
                        }

                        //Manage scenario calendar edit event
                        val scheduleIndex: Int

                        //Get Scenario position in intervals calendar
                        val schedule = chrono[dayOfWeek.toString()]?.firstOrNull {
                            // Uses the same y formula as the drawn bars, so the hit area matches
                            // what is seen: chart top plus minutes times pixels-per-minute plus
                            // half the label height.
                            val scheduleStartY = rectChartF.top + (minutesInterval * it.startTime.toInt()) + (rectHour.height() / 2f)
                            val scheduleEndY = rectChartF.top + (minutesInterval * it.endTime.toInt()) + (rectHour.height() / 2f)

                            event.y in scheduleStartY..scheduleEndY
                        }

                        // indexOf returns the first equal element, so two equal intervals on a day
                        // both report the first index.
                        scheduleIndex = if (schedule != null) chrono[dayOfWeek.toString()]!!.indexOf(schedule) else -1

                        // This runs after a copy-session toggle as well, so listeners get schedule
                        // clicks during a copy session too.
                        onScheduleClick?.invoke(dayOfWeek, scheduleIndex)
                    }
                }
            }
            else -> {
            }
        }
        // Returning true while enabled consumes ACTION_DOWN, which is what makes ACTION_UP reach
        // this view.
        return isEnabled
    }

    /**
     * A disabled chart is dimmed to 30% opacity.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)

        //Set alpha
        alpha = if (enabled) 1f else 0.3f
    }

    init {
        // `!!` throws at construction if either drawable resource cannot be loaded.
        copyIcon = ContextCompat.getDrawable(context, R.drawable.ic_copy_session)!!
        selectedIcon = ContextCompat.getDrawable(context, R.drawable.day_selected)!!

        dayBarColor = ContextCompat.getColor(context, R.color.graph_bar_color)
        scenarioColors = mapOf(
                "off" to ContextCompat.getColor(context, R.color.scenario_off),
                "warm" to ContextCompat.getColor(context, R.color.scenario_warm),
                "comfort" to ContextCompat.getColor(context, R.color.scenario_comfort),
                "economy" to ContextCompat.getColor(context, R.color.scenario_economy)
        )

        //setup hours
        hoursPaint = Paint().apply {
            style = Paint.Style.FILL_AND_STROKE
            color = 0xff24232d.toInt()
            strokeWidth = 0.5f.toDp()
            isAntiAlias = true
            // onLayout also uses this text size as the chart's bottom margin.
            textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, context.resources.displayMetrics)
        }

        dayButtonPaint = Paint().apply {
            style = Paint.Style.FILL_AND_STROKE
            color = 0xfff7f4f0.toInt()
            isAntiAlias = true
        }

        dayTextButtonPaint = TextPaint().apply {
            style = Paint.Style.FILL_AND_STROKE
            color = 0xff292928.toInt()
            isAntiAlias = true
            textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, context.resources.displayMetrics)
        }

        dayTextDestinationButtonPaint = Paint().apply {
            style = Paint.Style.STROKE
            color = 0xffffffff.toInt()
            isAntiAlias = true
            textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, context.resources.displayMetrics)
        }

        intervalPaint = Paint().apply {
            style = Paint.Style.FILL_AND_STROKE
            isAntiAlias = true
        }

        // Font loading is skipped in the layout editor preview; the default typeface is used
        // there.
        if(!isInEditMode) {
            hoursPaint.typeface = ResourcesCompat.getFont(context, R.font.helveticaneue_light)
            dayTextButtonPaint.typeface = ResourcesCompat.getFont(context, R.font.helveticaneue_light)
            dayTextDestinationButtonPaint.typeface = ResourcesCompat.getFont(context, R.font.helveticaneue_light)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Intervals are drawn first so hour lines lie on top of them. drawHours also re-measures
        // rectHour, which the interval drawing and hit-testing read for their vertical offset.
        drawIntervalsAndDaysButtons(canvas)
        drawHours(canvas)
    }

    private fun drawHours(canvas: Canvas) {
        // The width and height of "00" size the label column and the half-height offset that
        // centres each grid line on its label.
        hoursPaint.getTextBounds("00", 0, "00".length, rectHour)

        hoursPaint.let {
            // The loop runs 25 times, 0..24, so both midnight edges get a line.
            val hourDistance = rectChartF.height() / 24f

            canvas.save()
            for (hour in 0..24) {
                if (hour % hourTextStep == 0) {
                    // The alpha change persists on the shared paint, so each branch sets its own
                    // alpha before drawing.
                    it.color = ColorUtils.setAlphaComponent(it.color, 0xff)
                    // The baseline sits one label height below each hour mark, so the top of the
                    // text aligns with the mark and the line passes through the text's middle.
                    canvas.drawText("%02d".format(hour), rectChartF.left, rectChartF.top + rectHour.height() + (hour * hourDistance), hoursPaint)

                    it.color = ColorUtils.setAlphaComponent(it.color, 0x4d)
                    canvas.drawLine(rectChartF.left + rectHour.width() + 8.toDp(),
                            rectChartF.top + (rectHour.height() / 2) + (hour * hourDistance),
                            rectChartF.width(),
                            rectChartF.top + (rectHour.height() / 2) + (hour * hourDistance),
                            hoursPaint)
                } else if (hour % hourLineStep == 0) {
                    // Hours without a label get the faintest line.
                    it.color = ColorUtils.setAlphaComponent(it.color, 0x1e)
                    canvas.drawLine(rectChartF.left + rectHour.width() + 8.toDp(),
                            rectChartF.top + (rectHour.height() / 2) + (hour * hourDistance),
                            rectChartF.width(),
                            rectChartF.top + (rectHour.height() / 2) + (hour * hourDistance),
                            hoursPaint)
                }
            }
            canvas.restore()
        }
    }

    private fun drawIntervalsAndDaysButtons(canvas: Canvas) {
        // Column of the current day, recomputed on every draw so the highlight follows the date.
        var todayColumn = 0
        Calendar.getInstance().apply {
            time = Date()
            // Maps Calendar's Sunday-first 1..7 to a Monday-first column, e.g. Monday (2) -> 0,
            // Tuesday (3) -> 1, Sunday (1) -> 6.
            todayColumn = if (get(Calendar.DAY_OF_WEEK) >= Calendar.MONDAY) get(Calendar.DAY_OF_WEEK) - 2 else get(Calendar.DAY_OF_WEEK) + 5
        }

        canvas.save()
        rectsDays.forEachIndexed { dayOfWeek, rectDay ->
            //draw Button
            val title = context.getStringByName("day_$dayOfWeek")
            dayTextButtonPaint.getTextBounds(title, 0, title.length, rectTextDay)

            // In a copy session the source shows a filled circle with the copy icon, destinations
            // show selectedIcon stretched over the whole square, and the other days show an
            // outlined circle with their name.
            if (isInCopySession) {
                if (dayOfWeek == sourceDay) {
                    //draw the source day cirlce and copy icon
                    canvas.drawCircle(rectDay.centerX(), rectDay.centerY(), rectDay.width() / 2, dayButtonPaint.apply {
                        style = Paint.Style.FILL_AND_STROKE
                        color = 0xfff7f4f0.toInt()
                    })

                    //center copy icon
                    val x: Int = (rectDay.left + (rectDay.width() - copyIcon.intrinsicWidth) / 2).toInt()
                    val y: Int = (rectDay.top + (rectDay.height() - copyIcon.intrinsicHeight) / 2).toInt()

                    copyIcon.setBounds(x, y, x + copyIcon.intrinsicWidth, y + copyIcon.intrinsicHeight)
                    copyIcon.draw(canvas)
                } else {
                    if (destDays.contains(dayOfWeek)) {
                        selectedIcon.setBounds(rectDay.left.toInt(), rectDay.top.toInt(), rectDay.right.toInt(), rectDay.bottom.toInt())
                        selectedIcon.draw(canvas)
                    } else {
                        canvas.drawCircle(rectDay.centerX(), rectDay.centerY(), rectDay.width() / 2, dayButtonPaint.apply {
                            style = if (destDays.contains(dayOfWeek)) Paint.Style.FILL_AND_STROKE else Paint.Style.STROKE
                            color = if (destDays.contains(dayOfWeek)) 0xffd82531.toInt() else 0x19292928
                        })

                        dayTextButtonPaint.color = if (destDays.contains(dayOfWeek)) 0xffffffff.toInt() else 0xff292928.toInt()
                        drawDayText(canvas, title, rectDay, dayTextButtonPaint)
                    }
                }
            } else {
                //draw standard Button
                canvas.drawCircle(rectDay.centerX(), rectDay.centerY(), rectDay.width() / 2, dayButtonPaint.apply {
                    style = Paint.Style.FILL_AND_STROKE
                    color = if (todayColumn == dayOfWeek) 0xfff7f4f0.toInt() else 0xffff
                })

                // Today's label, columns 5 and 6, and the remaining days each get their own text
                // colour.
                dayTextButtonPaint.color = if (dayOfWeek == todayColumn) 0xffd10b26.toInt() else if (dayOfWeek !in 5..6) 0xff292928.toInt() else 0xff949493.toInt()
                drawDayText(canvas, title, rectDay, dayTextButtonPaint)
            }

            //draw scenario priogram background
            intervalPaint.color = if (isInCopySession) {
                ColorUtils.setAlphaComponent(dayBarColor, if (dayOfWeek == sourceDay) 0xff else 0x4d)
            } else {
                dayBarColor
            }

            // The bar spans all 24*60 minutes from the chart's offset top.
            canvas.drawRect(rectsDays[dayOfWeek].left,
                    rectChartF.top + (rectHour.height() / 2f),
                    rectsDays[dayOfWeek].right,
                    rectChartF.top + (24 * 60 * minutesInterval) + (rectHour.height() / 2f),
                    intervalPaint)

            //draw scenario intervals
            chrono[dayOfWeek.toString()].forEach { interval ->
                canvas.drawRect(rectsDays[dayOfWeek].left,
                        rectChartF.top + (interval.startTime.toInt() * minutesInterval) + (rectHour.height() / 2f),
                        rectsDays[dayOfWeek].right,
                        rectChartF.top + (interval.endTime.toInt() * minutesInterval) + (rectHour.height() / 2f),
                        intervalPaint
                        .apply { color = if (isInCopySession) {
                            // During a copy session, intervals on the source and destination
                            // columns stay opaque and the rest are dimmed, so the user sees what
                            // will be overwritten.
                            ColorUtils.setAlphaComponent(scenarioColors[interval.scenario] ?: 0, if (dayOfWeek == sourceDay || dayOfWeek in destDays) 0xff else 0x4d)
                        } else {
                            scenarioColors[interval.scenario] ?: 0
                        } }
                )
            }
        }

        canvas.restore()
    }

    private fun drawDayText(canvas: Canvas, text: String, rectDay: RectF, textPaint: TextPaint) {
        // StaticLayout wraps the title to the button width and centres each line.
        val textLayout = StaticLayout(text, textPaint, rectDay.width().toInt(), Layout.Alignment.ALIGN_CENTER, 1f, 0f, false)

        canvas.save()
        // Shifts the canvas so the laid-out text block is centred on the circle; save/restore
        // keeps the shift from affecting later draws.
        canvas.translate(rectDay.centerX() - (textLayout.width / 2), rectDay.centerY() - (textLayout.height / 2))
        textLayout.draw(canvas)
        canvas.restore()
    }

    /**
     * Starts a session with no source and no destinations, redraws, then notifies the listener.
     */
    fun startCopySession() {
        isInCopySession = true
        sourceDay = UNSELECTED_DAY
        destDays.clear()

        invalidate()
        onCopySessionStarted?.invoke()
    }

    fun stopCopySession(commit: Boolean) {
        isInCopySession = false

        // Without a source day, or when commit is false, the session just ends and chrono is left
        // unchanged.
        if(sourceDay == UNSELECTED_DAY || !commit) {
            //no op
        } else {
            val sourceDaySchedules = chrono[sourceDay.toString()]
            destDays.forEach {
                // Each destination key is given the value read from the source key, replacing
                // whatever that day had.
                chrono[it.toString()] = sourceDaySchedules
            }
        }

        // Redraws in normal mode and notifies the listener whether or not anything was copied.
        invalidate()
        onCopySessionCompleted?.invoke()
    }
}
