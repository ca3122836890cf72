/*
 * Collects a new user's registration data, fills the country and county pickers from bundled JSON
 * assets, and hands the form to the presenter as plain values. The language, country and county
 * pickers are bottom-sheet lists whose selections come back through onListItemChanged,
 * distinguished by request code, and are tracked as indices that survive recreation through the
 * saved-instance bundle. Picking a country reloads the county list and clears the county text, and
 * the county index is reset every time the counties are reloaded. Sign-up first requires the main
 * privacy box to be checked. The presenter then reports back through the validation callbacks,
 * showLoading and onSignUpCompleted, whose success dialog ends the flow.
 */
package it.valrebex.app.smartstoves.auth

import android.os.Bundle
import android.support.design.widget.BottomSheetDialogFragment
import android.support.design.widget.TextInputEditText
import android.support.v7.widget.AppCompatCheckBox
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.RadioButton

import com.google.gson.Gson

import it.valrebex.app.smartstoves.R
import it.valrebex.app.smartstoves.auth.presenter.SignUpContract
import it.valrebex.app.smartstoves.base.AlertDialogFragment
import it.valrebex.app.smartstoves.base.BaseFragment
import it.valrebex.app.smartstoves.base.ListBottomSheetDialogFragment
import it.valrebex.app.smartstoves.model.Country
import it.valrebex.app.smartstoves.model.County
import it.valrebex.app.smartstoves.sdk.Language
import it.valrebex.app.smartstoves.sdk.SmartStovesException
import it.valrebex.app.smartstoves.utils.Screens
import it.valrebex.app.smartstoves.utils.ToolbarBuilder

import java.io.InputStreamReader
import java.util.Locale

/**
 * Manages the signup procedure.
 */
