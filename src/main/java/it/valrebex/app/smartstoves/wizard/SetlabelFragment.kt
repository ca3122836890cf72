package it.valrebex.app.smartstoves.wizard

import android.os.Bundle
import android.view.View

import com.belvadex.library.ext.hideKeyboard

import it.valrebex.app.smartstoves.R
import it.valrebex.app.smartstoves.sdk.Asset
import it.valrebex.app.smartstoves.sdk.SmartStovesApiException
import it.valrebex.app.smartstoves.utils.Screens
import it.valrebex.app.smartstoves.wizard.presenter.SetlabelContract

import kotlinx.android.synthetic.main.fragment_wizard_setlabel.*

class SetlabelFragment : BaseWifiFragment<SetlabelContract.SetlabelView, SetlabelContract.SetlabelPresenter>(), SetlabelContract.SetlabelView {

    companion object {
        private const val ARG_ASSET = "ARG_ASSET"

        @JvmStatic
        fun newInstance(asset: Asset) = SetlabelFragment().apply {
            val bundle = Bundle()
            bundle.putSerializable(ARG_ASSET, asset)
            arguments = bundle
        }
    }

    // The asset is read lazily from the arguments. createPresenter needs it, so the arguments have
    // to be in place first, as newInstance does.
    private val asset: Asset by lazy { arguments?.getSerializable(ARG_ASSET) as Asset }

    // progressDialog is shown on the child fragment manager, and cancel() hides it again.
    override fun showLoading(show: Boolean) {
        if (show) progressDialog.show(childFragmentManager) else progressDialog.cancel()
    }

    // Focus is moved to the name field before setting error, so that the error message appears on
    // the field the user is editing.
    override fun onNameError() {
        setLabelNameText.requestFocus()
        setLabelNameText.error = getString(R.string.wizard_name_error)
    }

    // A null exception means the label was saved, and the flow goes on to the WiFi scan with the
    // same asset. A non-null exception shows its message in a dialog and keeps the user on this
    // step.
    override fun onSetLabelCompleted(exception: SmartStovesApiException?) {
        if (exception != null) {
            showAlertDialog(getString(R.string.dialog_error_title), exception.message, getString(R.string.dialog_ok))
        } else {
            router.navigateTo(Screens.WIZARD_WIFI_SCAN, asset)
        }
    }

    // The presenter is built around the asset, so it sends the label for that stove.
    override fun createPresenter(): SetlabelContract.SetlabelPresenter = SetlabelContract.SetlabelPresenter(asset)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setLabelSetButton.setOnClickListener { setLabel() }
        // The field is prefilled with the current label. It is empty when either cbox or label is
        // null.
        setLabelNameText.setText(asset.cbox?.label ?: "")
    }

    private fun setLabel() {
        // The keyboard is hidden before the call to the presenter. context!! throws if the
        // fragment is not attached.
        context!!.hideKeyboard(setLabelNameText)
        // The text is passed as it is typed, and any validation is left to the presenter, which
        // reports it through onNameError.
        mvpPresenter.setLabel(setLabelNameText.text.toString())
    }

    // Returning false blocks going back from this step.
    override fun canGoBack(): Boolean {
        return false
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_wizard_setlabel
    }
}
