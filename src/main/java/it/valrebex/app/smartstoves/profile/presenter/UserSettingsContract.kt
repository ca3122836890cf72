/*
 * logout(true) only asks the view to confirm and returns. logout(false) signs out through
 * UserManager and then tells the view that logout completed.
 */
package it.valrebex.app.smartstoves.profile.presenter

import it.valrebex.app.smartstoves.base.presenter.MvpContract
import it.valrebex.app.smartstoves.sdk.UserManager

object UserSettingsContract {

    interface UserSettingsView : MvpContract.MvpView {
        fun promptLogout()
        fun onLogoutCompleted()
    }

    class UserSettingsPresenter : MvpContract.MvpPresenter<UserSettingsView>() {

        fun logout(promptLogout : Boolean) {
            if(promptLogout) {
                view?.promptLogout()
                return
            }

            UserManager.getInstance().signOut()
            view?.onLogoutCompleted()
        }
    }
}
