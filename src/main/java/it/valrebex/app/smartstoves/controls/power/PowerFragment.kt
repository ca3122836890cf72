/*
 * Shows and adjusts a heating power level for an Asset passed in through the fragment arguments,
 * as the view half of a presenter pair. The presenter is built from that asset, receives the
 * increment and decrement clicks, and calls back into showLoading, onPowerChange, showTemp1/2/3
 * and onCommandSent to update the screen. After every change, each button's enabled state is
 * recomputed from canIncrement and canDecrement. While loading is shown, both buttons are also
 * forced off. Create instances with newInstance so the asset argument exists before the presenter
 * is created.
 */
package it.valrebex.app.smartstoves.controls.power

import android.os.Bundle
import android.view.View

import com.belvadex.library.ext.getStringByName
import com.belvadex.library.ext.toastShort
import com.belvadex.library.ext.visible

import it.valrebex.app.smartstoves.R
import it.valrebex.app.smartstoves.base.BaseFragment
import it.valrebex.app.smartstoves.controls.power.presenter.PowerContract
import it.valrebex.app.smartstoves.sdk.Asset
import it.valrebex.app.smartstoves.sdk.SmartStovesApiException
import it.valrebex.app.smartstoves.sdk.SmartStovesIOException
import it.valrebex.app.smartstoves.utils.ToolbarBuilder
import it.valrebex.app.smartstoves.utils.formatDegrees

import kotlinx.android.synthetic.main.fragment_control_power.*

class PowerFragment: BaseFragment<PowerContract.PowerView, PowerContract.PowerPresenter>(), PowerContract.PowerView {

    // Read on first access; throws if the arguments or the asset entry are missing.
    private val asset by lazy {
        arguments?.getSerializable(ARG_ASSET) as Asset
    }

    companion object {
        /**
         * Key shared by newInstance and the lazy asset read.
         */
        private var ARG_ASSET = "ARG_ASSET"

        @JvmStatic
        fun newInstance(asset: Asset): PowerFragment {
            val fragment = PowerFragment()
            val bundle = Bundle()
            bundle.putSerializable(ARG_ASSET, asset)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun showLoading(show: Boolean) {
        if (show) {
            progressDialog.show(childFragmentManager)
        } else {
            progressDialog.cancel()
        }

        // During loading, both buttons are off regardless of limits; afterwards, each follows the
        // presenter. For example, if canIncrement is false, only decrement comes back on.
        assetPowerIncrementButton.isEnabled = !show && mvpPresenter.canIncrement()
        assetPowerDecrementButton.isEnabled = !show && mvpPresenter.canDecrement()
    }

    override fun showTemp1(show: Boolean, value: String, descId: String) {
        // Value and description share one visibility flag; their text is set even when hidden.
        assetTemp1Value.visible(show)
        assetTemp1Value.text = value.formatDegrees()

        assetTemp1Desc.visible(show)
        assetTemp1Desc.text = context!!.getStringByName(descId)
    }

    // No visibility flag here, so this row keeps whatever visibility the layout gives it.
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

    override fun onPowerChange(value: Int) {
        assetPowerValueText.text = value.toString()

        assetPowerIncrementButton.isEnabled = mvpPresenter.canIncrement()
        assetPowerDecrementButton.isEnabled = mvpPresenter.canDecrement()
    }

    // A null exception means the command succeeded, which shows a short toast.
    override fun onCommandSent(exception: SmartStovesApiException?) {
        if (exception != null) {
            // I/O failures show no dialog here: ControlsFragment already alerts for them.
            if (exception !is SmartStovesIOException) {
                showAlertDialog(
                    title = getString(R.string.dialog_error_title),
                    message = exception.message,
                    positiveButton = getString(R.string.dialog_ok)
                )
            }
        } else {
            context!!.toastShort(R.string.command_sent)
        }
    }

    override fun createPresenter(): PowerContract.PowerPresenter {
        // First read of asset, so the arguments must already be in place.
        return PowerContract.PowerPresenter(asset)
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_control_power
    }

    override fun toolbarBuilder(): ToolbarBuilder {
        return ToolbarBuilder.NO_TOOLBAR
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        assetPowerIncrementButton.setOnClickListener {
            mvpPresenter.incrementPower()
            // Only the clicked button is re-evaluated here.
            assetPowerIncrementButton.isEnabled = mvpPresenter.canIncrement()
        }
        assetPowerDecrementButton.setOnClickListener {
            mvpPresenter.decrementPower()
            assetPowerDecrementButton.isEnabled = mvpPresenter.canDecrement()
        }
    }

}
