/*
 * Builds the query text that reads an account's assets, with their serial numbers, standard
 * information, control boxes, capability flags and product data. Response mirrors the reply's
 * top-level account field for parsing.
 */
package it.valrebex.app.smartstoves.sdk;

import java.util.Locale;

final class AssetsOperation extends Operation {
    private final String accountId;

    AssetsOperation(String accountId) {
        this.accountId = accountId;
    }

    @Override
    String getQuery() {
        // The ID passes through Utility.JSONString before it is placed between the quotes of the
        // query.
        String accountId = Utility.JSONString(this.accountId);
        return String.format(Locale.US, "{account(accountid: \"%s\") {assets{assetid serialnumber standardinformations cbox {cboxid macaddress flag_connected } flag_remotecontrolcapable flag_pendingassociation product_sku product_description}}}", accountId);
    }

    final static class Response {
        public Account account;
    }
}
