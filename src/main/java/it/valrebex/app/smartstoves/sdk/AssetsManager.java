/*
 * Process-wide single manager of assets and of the calls made to them. scanForAssets empties the
 * shared asset list, runs a LAN scan and then, unless asked for LAN only, a remote scan, merging
 * each batch by control-box MAC address. Commands, chrono reads and writes, and Wi-Fi scans and
 * joins all go through one ApiRestClient. Replies that carry data update the Asset object in place
 * and notify the static property-change listeners. sendCommand stops PollingHelper while a command
 * is in flight and restarts it afterwards if it had been running.
 */
package it.valrebex.app.smartstoves.sdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;

import it.valrebex.app.smartstoves.sdk.internal.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AssetsManager {

    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile AssetsManager instance = null;
    /**
     * The listener lists are copied on write: a dispatch loop iterates the list as it was when the
     * loop began, so a listener may be added or removed meanwhile, also from inside its own
     * callback or from another thread.
     */
    private static List<OnIOErrorListener> onIOErrorListeners = new CopyOnWriteArrayList<>();
    private static List<OnCurrentAssetChangedListener> onCurrentAssetChangedListeners = new CopyOnWriteArrayList<>();
    private static List<OnAssetPropertiesChangedListener> onAssetPropertiesChangedListeners = new CopyOnWriteArrayList<>();

    /**
     * Results of the latest scan, guarded by its own monitor in getAssets, scanForAssets and
     * onAssetsFound. An asset without a control box can never match an existing entry, so every
     * report of one adds a new entry.
     */
    private final List<Asset> assets = new ArrayList<>(5);
    private final ApiRestClient apiRestClient;
    private LanScanner lanScanner = new LanScanner();
    private RemoteScanner remoteScanner = new RemoteScanner();
    /**
     * Replaced only through setCurrentAsset, which notifies listeners; reads and writes are not
     * synchronized.
     */
    private Asset currentAsset;

    /**
     * Listener lists are static, so registrations are shared by the whole process. The contains
     * check (by equals) keeps each listener in the list once, so a dispatch calls it at most once.
     */
    public static void addOnIOErrorListener(@NonNull OnIOErrorListener onIOErrorListener) {
        if (!onIOErrorListeners.contains(onIOErrorListener)) {
            onIOErrorListeners.add(onIOErrorListener);
        }
    }

    public static void removeOnIOErrorListener(@NonNull OnIOErrorListener onIOErrorListener) {
        onIOErrorListeners.remove(onIOErrorListener);
    }

    public static void removeAllOnIOErrorListeners() {
        onIOErrorListeners.clear();
    }

    public static void addOnCurrentDeviceChangedListener(@NonNull OnCurrentAssetChangedListener onCurrentAssetChangedListener) {
        if (!onCurrentAssetChangedListeners.contains(onCurrentAssetChangedListener)) {
            onCurrentAssetChangedListeners.add(onCurrentAssetChangedListener);
        }
    }

    public static void removeOnCurrentDeviceChangedListener(@NonNull OnCurrentAssetChangedListener onCurrentAssetChangedListener) {
        onCurrentAssetChangedListeners.remove(onCurrentAssetChangedListener);
    }

    public static void removeAllOnCurrentDeviceChangedListeners() {
        onCurrentAssetChangedListeners.clear();
    }

    public static void addOnAssetPropertiesChangedListener(@NonNull OnAssetPropertiesChangedListener onAssetPropertiesChangedListener) {
        if (!onAssetPropertiesChangedListeners.contains(onAssetPropertiesChangedListener)) {
            onAssetPropertiesChangedListeners.add(onAssetPropertiesChangedListener);
        }
    }

    public static void removeOnAssetPropertiesChangedListener(@NonNull OnAssetPropertiesChangedListener onAssetPropertiesChangedListener) {
        onAssetPropertiesChangedListeners.remove(onAssetPropertiesChangedListener);
    }

    public static void removeAllOnAssetPropertiesChangedListener() {
        onAssetPropertiesChangedListeners.clear();
    }

    /**
     * Double-checked locking: the unlocked first check skips the lock once the instance exists,
     * and the second check inside the lock stops two racing threads from both constructing. The
     * first call runs the constructor, and so Validate.sdkInitialized, on the calling thread.
     */
    public static AssetsManager getInstance() {
        if (instance == null) {
            synchronized (AssetsManager.class) {
                if (instance == null) {
                    instance = new AssetsManager();
                }
            }
        }

        return instance;
    }

    private AssetsManager() {
        // Refuses a second construction, for example by reflection, once the singleton exists.
        if (instance != null) throw new RuntimeException("Use getInstance() method to get the single instance of this class.");

        Validate.sdkInitialized();

        apiRestClient = new ApiRestClient();
    }

    /**
     * Listeners run synchronously on the thread that changed the current asset.
     */
    private void dispatchOnCurrentDeviceChanged(@Nullable Asset asset) {
        for (OnCurrentAssetChangedListener onCurrentAssetChangedListener : onCurrentAssetChangedListeners) {
            onCurrentAssetChangedListener.onCurrentAssetChanged(asset);
        }
    }

    /**
     * Called from onAssetsFound while the assets lock is held, and from API callbacks. Listeners
     * run synchronously on whichever thread invokes it.
     */
    void dispatchOnAssetPropertiesChanged(@NonNull Asset asset) {
        for (OnAssetPropertiesChangedListener onAssetPropertiesChangedListener : onAssetPropertiesChangedListeners) {
            onAssetPropertiesChangedListener.onAssetPropertiesChanged(asset);
        }
    }

    void dispatchOnIOError(@NonNull SmartStovesIOException error) {
        for (OnIOErrorListener onIOErrorListener : onIOErrorListeners) {
            onIOErrorListener.onIOError(error);
        }
    }

    @Nullable
    public Asset getCurrentAsset() {
        return currentAsset;
    }

    public void setCurrentAsset(@Nullable Asset currentAsset) {
        // Compares references: passing the same object again does nothing. Any other object, or
        // null, replaces the current asset and notifies listeners, even when it equals the old
        // one.
        if (this.currentAsset != currentAsset) {
            this.currentAsset = currentAsset;

            dispatchOnCurrentDeviceChanged(this.currentAsset);
        }
    }

    public List<Asset> getAssets() {
        synchronized (assets) {
            // Returns a read-only view, not a copy. It reflects later scans, and the lock taken
            // here does not cover iteration by the caller while a scan merges results.
            return Collections.unmodifiableList(assets);
        }
    }

    public void scanForAssets(OnScanListener onScanListener) {
        scanForAssets(false, onScanListener);
    }

    /**
     * Order of callbacks: onScanStarted, then onAssetsFound with the emptied list, then the LAN
     * scan. When the LAN scan completes, either the final list is reported at once (onlyLan) or
     * the remote scan runs and the final list is reported when it completes. onScanCompleted
     * follows the final report. Intermediate batches only merge into the list; the scan listener
     * sees them in the final report.
     */
    public void scanForAssets(final boolean onlyLan, final OnScanListener onScanListener) {
        onScanListener.onScanStarted();

        synchronized (assets) {
            assets.clear();
            // The listener receives the manager's own live list, not a snapshot.
            onScanListener.onAssetsFound(assets);
        }

        lanScanner.scan(new AssetScanner.AssetScannerListener() {
            @Override
            public void onAssetsFound(@NonNull List<Asset> assets) {
                // The parameter shadows the field, so the outer method is reached through
                // AssetsManager.this. LAN results are merged with remote set to false.
                AssetsManager.this.onAssetsFound(assets, false);
            }

            @Override
            public void onScanCompleted() {
                if (onlyLan) {
                    onScanListener.onAssetsFound(AssetsManager.this.assets);
                    onScanListener.onScanCompleted();
                } else {
                    remoteScanner.scan(new AssetScanner.AssetScannerListener() {
                        @Override
                        public void onAssetsFound(@NonNull List<Asset> assets) {
                            // Remote results are merged with remote set to true, so matching
                            // entries end up marked as linked.
                            AssetsManager.this.onAssetsFound(assets, true);
                        }

                        @Override
                        public void onScanCompleted() {
                            onScanListener.onAssetsFound(AssetsManager.this.assets);
                            onScanListener.onScanCompleted();
                        }
                    });
                }
            }
        });
    }

    /**
     * Merges one scanner batch into the list. A match is an existing entry whose control box has
     * the same MAC, compared case-insensitively. The existing object is kept, its linked flag is
     * set to whether this batch came from the remote scan, and a property change is fired.
     * Example: LAN adds MAC aa:bb with linked false; the remote scan then reports AA:BB, which
     * sets linked to true on that same entry instead of adding a duplicate.
     */
    private void onAssetsFound(List<Asset> assets, boolean remote) {
        synchronized (this.assets) {
            for (Asset asset : assets) {
                boolean found = false;

                for (Asset addedAsset : this.assets) {
                    if (asset.getCbox() != null && addedAsset.getCbox() != null && asset.getCbox().getMacAddress().equalsIgnoreCase(addedAsset.getCbox().getMacAddress())) {
                        addedAsset.getCbox().setLinked(remote);
                        dispatchOnAssetPropertiesChanged(addedAsset);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    this.assets.add(asset);
                }
            }
        }
    }

    public static boolean isAssetWiFi() {
        return Utility.isAssetWiFi(SmartStovesSDK.getApplicationContext());
    }

    public void sendCommand(
            @NonNull final Asset asset,
            @NonNull final Command command,
            @NonNull final SmartStovesSDKApiCallback<Boolean> callback) {
        // Records whether polling was running before the request. Polling stays stopped while the
        // request is in flight and is restarted in the callback only in that case.
        boolean isStarted = PollingHelper.INSTANCE.isStarted();
        stopPolling();
        apiRestClient.sendCommand(asset, command, new ApiRestClient.ApiCallback<LinkedHashMap<String, Object>>() {
            @Override
            void onResult(@Nullable LinkedHashMap<String, Object> result, @Nullable SmartStovesApiException error) {
                // A reply with data updates the asset under the command's key and notifies
                // property listeners before anything else in the callback.
                if (result != null) {
                    asset.update(result, command.getKey());
                    dispatchOnAssetPropertiesChanged(asset);
                }

                // Only I/O failures are broadcast; other API errors reach only this caller. The
                // caller's callback runs last, with true exactly when error is null.
                if (error instanceof SmartStovesIOException) {
                    stopPolling();
                    dispatchOnIOError((SmartStovesIOException) error);
                }

                if (isStarted) {
                    startPolling(asset);
                }
                callback.onResult(error == null, error);
            }
        });
    }

    public void getChrono(@NonNull final Asset asset, @NonNull final SmartStovesSDKApiCallback<Boolean> callback) {
        apiRestClient.sendCommand(asset, Command.GET_CHRONO, new ApiRestClient.ApiCallback<LinkedHashMap<String, Object>>() {
            @Override
            void onResult(@Nullable LinkedHashMap<String, Object> result, @Nullable SmartStovesApiException error) {
                if (result != null) {
                    try {
                        // A reply without a TIMER entry makes toString throw. That exception, like
                        // a decode or JSON parse error, is caught and reported as a failure, and
                        // the early return keeps the callback from firing twice. When result is
                        // null, the asset's chrono is left unchanged.
                        String chronoDecodedString = CommandEncoder.INSTANCE.decode(result.get("TIMER").toString());
                        SmartStovesSDK.getConfiguration().getLogger().log("GET TIMER: " + chronoDecodedString, null);
                        Chrono chrono = new Gson().fromJson(chronoDecodedString, Chrono.class);
                        asset.setChrono(chrono);
                    } catch (Exception e) {
                        callback.onResult(false, new SmartStovesApiException(e));
                        return;
                    }
                }
                callback.onResult(error == null, error);
            }
        });
    }

    public void setChrono(@NonNull final Asset asset, @NonNull final SmartStovesSDKApiCallback<Boolean> callback) {
        try {
            // Stamps the edit time, using a pattern that includes the zone offset, into the
            // asset's chrono before serializing it, so the change persists even if sending fails.
            // The plain JSON is logged and the encoded form is sent. Any exception before the
            // request, such as an asset without a chrono, goes to the callback as a failure
            // instead of being thrown.
            asset.getChrono().last_edit = DateUtils.formatDate(new Date(), "yyyy-MM-dd'T'HH:mm:ssZZZZZ");
            String chronoString = new Gson().toJson(asset.getChrono());
            String chronoEncodedString = CommandEncoder.INSTANCE.encode(chronoString);
            SmartStovesSDK.getConfiguration().getLogger().log("SET TIMER: " + chronoString, null);
            apiRestClient.sendCommand(asset, Command.SET_CHRONO.withValues(chronoEncodedString), new ApiRestClient.ApiCallback<LinkedHashMap<String, Object>>() {
                @Override
                void onResult(@Nullable LinkedHashMap<String, Object> result, @Nullable SmartStovesApiException error) {
                    callback.onResult(error == null, error);
                }
            });
        } catch (Exception e) {
            callback.onResult(false, new SmartStovesApiException(e));
        }
    }

    public void scanWifiSSID(@NonNull Asset asset, @NonNull final SmartStovesSDKApiCallback<List<WifiSSID>> callback) {
        apiRestClient.wifiScan(asset, new ApiRestClient.ApiCallback<WifiSSID.WiFiSSIDList>() {
            @Override
            void onResult(@Nullable WifiSSID.WiFiSSIDList result, @Nullable SmartStovesApiException error) {
                // Success hands over the parsed WLIST with no error. Otherwise the callback gets a
                // null list and the API error.
                if (result != null) {
                    callback.onResult(result.WLIST, null);
                } else {
                    callback.onResult(null, error);
                }
            }
        });
    }

    public void connectToWiFiSSID(@NonNull Asset asset, @NonNull WifiSSID wifiSSID, String password, boolean dhcp, String address, String mask, String gateway, @NonNull final SmartStovesSDKApiCallback<Boolean> callback) {
        WifiSSID.WiFiSSIDConnect payload = new WifiSSID.WiFiSSIDConnect();
        payload.WSSID = wifiSSID.getEssid();
        payload.WENC = wifiSSID.getEncType();
        payload.WIFI_KEY = password;
        // Static mode also sends the address, mask and gateway. In DHCP mode those fields stay
        // unset and the values passed in are ignored.
        payload.WPR = dhcp ? "dhcp" : "static";
        if (!dhcp) {
            payload.WADR = address;
            payload.WMSK = mask;
            payload.WGW = gateway;
        }
        apiRestClient.wifiConnect(asset, payload, new ApiRestClient.ApiCallback<Void>() {
            @Override
            void onResult(@Nullable Void result, @Nullable SmartStovesApiException error) {
                callback.onResult(error == null, error);
            }
        });
    }

    public void startPolling(@NonNull Asset asset) {
        PollingHelper.INSTANCE.start(asset);
    }

    public void stopPolling() {
        PollingHelper.INSTANCE.stop();
    }

    /**
     * Polling refresh: fetches GET_ALLS and applies it to the asset. Failures are dropped here,
     * with no I/O-error dispatch and no callback.
     */
    void sendPollingCommand(@NonNull final Asset asset) {
        apiRestClient.sendCommand(asset, Command.GET_ALLS, new ApiRestClient.ApiCallback<LinkedHashMap<String, Object>>() {
            @Override
            void onResult(@Nullable LinkedHashMap<String, Object> result, @Nullable SmartStovesApiException error) {
                if (result != null) {
                    asset.update(result, Command.GET_ALLS.getKey());
                    dispatchOnAssetPropertiesChanged(asset);
                }
            }
        });
    }

    public interface OnIOErrorListener {
        void onIOError(@NonNull SmartStovesIOException e);
    }

    public interface OnCurrentAssetChangedListener {
        void onCurrentAssetChanged(@Nullable Asset asset);
    }

    public interface OnAssetPropertiesChangedListener {
        void onAssetPropertiesChanged(@NonNull Asset asset);
    }

    /**
     * In each scan, onAssetsFound is called twice: once with the emptied list at the start and
     * once with the final list just before onScanCompleted.
     */
    public interface OnScanListener {
        void onScanStarted();

        void onAssetsFound(@NonNull List<Asset> assets);

        void onScanCompleted();
    }
}
