/*
 * Builds the password-change mutation from the old and new password and reads the reply into a
 * User, of which the query asks only for token.
 */
package it.valrebex.app.smartstoves.sdk;

import java.util.Locale;

final class CredentialsContactOperation extends Operation {

    private String oldPassword;
    private String newPassword;

    CredentialsContactOperation(String oldPassword, String newPassword) {
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
    }

    static class Response {
        /**
         * Only token is selected, so every other User field is left unset.
         */
        public User credentialsContact;
    }

    @Override
    String getQuery() {
        return String.format(Locale.US, "mutation {credentialsContact(input: " +
                        "{old_password: \"%s\", " +
                        "new_password: \"%s\"" +
                        "}){" +
                        "token" +
                        "}" +
                        "}",
                Utility.JSONString(oldPassword),
                Utility.JSONString(newPassword));
    }
}
