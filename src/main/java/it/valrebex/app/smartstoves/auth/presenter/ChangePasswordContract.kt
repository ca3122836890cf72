/*
 * Validates a password change request in order and, once all checks pass, asks UserManager to
 * change the password, reporting progress and outcome to an attached ChangePasswordView. The view
 * is read each time it is needed, so whenever it is null that message is simply dropped.
 */
package it.valrebex.app.smartstoves.auth.presenter

import it.valrebex.app.smartstoves.base.presenter.MvpContract
import it.valrebex.app.smartstoves.sdk.SmartStovesException
import it.valrebex.app.smartstoves.sdk.SmartStovesSDKCallback
import it.valrebex.app.smartstoves.sdk.UserManager

object ChangePasswordContract {

    interface ChangePasswordView : MvpContract.MvpView {
        fun showLoading(show: Boolean)
        fun onOldPasswordError()
        fun onNewPasswordError()
        fun onPasswordMismatchError()
        fun onPasswordChangedCompleted(exception: SmartStovesException?)
    }

    class ChangePasswordPresenter : MvpContract.MvpPresenter<ChangePasswordView>() {

        fun changePassword(oldPassword: String, newPassword: String, confirmNewPassword: String) {
            if(oldPassword.isBlank()) {
                view?.onOldPasswordError()
                return
            }
            if(newPassword.isBlank()) {
                view?.onNewPasswordError()
                return
            }
            // The comparison is case-sensitive because ignoreCase is false, so "Secret" and
            // "secret" count as a mismatch.
            if(!newPassword.equals(confirmNewPassword, false)) {
                view?.onPasswordMismatchError()
                return
            }

            view?.showLoading(true)
            UserManager.getInstance().changePassword(oldPassword, newPassword, object : SmartStovesSDKCallback<Boolean> {
                // The Boolean result is not passed on; the view only receives the exception, after
                // the loading state is hidden.
                override fun onResult(result: Boolean?, exception: SmartStovesException?) {
                    view?.apply {
                        showLoading(false)
                        onPasswordChangedCompleted(exception)
                    }
                }
            })
        }

    }

}
