/*
 * Builds the mutation that edits a contact's name, language, privacy choices and address, then
 * reads back the full profile with the same selection as MeOperation. Response maps updateContact
 * onto a User. Email and phone are not part of the input.
 */
package it.valrebex.app.smartstoves.sdk;

import java.util.Locale;

final class UpdateContactOperation extends Operation {

    private User user;

    UpdateContactOperation(User user) {
        this.user = user;
    }

    static final class Response {
        public User updateContact;
    }

    /**
     * The argument list must follow the placeholder order: first name, last name, language,
     * technical, marketing, city, country, county, postal code.
     */
    @Override
    String getQuery() {
        // The language, privacy informations and additional informations are dereferenced
        // directly, so the user and all three must be non-null. First name and last name go
        // through Utility.JSONString first and then take "" as the fallback. The other six text
        // values take the fallback first and then go through Utility.JSONString.
        return String.format(Locale.US, "mutation {updateContact(input: {" +
                        "firstname:\"%s\", " +
                        "lastname: \"%s\", " +
                        "language:\"%s\", " +
                        "privacy_informations: {technical: \"%s\", marketing: \"%s\"} ," +
                        "additional_informations: {city:\"%s\", country:\"%s\", county:\"%s\", " +
                        "postalcode:\"%s\"}" +
                        "}){" +
                        "contactid, " +
                        "email, " +
                        "firstname, " +
                        "lastname, " +
                        "phone, " +
                        "accountid, " +
                        "session, " +
                        "flag_verifyphonenumber, " +
                        "language, " +
                        "override_firmware_base_url, " +
                        "privacy_informations {" +
                        "technical, " +
                        "marketing" +
                        "}, " +
                        "additional_informations {" +
                        "city, " +
                        "country, " +
                        "county, " +
                        "postalcode" +
                        "}" +
                        "}}",
                Utility.getValueOrDefault(Utility.JSONString(user.getFirstName()), ""),
                Utility.getValueOrDefault(Utility.JSONString(user.getLastName()), ""),
                user.getLanguage().name(),
                Utility.JSONString(Utility.getValueOrDefault(user.getPrivacyInformations().getTechnical(),
                        "")),
                Utility.JSONString(Utility.getValueOrDefault(user.getPrivacyInformations().getMarketing(),
                        "")),
                Utility.JSONString(Utility.getValueOrDefault(user.getAdditionalInformations().getCity(),
                        "")),
                Utility.JSONString(Utility.getValueOrDefault(user.getAdditionalInformations().getCountry(),
                        "")),
                Utility.JSONString(Utility.getValueOrDefault(user.getAdditionalInformations().getCounty(),
                        "")),
                Utility.JSONString(Utility.getValueOrDefault(user.getAdditionalInformations().getPostalcode(),
                        "")));
    }

}
