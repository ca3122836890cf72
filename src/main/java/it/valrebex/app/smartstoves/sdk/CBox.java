/*
 * Control box attached to an asset. It is filled both from JSON, through the annotated fields, and
 * from status maps merged in by update. Equality and hashing rest only on the box ID.
 */
package it.valrebex.app.smartstoves.sdk;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class CBox implements Serializable {

    private static final long serialVersionUID = 1578829507972402580L;
    @SerializedName("cboxid")
    private String cboxId = "";
    @SerializedName("macaddress")
    private String macAddress = "";
    private String label;
    @SerializedName("flag_connected")
    private boolean isConnected = true;
    private boolean upgradeRequired = false;
    private boolean isAssetConnected = false;
    private boolean isLinked = false;
    /**
     * Holds every key received through update, with later values overwriting earlier ones.
     */
    private Map<String, Object> rawSTDT = new HashMap<>(20);

    CBox() {
    }

    void update(Map<String, Object> stdt) {
        // A null map changes nothing. Keys that are absent leave MAC, label and the
        // asset-connected flag unchanged.
        if (stdt == null) return;

        for (String key : stdt.keySet()) {
            rawSTDT.put(key, stdt.get(key));
        }

        macAddress = stdt.get("MAC") != null ? stdt.get("MAC").toString() : macAddress;
        label = stdt.get("LABEL") != null ? stdt.get("LABEL").toString() : label;
        // APLCONN must be a Double, which is how Gson represents untyped JSON numbers. A value of
        // 1.0 means connected; any other number means not connected.
        isAssetConnected = stdt.get("APLCONN") != null ? ((Double) stdt.get("APLCONN")) == 1.0 : isAssetConnected;
    }

    @NonNull
    public String getCboxId() {
        return cboxId;
    }

    void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    @NonNull
    public String getMacAddress() {
        // Gson can write null into the field, so it is turned into an empty string to honor
        // @NonNull.
        if (macAddress == null) macAddress = "";
        return macAddress;
    }

    public boolean isConnected() {
        return isConnected;
    }

    void setConnected(boolean connected) {
        isConnected = connected;
    }

    public boolean isAssetConnected() {
        return isAssetConnected;
    }

    public boolean isLinked() {
        return isLinked;
    }

    void setLinked(boolean linked) {
        isLinked = linked;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        if (!(o instanceof CBox)) return false;
        // A box without an ID is never equal to anything. Two boxes with the same non-empty ID are
        // equal whatever their MAC or flags.
        if (Utility.isNullOrEmpty(cboxId)) return false;

        CBox cbox = (CBox) o;
        return cboxId.equals(cbox.cboxId);
    }

    @Override
    public int hashCode() {
        return cboxId == null ? 0 : cboxId.hashCode();
    }

    public String getLabel() {
        // With no label set, the MAC address serves as the display name.
        return label == null ? macAddress : label;
    }

    boolean isUpgradeRequired() {
        return upgradeRequired;
    }

    void setUpgradeRequired(boolean upgradeRequired) {
        this.upgradeRequired = upgradeRequired;
    }
}
