package it.valrebex.app.smartstoves.sdk;

import java.util.List;

/**
 * The account that AssetsOperation selects: the stoves linked to it.
 */
final class Account {
    private List<Asset> assets;

    List<Asset> getAssets() {
        return assets;
    }
}
