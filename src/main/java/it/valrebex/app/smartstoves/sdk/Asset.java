package it.valrebex.app.smartstoves.sdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Java serialization needs every non-transient field type here to be Serializable, including
 * AssetParser, CBox, Chrono and Version.
 */
public final class Asset implements Serializable {
    private static final long serialVersionUID = 6594386358981711467L;
    @SerializedName("assetid")
    private String assetid;
    @SerializedName("serialnumber")
    private String serialNumber;
    @SerializedName("product_sku")
    private String sku;
    @SerializedName("cbox")
    private CBox cbox;
    private boolean remote = true;
    @SerializedName("standardinformations")
    private String standardInformations;
    @Nullable
    private AssetParser assetParser;
    private final String ipAddress;
    @SerializedName("product_description")
    private String productDescription;
    private AssetType assetType;
    @SerializedName("flag_remotecontrolcapable")
    private Boolean remoteControlCapable;
    @SerializedName("flag_pendingassociation")
    private Boolean pendingAssociation;
    private Chrono chrono;
    private Version systemVersion;

    /**
     * The checks run in order. A cbox always gives NORMAL. Without one, a pending association
     * gives GHOST, remote-control capability gives ALMOST_GHOST, and otherwise the result is
     * NORMAL_OFFLINE. A missing flag reads as false.
     */
    public AssetType getAssetType() {
        if (cbox != null) return AssetType.NORMAL;

        if (getPendingAssociation()) return AssetType.GHOST;

        if (isRemoteControlCapable()) return AssetType.ALMOST_GHOST;

        if (cbox == null && getPendingAssociation() == false && isRemoteControlCapable() == false)
            return AssetType.NORMAL_OFFLINE;

        return AssetType.NORMAL;
    }

    /**
     * A missing flag reads as false.
     */
    public Boolean isRemoteControlCapable() {
        return this.remoteControlCapable == null ? false : this.remoteControlCapable;
    }

    public Boolean getPendingAssociation() {
        return this.pendingAssociation == null ? false : this.pendingAssociation;
    }

    /**
     * The version starts at 0.0.0, so upgrade checks treat an asset as oldest until SYSTEM is
     * known. For example, with a required 1.2.3 the major 0 < 1 gives CRITICAL.
     */
    Asset(String localIpAddress) {
        ipAddress = localIpAddress;
        systemVersion = Version.parse("0.0.0");
    }

    /**
     * The version is reset on every call, so a value from an earlier call does not survive when
     * SYSTEM is absent.
     */
    void inizialize(boolean remote, Map<String, Object> stdt, String macAddress) {
        systemVersion = Version.parse("0.0.0");
        if (remote) {
            cbox = new CBox();
            cbox.setConnected(true);

            if (stdt != null) {
                // A missing SN becomes an empty serial, and getSerialNumberOrSKU then falls back
                // to the SKU.
                serialNumber = stdt.containsKey("SN") ? stdt.get("SN").toString() : "";
                if (stdt.containsKey("SYSTEM")) {
                    systemVersion = Version.parse(stdt.get("SYSTEM").toString());
                }
            } else {
                // When there is no stdt, only the given MAC is recorded and the cbox is marked as
                // needing an upgrade.
                cbox.setMacAddress(macAddress);
                cbox.setUpgradeRequired(true);
            }
        } else {
            // Gson returns null for a null or empty standardInformations. In that case no parser
            // is created, and flags and values read as false or null.
            Gson gson = new Gson();
            stdt = gson.fromJson(standardInformations, new TypeToken<Map<String, Object>>() {
            }.getType());
            if (stdt != null && stdt.containsKey("SYSTEM")) {
                systemVersion = Version.parse(stdt.get("SYSTEM").toString());
            }
        }

        if (cbox != null) {
            cbox.update(stdt);
        }

        this.remote = !remote;
        if (stdt != null) {
            assetParser = new AssetParser(stdt);
        }
    }

    /**
     * Recupera l'indirizzo IP locale dell'asset
     *
     * @return Indirizzo IP locale
     */
    @Nullable
    public String getLocalIpAddress() {
        return ipAddress;
    }

    /**
     * Indica se il dispositivo è connesso direttamente al WiFi dell'asset
     */
    @Nullable
    public boolean isConnectedToAssetWiFi() {
        return Utility.isAssetWiFi(SmartStovesSDK.getApplicationContext());
    }

    /**
     * Recupera l'identificativo univoco dell'asset
     *
     * @return id univoco asset
     */
    public String getAssetid() {
        return assetid;
    }


    /**
     * Recupera il numero di serie del prodotto
     *
     * @return Numero di serie dell'asset
     */
    @Nullable
    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Recupera il numero di serie del prodotto o se non presente recupera lo SKU
     *
     * @return Numero di serie o SKU dell'asset
     */
    @Nullable
    public String getSerialNumberOrSKU() {
        // An empty serial counts as missing, so "" returns the SKU.
        return serialNumber != null && serialNumber.length() != 0 ? serialNumber : sku;
    }

    @NonNull
    public String getName() {
        // An empty label falls back to the product description.
        if (cbox != null && !"".equals(cbox.getLabel())) {
            return cbox.getLabel();
        } else {
            return productDescription;
        }
    }

    @Nullable
    public CBox getCbox() {
        return cbox;
    }

    /**
     * Indica se l'asset è raggiunto da remoto (Wan) oppure tramite la rete locale
     *
     * @return true (raggiunto da remoto) false (raggiunto tramite la rete locale)
     */
    public boolean isRemote() {
        return remote;
    }

