package it.valrebex.app.smartstoves.sdk;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Authenticates the requests to the cloud API (URLs under the configured base URL):
 * <ul>
 * <li>{@code x-api-key: <Config api key>} on every cloud request;</li>
 * <li>{@code Authorization: Bearer <session token>} once a user has signed in (the token that
 * {@link UserManager#getAccessToken()} holds).</li>
 * </ul>
 * Requests to a stove's connection box on the LAN ({@code http://<ip>/cgi-bin/...}) go out unchanged.
 */
final class AWSInterceptor implements Interceptor {
    static final String HEADER_API_KEY = "x-api-key";
    static final String HEADER_AUTHORIZATION = "Authorization";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Config config = SmartStovesSDK.getConfiguration();
        if (!request.url().toString().startsWith(HttpUrl.get(config.getBaseUrl()).toString())) {
            return chain.proceed(request);
        }
        Request.Builder builder = request.newBuilder().header(HEADER_API_KEY, config.getApiKey());
        String token = UserManager.getInstance().getAccessToken();
        if (!Utility.isNullOrEmpty(token)) {
            builder.header(HEADER_AUTHORIZATION, "Bearer " + token);
        }
        return chain.proceed(builder.build());
    }
}
