/*
 * Sends commands and WiFi setup requests to a stove. Commands go either to the box's own CGI
 * scripts on the local network or through the cloud "command/" path, and each reply comes back
 * through ApiCallback as data or a SmartStovesApiException. One Retrofit service is built in the
 * constructor, and each call passes a full @Url, so the configured base URL matters here mainly as
 * the prefix of the remote path. An extra interceptor lets single endpoints set their own
 * timeouts: they declare pseudo-headers, which are read and removed before the request goes out.
 * Every reply is parsed as an Api.Response envelope.
 */
package it.valrebex.app.smartstoves.sdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Url;

final class ApiRestClient {
    private static final String CONNECT_TIMEOUT_MS = "CONNECT_TIMEOUT_MS";
    private static final String READ_TIMEOUT_MS = "READ_TIMEOUT_MS";
    private static final String WRITE_TIMEOUT_MS = "WRITE_TIMEOUT_MS";
    /**
     * %s takes the asset's local IP address; these URLs use plain HTTP straight to the box.
     */
    private static final String LOCAL_SENDMSG_URL = "http://%s/cgi-bin/sendmsg.lua";
    private static final String LOCAL_SYSCMD_URL = "http://%s/cgi-bin/syscmd.lua";
    /**
     * Appended directly to the configured base URL, so the base URL needs a trailing slash for
     * "command/" to become its own path segment.
     */
    private static final String REMOTE_SENDMSG_PATH = "command/";

    private ApiService apiService;

