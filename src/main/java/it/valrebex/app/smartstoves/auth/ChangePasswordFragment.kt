/*
 * Lets the user change their password. The button passes the old, new and confirmation texts to
 * the presenter, which reports back through the view callbacks. Field problems appear as errors on
 * the matching input layouts, progress appears as a dialog, and the final result opens an alert.
 * Only the success alert carries a request code, so only confirming that alert navigates back to
 * the asset control screen.
 */
package it.valrebex.app.smartstoves.auth

import android.os.Bundle
import android.view.View
import com.belvadex.library.ext.hideKeyboard
import it.valrebex.app.smartstoves.R
import it.valrebex.app.smartstoves.auth.presenter.ChangePasswordContract
import it.valrebex.app.smartstoves.base.AlertDialogFragment
import it.valrebex.app.smartstoves.base.BaseFragment
import it.valrebex.app.smartstoves.sdk.SmartStovesException
import it.valrebex.app.smartstoves.utils.Screens
import it.valrebex.app.smartstoves.utils.ToolbarBuilder
import kotlinx.android.synthetic.main.fragment_change_password.*

class ChangePasswordFragment : BaseFragment<ChangePasswordContract.ChangePasswordView, ChangePasswordContract.ChangePasswordPresenter>(),
        ChangePasswordContract.ChangePasswordView {

    // Tags the success dialog so its positive button can be told apart from other dialogs that
    // reach the same callback.
    private val REQUEST_CODE_CLOSE = 200

    override fun onAlertDialogButtonClick(dialogFragment: AlertDialogFragment, requestCode: Int, button: Long) {
        super.onAlertDialogButtonClick(dialogFragment, requestCode, button)
        // The error alert is shown without this request code, so dismissing it leaves the user on
        // the form to try again.
        if (REQUEST_CODE_CLOSE == requestCode && button == AlertDialogFragment.DIALOG_POSITIVE_BUTTON) {
            router.backTo(Screens.CONTROL_ASSET)
        }
    }

    override fun onPasswordMismatchError() {
        // The mismatch error is shown on the new-password field, not on the confirmation field.
        changePasswordNewPasswordInputLayout.error = getString(R.string.required_field_password_mismatch)
    }

    override fun onOldPasswordError() {
        changePasswordOldPasswordInputLayout.error = getString(R.string.required_field_password_old)
    }

    override fun onNewPasswordError() {
        changePasswordNewPasswordInputLayout.error = getString(R.string.required_field_password)
    }

    override fun showLoading(show: Boolean) {
        if(show) {
            progressDialog.show(childFragmentManager)
        } else {
            progressDialog.cancel()
        }
    }

    // A non-null exception means failure, and its localized message becomes the alert body. Null
    // means success.
    override fun onPasswordChangedCompleted(exception: SmartStovesException?) {
        if (exception != null) {
            showAlertDialog(getString(R.string.dialog_changepwd_title), exception.localizedMessage,
                    getString(R.string.dialog_ok))
        } else {
            showAlertDialog(getString(R.string.dialog_changepwd_title),
                    getString(R.string.dialog_changepwd_message),
                    getString(R.string.dialog_ok),
                    requestCode = REQUEST_CODE_CLOSE)
        }
    }

    override fun createPresenter(): ChangePasswordContract.ChangePasswordPresenter {
        return ChangePasswordContract.ChangePasswordPresenter()
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_change_password
    }

    override fun toolbarBuilder(): ToolbarBuilder {
        return ToolbarBuilder.Builder().withId(R.id.toolbar)
                .withImage(R.drawable.logo_toolbar)
                .withNavigationIcon(R.drawable.toolbar_ic_arrow_back,
                        { router.exit() }).build()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        changePasswordChangeButton.setOnClickListener {
            it.hideKeyboard()
            // The texts are read raw, with no trimming or local checks. All validation is left to
            // the presenter, which answers through the error callbacks above.
            mvpPresenter.changePassword(changePasswordOldPasswordText.text.toString(),
                    changePasswordNewPasswordText.text.toString(),
                    changePasswordConfirmNewPasswordText.text.toString())
        }
    }
}
