/*
 * Checks that a username was entered and then asks UserManager to reset that account's password,
 * toggling the loading state around the request and handing the outcome to a RecoveryPasswordView.
 */
package it.valrebex.app.smartstoves.auth.presenter

import it.valrebex.app.smartstoves.base.presenter.MvpContract
import it.valrebex.app.smartstoves.sdk.SmartStovesException
import it.valrebex.app.smartstoves.sdk.SmartStovesSDKCallback
import it.valrebex.app.smartstoves.sdk.UserManager

object RecoveryPasswordContract {

    interface RecoveryPasswordView : MvpContract.MvpView {
        fun showLoading(show: Boolean)
        fun onUsernameError()
        fun onRecoveryPasswordCompleted(exception: SmartStovesException?)
    }

    class RecoveryPasswordPresenter : MvpContract.MvpPresenter<RecoveryPasswordView>() {

        fun recoveryPassword(username: String) {
            // Whitespace-only input fails here, but the username passed on below is the original,
            // untrimmed string.
            if(username.trim().isBlank()) {
                view?.onUsernameError()
                return
            }
            view?.showLoading(true)
            UserManager.getInstance().resetPassword(username, object : SmartStovesSDKCallback<Boolean> {
                // The Boolean result is ignored; only the exception reaches the view.
                override fun onResult(result: Boolean?, exception: SmartStovesException?) {
                    view?.apply {
                        showLoading(false)
                        onRecoveryPasswordCompleted(exception)
                    }
                }
            })
        }

    }

}
