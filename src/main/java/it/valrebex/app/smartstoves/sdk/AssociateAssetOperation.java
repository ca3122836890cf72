/*
 * Builds a mutation that associates an asset, identified by serial number and control-box MAC,
 * with an account at a given position. It asks for the resulting assets and their control boxes
 * back. Response nests associateAsset.assets to match the shape of that reply.
 */
package it.valrebex.app.smartstoves.sdk;

import java.util.List;
import java.util.Locale;

final class AssociateAssetOperation extends Operation {
    private String serialNumber, macaddress, accountId, latitude, longitude;

    AssociateAssetOperation(String serialNumber, String macaddress, String accountId, String latitude, String longitude) {
        this.serialNumber = serialNumber;
        this.macaddress = macaddress;
        this.accountId = accountId;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    String getQuery() {
        String serialNumber = Utility.JSONString(this.serialNumber);
        String macaddress = Utility.JSONString(this.macaddress);
        String accountId = Utility.JSONString(this.accountId);
        String latitude = Utility.JSONString(this.latitude);
        String longitude = Utility.JSONString(this.longitude);
        // All five values, coordinates included, pass through Utility.JSONString and are sent as
        // quoted strings, so a latitude of 45.1 goes out as "45.1".
        return String.format(Locale.US, "mutation {associateAsset(input: {serialnumber: \"%s\", macaddress: \"%s\", accountid: \"%s\", latitude:\"%s\", longitude:\"%s\"}){assets {assetid serialnumber standardinformations cbox {cboxid macaddress flag_connected}}}}", serialNumber, macaddress, accountId, latitude, longitude);
    }

    final static class Response {
        public AssociateAsset associateAsset;

        public static class AssociateAsset {
            public List<Asset> assets;
        }
    }
}