    ApiRestClient() {
        HttpLoggingInterceptor interceptorLog = new HttpLoggingInterceptor(s -> SmartStovesSDK.getConfiguration().getLogger().log(s, null));
        // Request bodies may carry WiFi keys, so only the request line is logged
        interceptorLog.setLevel(HttpLoggingInterceptor.Level.BASIC);

        OkHttpClient.Builder clientOkHttp = new OkHttpClient.Builder()
                .addInterceptor(interceptorLog)
                .addInterceptor(new AWSInterceptor())
                .addInterceptor(chain -> {
                    // Per-request timeouts are passed as pseudo-headers and stripped before sending
                    Request request = chain.request();
                    Request.Builder builder = request.newBuilder();

                    // Starts from the client-wide timeouts (15 s connect, 30 s read and write), so
                    // a request without the pseudo-headers keeps them.
                    int connectTimeoutMillis = chain.connectTimeoutMillis();
                    int readTimeoutMillis = chain.readTimeoutMillis();
                    int writeTimeoutMillis = chain.writeTimeoutMillis();

                    String connectMillis = request.header(CONNECT_TIMEOUT_MS);
                    if (connectMillis != null && !connectMillis.isEmpty()) {
                        try {
                            // A value that doesn't parse, such as "5s", is ignored and the default
                            // stays.
                            connectTimeoutMillis = Integer.parseInt(connectMillis);
                        } catch (Exception ignored) {
                        }
                    }

                    String readMillis = request.header(READ_TIMEOUT_MS);
                    if (readMillis != null && !readMillis.isEmpty()) {
                        try {
                            readTimeoutMillis = Integer.parseInt(readMillis);
                        } catch (Exception ignored) {
                        }
                    }

                    String writeMillis = request.header(WRITE_TIMEOUT_MS);
                    if (writeMillis != null && !writeMillis.isEmpty()) {
                        try {
                            writeTimeoutMillis = Integer.parseInt(writeMillis);
                        } catch (Exception ignored) {
                        }
                    }

                    // Strips the pseudo-headers so they never reach the box; removing a header
                    // that isn't there changes nothing.
                    builder.removeHeader(CONNECT_TIMEOUT_MS);
                    builder.removeHeader(READ_TIMEOUT_MS);
                    builder.removeHeader(WRITE_TIMEOUT_MS);

                    // The new timeouts apply only to this request's chain. For example,
                    // wifiConnect runs with 5000 ms for connect, read and write instead of 15 s
                    // and 30 s.
                    Interceptor.Chain timedChain = chain
                            .withConnectTimeout(connectTimeoutMillis, TimeUnit.MILLISECONDS)
                            .withReadTimeout(readTimeoutMillis, TimeUnit.MILLISECONDS)
                            .withWriteTimeout(writeTimeoutMillis, TimeUnit.MILLISECONDS);
                    return timedChain.proceed(builder.build());
                })
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(15, TimeUnit.SECONDS);

        GsonBuilder gson = new GsonBuilder();
        // Uses the same Operation serializer as the cloud client, but the bodies sent here are
        // RemoteMsg and RemoteCmd, which Gson writes field by field.
        gson.registerTypeHierarchyAdapter(Operation.class, new Operation.OperationSerializer());

        apiService = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create(gson.create()))
                .baseUrl(SmartStovesSDK.getConfiguration().getBaseUrl())
                .client(clientOkHttp.build())
                .build()
                .create(ApiService.class);
    }

    /**
     * The callback receives the reply's DATA as a LinkedHashMap, which keeps the keys in their
     * JSON order.
     */
    public void sendCommand(@NonNull Asset asset, @NonNull Command command, @NonNull final ApiCallback<LinkedHashMap<String, Object>> callback) {
        // The asset must have a cbox, because its MAC address identifies the box in the message.
        RemoteMsg msg = new RemoteMsg(command.getCommandString(), asset.getCbox().getMacAddress());
        String baseUrl = SmartStovesSDK.getConfiguration().getBaseUrl();
        String url = baseUrl + REMOTE_SENDMSG_PATH;

        // A local asset gets the box's sendmsg.lua address, and a remote one keeps the cloud URL.
        if (!asset.isRemote()) {
            url = String.format(Locale.US, LOCAL_SENDMSG_URL, asset.getLocalIpAddress());
        } else {
            // Only remote messages carry this flag. A local message leaves it null, and Gson
            // without serializeNulls omits nulls, so source_properties is sent as {}.
            msg.sourceProperties.nuboj_compatibility_mode = asset.getRawValue("nuboj_compatibility_mode");
        }

        apiService.sendCommand(url, msg).enqueue(callback);
    }

    public void wifiScan(@NonNull Asset asset, @NonNull final ApiCallback<WifiSSID.WiFiSSIDList> callback) {
        // Always goes to the box's local address, whatever isRemote says.
        String url = String.format(Locale.US, LOCAL_SYSCMD_URL, asset.getLocalIpAddress());
        // Every setting field is null, so the body Gson sends is just {"cmd":"wifiscan"}.
        apiService.wifiScan(url, new RemoteCmd("wifiscan")).enqueue(callback);
    }

    public void wifiConnect(@NonNull Asset asset, @NonNull WifiSSID.WiFiSSIDConnect param, @NonNull final ApiCallback<Void> callback) {
        String url = String.format(Locale.US, LOCAL_SYSCMD_URL, asset.getLocalIpAddress());
        // WMODE is fixed to "sta", and the other fields are copied from param in constructor
        // order.
        RemoteCmd cmdDto = new RemoteCmd("setwifi", "sta", param.WSSID, param.WENC, param.WIFI_KEY, param.WPR, param.WADR, param.WMSK, param.WGW);
        apiService.wifiConnect(url, cmdDto).enqueue(callback);
    }

    interface ApiService {
        @POST
        Call<Api.Response<LinkedHashMap<String, Object>>> sendCommand(@Url String url, @Body RemoteMsg message);

        @POST
        Call<Api.Response<WifiSSID.WiFiSSIDList>> wifiScan(@Url String url, @Body RemoteCmd cmd);

        @POST
        Call<Api.Response<Void>> applyWifi(@Url String url, @Body RemoteCmd cmd);

        /**
         * These pseudo-headers lower all three timeouts for this call to 5000 ms, through the
         * interceptor set up in the constructor.
         */
        @Headers({
                CONNECT_TIMEOUT_MS + ":5000",
                READ_TIMEOUT_MS + ":5000",
                WRITE_TIMEOUT_MS + ":5000"})
        @POST
        Call<Api.Response<Void>> wifiConnect(@Url String url, @Body RemoteCmd cmd);
    }

    abstract static class ApiCallback<TData> implements Callback<Api.Response<TData>>{
        @Override
        public void onResponse(@NonNull Call<Api.Response<TData>> call, @NonNull retrofit2.Response<Api.Response<TData>> response) {
            // On a 2xx status the envelope's SUCCESS flag decides the outcome; when it is false,
            // INFO's RSP text becomes the error message.
            if (response.isSuccessful()) {
                if (response.body().isSuccess()) {
                    onResult(response.body().getData(), null);
                } else {
                    onResult(null, new SmartStovesApiException(response.body().getInfo().getResponse()));
                }
            } else {
                try {
                    // On a non-2xx status the error body is read as an envelope whose DATA is an
                    // Api.Response.Error, giving a code and a message. If the body can't be read
                    // or DATA is missing, the result falls back to the HTTP status, e.g. "Unknown
                    // error: 500".
                    Api.Response<Api.Response.Error> errorOut = new Gson().fromJson(response.errorBody().charStream(), new TypeToken<Api.Response<Api.Response.Error>>(){}.getType());
                    onResult(null, new SmartStovesApiException(errorOut.getData().getErrorCode(), errorOut.getData().getErrorMessage()));
                } catch (Exception ignore) {
                    onResult(null, new SmartStovesApiException("Unknown error: " + response.code()));
                }
            }
        }

        @Override
        public void onFailure(@NonNull Call<Api.Response<TData>> call, @NonNull Throwable throwable) {
            // A body the converter can't parse arrives as JsonSyntaxException and gets the
            // error_response text. Network failures get the error_io text and the
            // SmartStovesIOException type.
            if (throwable instanceof JsonSyntaxException) {
                onResult(null, new SmartStovesApiException(new Exception(SmartStovesSDK.getApplicationContext().getString(R.string.error_response), throwable)));
            } else if (throwable instanceof IOException) {
                onResult(null, new SmartStovesIOException(new Exception(SmartStovesSDK.getApplicationContext().getString(R.string.error_io), throwable)));
            } else {
                onResult(null, new SmartStovesApiException(throwable));
            }
        }

        abstract void onResult(@Nullable TData result, @Nullable SmartStovesApiException error);
    }

    /**
     * JSON body for sendmsg, of the form {"command":…, "mac":…, "source_properties":{…}}.
     */
    private static class RemoteMsg {
        public final String command;
        public final String mac;

        @SerializedName("source_properties")
        public final SourceProperties sourceProperties = new SourceProperties();

        RemoteMsg(String command, String mac) {
            this.command = command;
            this.mac = mac;
        }

        static class SourceProperties {
            /**
             * A boxed Boolean, so a null value is left out of the JSON.
             */
            public Boolean nuboj_compatibility_mode;
        }
    }

    /**
     * Body for syscmd.lua; the Java field names, upper case included, are the JSON keys.
     */
    private static class RemoteCmd {
        public final String cmd;

        public final String WMODE;
        public final String WSSID;
        public final String WENC;
        public final String WIFI_KEY;
        public final String WPR;
        public final String WADR;
        public final String WMSK;
        public final String WGW;

        /**
         * With every setting field null, only cmd is serialized.
         */
        RemoteCmd(String cmd) {
            this.cmd = cmd;
            this.WMODE = null;
            this.WSSID = null;
            this.WENC = null;
            this.WIFI_KEY = null;
            this.WPR = null;
            this.WADR = null;
            this.WMSK = null;
            this.WGW = null;
        }

        RemoteCmd(String cmd, String WMODE, String WSSID, String WENC, String WIFI_KEY, String WPR, String WADR, String WMSK, String WGW) {
            this.cmd = cmd;
            this.WMODE = WMODE;
            this.WSSID = WSSID;
            this.WENC = WENC;
            this.WIFI_KEY = WIFI_KEY;
            this.WPR = WPR;
            this.WADR = WADR;
            this.WMSK = WMSK;
            this.WGW = WGW;
        }
    }
}