    /**
     * Indica se una funzione dell'asset è abilitata o disabilitata
     *
     * @param flag Funzione
     * @return true (abilitata) false (disabilitata)
     */
    public boolean getFlag(@NonNull AssetFlag flag) {
        return assetParser != null && assetParser.getFlag(flag);
    }


    /**
     * Recupera un valore impostazionale dell'asset
     *
     * @param value Parametro impostazionale
     * @param <T>   Tipo di dato (Integer, Double, String, Float)
     * @return Valore impostazionale
     */
    @Nullable
    public <T> T getValue(@NonNull AssetValue value) {
        return assetParser != null ? assetParser.getValue(value) : null;
    }

    /**
     * Recupera un valore grezzo impostazionale dell'asset
     *
     * @param value Parametro impostazionale
     * @param <T>   Tipo di dato (Integer, Double, String, Float)
     * @return Valore impostazionale
     */
    @Nullable
    public <T> T getRawValue(@NonNull String value) {
        return assetParser != null ? assetParser.getRawValue(value) : null;
    }

    /**
     * Recupera una Mappa dei valori grezzi dell'asset (STDT)
     *
     * @return Mappa del comando (STDT)
     */
    @NonNull
    public Map<String, Object> getRawSTDT() {
        return assetParser != null ? assetParser.getRawSTDT() : new HashMap<>();
    }

    /**
     * Recupera una Mappa dei valori grezzi dell'asset (ALLS)
     *
     * @return Mappa del comando (ALLS)
     */
    @NonNull
    public Map<String, Object> getRawALLS() {
        return assetParser != null ? assetParser.getRawALLS() : new HashMap<>();
    }

    /**
     * Recupera una Mappa dei valori grezzi dell'asset (CNTR)
     *
     * @return Mappa del comando (CNTR)
     */
    @NonNull
    public Map<String, Object> getRawCNTR() {
        return assetParser != null ? assetParser.getRawCNTR() : new HashMap<>();
    }

    /**
     * Invia un comando stufaSMART all'asset
     *
     * @param command Comando
     */
    public void sendCommand(@NonNull Command command, @NonNull SmartStovesSDKApiCallback<Boolean> callback) {
        AssetsManager.getInstance().sendCommand(this, command, callback);
    }

    /**
     * Indica se una asset E PUO' essere associato al personal
     */
    public boolean canBeLinked() {
        Boolean cloudEnabled = true;

        try {
            cloudEnabled = getRawValue("CLOUD_ENABLED");
        } catch (Exception ignore) {}

        // Returns true only when CLOUD_ENABLED is true, the asset is not remote, and the asset is
        // not reached through its own access point. A missing CLOUD_ENABLED gives false.
        return cloudEnabled == null || cloudEnabled == false || isRemote() || isConnectedToAssetWiFi() ? false : true;
    }

    /**
     * Recupera il cronotermostato dell'asset
     *
     * @return Cronotermostato
     */
    public Chrono getChrono() {
        // Created on first access, so this method never returns null.
        if (chrono == null) {
            chrono = new Chrono();
        }
        return chrono;
    }

    void setChrono(Chrono chrono) {
        this.chrono = chrono;
    }

    /**
     * Does nothing until inizialize has built a parser. Only a GET_STDT source, compared
     * case-insensitively, also refreshes the cbox, when there is one.
     */
    void update(Map<String, Object> stdt, String source) {
        if (assetParser == null) return;

        assetParser.update(stdt, source);
        if ("GET_STDT".equalsIgnoreCase(source) && cbox != null) {
            cbox.update(stdt);
        }
    }

    @NonNull
    public UpgradeType needsFirmwareUpgrade(Version requiredVersion) {
        String[] supportedTypes = new String[]{"miniembplug", "omni-plug", "miniembwifi", "omni-emb"};
        String cbtype = getRawValue("CBTYPE");
        if (cbtype != null && !Arrays.asList(supportedTypes).contains(cbtype))
            return UpgradeType.NONE;

        if (getConnectionType() == ConnectionType.WEB)
            return UpgradeType.NONE;

        if (systemVersion.getMajor() < requiredVersion.getMajor())
            return UpgradeType.CRITICAL;

        if (systemVersion.getMajor() == requiredVersion.getMajor() && systemVersion.getMinor() < requiredVersion.getMinor())
            return UpgradeType.CRITICAL;

        if (systemVersion.getMajor() == requiredVersion.getMajor() && systemVersion.getMinor() == requiredVersion.getMinor() && systemVersion.getPatch() < requiredVersion.getPatch())
            return UpgradeType.MINOR;

        return UpgradeType.NONE;
    }

    public boolean isUpgradeRequired() {
        return this.cbox != null ? this.cbox.isUpgradeRequired() : false;
    }

    @NonNull
    public ConnectionType getConnectionType() {
        // AP is checked first, because a connection through the asset's own access point is also
        // local.
        if (!this.remote && this.isConnectedToAssetWiFi())
            return Asset.ConnectionType.AP;

        if (!this.remote && !this.getCbox().isLinked())
            return Asset.ConnectionType.HOME;

        if (!this.remote)
            return Asset.ConnectionType.HOME_WEB;

        return Asset.ConnectionType.WEB;
    }

    public enum UpgradeType {
        NONE,
        MINOR,
        CRITICAL
    }

    public enum ConnectionType {
        AP,
        HOME,
        HOME_WEB,
        WEB
    }

    public enum AssetType {
        NORMAL,
        GHOST,
        ALMOST_GHOST,
        NORMAL_OFFLINE
    }
}
