/*
 * Runs the sign-in screen: on view creation it refills the username saved after the last
 * successful sign-in and connects each button to the presenter or to router navigation. The
 * presenter reports empty-field errors and the sign-in result through the view callbacks. On
 * success the username is saved and the assets list becomes the new root screen. The guide link
 * picks a URL by matching the device language against one resource array and reading the same
 * index from another.
 */
package it.valrebex.app.smartstoves.auth

import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.belvadex.library.ext.visible

import it.valrebex.app.smartstoves.R
import it.valrebex.app.smartstoves.auth.presenter.SignInContract.SignInPresenter
import it.valrebex.app.smartstoves.auth.presenter.SignInContract.SignInView
import it.valrebex.app.smartstoves.base.BaseFragment
import it.valrebex.app.smartstoves.sdk.SmartStovesException
import it.valrebex.app.smartstoves.utils.Defaults
import it.valrebex.app.smartstoves.utils.Screens
import it.valrebex.app.smartstoves.utils.ToolbarBuilder

import java.util.Locale

class SignInFragment :
        BaseFragment<SignInView, SignInPresenter>(),
        SignInView {

    companion object {
        @JvmField
        var RESULT_CODE_SIGN_IN = 10
    }

    /* ==================================
     *      SignInView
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
                message = getString(R.string.required_field_username),
                positiveButton = getString(R.string.dialog_ok)
        )
    }

    override fun onPasswordError() {
        showAlertDialog(
                title = getString(R.string.dialog_error_title),
                message = getString(R.string.required_field_password),
                positiveButton = getString(R.string.dialog_ok)
        )
    }

    override fun onSignInCompleted(exception: SmartStovesException?) {
        if(exception == null) {
            // The username is read from the field when the result arrives, not when the button was
            // pressed, and it is saved so the next visit can prefill it.
            Defaults["username"] = requireView().findViewById<TextInputEditText>(R.id.signInUsernameText).text.toString()
            // The password is not kept (the session token keeps the user signed in); null drops
            // one that an earlier version saved.
            Defaults["password"] = null

            // Sets the assets list as the new root screen instead of pushing it on top of the
            // sign-in screen.
            router.newRootScreen(Screens.ASSETS_LIST)
        }
        else {
            // Unlike the recovery screen, this shows exception.message rather than
            // localizedMessage.
            showAlertDialog(
                    title = getString(R.string.dialog_error_title),
                    message = exception.message,
                    positiveButton = getString(R.string.dialog_ok)
            )
        }
    }

    /* ==================================
     *      BaseFragment
     * ================================== */

    override fun createPresenter(): SignInPresenter = SignInPresenter()

    override fun toolbarBuilder(): ToolbarBuilder {
        return ToolbarBuilder.Builder()
                .withId(R.id.toolbar)
                .withImage(R.drawable.logo_toolbar)
                .build()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Credential: the last username; the password is typed again
        val username: String = Defaults["username", ""]
        if (!username.isNullOrBlank()) {
            requireView().findViewById<TextInputEditText>(R.id.signInUsernameText).setText(username)
        }

        requireView().findViewById<Button>(R.id.signInSignInButton)
                .setOnClickListener {
                    // Both fields are read when the button is clicked and passed as typed;
                    // checking them is left to the presenter, which reports problems through
                    // onUsernameError and onPasswordError.
                    mvpPresenter.signIn(
                            username = requireView().findViewById<TextInputEditText>(R.id.signInUsernameText).text.toString(),
                            password = requireView().findViewById<TextInputEditText>(R.id.signInPasswordText).text.toString()
                    )
                }

        requireView().findViewById<TextView>(R.id.signInRecoveryPasswordText)
                .setOnClickListener { router.navigateTo(Screens.RECOVERY_PASSWORD) }

        requireView().findViewById<Button>(R.id.signInSignUpButton)
                .setOnClickListener { router.navigateTo(Screens.SIGN_UP) }

        requireView().findViewById<Button>(R.id.assetsGuideLinkText)
                .setOnClickListener {
                    context?.let { context ->
                        val codes = context.resources.getStringArray(R.array.language_code).asList()
                        // The device language is upper-cased to match the codes in the resource
                        // array. For example, if the array held EN and IT and the language were
                        // "it", value is "IT" and pos is 1.
                        val value = Locale.getDefault().language.toUpperCase()
                        // An unknown language gives -1, which falls back to index 0, so the first
                        // guide link is the default. The two arrays must stay in the same order,
                        // and guide_link needs at least as many entries as language_code.
                        val pos = codes.indexOf(value).let { if (it < 0) 0 else it }
                        val url = context.resources.getStringArray(R.array.guide_link)[pos]
                        router.navigateTo(Screens.OPEN_EXTERNAL_URL, url)
                    }
                }

        // Visibility is decided once, from a check on a constant string.
        requireView().findViewById<Button>(R.id.assetsSupportLinkText)
                .visible("support@vendor.example".isNotBlank())

        // This looks up the same support button again to attach its click handler, which opens the
        // email screen.
        requireView().findViewById<Button>(R.id.assetsSupportLinkText)
                .setOnClickListener {
                    router.navigateTo(Screens.SEND_EMAIL)
                }
    }

    override fun getLayoutResId(): Int = R.layout.fragment_signin

}
