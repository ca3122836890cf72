/*
 * Edits one time slot of a single day in an asset's chrono: its start and end time on hour and
 * 15-minute wheels, an all-day switch and one of four scenario buttons. Arrows step between the
 * day's existing slots, and other buttons start a new slot or delete the shown one. showSchedule
 * loads the slot at currentIndex into the widgets, and saveSettings or deleteSchedule write the
 * change into asset.chrono and call the presenter's sendTimer. Every user edit sets isDirty, and
 * closing or stepping away while dirty raises a save prompt. The closeAfterSave, leftAfterSave and
 * rightAfterSave flags record what was asked for until the dialog callback or onChronoLoaded acts
 * on it.
 */
package it.valrebex.app.smartstoves.controls.chrono

import android.os.Bundle
import android.support.v7.widget.SwitchCompat
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.github.florent37.expansionpanel.ExpansionLayout
import com.belvadex.library.ext.getStringByName
import com.belvadex.library.ext.invisible
import com.belvadex.library.ext.visible

import it.valrebex.app.smartstoves.R
import it.valrebex.app.smartstoves.base.AlertDialogFragment
import it.valrebex.app.smartstoves.base.BaseFragment
import it.valrebex.app.smartstoves.controls.chrono.presenter.ChronoContract
import it.valrebex.app.smartstoves.sdk.Asset
import it.valrebex.app.smartstoves.sdk.Chrono
import it.valrebex.app.smartstoves.sdk.SmartStovesApiException
import it.valrebex.app.smartstoves.utils.ToolbarBuilder
import it.valrebex.app.smartstoves.utils.formatDegrees
import it.valrebex.app.smartstoves.widget.OnBackPressedListener
import it.valrebex.app.smartstoves.widget.whell.WheelView
import it.valrebex.app.smartstoves.widget.whell.adapters.ArrayWheelAdapter

import kotlin.math.roundToInt

/**
 * Serves as both the MVP view the presenter reports to and the back-press handler, so every way
 * out passes through closeSettings.
 */
class ScheduleSettingsFragment : BaseFragment<ChronoContract.ChronoView, ChronoContract.ChronoPresenter>(), ChronoContract.ChronoView, OnBackPressedListener {

