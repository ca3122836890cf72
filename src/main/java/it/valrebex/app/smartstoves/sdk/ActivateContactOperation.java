/*
 * Builds the GraphQL mutation that activates a contact from an invite id, passing the id through
 * Utility.JSONString before placing it between the quotes, and names the fields Gson reads back
 * into Response.activateContact.
 */
package it.valrebex.app.smartstoves.sdk;

import java.util.Locale;

final class ActivateContactOperation extends Operation {
    private String inviteId;

    ActivateContactOperation(String inviteId) {
        this.inviteId = inviteId;
    }

    @Override
    String getQuery() {
        String query = "mutation {activateContact(input: {inviteid: \"%s\"}){contactid email firstname lastname phone accountid session}}";
        return String.format(Locale.US, query, Utility.JSONString(inviteId));
    }

    static final class Response{
        public User activateContact;
    }
}
