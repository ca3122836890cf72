/*
 * Runs the password recovery screen, where a button reads the typed username, hides the keyboard
 * and hands the username to the presenter, which answers through the view callbacks below. Loading
 * toggles the shared progress dialog, and a username error or a failed request shows a plain
 * alert. Success shows an alert tagged with REQUEST_CODE_CLOSE. Only confirming that tagged alert
 * reaches the exit branch in onAlertDialogButtonClick, so the user stays on the form after an
 * error but leaves it after success.
 */
package it.valrebex.app.smartstoves.auth

import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.view.View
import android.widget.Button

import com.belvadex.library.ext.hideKeyboard

import it.valrebex.app.smartstoves.R
import it.valrebex.app.smartstoves.auth.presenter.RecoveryPasswordContract.RecoveryPasswordPresenter
import it.valrebex.app.smartstoves.auth.presenter.RecoveryPasswordContract.RecoveryPasswordView
import it.valrebex.app.smartstoves.base.AlertDialogFragment
import it.valrebex.app.smartstoves.base.BaseFragment
import it.valrebex.app.smartstoves.sdk.SmartStovesException
import it.valrebex.app.smartstoves.utils.ToolbarBuilder

class RecoveryPasswordFragment :
        BaseFragment<RecoveryPasswordView, RecoveryPasswordPresenter>(),
        RecoveryPasswordView {

    /**
     * Marks the success dialog so the click handler can tell it apart from the error dialogs,
     * which are shown without passing this code.
     */
    private val REQUEST_CODE_CLOSE: Int = 201

    override fun onAlertDialogButtonClick(dialogFragment: AlertDialogFragment, requestCode: Int, button: Long) {
        // The base handling runs first; the exit below is an extra step for this screen only.
        super.onAlertDialogButtonClick(dialogFragment, requestCode, button)

        // Closes the screen once the success dialog is confirmed
        if (REQUEST_CODE_CLOSE == requestCode && button == AlertDialogFragment.DIALOG_POSITIVE_BUTTON) {
            router.exit()
        }
    }

    /* ==================================
     *      RecoveryPasswordView
     * ================================== */

    override fun showLoading(show: Boolean) {
        if (show) {
            progressDialog.show(childFragmentManager)
        } else {
            progressDialog.cancel()
        }
    }

    override fun onUsernameError() {
        showAlertDialog(
                title = getString(R.string.dialog_error_title),
                message = getString(R.string.required_field_username_recover),
                positiveButton = getString(R.string.dialog_ok)
        )
    }

    override fun onRecoveryPasswordCompleted(exception: SmartStovesException?) {
        // On failure the exception's localized text is shown with no request code, so confirming
        // just closes the dialog and the user can correct the username and retry.
        if (exception != null) {
            showAlertDialog(
                    title = getString(R.string.dialog_resetpwd_title),
                    message = exception.localizedMessage,
                    positiveButton = getString(R.string.dialog_ok)
            )
        } else {
            showAlertDialog(
                    title = getString(R.string.dialog_resetpwd_title),
                    message = getString(R.string.dialog_resetpwd_message),
                    positiveButton = getString(R.string.dialog_ok),
                    requestCode = REQUEST_CODE_CLOSE
            )
        }
    }

    /* ==================================
     *      BaseFragment
     * ================================== */

    override fun createPresenter(): RecoveryPasswordPresenter = RecoveryPasswordPresenter()

    override fun toolbarBuilder(): ToolbarBuilder {
        // The back arrow leaves through the same router.exit() call that the confirmed success
        // dialog uses.
        return ToolbarBuilder.Builder()
                .withId(R.id.toolbar)
                .withImage(R.drawable.logo_toolbar)
                .withNavigationIcon(
                        navigationIconResId = R.drawable.toolbar_ic_arrow_back,
                        navigationIconClick = { router.exit() }
                )
                .build()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Inside the listener, the lambda's view parameter shadows the fragment's view and is the
        // clicked button, which is used only to hide the keyboard.
        requireView().findViewById<Button>(R.id.recoveryRecoveryButton)
                .setOnClickListener { view ->
                    view.hideKeyboard()

                    // The username is read from the field when the button is clicked, so it holds
                    // whatever the user has typed by then.
                    mvpPresenter.recoveryPassword(
                            username = requireView().findViewById<TextInputEditText>(R.id.recoveryUsernameText)
                                    .text.toString()
                    )
                }
    }

    override fun getLayoutResId(): Int = R.layout.fragment_recovery_password

}
