/*
 * Validates a registration form field by field and, when every check passes, builds a
 * User.RegisterUser and submits it through UserManager.signUp, reporting loading and the result to
 * a SignUpView. Checks run in a fixed order and return at the first failure, so the view hears of
 * only one invalid field per call.
 */
package it.valrebex.app.smartstoves.auth.presenter

import it.valrebex.app.smartstoves.base.presenter.MvpContract
import it.valrebex.app.smartstoves.sdk.Language
import it.valrebex.app.smartstoves.sdk.SmartStovesException
import it.valrebex.app.smartstoves.sdk.SmartStovesSDKCallback
import it.valrebex.app.smartstoves.sdk.User
import it.valrebex.app.smartstoves.sdk.UserManager

object SignUpContract {

    interface SignUpView : MvpContract.MvpView {
        fun showLoading(show: Boolean)
        fun onFirstnameError()
        fun onLastnameError()
        fun onPhoneError()
        fun onEmailError()
        fun onPasswordError()
        fun onPasswordMismatchError()
        fun onLanguageError()
        fun onCountryError()
        fun onCountyError()
        fun onCityError()
        fun onPostalCodeError()
        fun onSignUpCompleted(exception: SmartStovesException?)
    }

    class SignUpPresenter : MvpContract.MvpPresenter<SignUpView>() {

        fun signUp(firstname: String?, lastname: String?, phone: String?, email: String?, password: String?,
                   confirmPassword: String?, verifyPhone: Boolean, language: Language?, country: String?,
                   county: String?, city: String?, postalCode: String?, privacyTech: Boolean, privacyMarket: Boolean) {
            if(firstname.isNullOrBlank()) {
                view?.onFirstnameError()
                return
            }
            if(lastname.isNullOrBlank()) {
                view?.onLastnameError()
                return
            }
            // Exactly one contact field is required: phone when verifyPhone is true, email
            // otherwise; the other may be null or blank and is still passed on unchanged.
            if(verifyPhone) {
                if(phone.isNullOrBlank()) {
                    view?.onPhoneError()
                    return
                }
            } else {
                if(email.isNullOrBlank()) {
                    view?.onEmailError()
                    return
                }
            }
            if(password.isNullOrBlank()) {
                view?.onPasswordError()
                return
            }
            // After the blank check above, password is known to be non-null, so this is an exact,
            // case-sensitive match; a null confirmPassword counts as a mismatch.
            if(!password.equals(confirmPassword)) {
                view?.onPasswordMismatchError()
                return
            }
            if(language == null) {
                view?.onLanguageError()
                return
            }
            if(country.isNullOrBlank()) {
                view?.onCountryError()
                return
            }
            if(county.isNullOrBlank()) {
                view?.onCountyError()
                return
            }
            if(city.isNullOrBlank()) {
                view?.onCityError()
                return
            }
            if(postalCode.isNullOrBlank()) {
                view?.onPostalCodeError()
                return
            }

            view?.showLoading(true)
            // Form fields map to differently named properties: firstname to fullName, lastname to
            // surname, country to state and county to region, while isMobilePhone takes
            // verifyPhone. The two privacy flags are sent as the strings "true" or "false".
            val user = User.RegisterUser(
                    email = email,
                    password = password,
                    fullName = firstname,
                    surname = lastname,
                    phone = phone,
                    isMobilePhone = verifyPhone,
                    language = language,
                    state = country,
                    region = county,
                    city = city,
                    postalCode = postalCode,
                    privacyTech = privacyTech.toString(),
                    privacyOffers = privacyMarket.toString()
            )

            UserManager.getInstance().signUp(user, object : SmartStovesSDKCallback<User> {
                // The returned User is not used; only the exception reaches the view, and only if
                // a view is present when the callback runs.
                override fun onResult(user: User?, e: SmartStovesException?) {
                    view?.run {
                        showLoading(false)
                        onSignUpCompleted(e)
                    }
                }
            })
        }

    }

}
