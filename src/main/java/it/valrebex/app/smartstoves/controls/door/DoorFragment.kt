/*
 * Shows a stove door's state and two temperature readings, and lets the user send open and close
 * commands. The fragment is built through newInstance, which stores the asset in its arguments;
 * createPresenter then hands that asset to DoorContract.DoorPresenter. The presenter pushes
 * readings into the show methods. The two buttons call back into the presenter, and command
 * results come back through showLoading and onCommandSent.
 */
package it.valrebex.app.smartstoves.controls.door

import android.os.Bundle
import android.view.View

import com.belvadex.library.ext.getStringByName
import com.belvadex.library.ext.invisible
import com.belvadex.library.ext.toastShort
import com.belvadex.library.ext.visible

import it.valrebex.app.smartstoves.R
import it.valrebex.app.smartstoves.base.BaseFragment
import it.valrebex.app.smartstoves.controls.door.presenter.DoorContract
import it.valrebex.app.smartstoves.sdk.Asset
import it.valrebex.app.smartstoves.sdk.AssetValue
import it.valrebex.app.smartstoves.sdk.SmartStovesApiException
import it.valrebex.app.smartstoves.utils.ToolbarBuilder
import it.valrebex.app.smartstoves.utils.formatDegrees
import it.valrebex.app.smartstoves.widget.DoorView

import kotlinx.android.synthetic.main.fragment_control_door.*

class DoorFragment : BaseFragment<DoorContract.DoorView, DoorContract.DoorPresenter>(), DoorContract.DoorView {

    // Set only by newInstance, and passed to the presenter in createPresenter.
    private val asset: Asset by lazy {
        arguments?.getSerializable(ARG_ASSET) as Asset
    }

    override fun showTemp3(value: String, descId: String) {
        assetTemp3Value.text = value.formatDegrees()
        // descId is a string resource name that is looked up by name at runtime, not an R id.
        assetTemp3Desc.text = context!!.getStringByName(descId)
    }

    override fun showTemp2(value: String, descId: String) {
        assetTemp2Value.text = value.formatDegrees()
        assetTemp2Desc.text = context!!.getStringByName(descId)
    }

    override fun showDoorStatus(status: Int, animate: Boolean) {
        // The buttons are enabled and the status text hidden first, so leaving the error state
        // restores them; only the 0 branch disables them again.
        doorOpenButton.isEnabled = true
        doorCloseButton.isEnabled = true
        doorStatusText.invisible()

        // 0 = error, 1 = open, 2 = closed, 3/4 = closed/open shown without animation
        when (status) {
            // The presenter maps a missing door value to 0, so absent data also ends up here.
            0 -> {
                doorView.error()
                doorOpenButton.isEnabled = false
                doorCloseButton.isEnabled = false
                doorStatusText.visible()
            }
            AssetValue.VALUE_DOOR_OPENING -> doorView.open(animate)
            AssetValue.VALUE_DOOR_CLOSING -> doorView.close(animate)
            // The settled states force the view into place without animation, while the moving
            // states follow the animate flag. Any other status only leaves the buttons enabled and
            // the text hidden.
            AssetValue.VALUE_DOOR_CLOSED -> doorView.close(force = true, animate = false)
            AssetValue.VALUE_DOOR_OPEN -> doorView.open(force = true, animate = false)
        }
    }

    override fun showLoading(show: Boolean) {
        if (show) progressDialog.show(childFragmentManager)
        else progressDialog.cancel()
    }

    override fun onCommandSent(exception: SmartStovesApiException?) {
        // A null exception means the command succeeded.
        if (exception != null)
            showAlertDialog(getString(R.string.dialog_error_title), exception.message, getString(R.string.dialog_ok))
        else
            context!!.toastShort(R.string.command_sent)
    }

    override fun createPresenter() = DoorContract.DoorPresenter(asset)

    override fun toolbarBuilder() = ToolbarBuilder.NO_TOOLBAR

    override fun getLayoutResId() = R.layout.fragment_control_door

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        doorOpenButton.setOnClickListener { openDoor() }
        doorCloseButton.setOnClickListener { closeDoor() }
    }

    private fun openDoor() {
        mvpPresenter.openDoor()
    }

    private fun closeDoor() {
        mvpPresenter.closeDoor()
    }

    companion object {
        private const val ARG_ASSET = "ARG_ASSET"

        @JvmStatic
        fun newInstance(asset: Asset) =
                DoorFragment().apply {
                    arguments = Bundle().apply {
                        putSerializable(ARG_ASSET, asset)
                    }
                }
    }
}
