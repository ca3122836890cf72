/*
 * Builds the forgotten-password mutation for one identity string, selecting only the operation
 * field of the reply.
 */
package it.valrebex.app.smartstoves.sdk;

import java.util.Locale;

final class ForgetCredentialsContactOperation extends Operation {

    private String identity;

    ForgetCredentialsContactOperation(String identity) {
        this.identity = identity;
    }

    static final class Response {
        /**
         * Typed as Object, so the reply's shape is not bound to any class.
         */
        public Object forgetCredentialsContact;
    }

    @Override
    String getQuery() {
        return String.format(Locale.US, "mutation {forgetCredentialsContact(input: {" +
                "identity: \"%s\"" +
                "}){" +
                "operation" +
                "}" +
                "}", Utility.JSONString(identity));
    }
}
