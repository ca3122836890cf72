package it.valrebex.app.smartstoves.sdk;

import android.support.annotation.NonNull;

import java.util.LinkedHashMap;

/**
 * Built only through Builder. The SDK reads it through package-private getters.
 */
public final class Config {

    private LinkedHashMap<String, Object> parserData;
    private Logger logger = Logger.NONE;
    private String apiKey = null;
    private String baseUrl = null;
    private String clientVersion = "0.0.0";
    private String broadcastMessage = "plzbridge?";
    private String oldReplyPrefix = "plz";
    private int broadcastPort = 54549;
    private int broadcastTimeoutMilliseconds = 3000;
    /**
     * Case-insensitive, colon-separated MAC with one of two fixed leading three octets. In the
     * second form the fourth octet must start with 7.
     */
    private String macAddressPattern =
            "^(?i)(78\\:25\\:44\\:[0-9A-F]{2}\\:[0-9A-F]{2}\\:[0-9A-F]{2}|" +
                    "40\\:F3\\:85\\:7[0-9A-F]{1}\\:[0-9A-F]{2}\\:[0-9A-F]{2})$";
    /**
     * "LT20", then 2 digits, then 17 digits: 23 characters in all.
     */
    private String serialNumberPattern = "LT20\\d{2}\\d{17}";

    private Config() {
    }

    /**
     * Logger used to log internal events in SDK
     */
    synchronized Logger getLogger() {
        return logger;
    }

    /**
     * Message sent as broadcast to find the all valrebex cbox in network
     */
    String getBroadcastMessage() {
        return broadcastMessage;
    }

    /**
     * Prefix response for Broadcast for old firmware presence in network
     **/
    String getOldReplyPrefix() {
        return oldReplyPrefix;
    }

    /**
     * UDP port for broadcast
     */
    int getBroadcastPort() {
        return broadcastPort;
    }

    /**
     * Search time in ms for local devices find in broadcast for CBox
     **/
    int getBroadcastTimeout() {
        return broadcastTimeoutMilliseconds;
    }

    /**
     * Pattern filter for Mac Address of devices in broadcast dedected
     **/
    String getMacAddressPattern() {
        return macAddressPattern;
    }

    /**
     * Pattern filter for Serial Number of devices in broadcast dedected
     **/
    String getSerialNumberPattern() {
        return serialNumberPattern;
    }

    /**
     * Valrebex API key
     */
    String getApiKey() {
        return apiKey;
    }

    /**
     * Version of the client
     **/
    String getClientVersion() {
        return clientVersion;
    }

    /**
     * Base URL for the SmartStoves team network API
     **/
    String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Error and data from parser json
     **/
    LinkedHashMap<String, Object> getParserData() {
        return parserData;
    }


    /**
     * Wraps a single Config from the start. Each with* call writes straight into it.
     */
    public static class Builder {

        private Config config;

        /**
         * Creates a new builder where:
         * <ul>
         * <li>logger is set to {@link Logger#NONE}</li>
         * <li>clientVersion is set to 0.0.0</li>
         * <li>broadcastMessage is set to "plzbridge?"</li>
         * <li>old reply prefix is set to "plz"</li>
         * <li>broadcastPort is set to 54549</li>
         * <li>broadcastTimeout is set to 3000</li>
         * <li>macAddressPattern is set to "^(?i)(78\\:25\\:44\\:[0-9A-F]{2}\\:[0-9A-F]{2}\\:[0-9A-F]{2}|" +
         * "40\\:F3\\:85\\:7[0-9A-F]{1}\\:[0-9A-F]{2}\\:[0-9A-F]{2})$"</li>
         * </ul>
         *
         * @param apiKey  Valrebex SmartStoves API key
         * @param baseUrl Base URL SmartStoves API
         */
        public Builder(@NonNull String apiKey, @NonNull String baseUrl, @NonNull
                LinkedHashMap<String, Object> parserData) {
            // apiKey, baseUrl and parserData are required. Every other field keeps the default set
            // in Config.
            Validate.notNull(apiKey, "apiKey");
            Validate.notNull(baseUrl, "baseUrl");
            Validate.notNull(parserData, "parserData");
            this.config = new Config();
            config.apiKey = apiKey;
            config.baseUrl = baseUrl;
            // parserData is kept by reference, so later changes to the caller's map show through
            // getParserData.
            config.parserData = parserData;
        }

        /**
         * Logger used to log internal events in SDK
         */
        public Builder withLogger(@NonNull Logger logger) {
            Validate.notNull(logger, "logger");
            this.config.logger = logger;
            return this;
        }

        /**
         * Message sent as broadcast to find the all valrebex cbox in network
         */
        public Builder withBroadcastMessage(@NonNull String message) {
            Validate.notNull(message, "message");
            this.config.broadcastMessage = message;
            return this;
        }

        /**
         * Version of the client
         **/
        public Builder withClientVersion(@NonNull String clientVersion) {
            Validate.notNull(clientVersion, "clientVersion");
            this.config.clientVersion = clientVersion;
            return this;
        }

        /**
         * Prefix response for Broadcast for old firmware presence in network
         **/
        public Builder withOldReplyPrefix(@NonNull String prefix) {
            Validate.notNull(prefix, "prefix");
            this.config.oldReplyPrefix = prefix;
            return this;
        }

        /**
         * UDP port for broadcast
         **/
        public Builder withBroadcastPort(int port) {
            // No range check; any int is stored as the port.
            this.config.broadcastPort = port;
            return this;
        }

        /**
         * Search time in ms for local devices find in broadcast for CBox
         **/
        public Builder withBroadcastTimeout(int timeout) {
            // Stored as given, in milliseconds; zero or negative is not rejected.
            this.config.broadcastTimeoutMilliseconds = timeout;
            return this;
        }

        /**
         * Pattern filter for Mac Address of devices in broadcast dedected
         **/
        public Builder withMacAddressPattern(@NonNull String pattern) {
            Validate.notNull(pattern, "pattern");
            this.config.macAddressPattern = pattern;
            return this;
        }

        /**
         * Pattern filter for Serial Number of devices in broadcast dedected
         **/
        public Builder withSerialNumberPattern(@NonNull String pattern) {
            Validate.notNull(pattern, "pattern");
            this.config.serialNumberPattern = pattern;
            return this;
        }

        /**
         * Returns the same instance each time, so with* calls after build still change the Config
         * already handed out.
         */
        public Config build() {
            return this.config;
        }
    }
}
