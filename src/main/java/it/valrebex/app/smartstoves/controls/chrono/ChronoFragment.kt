/*
 * Shows and toggles the chrono timer of one Asset through a switch, its on/off label and a
 * ChronoView. The Asset from the arguments is also handed to the presenter. onResume calls
 * readTimer, and the result comes back through onChronoLoaded, which refreshes the switch and the
 * view. Turning the switch on waits for the positive button of a confirm dialog before it sets
 * isEnabled and calls sendTimer, while turning it off does both at once.
 */
package it.valrebex.app.smartstoves.controls.chrono

import android.os.Bundle
import android.support.v7.widget.SwitchCompat
import android.view.View
import android.widget.TextView
import it.valrebex.app.smartstoves.R
import it.valrebex.app.smartstoves.base.AlertDialogFragment
import it.valrebex.app.smartstoves.base.BaseFragment
import it.valrebex.app.smartstoves.controls.chrono.presenter.ChronoContract
import it.valrebex.app.smartstoves.sdk.Asset
import it.valrebex.app.smartstoves.sdk.SmartStovesApiException
import it.valrebex.app.smartstoves.utils.Screens
import it.valrebex.app.smartstoves.utils.ToolbarBuilder
import it.valrebex.app.smartstoves.widget.ChronoView

class ChronoFragment : BaseFragment<ChronoContract.ChronoView, ChronoContract.ChronoPresenter>(), ChronoContract.ChronoView {

    /**
     * Request code that tells the timer confirm dialog's callbacks apart from those of other
     * dialogs.
     */
    private val RC_TIMER_CONFIRM = 1000

    /**
     * Read from the arguments on first use; a fragment not built through newInstance has no
     * arguments, so the cast of null to Asset throws.
     */
    private val asset: Asset by lazy {
        arguments?.getSerializable(ARG_ASSET) as Asset
    }

    override fun onAlertDialogButtonClick(dialogFragment: AlertDialogFragment, requestCode: Int, button: Long) {
        super.onAlertDialogButtonClick(dialogFragment, requestCode, button)

        if (requestCode == RC_TIMER_CONFIRM) {
            if (button == AlertDialogFragment.DIALOG_POSITIVE_BUTTON) {
                updateSwitch(true)
                asset.chrono.isEnabled = true
                mvpPresenter.sendTimer()
            } else if (button == AlertDialogFragment.DIALOG_NEGATIVE_BUTTON) {
                // Cancel leaves the chrono untouched and only turns back off the switch that the
                // user had already turned on.
                updateSwitch(false)
            }

        }
    }

    override fun onAlertDialogDismissed(dialogFragment: AlertDialogFragment, requestCode: Int) {
        // Back on the confirm dialog sends nothing, so the switch goes back off.
        if (requestCode == RC_TIMER_CONFIRM) updateSwitch(false)
    }

    override fun onChronoLoaded(exception: SmartStovesApiException?) {

        if(exception != null)
            showAlertDialog(getString(R.string.dialog_error_title), exception.message, getString(R.string.dialog_ok))

        updateSwitch(asset.chrono.isEnabled)
        // A failed load disables the switch, so it cannot be toggled against a state that was
        // never read.
        view!!.findViewById<SwitchCompat>(R.id.chronoStatusSwitch).isEnabled = exception == null
        view!!.findViewById<ChronoView>(R.id.chronoChronoView).chrono = asset.chrono


    }

    override fun showLoading(show: Boolean) {
        if (show)
            progressDialog.show(childFragmentManager)
        else
            progressDialog.cancel()
    }

    override fun createPresenter(): ChronoContract.ChronoPresenter {
        return ChronoContract.ChronoPresenter(asset)
    }

    override fun toolbarBuilder(): ToolbarBuilder {
        return ToolbarBuilder.NO_TOOLBAR
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // isPressed is true only for a user touch, so the checked changes that updateSwitch makes
        // in code also fire this listener but send nothing.
        view.findViewById<SwitchCompat>(R.id.chronoStatusSwitch).setOnCheckedChangeListener { buttonView, isChecked ->
            if (buttonView.isPressed) {

                // Keeps the label in step with the switch; while the confirm dialog is open the
                // switch stays on until a button or a dismissal settles it.
                updateSwitch(isChecked)

                if (isChecked)
                    showAlertDialog(getString(R.string.dialog_timer_confirm_title), getString(R.string.dialog_timer_confirm_message),
                            getString(R.string.dialog_ok), getString(R.string.dialog_cancel), RC_TIMER_CONFIRM)
                else {
                    asset.chrono.isEnabled = isChecked
                    mvpPresenter.sendTimer()
                }

            }
        }

        view.findViewById<ChronoView>(R.id.chronoChronoView).onScheduleClick = {
            day, schedule -> router.navigateTo(Screens.PRESENT_CHRONO_DAY, Bundle().apply {
                // The day goes as its toString form and the schedule as its index, under the keys
                // ASSET, DAY and SCHED.
                putSerializable("ASSET", asset);putString("DAY", day.toString());putInt("SCHED", schedule);
            })
        }
    }

    override fun onResume() {
        super.onResume()
        mvpPresenter.readTimer()
    }

    private fun updateSwitch(checked: Boolean) {
        view!!.findViewById<SwitchCompat>(R.id.chronoStatusSwitch).isChecked = checked
        if (view!!.findViewById<SwitchCompat>(R.id.chronoStatusSwitch).isChecked)
            view!!.findViewById<TextView>(R.id.chronoStatusText).setText(R.string.chrono_status_on)
        else
            view!!.findViewById<TextView>(R.id.chronoStatusText).setText(R.string.chrono_status_off)
    }

    override fun getLayoutResId() = R.layout.fragment_control_chrono

    companion object {

        private var ARG_ASSET = "ARG_ASSET"

        @JvmStatic
        fun newInstance(asset: Asset): ChronoFragment {
            return ChronoFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(ARG_ASSET, asset)
                }
            }
        }
    }
}
