/*
 * Validates sign-in credentials and calls UserManager.signIn, showing a loading state while the
 * request runs and passing its outcome to a SignInView. Checks stop at the first failure, so the
 * view gets at most one error per call.
 */
package it.valrebex.app.smartstoves.auth.presenter

import it.valrebex.app.smartstoves.base.presenter.MvpContract
import it.valrebex.app.smartstoves.sdk.SmartStovesException
import it.valrebex.app.smartstoves.sdk.SmartStovesSDKCallback
import it.valrebex.app.smartstoves.sdk.User
import it.valrebex.app.smartstoves.sdk.UserManager

object SignInContract {

    interface SignInView : MvpContract.MvpView {
        fun showLoading(show: Boolean)
        fun onUsernameError()
        fun onPasswordError()
        fun onSignInCompleted(exception: SmartStovesException?)
    }

    class SignInPresenter : MvpContract.MvpPresenter<SignInView>() {

        fun signIn(username: String, password: String) {
            // With no view attached nothing is validated and no request is sent.
            if(view == null) {
                return
            }
            if(username.trim().isBlank()) {
                view?.onUsernameError()
                return
            }
            if(password.trim().isBlank()) {
                view?.onPasswordError()
                return
            }

            view?.showLoading(true)
            UserManager.getInstance().signIn(username, password, object : SmartStovesSDKCallback<User> {
                // The returned User is dropped; only the exception reaches the view, which is
                // checked for null again at each step.
                override fun onResult(user: User?, e: SmartStovesException?) {
                    view?.run {
                        showLoading(false)
                    }
                    view?.onSignInCompleted(e)
                }
            })
        }

    }

}
