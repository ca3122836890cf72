/*
 * Builds the mutation that detaches an asset, identified by serial number, from an account, and
 * reads back the assets list the mutation returns. Both inputs are placed in quotes after passing
 * through Utility.JSONString.
 */
package it.valrebex.app.smartstoves.sdk;

import java.util.List;
import java.util.Locale;

final class DeassociateAssetOperation extends Operation {

    private String serialNumber;
    private String accountId;

    DeassociateAssetOperation(String serialNumber, String accountId) {
        this.serialNumber = serialNumber;
        this.accountId = accountId;
    }

    static final class Response {
        public DeassociateAsset deassociateAsset;

        public static class DeassociateAsset {
            public List<Asset> assets;
        }
    }

    @Override
    String getQuery() {
        // Each asset carries assetid, serialnumber, standardinformations and its cbox with cboxid,
        // macaddress and flag_connected. A field added to Asset arrives only if it is also
        // selected here.
        return String.format(Locale.US, "mutation {deassociateAsset(input: {" +
                        "serialnumber: \"%s\", " +
                        "accountid: \"%s\"" +
                        "}){" +
                        "assets {" +
                        "assetid " +
                        "serialnumber " +
                        "standardinformations " +
                        "cbox {" +
                        "cboxid " +
                        "macaddress " +
                        "flag_connected" +
                        "}" +
                        "}" +
                        "}" +
                        "}",
                Utility.JSONString(serialNumber),
                Utility.JSONString(accountId));
    }

}
