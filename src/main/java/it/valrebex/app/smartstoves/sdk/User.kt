package it.valrebex.app.smartstoves.sdk

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The contact as the CRM returns it (JSON names as selected by the operations, also the token's
 * "user" claim). Cached in the preferences through Java serialization, so every part is
 * Serializable. Language and the two information blocks are never null: not every reply selects
 * them, and the screens and UpdateContactOperation read them all.
 */
class User : Serializable {
    @SerializedName("contactid") val contactId: String = ""
    @SerializedName("accountid") val accountId: String? = null
    @SerializedName("override_firmware_base_url") val overrideFirmwareBaseUrl: String? = null
    @SerializedName("firstname") private var firstname: String? = null
    @SerializedName("lastname") private var lastname: String? = null
    @SerializedName("email") private var mail: String? = null
    @SerializedName("phone") private var phoneNumber: String? = null
    @SerializedName("flag_verifyphonenumber") private var flagVerifyPhoneNumber = false
    @SerializedName("language") private var lang = Language.EN
    @SerializedName("additional_informations") val additionalInformations = AdditionalInformations()
    @SerializedName("privacy_informations") val privacyInformations = PrivacyInformations()
    /** Kept only in the local cache, for the sign-in that follows an activation. */
    var password: String? = null

    val firstName get() = firstname
    val lastName get() = lastname
    val email get() = mail
    val phone get() = phoneNumber
    val language get() = lang
    /** The identity the contact signs in with: the phone when it was verified by phone, else the e-mail. */
    val username get() = if (flagVerifyPhoneNumber) phoneNumber else mail

    fun setFirstName(firstName: String?) { firstname = firstName }
    fun setLastName(lastName: String?) { lastname = lastName }
    fun setEmail(email: String?) { mail = email }
    fun setPhone(phone: String?) { phoneNumber = phone }
    fun setLanguage(language: Language) { lang = language }
    fun setVerifyPhoneNumber(verifyPhoneNumber: Boolean) { flagVerifyPhoneNumber = verifyPhoneNumber }

    class AdditionalInformations : Serializable {
        var country: String? = null
        var county: String? = null
        var city: String? = null
        var postalcode: String? = null
    }

    /** "true" or "false", as the CRM stores them. */
    class PrivacyInformations : Serializable {
        var technical: String? = null
        var marketing: String? = null
    }

    /** The sign-up form, under the CRM's names. Either e-mail or phone may be null. */
    class RegisterUser(val email: String?, val password: String?, fullName: String?, surname: String?, val phone: String?,
                       isMobilePhone: Boolean, val language: Language, state: String?, region: String?, val city: String?,
                       postalCode: String?, val privacyTech: String?, privacyOffers: String?) {
        val firstname = fullName
        val lastname = surname
        val isFlagVerifyPhoneNumber = isMobilePhone
        val country = state
        val county = region
        val postalcode = postalCode
        val privacyMarket = privacyOffers
    }
}
