package it.valrebex.app.smartstoves.main.presenter

import it.valrebex.app.smartstoves.base.presenter.MvpContract
import it.valrebex.app.smartstoves.sdk.SmartStovesException
import it.valrebex.app.smartstoves.sdk.SmartStovesSDKCallback
import it.valrebex.app.smartstoves.sdk.User
import it.valrebex.app.smartstoves.sdk.UserManager

/**
 * Contract between MainView and MainPresenter
 */
object MainContract {
    interface MainView : MvpContract.MvpView {
        /**
         * Open the initial view when user is not logged in
         */
        fun openNotSignedInView()

        /**
         * Open the view for assets list
         */
        fun openAssetsView()

        /**
         * Called when account activation is completed
         *
         * @param exception the error that occurred, if any
         */
        fun onAccountActivated(exception: SmartStovesException?)

        /**
         * Called for change loading status
         *
         * @param show if loading status is active or not
         */
        fun showLoading(show: Boolean)
    }

    class MainPresenter : MvpContract.MvpPresenter<MainView>() {
        fun initView() {
            val userManager = UserManager.getInstance()
            // A null current user is taken to mean nobody is signed in, so this choice alone
            // decides which first screen opens.
            if (userManager.currentUser == null) {
                view?.openNotSignedInView()
            } else {
                view?.openAssetsView()
            }
        }

        /**
         * Call UserManager to activate the account
         *
         * @param code activation code of the user
         */
        fun activate(code: String) {
            // Loading is shown before the asynchronous call and hidden in its callback, on success
            // or error alike.
            view?.showLoading(true)
            val userManager = UserManager.getInstance()
            userManager.activateUser(code, true, object : SmartStovesSDKCallback<User> {
                override fun onResult(result: User?, e: SmartStovesException?) {
                    view?.showLoading(false)
                    // A null exception means activation succeeded; the returned user is not used
                    // here.
                    view?.onAccountActivated(e)
                }
            })
        }
    }
}
