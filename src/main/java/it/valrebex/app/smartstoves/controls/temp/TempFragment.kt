/*
 * Shows one stove asset's temperatures, setpoint, ignition state and status text, and forwards the
 * user's control input to a presenter. The asset travels in the arguments bundle built by
 * newInstance, is read lazily and handed to the presenter in createPresenter. The presenter pushes
 * state into the view through the show and on methods. The listeners wired in onViewCreated call
 * back into it, then ask canIncrement and canDecrement to enable or disable the step buttons.
 */
package it.valrebex.app.smartstoves.controls.temp

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View
import com.belvadex.library.ext.getStringByName
import com.belvadex.library.ext.toastShort
import com.belvadex.library.ext.visible
import it.valrebex.app.smartstoves.R
import it.valrebex.app.smartstoves.base.BaseFragment
import it.valrebex.app.smartstoves.controls.temp.presenter.TempContract
import it.valrebex.app.smartstoves.sdk.Asset
import it.valrebex.app.smartstoves.sdk.SmartStovesApiException
import it.valrebex.app.smartstoves.utils.Defaults
import it.valrebex.app.smartstoves.utils.ToolbarBuilder
import it.valrebex.app.smartstoves.utils.formatDegrees
import kotlinx.android.synthetic.main.fragment_control_temp.*

class TempFragment : BaseFragment<TempContract.TempView, TempContract.TempPresenter>(), TempContract.TempView {

    // Read on first access: if the fragment was not built through newInstance, arguments is null
    // and casting null to the non-null Asset throws.
    private val asset: Asset by lazy {
        arguments?.getSerializable(ARG_ASSET) as Asset
    }

    companion object {
        private val ARG_ASSET = "ARG_ASSET"

        @JvmStatic
        fun newInstance(asset: Asset): TempFragment = TempFragment().apply {
            arguments = Bundle().apply {
                putSerializable(ARG_ASSET, asset)
            }
        }
    }

    // descId is a string resource name resolved at runtime; context!! means this must only be
    // called while the fragment is attached.
    override fun showTemp1(show: Boolean, value: String, descId: String) {
        assetTemp1Value.visible(show)
        assetTemp1Value.text = value.formatDegrees()
        assetTemp1Desc.visible(show)
        assetTemp1Desc.text = context!!.getStringByName(descId)
    }

    // Unlike rows 1 and 3, the second row takes no visibility flag, so it keeps whatever
    // visibility the layout gives it.
    override fun showTemp2(value: String, descId: String) {
        assetTemp2Value.text = value.formatDegrees()
        assetTemp2Desc.text = context!!.getStringByName(descId)
    }

    override fun showTemp3(show: Boolean, value: String, descId: String) {
        assetTemp3Value.visible(show)
        assetTemp3Value.text = value.formatDegrees()
        assetTemp3Desc.visible(show)
        assetTemp3Desc.text = context!!.getStringByName(descId)
    }

    // When the control is disabled both step buttons are forced off whatever the presenter says;
    // when enabled, the presenter's bounds decide each button separately.
    override fun showSetpoints(enabled: Boolean, min: Int, max: Int, value: Int, temp: Int) {
        assetTempControl.isEnabled = enabled
        assetTempControl.setPointMax = max
        assetTempControl.setPointMin = min
        assetTempControl.setPoint = value
        assetTempControl.temp = temp
        assetTempValueText.text = value.toString()
        if (enabled) {
            assetTempIncrementButton.isEnabled = mvpPresenter.canIncrement()
            assetTempDecrementButton.isEnabled = mvpPresenter.canDecrement()
        } else {
            assetTempIncrementButton.isEnabled = false
            assetTempDecrementButton.isEnabled = false
        }
    }

    override fun showIgnitionStatus(show: Boolean, on: Boolean) {
        assetStatusSwitch.visible(show)
        assetStatusSwitch.isChecked = on
    }

    override fun showStatus(descId: String, isError: Boolean) {
        assetStatusText.text = context!!.getStringByName(descId)
        // Non-error statuses use a fixed dark grey
        assetStatusText.setTextColor(if(isError) ContextCompat.getColor(context!!, R.color.colorAccent) else 0xFF292928.toInt())
    }

    // Only the text and step buttons are refreshed here; the dial's setPoint is not moved.
    override fun onTempChange(value: Int) {
        assetTempValueText.text = value.toString()
        assetTempIncrementButton.isEnabled = mvpPresenter.canIncrement()
        assetTempDecrementButton.isEnabled = mvpPresenter.canDecrement()
    }

    override fun showLoading(show: Boolean) {
        if(show) {
            progressDialog.show(childFragmentManager)
        } else {
            progressDialog.cancel()
        }
    }

    // A null exception means the command succeeded and only a short toast is shown; otherwise the
    // exception message goes into an error dialog.
    override fun onCommandSent(exception: SmartStovesApiException?) {
        if (exception != null) {
            showAlertDialog(getString(R.string.dialog_error_title), exception.message, getString(R.string.dialog_ok))
        } else {
            context!!.toastShort(R.string.command_sent)
        }
    }

    override fun getLayoutResId(): Int = R.layout.fragment_control_temp

    override fun createPresenter(): TempContract.TempPresenter = TempContract.TempPresenter(asset)

    override fun toolbarBuilder(): ToolbarBuilder = ToolbarBuilder.NO_TOOLBAR

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        assetStatusSwitch.setOnCheckedChangeListener { button, state ->
            // Only react to user interaction, not to programmatic changes
            if(button.isPressed) {
                if(state) {
                    mvpPresenter.setOn()
                } else {
                    mvpPresenter.setOff()
                }
            }
        }
        // The new setpoint is sent only when the user releases the dial, not on every step while
        // dragging.
        assetTempControl.onStopTrackingTouch = { temp -> mvpPresenter.setTemp(temp) }
        // Only the pressed button's enabled state is rechecked here, so after an increment the
        // decrement button keeps its previous state until another refresh.
        assetTempIncrementButton.setOnClickListener {
            mvpPresenter.incrementTemp()
            assetTempIncrementButton.isEnabled = mvpPresenter.canIncrement()
        }
        assetTempDecrementButton.setOnClickListener {
            mvpPresenter.decrementTemp()
            assetTempDecrementButton.isEnabled = mvpPresenter.canDecrement()
        }
        // The elvis fallback treats a null stored value as false, so the dial is shown and the
        // simple step controls are hidden.
        val simpleControls = Defaults.get("simple_controls", false) ?: false
        assetTempControl.visible(!simpleControls)
        assetTempSimpleControlsGroup.visible(simpleControls)
    }
}
