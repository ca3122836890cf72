/*
 * Shows a full-screen, transparent, non-cancelable progress overlay only if the work outlasts a
 * short delay. show records the start time, sets the stop time to Long.MAX_VALUE and posts a check
 * that adds the fragment after DELAY_MILLISECOND unless cancel has already set an earlier stop
 * time. cancel stamps the stop time and only acts once the delayed add has run, dismissing at once
 * or after another delay depending on how long ago show was called. Both calls post to a Handler
 * made on the calling thread, so that thread needs a Looper.
 */
package it.valrebex.app.smartstoves.base

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager

import it.valrebex.app.smartstoves.R

class ProgressDialogFragment : DialogFragment() {

    companion object {
        private val DELAY_MILLISECOND = 100L
        private val SHOW_MIN_MILLISECOND = 450L
    }

    private var startedShowing: Boolean = false
    private var startMillisecond: Long = 0
    private var stopMillisecond: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        setCancelable(false)
        val dialog = Dialog(activity!!)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(activity!!.layoutInflater.inflate(R.layout.dialog_progress, null))
        val window = dialog.window
        if (window != null) {
            window.setBackgroundDrawable(
                ColorDrawable(
                    android.graphics.Color.TRANSPARENT
                )
            )
            window.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // Clearing the dim flag together with the transparent, full-screen window makes the
            // overlay cover the screen without darkening it.
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        return dialog
    }

    override fun onResume() {
        super.onResume()
        if (dialog != null) {
            // Returning true for the back key consumes it, so back does not close the dialog.
            dialog?.setOnKeyListener(DialogInterface.OnKeyListener { dialog, keyCode, event -> keyCode == KeyEvent.KEYCODE_BACK })
        }
    }

    override fun show(manager: FragmentManager, tag: String?) {
        startMillisecond = System.currentTimeMillis()
        startedShowing = false
        stopMillisecond = Long.MAX_VALUE

        Handler().postDelayed({
            // Example: show at 0 ms and cancel at 60 ms sets the stop time to 60, so this check
            // fails at 100 ms and the dialog is never added.
            if (stopMillisecond > System.currentTimeMillis()) {
                showDialogAfterDelay(manager, tag)
            }
        }, DELAY_MILLISECOND)
    }

    private fun showDialogAfterDelay(fragmentManager: FragmentManager, tag: String?) {
        startedShowing = true

        // If a fragment already holds the tag, nothing is added, but startedShowing stays true so
        // a later cancel still acts.
        if (fragmentManager.findFragmentByTag(tag) != null) {
            return
        }
        fragmentManager.beginTransaction().add(this, tag).commitNowAllowingStateLoss()
    }

    fun show(fragmentManager: FragmentManager) {
        show(fragmentManager, "PROGRESS_DIALOG")
    }

    fun cancel() {
        stopMillisecond = System.currentTimeMillis()
        // Before the delayed add has run, cancel only records the stop time, and that time is what
        // stops the pending add.
        if (startedShowing) {
            if (dialog != null) {
                cancelWhenShowing()
            } else {
                cancelWhenNotShowing()
            }
        }
    }

    private fun cancelWhenShowing() {
        // Example: show at 0 ms and cancel at 300 ms gives 300 < 0 + 100 + 450, so the dismiss is
        // posted 100 ms later; a cancel at 700 ms dismisses immediately.
        if (stopMillisecond < startMillisecond + DELAY_MILLISECOND + SHOW_MIN_MILLISECOND) {
            cancelWhenNotShowing()
        } else {
            dismissAllowingStateLoss()
        }
    }

    private fun cancelWhenNotShowing() {
        Handler().postDelayed({
            // The fragment may have been removed during the delay; dismissing only while it is
            // still attached to a manager avoids acting on a detached fragment.
            if (fragmentManager != null) {
                dismissAllowingStateLoss()
            }
        }, DELAY_MILLISECOND)
    }
}
