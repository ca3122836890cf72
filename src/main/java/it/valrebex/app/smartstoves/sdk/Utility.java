package it.valrebex.app.smartstoves.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

import com.google.gson.GsonBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

final class Utility {

    enum NetworkType {
        NONE,
        WIFI,
        MOBILE
    }

    private Utility() {
    }

    static boolean isNullOrEmpty(@Nullable String s) {
        return s == null || s.isEmpty();
    }

    static <T> T getValueOrDefault(@Nullable T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }

    /**
     * The text escaped for use between the double quotes of a JSON or GraphQL string. Null (the
     * e-mail or phone left out at sign-up, the MAC of a link by serial) is sent as an empty string.
     */
    @NonNull
    static String JSONString(@Nullable String s) {
        if (s == null) return "";
        String quoted = new GsonBuilder().disableHtmlEscaping().create().toJson(s);
        return quoted.substring(1, quoted.length() - 1);
    }

    /**
     * A Serializable as Base64 text, for the preferences.
     */
    static String objectToString(@NonNull Serializable object) {
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream();
             ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
            out.flush();
            return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new SmartStovesException(e);
        }
    }

    /**
     * The object that {@link #objectToString} wrote, or null for null or for text that no longer reads
     * (e.g. a cache written by another version of a class).
     */
    @Nullable
    static Object stringToObject(@Nullable String s) {
        if (s == null) return null;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(s, Base64.NO_WRAP)))) {
            return in.readObject();
        } catch (Exception e) {
            return null;
        }
    }

    @NonNull
    static NetworkType getCurrentNetworkType(@NonNull Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) return NetworkType.NONE;
        return info.getType() == ConnectivityManager.TYPE_WIFI ? NetworkType.WIFI : NetworkType.MOBILE;
    }

    /**
     * True when the phone is on the Wi-Fi access point of a stove's connection box (SSID "connbox…"),
     * false on any other network.
     */
    static boolean isAssetWiFi(@NonNull Context context) {
        if (getCurrentNetworkType(context) != NetworkType.WIFI) return false;
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String ssid = wm == null || wm.getConnectionInfo() == null ? null : wm.getConnectionInfo().getSSID();
        return ssid != null && ssid.replace("\"", "").toLowerCase().startsWith("connbox");
    }
}
