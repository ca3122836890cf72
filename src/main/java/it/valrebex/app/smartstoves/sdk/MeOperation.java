/*
 * Builds the parameterless me query, selecting profile, privacy and address fields, and maps the
 * me field onto a User.
 */
package it.valrebex.app.smartstoves.sdk;

import java.util.Locale;

final class MeOperation extends Operation {

    static final class Response {
        public User me;
    }

    @Override
    String getQuery() {
        // No arguments are formatted, yet the text still passes through String.format, so a
        // literal percent sign added here would need doubling. The selection matches
        // UpdateContactOperation's, so both yield the same User shape.
        return String.format(Locale.US, "{" +
                "me {" +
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
                "}" +
                "}");
    }
}
