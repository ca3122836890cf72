/*
 * Shows one stove asset's light state and two temperature readings, and lets the user switch the
 * light. The asset arrives in the fragment arguments and is handed to the presenter, which pushes
 * values back through the show callbacks. Taps on the light view ask the presenter to turn the
 * light on or off. The presenter then drives showLoading and onCommandSent, which shows a toast on
 * success and an error dialog on failure.
 */
package it.valrebex.app.smartstoves.controls.light

import android.os.Bundle
import android.view.View
import com.belvadex.library.ext.getStringByName
import com.belvadex.library.ext.invisible
import com.belvadex.library.ext.toastShort
import it.valrebex.app.smartstoves.R
import it.valrebex.app.smartstoves.base.BaseFragment
import it.valrebex.app.smartstoves.controls.light.presenter.LightContract
import it.valrebex.app.smartstoves.sdk.Asset
import it.valrebex.app.smartstoves.sdk.SmartStovesApiException
import it.valrebex.app.smartstoves.utils.formatDegrees
import it.valrebex.app.smartstoves.utils.ToolbarBuilder
import kotlinx.android.synthetic.main.fragment_control_light.*

class LightFragment : BaseFragment<LightContract.LightView, LightContract.LightPresenter>(), LightContract.LightView {


    companion object {
        private var ARG_ASSET = "ARG_ASSET"


        @JvmStatic
        fun newInstance(asset: Asset): LightFragment {
            val fragmentlight = LightFragment()
            val args = Bundle()
            args.putSerializable(ARG_ASSET, asset)
            fragmentlight.arguments = args

            return fragmentlight
        }
    }

    // Needs the fragment to be built through newInstance: with no arguments the null result is
    // cast to non-null Asset and throws on first access.
    private val asset by lazy {
        arguments?.getSerializable(ARG_ASSET) as Asset
    }

    override fun createPresenter(): LightContract.LightPresenter {
        return LightContract.LightPresenter(
            (asset)
        )
    }

    override fun getLayoutResId(): Int = R.layout.fragment_control_light

    // The value is formatted with formatDegrees, and descId is resolved as a string resource name
    // through getStringByName.
    override fun showTemp3(value: String, descId: String) {
        this.assetTemp3Value.text = value.formatDegrees()
        this.assetTemp3Desc.text = context!!.getStringByName(descId)
    }

    override fun showTemp2(value: String, descId: String) {
        this.assetTemp2Value.text = value.formatDegrees()
        this.assetTemp2Desc.text = context!!.getStringByName(descId)
    }

    // lightView's selected state is what the click listener checks to choose between turning the
    // light off and on, so it must mirror the asset.
    override fun showLighStatus(on: Boolean) {
        this.lightView.isSelected = on
        this.lightOnOffSwitch.isChecked = on
    }

    override fun showLoading(show: Boolean) {
        if (show) {
            progressDialog.show(childFragmentManager)
        } else {
            progressDialog.cancel()
        }
    }

    // A non-null exception means the command failed, so the switch is flipped back to undo the
    // user's toggle before the error is shown.
    override fun onCommandSent(exception: SmartStovesApiException?) {
        if (exception != null) {
            lightOnOffSwitch.isChecked = !lightOnOffSwitch.isChecked
            showAlertDialog(
                getString(R.string.dialog_error_title),
                exception.message,
                getString(R.string.dialog_ok)
            )
        } else {
            context!!.toastShort(R.string.command_sent)
        }
    }

    override fun toolbarBuilder(): ToolbarBuilder {
        return ToolbarBuilder.NO_TOOLBAR
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A tap on a lit view (selected) asks to turn the light off, and a tap on an unlit view
        // asks to turn it on.
        lightView.setOnClickListener {
            if (it.isSelected) {
                mvpPresenter.turnOffLight()
            } else {
                mvpPresenter.turnOnLight()
            }
        }

        lightOnOffSwitch.invisible()
        lightOnOffSwitch.setOnCheckedChangeListener { button, isChecked ->
            if (button.isPressed) {
                if (isChecked) {
                    mvpPresenter.turnOffLight()
                } else {
                    mvpPresenter.turnOnLight()
                }
            }
        }
    }
}
