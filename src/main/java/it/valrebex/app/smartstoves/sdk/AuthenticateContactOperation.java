/*
 * Builds the login mutation that exchanges an identity and a password for a token, passing each
 * value through Utility.JSONString before quoting it. The returned token is read from
 * Response.authenticateContact.token.
 */
package it.valrebex.app.smartstoves.sdk;

import java.util.Locale;

final class AuthenticateContactOperation extends Operation {
    private String identity, password;

    AuthenticateContactOperation(String identity, String password) {
        this.identity = identity;
        this.password = password;
    }

    @Override
    String getQuery() {
        String identity = Utility.JSONString(this.identity);
        String password = Utility.JSONString(this.password);
        return String.format(Locale.US, "mutation {authenticateContact(input: {identity: \"%s\", password: \"%s\"}){token}}", identity, password);
    }

    final static class Response {
        public Session authenticateContact;

        public static class Session {
            String token;
        }
    }
}