    companion object {
        /**
         * Bundle keys written by newInstance and read back by the lazy asset, day and
         * scheduleIndex properties.
         */
        private const val ARG_ASSET = "ARG_ASSET"
        private const val ARG_DAY = "ARG_DAY"
        private const val ARG_SCHED = "ARG_SCHED"

        /**
         * The schedule argument is the index of the slot to open within the day's list; -1 opens
         * an empty new slot.
         */
        @JvmStatic
        fun newInstance(asset: Asset, day: String, schedule: Int): ScheduleSettingsFragment =
            ScheduleSettingsFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(ARG_ASSET, asset)
                    putString(ARG_DAY, day)
                    putInt(ARG_SCHED, schedule)
                }
            }
    }

    /**
     * These codes tell onAlertDialogButtonClick which prompt a button press came from.
     */
    private val REQUEST_CODE_DELETE = 1001
    private val REQUEST_CODE_CONFIRM_SAVE_TO_EXIT = 1002
    private val REQUEST_CODE_CONFIRM_SAVE = 1003

    /**
     * Each flag is set just before a save prompt and records the action to resume once it is
     * answered. showSchedule clears all three.
     */
    private var closeAfterSave = false
    private var leftAfterSave = false
    private var rightAfterSave = false
    /**
     * Read on first use, so it needs arguments from newInstance; a missing bundle makes the cast
     * fail.
     */
    private val asset: Asset by lazy { arguments?.getSerializable(ARG_ASSET) as Asset }
    private val day: String by lazy { arguments?.getString(ARG_DAY) as String }
    /**
     * Marks an unsaved new slot. Any index from 0 to size-1 points at an existing slot of the day.
     */
    private val MIN_SCHEDULE_INDEX = -1
    /**
     * Ranges from -1 to the day's slot count. Both -1 and the count itself are treated as a new
     * slot by isNewSchedule.
     */
    private var currentIndex = MIN_SCHEDULE_INDEX

    /**
     * Falls back to -1 (new slot) when the argument is absent.
     */
    private val scheduleIndex: Int by lazy { arguments?.getInt(ARG_SCHED, MIN_SCHEDULE_INDEX) as Int }
    /**
     * Minute wheels hold item indices, not minutes, so each index is multiplied by this step. For
     * example, item 2 gives 30.
     */
    private val MINUTES_STEP = 15
    /**
     * Holds 25 items, "00" to "24", so an end time of 24:00 (1440 minutes) can be chosen. Both the
     * start and end hour wheels share this one instance.
     */
    private val hoursAdapter: ArrayWheelAdapter<String> by lazy {
        ArrayWheelAdapter<String>(
            context!!,
            Array(25) {
                String.format(
                    "%02d",
                    it
                )
            }
        ).apply {
            setItemResource(R.layout.view_item_chrono_number_picker)
        }
    }
    /**
     * Holds 60 / 15 = 4 items, "00", "15", "30" and "45". Item i stands for i * 15 minutes.
     */
    private val minutesAdapter: ArrayWheelAdapter<String> by lazy {
        ArrayWheelAdapter<String>(
            context!!,
            Array(60 / MINUTES_STEP) {
                String.format(
                    "%02d",
                    it * MINUTES_STEP
                )
            }
        ).apply {
            setItemResource(R.layout.view_item_chrono_number_picker)
        }
    }
    /**
     * Swapped onto a minute wheel while its hour is 24, so nothing past 24:00 can be picked.
     */
    private val emptyMinutesAdapter: ArrayWheelAdapter<String> by lazy {
        ArrayWheelAdapter<String>(context!!, arrayOf("00")).apply {
            setItemResource(R.layout.view_item_chrono_number_picker)
        }
    }
    /**
     * False while showSchedule sets the wheels in code, so the wheel change listeners do not mark
     * those moves as edits.
     */
    private var init = false

    /**
     * Holds the slot being edited. Widget changes reach it only in saveSettings, so reloading via
     * showSchedule drops unsaved edits.
     */
    private var currentSchedule: Chrono.Schedule = Chrono.Schedule()

    /**
     * Set by any user edit and cleared after a successful send, a declined save or a move to a new
     * slot.
     */
    private var isDirty = false

    /**
     * Needs the fragment's view to exist, so it works only between onViewCreated and the view's
     * destruction.
     */
    private fun <T : View> findViewById(id: Int): T = requireView().findViewById(id)

    override fun showLoading(show: Boolean) {
        if (show) progressDialog.show(childFragmentManager) else progressDialog.cancel()
    }


    /**
     * On failure it only shows the error, and isDirty stays set so the edits are kept. On success
     * a pending close ends the chain; otherwise the day is shown again from its first slot.
     */
    override fun onChronoLoaded(exception: SmartStovesApiException?) {

        if (exception != null) {
            showAlertDialog(
                getString(R.string.dialog_error_title),
                exception.message,
                getString(R.string.dialog_ok)
            )
        } else {
            isDirty = false

            if (closeAfterSave) router.finishChain() else {

                // An empty day falls back to a new slot. A left or right move that led to the save
                // is not replayed here, and showSchedule clears its flag.
                currentIndex = if (asset.chrono[day].isEmpty()) MIN_SCHEDULE_INDEX else 0

                showSchedule()
            }
        }
    }

    /**
     * Covers both -1 and any index at or past the end of the day's list.
     */
    private fun isNewSchedule() =
        currentIndex <= MIN_SCHEDULE_INDEX || currentIndex >= asset.chrono[day].size

    /**
     * The positive button confirms the action each prompt asks about. The negative button's effect
     * depends on the prompt.
     */
    override fun onAlertDialogButtonClick(
        dialogFragment: AlertDialogFragment,
        requestCode: Int,
        button: Long
    ) {
        super.onAlertDialogButtonClick(dialogFragment, requestCode, button)
        if (requestCode == REQUEST_CODE_DELETE) {
            if (button == AlertDialogFragment.DIALOG_POSITIVE_BUTTON) deleteSchedule()
        } else if (requestCode == REQUEST_CODE_CONFIRM_SAVE_TO_EXIT) {
            // On Yes, closeAfterSave is still set from closeSettings, so a successful save ends
            // the chain in onChronoLoaded. On No, the chain ends without saving.
            if (button == AlertDialogFragment.DIALOG_POSITIVE_BUTTON) saveSettings() else router.finishChain()
        } else if (requestCode == REQUEST_CODE_CONFIRM_SAVE) {

            if (button == AlertDialogFragment.DIALOG_POSITIVE_BUTTON) saveSettings() else {

                // Must be cleared first. Otherwise the replayed arrow click below would see the
                // edit and prompt again instead of moving.
                isDirty = false

                if (leftAfterSave) {
                    leftAfterSave = false
                    // performClick runs the arrow's own listener, which moves currentIndex and
                    // redraws.
                    requireView().findViewById<ImageView>(R.id.chronoScheduleLeft)
                        .performClick()
                }

                if (rightAfterSave) {
                    rightAfterSave = false
                    requireView().findViewById<ImageView>(R.id.chronoScheduleRight)
                        .performClick()
                }

                // Reloads the slot from asset.chrono, which also resets the widgets when no move
                // was pending.
                showSchedule()
            }
        }
    }

    override fun onAlertDialogDismissed(dialogFragment: AlertDialogFragment, requestCode: Int) {
        // Back on a save prompt drops the close or move it was asked for.
        closeAfterSave = false
        leftAfterSave = false
        rightAfterSave = false
    }

    /**
     * closeSettings returns !isDirty, so this returns true when a save prompt was shown and false
     * after finishChain was called.
     */
    override fun onBackPressed() = !closeSettings()

    override fun getLayoutResId() = R.layout.fragment_chrono_schedule_settings

    override fun toolbarBuilder() = ToolbarBuilder.NO_TOOLBAR

    override fun createPresenter() = ChronoContract.ChronoPresenter(asset)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before onViewCreated, so the first showSchedule opens the requested slot.
        currentIndex = scheduleIndex
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        findViewById<ImageView>(R.id.chronoScheduleClose).setOnClickListener { closeSettings() }
        findViewById<TextView>(R.id.chronoScheduleSave).setOnClickListener { saveSettings() }
        // The start and end wheels share adapter instances, so an item index means the same value
        // on both.
        findViewById<WheelView>(R.id.chronoScheduleStartHour).viewAdapter = hoursAdapter
        findViewById<WheelView>(R.id.chronoScheduleStartMinutes).viewAdapter = minutesAdapter
        findViewById<WheelView>(R.id.chronoScheduleEndHour).viewAdapter = hoursAdapter
        findViewById<WheelView>(R.id.chronoScheduleEndMinutes).viewAdapter = minutesAdapter
        // isPressed tells a user toggle apart from the isChecked set in showSchedule. Only a user
        // turning the switch on resets the range to 00:00–24:00 and marks the slot dirty. Either
        // way, the time sections are then enabled only while the switch is off.
        findViewById<SwitchCompat>(R.id.chronoAllDaySwitch).setOnCheckedChangeListener { buttonView, isChecked ->
            if (buttonView.isPressed && isChecked) {
                findViewById<ExpansionLayout>(R.id.chronoScheduleStartContentSection).collapse(
                    true
                )
                findViewById<ExpansionLayout>(R.id.chronoScheduleEndContentSection).collapse(true)
                findViewById<WheelView>(R.id.chronoScheduleStartHour).setCurrentItem(0, true)
                findViewById<WheelView>(R.id.chronoScheduleStartMinutes).setCurrentItem(0, true)
                findViewById<WheelView>(R.id.chronoScheduleEndHour).setCurrentItem(24, true)
                findViewById<WheelView>(R.id.chronoScheduleEndMinutes).setCurrentItem(0, true)
                isDirty = true
            }
            findViewById<ExpansionLayout>(R.id.chronoScheduleStartContentSection).isEnabled =
                !isChecked
            findViewById<ExpansionLayout>(R.id.chronoScheduleEndContentSection).isEnabled =
                !isChecked
            findViewById<TextView>(R.id.chronoScheduleStartHeaderSectionTitle).isEnabled = !isChecked
            findViewById<TextView>(R.id.chronoScheduleEndHeaderSectionTitle).isEnabled = !isChecked
        }

        // Moving to hour 24 resets the minutes to item 0 before swapping in the single "00"
        // adapter, so the index stays valid. Leaving 24 restores the four quarter-hour items.
        findViewById<WheelView>(R.id.chronoScheduleStartHour).addChangingListener { _, oldValue, newValue ->
            if (newValue == 24) {
                findViewById<WheelView>(R.id.chronoScheduleStartMinutes).setCurrentItem(0, true)
                findViewById<WheelView>(R.id.chronoScheduleStartMinutes).viewAdapter =
                    emptyMinutesAdapter
            } else if (oldValue == 24) {
                findViewById<WheelView>(R.id.chronoScheduleStartMinutes).viewAdapter =
                    minutesAdapter
            }
            // Skipped while showSchedule is loading values.
            if (init) isDirty = true
        }
        findViewById<WheelView>(R.id.chronoScheduleEndHour).addChangingListener { _, oldValue, newValue ->
            if (newValue == 24) {
                findViewById<WheelView>(R.id.chronoScheduleEndMinutes).setCurrentItem(0, true)
                findViewById<WheelView>(R.id.chronoScheduleEndMinutes).viewAdapter =
                    emptyMinutesAdapter
            } else if (oldValue == 24) {
                findViewById<WheelView>(R.id.chronoScheduleEndMinutes).viewAdapter =
                    minutesAdapter
            }
            if (init) isDirty = true
        }
        // Rewrites the header from the wheels on every expand or collapse. For example, hour 9
        // with minute item 2 gives "09:30".
        findViewById<ExpansionLayout>(R.id.chronoScheduleStartContentSection).addListener { expansionLayout: ExpansionLayout, expanded: Boolean ->
            val time = String.format(
                "%02d:%02d",
                findViewById<WheelView>(R.id.chronoScheduleStartHour).currentItem,
                findViewById<WheelView>(R.id.chronoScheduleStartMinutes).currentItem * MINUTES_STEP
            )
            findViewById<TextView>(R.id.chronoScheduleStartHeaderSectionTitle).text = String.format(
                "%s - %s",
                getString(R.string.chrono_schedule_start_header),
                time
            )
        }
        findViewById<ExpansionLayout>(R.id.chronoScheduleEndContentSection).addListener { expansionLayout: ExpansionLayout, expanded: Boolean ->
            val time = String.format(
                "%02d:%02d",
                findViewById<WheelView>(R.id.chronoScheduleEndHour).currentItem,
                findViewById<WheelView>(R.id.chronoScheduleEndMinutes).currentItem * MINUTES_STEP
            )
            findViewById<TextView>(R.id.chronoScheduleEndHeaderSectionTitle).text = String.format(
                "%s - %s",
                getString(R.string.chrono_schedule_end_header),
                time
            )
        }
        // Picking any scenario counts as an edit. selectScenario keeps exactly one of the four
        // selected.
        findViewById<TextView>(R.id.chronoScheduleOff).setOnClickListener {
            isDirty = true
            selectScenario(it)
        }
        findViewById<TextView>(R.id.chronoScheduleComfort).setOnClickListener {
            isDirty = true
            selectScenario(it)
        }
        findViewById<TextView>(R.id.chronoScheduleEconomy).setOnClickListener {
            isDirty = true
            selectScenario(it)
        }
        findViewById<TextView>(R.id.chronoScheduleWarm).setOnClickListener {
            isDirty = true
            selectScenario(it)
        }
        findViewById<ImageView>(R.id.chronoScheduleDelete).setOnClickListener {
            promptDeleteSchedule()
        }

        // Title
        findViewById<TextView>(R.id.chronoScheduleTitle).text =
            context!!.getStringByName("day_${day}_long")

        // OFF
        findViewById<TextView>(R.id.chronoScheduleOff).text = "OFF"

        // COMFORT
        val comfort = asset.chrono.getScenario("comfort")
        // Without that scenario in the chrono, the button keeps its layout text.
        if (comfort != null)
            findViewById<TextView>(R.id.chronoScheduleComfort).text =
                comfort.setpoint.formatDegrees()

        // ECONOMY
        val economy = asset.chrono.getScenario("economy")
        if (economy != null)
            findViewById<TextView>(R.id.chronoScheduleEconomy).text =
                economy.setpoint.formatDegrees()

        // WARM
        val warm = asset.chrono.getScenario("warm")
        if (warm != null)
            findViewById<TextView>(R.id.chronoScheduleWarm).text = warm.setpoint.formatDegrees()


        // New
        findViewById<ImageView>(R.id.chronoScheduleNew).setOnClickListener {
            // Moves to a blank slot without a prompt, dropping any unsaved edits.
            currentIndex = MIN_SCHEDULE_INDEX

            isDirty = false

            showSchedule()
        }

        // When dirty, the move is deferred: the flag is set and the save prompt opens instead.
        findViewById<ImageView>(R.id.chronoScheduleLeft).setOnClickListener {
            if (isDirty) {
                leftAfterSave = true
                promptSaveSchedule(REQUEST_CODE_CONFIRM_SAVE)
            } else {
                // From a new slot (-1) this goes to slot 0; otherwise it steps back one within
                // -1..size. With 3 slots, index 1 becomes 0, and index 0 becomes -1 (new).
                currentIndex =
                    if (currentIndex == MIN_SCHEDULE_INDEX) 0 else (currentIndex - 1).coerceIn(
                        MIN_SCHEDULE_INDEX,
                        asset.chrono[day].size
                    )

                showSchedule()
            }
        }


        // Defers the move behind a save prompt when dirty, like the left arrow.
        findViewById<ImageView>(R.id.chronoScheduleRight).setOnClickListener {
            if (isDirty) {
                rightAfterSave = true
                promptSaveSchedule(REQUEST_CODE_CONFIRM_SAVE)
            } else {
                // With 3 slots, index 1 becomes 2, index 2 becomes 3, which counts as new, and -1
                // becomes 0.
                currentIndex =
                    (currentIndex + 1).coerceIn(MIN_SCHEDULE_INDEX, asset.chrono[day].size)

                showSchedule()
            }
        }

        showSchedule()
    }


    /**
     * Returns true only when nothing was pending and the chain was finished. When dirty, the close
     * waits on the save prompt.
     */
    private fun closeSettings(): Boolean {
        if (isDirty) {
            closeAfterSave = true
            promptSaveSchedule(REQUEST_CODE_CONFIRM_SAVE_TO_EXIT)
        } else router.finishChain()

        return !isDirty
    }

    /**
     * Loads currentSchedule and pushes it into every widget: headers, wheels, scenario, all-day
     * switch, counter and arrows. init brackets the whole load.
     */
    private fun showSchedule() {

        // Blocks the wheel listeners from setting isDirty while the wheels are set below.
        init = false

        leftAfterSave = false
        rightAfterSave = false
        closeAfterSave = false

        // Both sections start collapsed and unanimated on every load.
        findViewById<ExpansionLayout>(R.id.chronoScheduleStartContentSection).collapse(false)
        findViewById<ExpansionLayout>(R.id.chronoScheduleEndContentSection).collapse(false)

        // A new slot gets a fresh Chrono.Schedule, and the save button's label switches between
        // new and modify.
        if (isNewSchedule()) {
            currentSchedule = Chrono.Schedule()
            findViewById<TextView>(R.id.chronoScheduleSave).setText(R.string.chrono_schedule_settings_new_title)
        } else {
            currentSchedule = asset.chrono[day][currentIndex]
            findViewById<TextView>(R.id.chronoScheduleSave).setText(R.string.chrono_schedule_settings_modify_title)
        }

        findViewById<TextView>(R.id.chronoScheduleStartHeaderSectionTitle).text = String.format(
            "%s - %s",
            getString(R.string.chrono_schedule_start_header),
            String.format(
                "%02d:%02d",
                hoursIndex(currentSchedule.startTime),
                minutesIndex(currentSchedule.startTime) * MINUTES_STEP
            )
        )
        findViewById<TextView>(R.id.chronoScheduleEndHeaderSectionTitle).text = String.format(
            "%s - %s",
            getString(R.string.chrono_schedule_end_header),
            String.format(
                "%02d:%02d",
                hoursIndex(currentSchedule.endTime),
                minutesIndex(currentSchedule.endTime) * MINUTES_STEP
            )
        )

        findViewById<ImageView>(R.id.chronoScheduleNew).visible(!isNewSchedule())
        findViewById<ImageView>(R.id.chronoScheduleDelete).visible(!isNewSchedule())

        // A scenario other than these four leaves the previous selection as it was.
        when (currentSchedule.scenario) {
            "off" -> selectScenario(findViewById<TextView>(R.id.chronoScheduleOff))
            "comfort" -> selectScenario(findViewById<TextView>(R.id.chronoScheduleComfort))
            "economy" -> selectScenario(findViewById<TextView>(R.id.chronoScheduleEconomy))
            "warm" -> selectScenario(findViewById<TextView>(R.id.chronoScheduleWarm))
        }

        // Uses unanimated moves. The hour moves still trigger the change listeners, which swap in
        // the "00" minute adapter for hour 24.
        findViewById<WheelView>(R.id.chronoScheduleStartHour).setCurrentItem(
            hoursIndex(currentSchedule.startTime),
            false
        )
        findViewById<WheelView>(R.id.chronoScheduleStartMinutes).setCurrentItem(
            minutesIndex(currentSchedule.startTime),
            false
        )
        findViewById<WheelView>(R.id.chronoScheduleEndHour).setCurrentItem(
            hoursIndex(currentSchedule.endTime),
            false
        )
        findViewById<WheelView>(R.id.chronoScheduleEndMinutes).setCurrentItem(
            minutesIndex(currentSchedule.endTime),
            false
        )
        // Only the hours are compared: start hour 0 with end hour 24 checks the switch, and this
        // programmatic change only toggles the sections' enabled state.
        if (hoursIndex(currentSchedule.startTime) == 0) {
            if (hoursIndex(currentSchedule.endTime) == 24) {
                findViewById<SwitchCompat>(R.id.chronoAllDaySwitch).isChecked = true
                findViewById<ExpansionLayout>(R.id.chronoScheduleStartContentSection).collapse(false)
                findViewById<ExpansionLayout>(R.id.chronoScheduleEndContentSection).collapse(false)
            } else findViewById<SwitchCompat>(R.id.chronoAllDaySwitch).isChecked = false
        } else findViewById<SwitchCompat>(R.id.chronoAllDaySwitch).isChecked = false

        // A new slot shows the "new" counter and hides both arrows.
        if (currentIndex == MIN_SCHEDULE_INDEX || currentIndex == asset.chrono[day].size) {
            findViewById<TextView>(R.id.chronoScheduleCounter).text =
                getString(R.string.chrono_schedule_counter_new)
            findViewById<ImageView>(R.id.chronoScheduleRight).invisible()
            findViewById<ImageView>(R.id.chronoScheduleLeft).invisible()
        } else {
            findViewById<ImageView>(R.id.chronoScheduleLeft).visible()
            findViewById<ImageView>(R.id.chronoScheduleRight).visible()

            // The counter is 1-based. Index 1 of 3 slots passes 2 and 3 to the format.
            findViewById<TextView>(R.id.chronoScheduleCounter).text =
                getString(
                    R.string.chrono_schedule_counter,
                    currentIndex + 1,
                    asset.chrono[day].size
                )

            // Slot 0 hides the left arrow and shows the right one only if more slots follow. The
            // last slot hides the right arrow. Middle slots show both.
            when {
                currentIndex == 0 -> {
                    findViewById<ImageView>(R.id.chronoScheduleLeft).invisible()

                    if (asset.chrono[day].size > 1)
                        findViewById<ImageView>(R.id.chronoScheduleRight)
                            .setImageResource(R.drawable.timeslotarrow_right)
                    else
                        findViewById<ImageView>(R.id.chronoScheduleRight).invisible()
                }
                currentIndex == asset.chrono[day].size - 1 -> {
                    findViewById<ImageView>(R.id.chronoScheduleLeft)
                        .setImageResource(R.drawable.timeslotarrow_left)
                    findViewById<ImageView>(R.id.chronoScheduleRight).invisible()
                }
                else -> {
                    findViewById<ImageView>(R.id.chronoScheduleLeft)
                        .setImageResource(R.drawable.timeslotarrow_left)
                    findViewById<ImageView>(R.id.chronoScheduleRight)
                        .setImageResource(R.drawable.timeslotarrow_right)
                }
            }
        }

        init = true
    }

    /**
     * Times are minutes since midnight as strings. For example, "570" gives hour 9 and "1440"
     * gives 24.
     */
    private fun hoursIndex(time: String) = time.toInt() / 60

    /**
     * Takes the fraction of an hour, turns it into whole minutes, then into a wheel index. For
     * example, "570" gives 9.5, then 0.5, then 30 minutes, then 30 / 15 = 2.
     */
    private fun minutesIndex(time: String) =
        (time.toInt() / 60f % 1 * 60).roundToInt() / MINUTES_STEP


    /**
     * Marks the chosen view selected and fully opaque and dims the other three to 0.3.
     * saveSettings later reads isSelected to pick the scenario.
     */
    private fun selectScenario(view: View) {
        findViewById<TextView>(R.id.chronoScheduleOff).isSelected = false
        findViewById<TextView>(R.id.chronoScheduleComfort).isSelected = false
        findViewById<TextView>(R.id.chronoScheduleEconomy).isSelected = false
        findViewById<TextView>(R.id.chronoScheduleWarm).isSelected = false

        view.isSelected = true

        findViewById<TextView>(R.id.chronoScheduleOff).alpha = 0.3f
        findViewById<TextView>(R.id.chronoScheduleComfort).alpha = 0.3f
        findViewById<TextView>(R.id.chronoScheduleEconomy).alpha = 0.3f
        findViewById<TextView>(R.id.chronoScheduleWarm).alpha = 0.3f

        view.alpha = 1f
    }

    /**
     * Rebuilds minutes from the wheels, rejects empty or reversed ranges, writes the values into
     * currentSchedule, stores it in the chrono and sends it.
     */
    private fun saveSettings() {
        // Hour item 9 with minute item 2 gives 9 * 60 + 2 * 15 = 570.
        val startTime =
            findViewById<WheelView>(R.id.chronoScheduleStartHour).currentItem * 60 + findViewById<WheelView>(
                R.id.chronoScheduleStartMinutes
            ).currentItem * MINUTES_STEP
        val endTime =
            findViewById<WheelView>(R.id.chronoScheduleEndHour).currentItem * 60 + findViewById<WheelView>(
                R.id.chronoScheduleEndMinutes
            ).currentItem * MINUTES_STEP

        // An end equal to or before the start is refused with an error before anything is stored
        // or sent. The pending flags stay as they were.
        if (startTime >= endTime) {
            showAlertDialog(
                getString(R.string.dialog_error_title),
                getString(R.string.chrono_schedule_invalid_timing_message),
                getString(R.string.chrono_schedule_invalid_timing_ok)
            )
            return
        }

        val off = findViewById<TextView>(R.id.chronoScheduleOff)
        val comfort = findViewById<TextView>(R.id.chronoScheduleComfort)
        val economy = findViewById<TextView>(R.id.chronoScheduleEconomy)
        val warm = findViewById<TextView>(R.id.chronoScheduleWarm)

        // Falls back to "off" if no button is selected.
        val scenario = when {
            off.isSelected -> "off"
            comfort.isSelected -> "comfort"
            economy.isSelected -> "economy"
            warm.isSelected -> "warm"
            else -> "off"
        }

        currentSchedule.scenario = scenario
        currentSchedule.startTime = startTime.toString()
        currentSchedule.endTime = endTime.toString()

        // Stores the slot under this day in the asset's chrono before sendTimer runs.
        asset.chrono.setScheduleAtDay(day, currentSchedule)

        // When the result arrives in onChronoLoaded, a successful send clears isDirty and then
        // acts on closeAfterSave.
        mvpPresenter.sendTimer()
    }

    /**
     * The requestCode decides whether declining ends the chain or discards the edits and replays a
     * pending arrow move.
     */
    private fun promptSaveSchedule(requestCode: Int) {
        showAlertDialog(
            title = getString(R.string.chrono_schedule_save_title),
            positiveButton = getString(R.string.chrono_schedule_save_ok),
            negativeButton = getString(R.string.chrono_schedule_save_no),
            message = getString(R.string.chrono_schedule_save_message),
            requestCode = requestCode
        )
    }

    /**
     * Shown only from the delete button, which showSchedule hides for new slots.
     */
    private fun promptDeleteSchedule() {
        showAlertDialog(
            title = getString(R.string.chrono_schedule_remove_title),
            positiveButton = getString(R.string.chrono_schedule_remove_ok),
            negativeButton = getString(R.string.chrono_schedule_remove_no),
            message = getString(R.string.chrono_schedule_remove_message),
            requestCode = REQUEST_CODE_DELETE
        )
    }

    /**
     * Removes the shown slot from the day and sends the timer. On success, onChronoLoaded returns
     * to the first remaining slot.
     */
    private fun deleteSchedule() {
        asset.chrono.removeScheduleAtDay(day, currentSchedule)

        mvpPresenter.sendTimer()
    }
}
