/*
 * Shows and edits the signed-in user's profile: name, phone, email, language, country, county,
 * city and postal code. Country and county choices come from JSON assets parsed with Gson, and the
 * county list is reloaded from a per-country file whenever the chosen country changes. Three
 * indices track the picker selections. They are derived from the cached profile on first creation
 * or restored from saved state, and each bottom-sheet picker reports back through
 * onListItemChanged, told apart by its request code. Saving hands the field texts and the chosen
 * language to the presenter, which calls back with validation errors, loading state and the save
 * result.
 */
package it.valrebex.app.smartstoves.profile

import android.os.Bundle
import android.support.design.widget.BottomSheetDialogFragment
import android.support.design.widget.TextInputEditText
import android.view.View
import android.widget.Button
import com.google.gson.Gson
import it.valrebex.app.smartstoves.R
import it.valrebex.app.smartstoves.base.BaseFragment
import it.valrebex.app.smartstoves.base.ListBottomSheetDialogFragment
import it.valrebex.app.smartstoves.model.Country
import it.valrebex.app.smartstoves.model.County
import it.valrebex.app.smartstoves.profile.presenter.UserProfileContract
import it.valrebex.app.smartstoves.sdk.Language
import it.valrebex.app.smartstoves.sdk.SmartStovesException
import it.valrebex.app.smartstoves.sdk.UserManager
import it.valrebex.app.smartstoves.utils.ToolbarBuilder
import java.io.InputStreamReader

