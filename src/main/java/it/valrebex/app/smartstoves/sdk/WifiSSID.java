package it.valrebex.app.smartstoves.sdk;

import java.io.Serializable;
import java.util.List;

/**
 * <p>A simplified object representation of a Wi-Fi hotspot.</p>
 * <p/>
 * <p>This class is used by other classes of this <b>SDK</b> as utility class that
 * maintain the necessary details of a Wi-Fi hotspot.</p>
 */
public class WifiSSID implements Serializable {

    /**
     * Changing this value breaks deserialization of previously serialized instances.
     */
    private static final long serialVersionUID = 729373250542006690L;
    private transient static final String NONE = "none";

    public transient static final String DHCP = "dhcp";

    public transient static final String STATIC = "static";

    static class WiFiSSIDConnect {

        String WSSID;

        /**
         * Every connect request carries this same fixed mode.
         */
        final String WMODE = "sta";

        String WENC;

        String WPR;

        String WIFI_KEY;

        String WADR;

        String WGW;

        String WMSK;
    }

    static class WiFiSSIDList {

        List<WifiSSID> WLIST;
    }

    private String essid;

    private float signal;

    private String enc_type;

    private int channel;

    public String getEssid() {
        return essid;
    }

    public float getSignal() {
        return signal;
    }

    public String getEncType() {
        return enc_type;
    }

    public int getChannel() {
        return channel;
    }

    /**
     * Comparison ignores case. A null enc_type counts as protected, since it never equals "none".
     */
    public boolean isProtected() {
        return !NONE.equalsIgnoreCase(enc_type);
    }

    void setEssid(String essid) {
        this.essid = essid;
    }

    void setSignal(float signal) {
        this.signal = signal;
    }

    void setEncType(String enc_type) {
        this.enc_type = enc_type;
    }

    void setChannel(int channel) {
        this.channel = channel;
    }
}
