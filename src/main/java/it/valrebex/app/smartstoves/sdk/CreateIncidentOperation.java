/*
 * Builds the GraphQL mutation that opens a support incident. The constructor stores five text
 * inputs, and getQuery writes each one through Utility.JSONString into a quoted slot. Response
 * mirrors the single success field that the mutation selects.
 */
package it.valrebex.app.smartstoves.sdk;

import java.util.Locale;

final class CreateIncidentOperation extends Operation {

    private String content;
    private String subject;
    private String techType;
    private String techReqType;
    private String additional_informations;

    /**
     * The third argument is the additional information, and the last two fill
     * technical_informations type and request_type, so callers must keep this order.
     */
    CreateIncidentOperation(String content,
                            String subject,
                            String additional_informations,
                            String techType,
                            String techReqType) {
        this.content = content;
        this.subject = subject;
        this.additional_informations = additional_informations;
        this.techType = techType;
        this.techReqType = techReqType;
    }

    static final class Response {
        public CreateIncident createIncident;

        public static class CreateIncident {
            /**
             * Boxed, so it stays null when nothing in the reply sets it.
             */
            Boolean success;
        }
    }

    @Override
    String getQuery() {
        return String.format(Locale.US, "mutation {createIncident(input: " +
                        "{content: \"%s\", subject: \"%s\", additional_informations: \"%s\", " +
                        "technical_informations: {type: \"%s\", request_type: \"%s\"}" +
                        "}){" +
                        "success" +
                        "}" +
                        "}",
                Utility.JSONString(content),
                Utility.JSONString(subject),
                Utility.JSONString(additional_informations),
                Utility.JSONString(techType),
                Utility.JSONString(techReqType));
    }

}
