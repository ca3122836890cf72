/*
 * Presenter for the privacy screen, which updates the current user's marketing or technical
 * consent, or deletes the account. Each action turns loading on, makes one asynchronous
 * UserManager call, and in its callback turns loading off before reporting to the view. Every call
 * on the view uses ?., so when no view is attached the results are simply dropped.
 */
package it.valrebex.app.smartstoves.profile.presenter

import it.valrebex.app.smartstoves.base.presenter.MvpContract
import it.valrebex.app.smartstoves.sdk.SmartStovesException
import it.valrebex.app.smartstoves.sdk.SmartStovesSDKCallback
import it.valrebex.app.smartstoves.sdk.User
import it.valrebex.app.smartstoves.sdk.UserManager

object PrivacyChangeContract {


    interface PrivacyChangeView : MvpContract.MvpView {
        fun onPrivacyMarketUpdated(exception: SmartStovesException?)
        fun onPrivacyTechUpdated(exception: SmartStovesException?)
        fun onDeleteAccount(result : Boolean)
        fun showLoading(show : Boolean)
    }

    class PrivacyChangePresenter : MvpContract.MvpPresenter<PrivacyChangeView>() {

        /**
         * Changes the current user object in place and sends the whole user through updateMe. The
         * callback's exception, null or not, is passed to the view unchanged.
         */
        fun updatePrivacyMarket(accept : Boolean) {
            view?.showLoading(true)
            val currentUser : User = UserManager.getInstance().getCurrentUser()!!
            // The consent is stored as text, so accept = true becomes "true".
            currentUser.privacyInformations.marketing = accept.toString()
            UserManager.getInstance().updateMe(currentUser, object : SmartStovesSDKCallback<User> {
                override fun onResult(v: User?, e: SmartStovesException?) {
                    view?.showLoading(false)
                    view?.onPrivacyMarketUpdated(e)
                }
            })
        }

        fun updatePrivacyTech(accept : Boolean) {
            view?.showLoading(true)
            val currentUser : User = UserManager.getInstance().getCurrentUser()!!
            // Same flow as updatePrivacyMarket, but it sets only the technical field and reports
            // through onPrivacyTechUpdated.
            currentUser.privacyInformations.technical = accept.toString()
            UserManager.getInstance().updateMe(currentUser, object : SmartStovesSDKCallback<User> {
                override fun onResult(v: User?, e: SmartStovesException?) {
                    view?.showLoading(false)
                    view?.onPrivacyTechUpdated(e)
                }
            })
        }

        fun deleteAccount() {
            view?.showLoading(true)
            val currentUser : User = UserManager.getInstance().getCurrentUser()!!
            // The Boolean returned in the callback is ignored. The view gets true exactly when the
            // exception is null.
            UserManager.getInstance().deleteUser(currentUser.contactId, object: SmartStovesSDKCallback<Boolean> {
                override fun onResult(v: Boolean?, e: SmartStovesException?) {
                    view?.showLoading(false)
                    view?.onDeleteAccount(e == null)
                }
            })
        }
    }
}
