/*
 * Contract for asset discovery: scan takes a listener that receives found assets and a completion
 * callback, and stop is declared alongside it.
 */
package it.valrebex.app.smartstoves.sdk;

import android.support.annotation.NonNull;

import java.util.List;

public interface AssetScanner {

    interface AssetScannerListener {

        void onAssetsFound(@NonNull List<Asset> assets);

        void onScanCompleted();

    }

    void scan(AssetScannerListener listener);

    void stop();

}
