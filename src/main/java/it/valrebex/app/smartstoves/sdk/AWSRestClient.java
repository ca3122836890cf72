/*
 * Builds, on first use, a Retrofit service that sends every user and asset operation as a JSON
 * POST to the same "crm" path under the configured base URL. It turns each reply into either a
 * data object or an SDK exception. createRetrofit sets up a logging interceptor that feeds the SDK
 * logger, an AWSInterceptor, fixed timeouts, and a Gson that writes any Operation subclass through
 * Operation.OperationSerializer. getUserApiService caches the resulting proxy. AWSCallback is the
 * adapter callers extend: it folds Retrofit's onResponse and onFailure into one onResult call,
 * where a non-null error always comes with a null result.
 */
package it.valrebex.app.smartstoves.sdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;

final class AWSRestClient {
    private UserApiService userApiService;

    /**
     * Reads the SDK configuration when it runs, so the logger and base URL in effect at the first
     * getUserApiService call stay in the cached service.
     */
    private Retrofit createRetrofit() {
        // Each log line goes to the SDK logger with a null second argument.
        HttpLoggingInterceptor interceptorLog = new HttpLoggingInterceptor(s -> SmartStovesSDK.getConfiguration().getLogger().log(s, null));
        // Request bodies carry credentials and session data, so only the request line is logged
        interceptorLog.setLevel(HttpLoggingInterceptor.Level.BASIC);

        // Interceptors run in the order added, so the logging interceptor sees the request before
        // AWSInterceptor does, and no change AWSInterceptor makes appears in the logged line.
        OkHttpClient.Builder clientOkHttp = new OkHttpClient.Builder()
                .addInterceptor(interceptorLog)
                .addInterceptor(new AWSInterceptor())
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(15, TimeUnit.SECONDS);

        GsonBuilder gson = new GsonBuilder();
        // Registering for the type hierarchy sends every Operation subclass used as an @Body, such
        // as MeOperation, through OperationSerializer instead of Gson's field-by-field output.
        gson.registerTypeHierarchyAdapter(Operation.class, new Operation.OperationSerializer());

        return new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create(gson.create()))
                .baseUrl(SmartStovesSDK.getConfiguration().getBaseUrl())
                .client(clientOkHttp.build())
                .build();
    }

    /**
     * Creates the service on the first call and returns the same instance afterwards.
     */
    public UserApiService getUserApiService() {
        if (userApiService == null) {
            userApiService = createRetrofit().create(UserApiService.class);
        }
        return userApiService;
    }

    /**
     * Every method posts to the same relative path "crm", and only the body says which operation
     * it is. The Response type argument is what tells Gson how to read each reply's data.
     */
    interface UserApiService {
        @POST("crm")
        Call<Operation.Response<MeOperation.Response>> me(@Body MeOperation operation);

        @POST("crm")
        Call<Operation.Response<SignupContactOperation.Response>> signUp(@Body SignupContactOperation credential);

        @POST("crm")
        Call<Operation.Response<AuthenticateContactOperation.Response>> signIn(@Body AuthenticateContactOperation credential);

        @POST("crm")
        Call<Operation.Response<CredentialsContactOperation.Response>> changePassword(@Body CredentialsContactOperation credential);

        @POST("crm")
        Call<Operation.Response<ForgetCredentialsContactOperation.Response>> resetPassword(@Body ForgetCredentialsContactOperation credential);

        @POST("crm")
        Call<Operation.Response<ActivateContactOperation.Response>> activate(@Body ActivateContactOperation credential);

        @POST("crm")
        Call<Operation.Response<AssociateAssetOperation.Response>> associateAsset(@Body AssociateAssetOperation operation);

        @POST("crm")
        Call<Operation.Response<DeassociateAssetOperation.Response>> deassociateAsset(@Body DeassociateAssetOperation operation);

        @POST("crm")
        Call<Operation.Response<UpdateContactOperation.Response>> updateMe(@Body UpdateContactOperation operation);

        @POST("crm")
        Call<Operation.Response<DeleteContactOperation.Response>> deleteContact(@Body DeleteContactOperation credential);

        @POST("crm")
        Call<Operation.Response<ResolveShortLinkOperation.Response>> resolveShortLink(@Body ResolveShortLinkOperation operation);

        @POST("crm")
        Call<Operation.Response<AssetsOperation.Response>> assets(@Body AssetsOperation operation);

        @POST("crm")
        Call<Operation.Response<CreateIncidentOperation.Response>> createIncident(@Body CreateIncidentOperation operation);
    }

    abstract static class AWSCallback<TData> implements Callback<Operation.Response<TData>> {
        @Override
        public void onResponse(@NonNull Call<Operation.Response<TData>> call, @NonNull retrofit2.Response<Operation.Response<TData>> response) {
            // Retrofit leaves body() null for non-2xx statuses, and this branch reports those as
            // "Unknown error".
            if (response.body() != null) {
                if (response.body().getErrors() != null) {
                    // Only the first error is looked at, and its message may itself hold a
                    // JSON-encoded Operation.Error.
                    String message = response.body().getErrors().get(0).getMessage();
                    try {
                        // Text such as "403 - Unauthorized" cannot be read as an Error object, so
                        // Gson throws and the catch handles the message as plain text.
                        Operation.Error error = new Gson().fromJson(message, Operation.Error.class);
                        onResult(null, new SmartStovesException(error.getErrorMessage()));
                    } catch (Exception e) {
                        // This exact text, in any letter case, is the one message that becomes a
                        // session-expired exception, so callers can tell an expired session apart
                        // from other errors.
                        if ("403 - Unauthorized".equalsIgnoreCase(message)) {
                            onResult(null, new SmartStovesSessionExpiredException());
                        } else {
                            onResult(null, new SmartStovesException(message));
                        }
                    }
                } else {
                    // With no errors the data is passed on with a null error, even when the data
                    // itself is null.
                    onResult(response.body().getData(), null);
                }
            } else {
                onResult(null, new SmartStovesException("Unknown error"));
            }
        }

        @Override
        public void onFailure(@NonNull Call<Operation.Response<TData>> call, @NonNull Throwable throwable) {
            // Network failures such as timeouts or refused connections are IOExceptions. They are
            // wrapped with the localized error_io text and keep the original as the cause; any
            // other throwable becomes a plain SmartStovesException.
            if (throwable instanceof IOException) {
                onResult(null, new SmartStovesIOException(new Exception(SmartStovesSDK.getApplicationContext().getString(R.string.error_io), throwable)));
            } else {
                onResult(null, new SmartStovesException(throwable));
            }
        }

        abstract void onResult(@Nullable TData result, @Nullable SmartStovesException error);
    }
}