class SignUpFragment :
    BaseFragment<SignUpContract.SignUpView, SignUpContract.SignUpPresenter>(),
    SignUpContract.SignUpView, ListBottomSheetDialogFragment.ListBottomSheetDialogListener {

    /**
     * Bundle keys for the three picker indices, written in onSaveInstanceState and read back in
     * onViewCreated.
     */
    private val STATE_LANG = "STATE_LANG"
    private val STATE_COUNTRY = "STATE_COUNTRY"
    private val STATE_COUNTY = "STATE_COUNTY"

    /**
     * Request codes let the shared dialog callbacks tell apart which alert or bottom-sheet list
     * produced an event.
     */
    private val REQUEST_CODE_COMPLETED = 13
    private val REQUEST_CODE_LANG = 10
    private val REQUEST_CODE_COUNTRY = 11
    private val REQUEST_CODE_COUNTY = 12
    private val REQUEST_CODE_ACCEPT = 20

    /**
     * Positions in the language array, the countries list and the counties list, all 0 by default.
     * The same langIndex also selects the Language enum value sent on sign-up.
     */
    private var langIndex: Int = 0
    private var countryIndex: Int = 0
    private var countyIndex: Int = 0

    /**
     * Filled from assets by initCountries and initCounties. An empty county list means the county
     * picker will not open.
     */
    private var countries: List<Country> = listOf()
    private var counties: List<County> = listOf()

    /**
     * Callback triggered when an alert dialog's button is clicked.
     *
     * @param dialogFragment dialog fragment
     * @param requestCode request code
     * @param button clicked button
     */
    override fun onAlertDialogButtonClick(
        dialogFragment: AlertDialogFragment,
        requestCode: Int,
        button: Long
    ) {
        // The base handling runs first, then only the two request codes owned by this screen are
        // acted on, and any other code is ignored here.
        super.onAlertDialogButtonClick(dialogFragment, requestCode, button)
        if (requestCode == REQUEST_CODE_COMPLETED) {
            // Reached only from the success dialog shown in onSignUpCompleted, so acknowledging it
            // leaves the whole sign-up chain.
            this.router.finishChain()
        } else if (requestCode == REQUEST_CODE_ACCEPT) {
            val checkPrivacyMain = view!!.findViewById<CheckBox>(R.id.privacyMainCheckBox)
            // The answer to the privacy prompt from signup sets the box: the positive button
            // checks it and any other button unchecks it. The user still has to tap sign up again.
            checkPrivacyMain.isChecked = (button == AlertDialogFragment.DIALOG_POSITIVE_BUTTON)
        }
    }

    override fun onListItemChanged(
        dialogFragment: BottomSheetDialogFragment,
        requestCode: Int,
        position: Int,
        item: Any
    ) {
        // The position is an index into the list that was passed to the sheet, so it maps straight
        // onto langIndex, countryIndex or countyIndex.
        if (requestCode == REQUEST_CODE_LANG) {
            langIndex = position
            view!!.findViewById<TextInputEditText>(R.id.signUpLanguageText).setText(item.toString())
        } else if (requestCode == REQUEST_CODE_COUNTRY) {
            // Picking the country shown again returns early, so the chosen county and its text are
            // kept.
            if (countryIndex == position && !view!!.findViewById<TextInputEditText>(R.id.signUpCountryText).text.isNullOrEmpty()) {
                return
            }
            countryIndex = position
            view!!.findViewById<TextInputEditText>(R.id.signUpCountryText).setText(item.toString())
            // A new country means the old county no longer applies, so its text is cleared before
            // the matching county list is loaded.
            view!!.findViewById<TextInputEditText>(R.id.signUpCountyText).setText(null)
            // initCounties also resets countyIndex to 0, so the county sheet opens at the first
            // entry of the new list.
            initCounties(countries[position].filename)
        } else if (requestCode == REQUEST_CODE_COUNTY) {
            countyIndex = position
            view!!.findViewById<TextInputEditText>(R.id.signUpCountyText).setText(item.toString())
        }
    }

    /**
     * Dismissing a sheet without a choice leaves every index and field as it was.
     */
    override fun onDismissed(dialogFragment: BottomSheetDialogFragment, requestCode: Int) {
    }

    /**
     * Each of the validation callbacks from here to onPostalCodeError shows the same error title
     * and a single OK button. Only the message differs, and none passes a request code, so closing
     * them triggers nothing here.
     */
    override fun onFirstnameError() {
        showAlertDialog(
            getString(R.string.dialog_error_title),
            getString(R.string.required_field_firstname),
            getString(R.string.dialog_ok)
        )
    }

    override fun onLastnameError() {
        showAlertDialog(
            getString(R.string.dialog_error_title),
            getString(R.string.required_field_lastname),
            getString(R.string.dialog_ok)
        )
    }

    override fun onPhoneError() {
        showAlertDialog(
            getString(R.string.dialog_error_title),
            getString(R.string.required_field_phone),
            getString(R.string.dialog_ok)
        )
    }

    override fun onEmailError() {
        showAlertDialog(
            getString(R.string.dialog_error_title),
            getString(R.string.required_field_email),
            getString(R.string.dialog_ok)
        )
    }

    override fun onPasswordError() {
        showAlertDialog(
            getString(R.string.dialog_error_title),
            getString(R.string.required_field_password),
            getString(R.string.dialog_ok)
        )
    }

    override fun onPasswordMismatchError() {
        showAlertDialog(
            getString(R.string.dialog_error_title),
            getString(R.string.required_field_password_mismatch),
            getString(R.string.dialog_ok)
        )
    }

    override fun onLanguageError() {
        showAlertDialog(
            getString(R.string.dialog_error_title),
            getString(R.string.required_field_language),
            getString(R.string.dialog_ok)
        )
    }

    override fun onCountryError() {
        showAlertDialog(
            getString(R.string.dialog_error_title),
            getString(R.string.required_field_country),
            getString(R.string.dialog_ok)
        )
    }

    override fun onCountyError() {
        showAlertDialog(
            getString(R.string.dialog_error_title),
            getString(R.string.required_field_county),
            getString(R.string.dialog_ok)
        )
    }

    override fun onCityError() {
        showAlertDialog(
            getString(R.string.dialog_error_title),
            getString(R.string.required_field_city),
            getString(R.string.dialog_ok)
        )
    }

    override fun onPostalCodeError() {
        showAlertDialog(
            getString(R.string.dialog_error_title),
            getString(R.string.required_field_postalcode),
            getString(R.string.dialog_ok)
        )
    }

    /**
     * Shows or cancels the shared progress dialog, hosted in the child fragment manager.
     */
    override fun showLoading(show: Boolean) {
        if (show) {
            progressDialog.show(childFragmentManager)
        } else {
            progressDialog.cancel()
        }
    }

    /**
     * A null exception means success: the confirmation dialog carries REQUEST_CODE_COMPLETED so
     * that its button finishes the chain. On failure, the exception's message is shown in a plain
     * error dialog.
     */
    override fun onSignUpCompleted(exception: SmartStovesException?) {
        if (exception == null) {
            showAlertDialog(
                getString(R.string.dialog_signup_title),
                getString(R.string.dialog_signup_message),
                getString(R.string.dialog_ok),
                null,
                REQUEST_CODE_COMPLETED
            )
        } else {
            showAlertDialog(
                getString(R.string.dialog_error_title),
                exception.message,
                getString(R.string.dialog_ok)
            )
        }
    }

    override fun createPresenter(): SignUpContract.SignUpPresenter {
        return SignUpContract.SignUpPresenter()
    }

    /**
     * Toolbar with the logo and a back arrow that simply exits this screen through the router.
     */
    override fun toolbarBuilder(): ToolbarBuilder {
        return ToolbarBuilder.Builder()
            .withId(R.id.toolbar)
            .withImage(R.drawable.logo_toolbar)
            .withNavigationIcon(R.drawable.toolbar_ic_arrow_back) {
                router.exit()
            }
            .build()
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_signup
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Loads the countries first, together with the counties for countryIndex, which is still 0
        // at this point, so the list lookups below always have data.
        initCountries()
        if (savedInstanceState != null) {
            langIndex = savedInstanceState.getInt(STATE_LANG, 0)
            countryIndex = savedInstanceState.getInt(STATE_COUNTRY, 0)
            // The counties must be reloaded before countyIndex is restored, because initCounties
            // resets countyIndex to 0 and would otherwise wipe the saved value.
            initCounties(countries[countryIndex].filename)
            countyIndex = savedInstanceState.getInt(STATE_COUNTY, 0)
        }

        // The language field shows the name at langIndex, either the first entry or the restored
        // one.
        val langName = context!!.resources.getStringArray(R.array.language_name)[langIndex]
        view.findViewById<TextInputEditText>(R.id.signUpLanguageText).setText(langName)
        view.findViewById<TextInputEditText>(R.id.signUpLanguageText).setOnClickListener {
            val items = context!!.resources.getStringArray(R.array.language_name).asList()
            ListBottomSheetDialogFragment.Builder()
                .setItems(items, langIndex)
                .setRequestCode(REQUEST_CODE_LANG)
                .show(childFragmentManager)
        }

        view.findViewById<TextInputEditText>(R.id.signUpCountryText).setOnClickListener {
            ListBottomSheetDialogFragment.Builder()
                .setItems(countries, countryIndex)
                .setRequestCode(REQUEST_CODE_COUNTRY)
                .show(childFragmentManager)
        }

        view.findViewById<TextInputEditText>(R.id.signUpCountyText).setOnClickListener {
            // A country whose region file is null or blank yields an empty county list, and
            // tapping the county field then does nothing.
            if (!counties.isEmpty()) {
                ListBottomSheetDialogFragment.Builder()
                    .setItems(counties, countyIndex)
                    .setRequestCode(REQUEST_CODE_COUNTY)
                    .show(childFragmentManager)
            }
        }

        view.findViewById<Button>(R.id.signUpSignUpButton).setOnClickListener {
            signup()
        }

        val checkMain = view.findViewById<CheckBox>(R.id.privacyMainCheckBox)
        checkMain.setMovementMethod(LinkMovementMethod.getInstance()) // this is necessary to enable links

        // On finger up, this finds the character offset under the touch and looks for a URLSpan at
        // exactly that offset. If one is there, the terms link is opened and the event is
        // consumed, so the box does not toggle. Otherwise false is returned, and the tap toggles
        // the checkbox as usual.
        view.findViewById<AppCompatCheckBox>(R.id.privacyMainCheckBox).setOnTouchListener { view, event ->
            var consumeEvent = false
            when (event.action) {
                MotionEvent.ACTION_UP -> {
                    val box = view as CheckBox
                    val text = box.text
                    val start: Int = box.getOffsetForPosition(event.x, event.y)
                    val links = (text as Spanned).getSpans(start, start, URLSpan::class.java)
                    if (links.isNotEmpty()) {
                        val codes =
                            box.context.resources.getStringArray(R.array.language_code).asList()
                        // The device language, upper-cased, is looked up in language_code, and the
                        // matching position picks the entry in tos_link. For example, a code found
                        // at index 2 opens tos_link[2], and a code that is not found falls back to
                        // index 0.
                        val code = Locale.getDefault().language.toUpperCase()
                        val index = codes.indexOf(code)
                        val i = if (index >= 0) index else 0
                        val url = box.context.resources.getStringArray(R.array.tos_link)[i]
                        router.navigateTo(Screens.OPEN_EXTERNAL_URL, url)
                        consumeEvent = true // link clicked => consumes the event
                    }
                }
            }
            consumeEvent
        }
    }

    /**
     * Only the indices are saved; the lists themselves are rebuilt from assets in onViewCreated.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(STATE_LANG, langIndex)
        outState.putInt(STATE_COUNTRY, countryIndex)
        outState.putInt(STATE_COUNTY, countyIndex)
        super.onSaveInstanceState(outState)
    }

    /**
     * Parses jsons/countries.json through Gson with the list token, closing the stream via use,
     * then loads the counties for the current country.
     */
    private fun initCountries() {
        context!!.assets.open("jsons/countries.json").use {
            countries = Gson().fromJson(InputStreamReader(it), CountryListToken().type)
        }
        initCounties(countries[countryIndex].filename)
    }

    /**
     * Every call resets countyIndex. A non-blank filename such as "x" is read from
     * jsons/regions/x.json, while a null or blank one leaves the county list empty.
     */
    private fun initCounties(countryFile: String?) {
        countyIndex = 0
        if (countryFile != null && !countryFile.isBlank()) {
            context!!.assets.open("jsons/regions/${countryFile}.json").use {
                counties = Gson().fromJson(InputStreamReader(it), CountyListToken().type)
            }
        } else {
            counties = emptyList()
        }
    }

    private fun signup() {
        val view = view!!
        val checkAccept = view.findViewById<CheckBox>(R.id.privacyMainCheckBox)
        // Without the main privacy consent, the form is not submitted. The prompt's answer is
        // handled under REQUEST_CODE_ACCEPT in onAlertDialogButtonClick, and this call returns
        // regardless of that answer.
        if (!checkAccept.isChecked) {
            AlertDialogFragment.Builder()
                .setTitle(getString(R.string.app_name))
                .setMessage(getString(R.string.accept_privacy_message))
                .setPositive(getString(R.string.dialog_ok))
                .setNegative(getString(R.string.dialog_cancel))
                .setRequestCode(REQUEST_CODE_ACCEPT)
                .show(childFragmentManager)
            return
        }

        // Fields are passed as raw text, with country and county sent as their displayed names
        // rather than indices. verifyPhone is true only when the phone sign-up method is selected.
        // The two optional privacy flags are sent as they stand.
        mvpPresenter.signUp(
            firstname = view.findViewById<TextInputEditText>(R.id.signUpFirstnameText).text.toString(),
            lastname = view.findViewById<TextInputEditText>(R.id.signUpLastnameText).text.toString(),
            phone = view.findViewById<TextInputEditText>(R.id.signUpPhoneText).text.toString(),
            email = view.findViewById<TextInputEditText>(R.id.signUpEmailText).text.toString(),
            password = view.findViewById<TextInputEditText>(R.id.signUpPasswordText).text.toString(),
            confirmPassword = view.findViewById<TextInputEditText>(R.id.signUpConfirmPasswordText).text.toString(),
            verifyPhone = view.findViewById<RadioButton>(R.id.signUpSignUpMethodPhone).isChecked,
            language = Language.values()[langIndex],
            country = view.findViewById<TextInputEditText>(R.id.signUpCountryText).text.toString(),
            county = view.findViewById<TextInputEditText>(R.id.signUpCountyText).text.toString(),
            city = view.findViewById<TextInputEditText>(R.id.signUpCityText).text.toString(),
            postalCode = view.findViewById<TextInputEditText>(R.id.signUpPostalCodeText).text.toString(),
            privacyTech = view.findViewById<AppCompatCheckBox>(R.id.privacyTechCheckBox).isChecked,
            privacyMarket = view.findViewById<AppCompatCheckBox>(R.id.privacyMarketCheckBox).isChecked
        )
    }
}
