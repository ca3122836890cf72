/*
 * Builds the account-signup mutation from a RegisterUser, filling every profile, privacy and
 * address field of the input. It selects only contactid, which Response exposes through a User.
 */
package it.valrebex.app.smartstoves.sdk;

import java.util.Locale;

final class SignupContactOperation extends Operation {

    private User.RegisterUser registerUser;

    SignupContactOperation(User.RegisterUser registerUser) {
        this.registerUser = registerUser;
    }

    static final class Response {
        public User signupContact;
    }

    /**
     * getQuery dereferences registerUser and its language directly, so both must be non-null. The
     * privacy flags take "true" as the fallback and the four address parts take an empty string,
     * each then passed through Utility.JSONString.
     */
    @Override
    String getQuery() {
        // Two values skip Utility.JSONString. The phone-verification flag sits unquoted, so a
        // boolean renders as true or false. The language is the enum name, such as IT.
        return String.format(Locale.US, "mutation {signupContact(input: {" +
                        "email: \"%s\", " +
                        "password: \"%s\", " +
                        "firstname:\"%s\", " +
                        "lastname: \"%s\", " +
                        "phone: \"%s\", " +
                        "flag_verifyphonenumber: %s, " +
                        "language:\"%s\", " +
                        "privacy_informations: {technical: \"%s\", marketing: \"%s\"}, " +
                        "additional_informations: {country:\"%s\", county:\"%s\", city:\"%s\", " +
                        "postalcode:\"%s\"}" +
                        "}){" +
                        "contactid" +
                        "}}",
                Utility.JSONString(registerUser.getEmail()),
                Utility.JSONString(registerUser.getPassword()),
                Utility.JSONString(registerUser.getFirstname()),
                Utility.JSONString(registerUser.getLastname()),
                Utility.JSONString(registerUser.getPhone()),
                registerUser.isFlagVerifyPhoneNumber(),
                registerUser.getLanguage().name(),
                Utility.JSONString(Utility.getValueOrDefault(registerUser.getPrivacyTech(), "true")),
                Utility.JSONString(Utility.getValueOrDefault(registerUser.getPrivacyMarket(),
                        "true")),
                Utility.JSONString(Utility.getValueOrDefault(registerUser.getCountry(), "")),
                Utility.JSONString(Utility.getValueOrDefault(registerUser.getCounty(), "")),
                Utility.JSONString(Utility.getValueOrDefault(registerUser.getCity(), "")),
                Utility.JSONString(Utility.getValueOrDefault(registerUser.getPostalcode(), "")));
    }

}