class UserProfileFragment : BaseFragment<UserProfileContract.UserProfileView, UserProfileContract.UserProfilePresenter>(), UserProfileContract.UserProfileView,
        ListBottomSheetDialogFragment.ListBottomSheetDialogListener {

    /**
     * Bundle keys under which the three selection indices survive recreation.
     */
    private val STATE_LANG = "STATE_LANG"
    private val STATE_COUNTRY = "STATE_COUNTRY"
    private val STATE_COUNTY = "STATE_COUNTY"

    /**
     * Request codes passed to each picker and matched in onListItemChanged to tell which list the
     * chosen item came from.
     */
    private val REQUEST_CODE_LANG = 10
    private val REQUEST_CODE_COUNTRY = 11
    private val REQUEST_CODE_COUNTY = 12

    /**
     * Both lists start empty and are filled from assets in onViewCreated; counties always belongs
     * to the country most recently loaded by initCounties.
     */
    private var countries: List<Country> = emptyList()
    private var counties: List<County> = emptyList()

    /**
     * Lazy because context is only available once the fragment is attached; reading it earlier
     * throws on context!!.
     */
    private val langCodes: List<String> by lazy {
        context!!.resources.getStringArray(R.array.language_code).asList()
    }
    private val langNames: List<String> by lazy {
        context!!.resources.getStringArray(R.array.language_name).asList()
    }
    /**
     * Positions in langCodes/langNames, countries and counties; a profile value with no match
     * leaves -1 here.
     */
    private var langIndex: Int = 0
    private var countryIndex: Int = 0
    private var countyIndex: Int = 0

    override fun createPresenter(): UserProfileContract.UserProfilePresenter {
        return UserProfileContract.UserProfilePresenter()
    }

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
        return R.layout.fragment_user_profile
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without a signed-in user there is nothing to edit; leaving before the lookups below
        // keeps their currentUser!! from throwing.
        if (UserManager.getInstance().currentUser == null) {
            router.exit()
            return
        }

        // Lettura dei json con paesi e regioni
        initCountries()

        // Leggo l'attuale lingua dal profilo utente
        if (savedInstanceState == null) {
            // The profile language's enum name must appear verbatim in the language_code array.
            // Its position is also used to index Language.values() in saveProfile, so both orders
            // must agree.
            langIndex = langCodes.indexOf(UserManager.getInstance().currentUser!!.language.name)
            // Country names are matched case-insensitively, so "ITALY" in the profile would select
            // an entry named "Italy".
            countryIndex = countries.indexOfFirst {
                it.name.equals(UserManager.getInstance().currentUser!!.additionalInformations.country, true)
            }
            // Counties are loaded only for a matched country; otherwise the list from
            // initCountries stays in place.
            if (countryIndex != -1) {
                initCounties(countries[countryIndex].filename)
            }
            // Computed after initCounties, because initCounties resets countyIndex to 0.
            countyIndex = counties.indexOfFirst {
                it.name.equals(UserManager.getInstance().currentUser!!.additionalInformations.county, true)
            }
        } else {
            // Restore order matters: initCounties resets countyIndex, so the saved county index is
            // read only after the county list has been reloaded.
            langIndex = savedInstanceState.getInt(STATE_LANG, 0)
            countryIndex = savedInstanceState.getInt(STATE_COUNTRY, 0)
            // A saved -1 means no country was matched, so no per-country county file is loaded.
            if (countryIndex != -1) {
                initCounties(countries[countryIndex].filename)
            }
            countyIndex = savedInstanceState.getInt(STATE_COUNTY, 0)
        }
        val langName = context!!.resources.getStringArray(R.array.language_name)[langIndex]
        view.findViewById<TextInputEditText>(R.id.userProfileLanguageText).setText(langName)

        // The save button sends the current field texts rather than the indices, except for the
        // language, which goes by langIndex.
        view.findViewById<Button>(R.id.userProfileSaveButton).setOnClickListener {
            saveProfile()
        }

        view.findViewById<TextInputEditText>(R.id.userProfileLanguageText).setOnClickListener {
            val langNameList = context!!.resources.getStringArray(R.array.language_name).asList()
            // Opens the picker with the current language preselected; the choice returns through
            // onListItemChanged with REQUEST_CODE_LANG.
            ListBottomSheetDialogFragment.Builder()
                    .setItems(langNameList, langIndex)
                    .setRequestCode(REQUEST_CODE_LANG)
                    .show(childFragmentManager)
        }

        view.findViewById<TextInputEditText>(R.id.userProfileCountryText).setOnClickListener {
            ListBottomSheetDialogFragment.Builder()
                    .setItems(countries, countryIndex)
                    .setRequestCode(REQUEST_CODE_COUNTRY)
                    .show(childFragmentManager)
        }

        view.findViewById<TextInputEditText>(R.id.userProfileCountyText).setOnClickListener {
            // The county picker opens only when the current country has a loaded county list; a
            // country with no region file leaves the tap doing nothing.
            if (counties.isNotEmpty()) {
                ListBottomSheetDialogFragment.Builder()
                        .setItems(counties, countyIndex)
                        .setRequestCode(REQUEST_CODE_COUNTY)
                        .show(childFragmentManager)
            }
        }

        // Aggiorno la view con i dati del profilo utente
        updateView()
        // The view is first filled from the cached profile, and then the presenter is asked to
        // update the profile.
        mvpPresenter.updateProfile()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Indices of -1 are stored as they are; the restore branch in onViewCreated checks for -1
        // on the country index.
        outState.putInt(STATE_LANG, langIndex)
        outState.putInt(STATE_COUNTRY, countryIndex)
        outState.putInt(STATE_COUNTY, countyIndex)
        super.onSaveInstanceState(outState)
    }

    override fun onFirstnameError() {
        showAlertDialog(getString(R.string.dialog_error_title),
                getString(R.string.required_field_firstname),
                getString(R.string.dialog_ok))
    }

    override fun onLastnameError() {
        showAlertDialog(getString(R.string.dialog_error_title),
                getString(R.string.required_field_lastname),
                getString(R.string.dialog_ok))
    }

    override fun onPhoneError() {
        showAlertDialog(getString(R.string.dialog_error_title),
                getString(R.string.required_field_phone),
                getString(R.string.dialog_ok))
    }

    override fun onEmailError() {
        showAlertDialog(getString(R.string.dialog_error_title),
                getString(R.string.required_field_email),
                getString(R.string.dialog_ok))
    }

    override fun onLanguageError() {
        showAlertDialog(getString(R.string.dialog_error_title),
                getString(R.string.required_field_language),
                getString(R.string.dialog_ok))
    }

    /**
     * Shows or cancels the shared progressDialog around presenter work.
     */
    override fun showLoading(show: Boolean) {
        if (show) {
            progressDialog.show(childFragmentManager)
        } else {
            progressDialog.cancel()
        }
    }

    /**
     * A failed save shows the exception message and keeps the screen open; success leaves the
     * screen.
     */
    override fun onProfileUpdated(exception: SmartStovesException?) {
        if (exception != null) {
            showAlertDialog(getString(R.string.dialog_error_title),
                    exception.message,
                    getString(R.string.dialog_ok))
        } else {
            router.exit()
        }
    }

    override fun onListItemChanged(dialogFragment: BottomSheetDialogFragment, requestCode: Int, position: Int, item: Any) {
        when (requestCode) {
            REQUEST_CODE_LANG -> {
                langIndex = position
                view!!.findViewById<TextInputEditText>(R.id.userProfileLanguageText).setText(item.toString())
            }
            REQUEST_CODE_COUNTRY -> {
                // Choosing the already-selected country returns early, so the county text and list
                // are kept rather than cleared and reloaded.
                if (countryIndex == position) {
                    return
                }

                countryIndex = position
                view!!.findViewById<TextInputEditText>(R.id.userProfileCountryText).setText(item.toString())
                // The previous county belongs to the old country, so its text is cleared before
                // the new country's counties are loaded.
                view!!.findViewById<TextInputEditText>(R.id.userProfileCountyText).setText(null)
                initCounties(countries[position].filename)
            }
            REQUEST_CODE_COUNTY -> {
                countyIndex = position
                view!!.findViewById<TextInputEditText>(R.id.userProfileCountyText).setText(item.toString())
            }
        }
    }

    /**
     * Closing a picker without choosing leaves every index and field unchanged.
     */
    override fun onDismissed(dialogFragment: BottomSheetDialogFragment, requestCode: Int) {

    }

    private fun initCountries() {
        // The stream is closed by use even if parsing throws.
        context!!.assets.open("jsons/countries.json").use { inputStream ->
            val countriesJson = InputStreamReader(inputStream)
            // The TypeToken subclass carries the full List<Country> type, which generic erasure
            // would otherwise hide from Gson.
            countries = Gson().fromJson(countriesJson, CountryListTypeToken().type)
        }
        // The county list starts as the first country's. An empty countries.json makes
        // countries[0] throw here.
        initCounties(countries[0].filename)
    }

    private fun initCounties(countryFile: String?) {
        // Every reload drops back to the first county, including when the new country has no file.
        countyIndex = 0

        // A null or blank filename marks a country without regions; the county list becomes empty,
        // which also disables the county picker.
        if (countryFile.isNullOrBlank()) {
            counties = emptyList()
            return
        }

        // The file name comes from the country's filename, e.g. "abc" opens
        // jsons/regions/abc.json.
        context!!.assets.open("jsons/regions/${countryFile}.json").use { inputStream ->
            val countiesJson = InputStreamReader(inputStream)
            counties = Gson().fromJson(countiesJson, CountyListTypeToken().type)
        }

    }

    private fun saveProfile() {
        // Every view!! lookup assumes the view exists; this is only called from the save button's
        // click listener.
        mvpPresenter.saveProfile(view!!.findViewById<TextInputEditText>(R.id.userProfileFirstnameText).text.toString(),
                view!!.findViewById<TextInputEditText>(R.id.userProfileLastnameText).text.toString(),
                view!!.findViewById<TextInputEditText>(R.id.userProfilePhoneText).text.toString(),
                view!!.findViewById<TextInputEditText>(R.id.userProfileEmailText).text.toString(),
                Language.values()[langIndex],
                view!!.findViewById<TextInputEditText>(R.id.userProfileCountryText).text.toString(),
                view!!.findViewById<TextInputEditText>(R.id.userProfileCountyText).text.toString(),
                view!!.findViewById<TextInputEditText>(R.id.userProfileCityText).text.toString(),
                view!!.findViewById<TextInputEditText>(R.id.userProfilePostalCodeText).text.toString())
    }

    /**
     * The country and county fields are filled from the stored profile text, independently of
     * countryIndex and countyIndex. Nothing to show once the user is signed out (an expired session
     * signs out before me() reports).
     */
    override fun updateView() {
        // The language text is taken from the ordinal of the profile's enum, so language_name must
        // list names in the same order as Language.
        val userProfile = UserManager.getInstance().currentUser ?: return
        view!!.findViewById<TextInputEditText>(R.id.userProfileFirstnameText).setText(userProfile.firstName)
        view!!.findViewById<TextInputEditText>(R.id.userProfileLastnameText).setText(userProfile.lastName)
        view!!.findViewById<TextInputEditText>(R.id.userProfilePhoneText).setText(userProfile.phone)
        view!!.findViewById<TextInputEditText>(R.id.userProfileEmailText).setText(userProfile.email)
        view!!.findViewById<TextInputEditText>(R.id.userProfileLanguageText).setText(langNames[userProfile.language.ordinal])

        view!!.findViewById<TextInputEditText>(R.id.userProfileCountryText).setText(userProfile.additionalInformations.country)
        view!!.findViewById<TextInputEditText>(R.id.userProfileCountyText).setText(userProfile.additionalInformations.county)
        view!!.findViewById<TextInputEditText>(R.id.userProfileCityText).setText(userProfile.additionalInformations.city)
        view!!.findViewById<TextInputEditText>(R.id.userProfilePostalCodeText).setText(userProfile.additionalInformations.postalcode)
    }
}
