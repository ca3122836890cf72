/*
 * Builds the mutation that deletes one contact by its id and reads back a success flag.
 */
package it.valrebex.app.smartstoves.sdk;

import java.util.Locale;

final class DeleteContactOperation extends Operation {

    private String contactid;

    DeleteContactOperation(String contactid) {
        this.contactid = contactid;
    }

    static final class Response {
        public Delete deleteContact;

        public static class Delete {
            /**
             * Boxed Boolean, so it stays null if the reply carries no success value.
             */
            Boolean success;
        }
    }

    @Override
    String getQuery() {
        return String.format(Locale.US, "mutation {deleteContact(input: {contactid: \"%s\"}){" +
                "success" +
                "}}", Utility.JSONString(contactid));
    }
}
