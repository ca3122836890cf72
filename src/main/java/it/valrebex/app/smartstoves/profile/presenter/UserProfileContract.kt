/*
 * Presenter for the profile screen, which validates and saves edited profile fields and can reload
 * the user. saveProfile checks first name, last name and language in that order. It reports only
 * the first failure and stops there. When all three pass, it copies every field onto the current
 * user and sends it with updateMe, toggling loading around the call. updateProfile fetches the
 * user with me and asks the view to redraw. Neither the fetched user nor any error is handed to
 * the view.
 */
package it.valrebex.app.smartstoves.profile.presenter

import it.valrebex.app.smartstoves.base.presenter.MvpContract
import it.valrebex.app.smartstoves.sdk.Language
import it.valrebex.app.smartstoves.sdk.SmartStovesException
import it.valrebex.app.smartstoves.sdk.SmartStovesSDKCallback
import it.valrebex.app.smartstoves.sdk.User
import it.valrebex.app.smartstoves.sdk.UserManager

object UserProfileContract {

    interface UserProfileView : MvpContract.MvpView {
        fun updateView()
        fun onFirstnameError()
        fun onLastnameError()
        fun onLanguageError()
        fun onPhoneError()
        fun onEmailError()
        fun onProfileUpdated(exception: SmartStovesException?)
        fun showLoading(show : Boolean)
    }

    class UserProfilePresenter : MvpContract.MvpPresenter<UserProfileView>() {

        fun saveProfile(firstname : String?,
                        lastname : String?,
                        phone : String?,
                        email : String?,
                        language : Language?,
                        country : String?,
                        county : String?,
                        city : String?,
                        postalCode : String?) {
            // With no view attached, nothing could show errors or loading, so the whole save is
            // skipped before validation.
            if(view == null) return

            // Null, "" and "  " all fail. For example, a firstname of "  " gives onFirstnameError,
            // and lastname is never checked.
            if(firstname.isNullOrBlank()) {
                view?.onFirstnameError()
                return
            }
            if(lastname.isNullOrBlank()) {
                view?.onLastnameError()
                return
            }
            if(language == null) {
                view?.onLanguageError()
                return
            }
            view?.showLoading(true)
            val currentUser : User = UserManager.getInstance().getCurrentUser()!!
            currentUser.setFirstName(firstname!!)
            currentUser.setLastName(lastname!!)
            currentUser.setEmail(email!!)
            currentUser.setPhone(phone!!)
            currentUser.setLanguage(language)
            // The address fields are copied as given, null included, with no validation.
            currentUser.additionalInformations.country = country
            currentUser.additionalInformations.county = county
            currentUser.additionalInformations.city = city
            currentUser.additionalInformations.postalcode = postalCode
            UserManager.getInstance().updateMe(currentUser, object : SmartStovesSDKCallback<User> {
                override fun onResult(v: User?, e: SmartStovesException?) {
                    view?.showLoading(false)
                    view?.onProfileUpdated(e)
                }
            })
        }

        fun updateProfile() {
            view?.showLoading(true)
            UserManager.getInstance().me(object : SmartStovesSDKCallback<User> {
                override fun onResult(v: User?, e: SmartStovesException?) {
                    // Both v and e are ignored, so the view is redrawn the same way after success
                    // or failure.
                    view?.showLoading(false)
                    view?.updateView()
                }
            })
        }
    }
}
