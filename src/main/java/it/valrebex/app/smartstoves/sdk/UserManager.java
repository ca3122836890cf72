package it.valrebex.app.smartstoves.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringDef;

import it.valrebex.app.smartstoves.sdk.internal.jwt.JWT;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This manager allow you to manage all operations for user, in that case registration, activation, login, update, get,
 * change password etc.
 */
public final class UserManager
{
    public static final String TECH_INFO_TYPE_PRE_SALES = "PRE_SALES";
    public static final String TECH_INFO_TYPE_AFTER_SALES = "AFTER_SALES";
    public static final String TECH_INFO_REQ_TYPE_OTHER = "OTHER";
    public static final String TECH_INFO_REQ_TYPE_PRODUCT_INFORMATION = "PRODUCT_INFORMATION";
    public static final String TECH_INFO_REQ_TYPE_PRODUCT_SUPPORT = "PRODUCT_SUPPORT";
    public static final String TECH_INFO_REQ_TYPE_CBOX_CONFIGURATION = "CBOX_CONFIGURATION";
    public static final String TECH_INFO_REQ_TYPE_DEALER_INFORMATION = "DEALER_INFORMATION";

    /**
     * Listener for user availability, this listener is notified when the current {@link User} changes,
     * e.g. when he is logged in, logged out or when the {@link UserManager#me(SmartStovesSDKCallback)} method is invoked successfully
     */
    public interface OnUserChangedListener
    {
        /**
         * This method is invoked when the current {@link User} changes
         *
         * @param oldUser  {@link User} that is no longer valid; <code>null</code> if the user was
         *                 logged out
         * @param newUser  new {@link User}; <code>null</code> if the user logged out an no other user has yet
         *                 signed in
         */
        void onUserChanged(@Nullable User oldUser, @Nullable User newUser);
    }

    /**
     * Listener for all responses with session expired error, this listener is notified when the server has been returned this error.
     */
    public interface OnSessionExpiredListener
    {
        /**
         * This method is invoked when the server has returned a session expired error
         */
        void onSessionExpired();
    }

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({TECH_INFO_TYPE_AFTER_SALES, TECH_INFO_TYPE_PRE_SALES})
    /**
     * Allows only defined technical information types
     */
    public @interface TechnicalInformationsType {}

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({TECH_INFO_REQ_TYPE_OTHER, TECH_INFO_REQ_TYPE_PRODUCT_INFORMATION, TECH_INFO_REQ_TYPE_PRODUCT_SUPPORT
            , TECH_INFO_REQ_TYPE_CBOX_CONFIGURATION, TECH_INFO_REQ_TYPE_DEALER_INFORMATION})
    /**
     * Allows only defined technical informations request types
     */
    public @interface TechnicalInformationsRequestType {}

    private static final String PREFERENCE_LOGIN_MANAGER = "it.valrebex.app.smartstove.sdk.userManager";
    private static final String USER_KEY = "userCached";
    private static final String TOKEN_KEY = "tokenCached";

    private static volatile UserManager mInstance; // singleton

    // Copied on write, so a listener may add or remove listeners while being notified
    private static List<OnUserChangedListener> onUserChangedListeners = new CopyOnWriteArrayList<>();
    private static List<OnSessionExpiredListener> onSessionExpiredListeners = new CopyOnWriteArrayList<>();

    private final AWSRestClient awsRestClient;
    private final SharedPreferences sharedPreferences;
    private User currentUser;
    private String accessToken;

    private UserManager()
    {
        // prevents creating new instances with reflection
        if (mInstance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }

        // check if SDK is initialized
        Validate.sdkInitialized();

        this.awsRestClient = new AWSRestClient();
        this.sharedPreferences = SmartStovesSDK
                .getApplicationContext()
                .getSharedPreferences(PREFERENCE_LOGIN_MANAGER, Context.MODE_PRIVATE);

        setCurrentUser((User) Utility.stringToObject(sharedPreferences.getString(USER_KEY, null)));
        setAccessToken(sharedPreferences.getString(TOKEN_KEY, null));
    }

    /**
     * Registers an {@link OnUserChangedListener}
     *
     * @param onUserChangedListener  listener {@link OnUserChangedListener} to register
     */
    public static void addOnUserChangedListener(OnUserChangedListener onUserChangedListener)
    {
        if (!onUserChangedListeners.contains(onUserChangedListener)) {
            onUserChangedListeners.add(onUserChangedListener);
        }
    }

    /**
     * Remove a registered {@link OnUserChangedListener}
     *
     * @param onUserChangedListener listener {@link OnUserChangedListener} to remove
     */
    public static void removeOnUserChangedListener(OnUserChangedListener onUserChangedListener)
    {
        onUserChangedListeners.remove(onUserChangedListener);
    }

    /**
     * Remove all registered {@link OnUserChangedListener}
     */
    public static void removeAllOnUserChangedListeners()
    {
        onUserChangedListeners.clear();
    }

    /**
     * Registers an {@link OnSessionExpiredListener}
     *
     * @param onSessionExpiredListener listener {@link OnSessionExpiredListener} to register
     */
    public static void addOnSessionExpiredListener(OnSessionExpiredListener onSessionExpiredListener)
    {
        if (!onSessionExpiredListeners.contains(onSessionExpiredListener)) {
            onSessionExpiredListeners.add(onSessionExpiredListener);
        }
    }

    /**
     * Remove a registered {@link OnSessionExpiredListener}
     *
     * @param onSessionExpiredListener listener {@link OnSessionExpiredListener} to remove
     */
    public static void removeOnSessionExpiredListener(OnSessionExpiredListener onSessionExpiredListener)
    {
        onSessionExpiredListeners.remove(onSessionExpiredListener);
    }

    /**
     * Remove all registered {@link OnSessionExpiredListener}
     */
    public static void removeAllOnSessionExpiredListener()
    {
        onSessionExpiredListeners.clear();
    }

    /**
     *  Gets the singleton isntance of the {@link UserManager}
     *
     * @return The singleton instance of {@link UserManager}
     *
     * @see UserManager
     */
    public static UserManager getInstance()
    {
        if(mInstance == null) {
            synchronized(UserManager.class) {
                if(mInstance == null) {
                    mInstance = new UserManager();
                }
            }
        }
        return mInstance;
    }


    /**
     * Dispatch the change of current {@link User} to all registered {@link OnUserChangedListener}
     *
     * @param oldUser   previous {@link User}
     * @param newUser   new {@link User}
     */
    private void dispatchUserChanged(@Nullable User oldUser, @Nullable User newUser)
    {
        for (OnUserChangedListener onUserChangedListener : onUserChangedListeners) {
            onUserChangedListener.onUserChanged(oldUser, newUser);
        }
    }

    /**
     * Dispatch session expired to all registered {@link OnSessionExpiredListener}
     */
    private void dispatchSessionExpired()
    {
        UserManager.getInstance().signOut();
        for (OnSessionExpiredListener onSessionExpiredListener : onSessionExpiredListeners) {
            onSessionExpiredListener.onSessionExpired();
        }
    }

    /**
     * Load cached registered {@link User}
     *
     * @param contactId     contact id of user
     * @return              then serialized {@link User} or {@code null} if not found
     *
     * @see User
     */
    @Nullable
    private User loadCachedRegisteredUser(@NonNull String contactId) {
        return (User) Utility.stringToObject(sharedPreferences.getString(contactId, null));
    }

    /**
     * Cached registered {@link User}
     *
     * @param user      registered {@link User}
     *
     * @see User
     */
    private void cacheRegisteredUser(@NonNull User user) {
        this.sharedPreferences
                .edit()
                .putString(user.getContactId(), Utility.objectToString(user))
                .apply();
    }

    /**
     * Gets the token of current {@link User} if he is logged in.
     *
     * @return the token if the {@link User} has logged in; {@code null} if the
     *         {@link User} isn't logged in
     */
    @Nullable
    public String getAccessToken()
    {
        return accessToken;
    }

    /**
     * Sets the current {@link User} access token
     *
     * @param accessToken the {@link User} token to set, or {@code null} for logout the current {@link User}
     *
     * @see #signOut()
     * @see #signIn(String, String, SmartStovesSDKCallback)
     */
    private void setAccessToken(@Nullable final String accessToken)
    {
        this.accessToken = accessToken;

        if (Utility.isNullOrEmpty(accessToken)) {
            this.sharedPreferences.edit().remove(TOKEN_KEY).apply();
        } else {
            this.sharedPreferences.edit().putString(TOKEN_KEY, accessToken).apply();
        }
    }

    /**
     * Gets the {@link User} that is currently logged in the SDK.
     *
     * @return The current {@link User}, or {@code null} if there is no {@link User}
     *         logged in
     *
     * @see #setCurrentUser(User)
     * @see #signOut()
     * @see #signIn(String, String, SmartStovesSDKCallback)
     */
    @Nullable
    public User getCurrentUser()
    {
        return currentUser;
    }

    /**
     * Sets the {@link User} that is currently logged in.
     *
     * @param currentUser the {@link User} to set, or {@code null} for logout the current
     *                    {@link User}
     *
     * @see #signOut()
     *
     * @see #signIn(String, String, SmartStovesSDKCallback)
     */
    private void setCurrentUser(@Nullable User currentUser)
    {
        if (this.currentUser != currentUser) {
            User oldUser = this.currentUser;
            this.currentUser = currentUser;

            dispatchUserChanged(oldUser, currentUser);

            if (currentUser == null) {
                this.sharedPreferences.edit().remove(USER_KEY).apply();
            } else {
                this.sharedPreferences
                        .edit()
                        .putString(USER_KEY, Utility
                                .objectToString(currentUser))
                        .apply();
            }
        }
    }

    /**
     * Logs the user out of SDK. Upon returning from this method, getCurrentUser()
     * will return {@code null}, and the session token will be cleared.
     *
     * @see UserManager#getCurrentUser()
     * @see UserManager#getAccessToken()
     */
    public void signOut()
    {
        setCurrentUser(null);
        setAccessToken(null);
    }

    /**
     * Signs in to SmartStoves side by using a username and password.
     *
     * @param username  account's username
     * @param password  account's password
     * @param callback  authentication callback
     *
     * @see AuthenticateContactOperation
     * @see #me(SmartStovesSDKCallback)
     */
    public void signIn(@NonNull String username, @NonNull String password, @NonNull final SmartStovesSDKCallback<User> callback)
    {
        Validate.notNull(username, "identity");
        Validate.notNull(password, "password");
        Validate.notNull(callback, "callback");

        awsRestClient.getUserApiService()
                .signIn(new AuthenticateContactOperation(username, password))
                .enqueue(new AWSRestClient.AWSCallback<AuthenticateContactOperation.Response>() {
                    @Override
                    void onResult(@Nullable AuthenticateContactOperation.Response response, @Nullable SmartStovesException smartStovesException) {
                        User user = null;
                        if (response != null && response.authenticateContact != null) {
                            if (!Utility.isNullOrEmpty(response.authenticateContact.token)) {
                                user = new JWT(response.authenticateContact.token)
                                        .getClaim("user")
                                        .asObject(User.class, null);

                                // set current user
                                UserManager.this.setCurrentUser(user);
                                // set access token
                                UserManager.this.setAccessToken(response.authenticateContact.token);
                            }
                        }
                        callback.onResult(user, smartStovesException);
                    }
                });
    }

    /**
     * Signs up to SmartStoves side using the specified {@code  registerUser}. It contains all data for user's registration.
     *
     * @param registerUser data of user to be registered
     * @param callback     user registration callback
     *
     * @see User.RegisterUser
     * @see SignupContactOperation
     */
    public void signUp(@NonNull final User.RegisterUser registerUser, @NonNull final SmartStovesSDKCallback<User> callback)
    {
        Validate.notNull(registerUser, "registerUser");
        Validate.notNull(callback, "callback");

        awsRestClient.getUserApiService()
                .signUp(new SignupContactOperation(registerUser))
                .enqueue(new AWSRestClient.AWSCallback<SignupContactOperation.Response>() {
                    @Override
                    void onResult(@Nullable SignupContactOperation.Response response, @Nullable SmartStovesException smartStovesException) {
                        User user = null;
                        if (response != null && response.signupContact != null) {
                            user = response.signupContact;
                            // update user's info
                            user.setEmail(registerUser.getEmail());
                            user.setPhone(registerUser.getPhone());
                            user.setPassword(registerUser.getPassword());
                            user.setFirstName(registerUser.getFirstname());
                            user.setLastName(registerUser.getLastname());
                            user.setVerifyPhoneNumber(registerUser.isFlagVerifyPhoneNumber());
                            user.setLanguage(registerUser.getLanguage());

                            user.getAdditionalInformations().setCountry(registerUser.getCountry());
                            user.getAdditionalInformations().setCounty(registerUser.getCounty());
                            user.getAdditionalInformations().setCity(registerUser.getCity());
                            user.getAdditionalInformations().setPostalcode(registerUser.getPostalcode());

                            // We have to cache the user before return to caller
                            cacheRegisteredUser(user);
                        }

                        callback.onResult(user, smartStovesException);
                    }
                });
    }

    /**
     * Gets information of current logged in {@link User} and refresh its.
     *
     * @param callback callback of operation result
     *
     * @see #signIn(String, String, SmartStovesSDKCallback)
     * @see MeOperation
     */
    public void me(@NonNull final SmartStovesSDKCallback<User> callback)
    {
        Validate.notNull(callback, "callback");

        awsRestClient.getUserApiService().me(new MeOperation()).enqueue(new AWSRestClient.AWSCallback<MeOperation.Response>() {
            @Override
            void onResult(@Nullable MeOperation.Response response, @Nullable SmartStovesException smartStovesException) {
                User user = null;
                if (response != null && response.me != null) {
                    user = response.me;
                    // Update logged in user after retrieving its
                    UserManager.this.setCurrentUser(user);
                }

                // session expired, so we have to logout from sdk
                if (smartStovesException instanceof SmartStovesSessionExpiredException) {
                    UserManager.getInstance().dispatchSessionExpired();
                }

                // dispatch response to caller
                callback.onResult(user, smartStovesException);
            }
        });
    }

    /**
     * Update information of current logged in {@link User}.
     *
     * The user part is a representation of Me object with editable fields
     *
     * @param user      User information
     * @param callback  Callback of operation result
     *
     * @see #me(SmartStovesSDKCallback)
     * @see UpdateContactOperation
     */
    public void updateMe(@NonNull final User user, @NonNull final SmartStovesSDKCallback<User> callback)
    {
        Validate.notNull(user, "user");
        Validate.notNull(callback, "callback");

        awsRestClient.getUserApiService()
                .updateMe(new UpdateContactOperation(user))
                .enqueue(new AWSRestClient.AWSCallback<UpdateContactOperation.Response>() {
                    @Override
                    void onResult(@Nullable UpdateContactOperation.Response response, @Nullable SmartStovesException smartStovesException) {
                        User user = null;
                        if (response != null && response.updateContact != null) {
                            user = response.updateContact;
                            // Update logged in user after retrieving its
                            UserManager.this.setCurrentUser(user);
                        }

                        // session expired, so we have to logout from sdk
                        if (smartStovesException instanceof SmartStovesSessionExpiredException) {
                            UserManager.getInstance().dispatchSessionExpired();
                        }

                        // dispatch response to caller
                        callback.onResult(user, smartStovesException);
                    }
                });
    }

    /**
     * Activates the {@link User} given his {@code activationCode}.
     *
     * @param autoLogin         <code>true</code> if you need an auto login after activation,
     *                          <code>false</code> otherwise
     * @param activationCode    the user's activation code
     * @param callback          user activation callback
     *
     * @see ActivateContactOperation
     */
    public void activateUser(@NonNull String activationCode, boolean autoLogin, @NonNull final SmartStovesSDKCallback<User> callback)
    {
        Validate.notNull(activationCode, "activationCode");
        Validate.notNull(callback, "callback");

        awsRestClient.getUserApiService().activate(new ActivateContactOperation(activationCode))
                .enqueue(new AWSRestClient.AWSCallback<ActivateContactOperation.Response>() {
                    @Override
                    void onResult(@Nullable ActivateContactOperation.Response response, @Nullable SmartStovesException smartStovesException) {
                        if (response != null && response.activateContact != null && autoLogin) {
                            User user = response.activateContact;

                            User cachedUser = loadCachedRegisteredUser(user.getContactId());
                            if (cachedUser != null) {

                                // Login with username and password; the cached password is kept no longer
                                sharedPreferences.edit().remove(user.getContactId()).apply();
                                signIn(cachedUser.getUsername(), cachedUser.getPassword(), callback);
                            } else {
                                // session expired, so we have to logout from sdk
                                if (smartStovesException instanceof SmartStovesSessionExpiredException) {
                                    UserManager.getInstance().dispatchSessionExpired();
                                }

                                // dispatch response to caller
                                callback.onResult(null, smartStovesException);
                            }
                        } else {
                            // session expired, so we have to logout from sdk
                            if (smartStovesException instanceof SmartStovesSessionExpiredException) {
                                UserManager.getInstance().dispatchSessionExpired();
                            }

                            // dispatch response to caller
                            callback.onResult(null, smartStovesException);
                        }
                    }
                });
    }

    /**
     * Deletes the contact with the given {@code contactId} and, on success, signs out from the SDK.
     * Upon successful completion, getCurrentUser() and getAccessToken() will
     * return {@code null}.
     *
     * @param contactId     user contact id
     * @param callback      callback of operation results
     * @see DeleteContactOperation
     */
    public void deleteUser(@NonNull String contactId, @NonNull final SmartStovesSDKCallback<Boolean> callback)
    {
        Validate.notNull(contactId, "contactId");
        Validate.notNull(callback, "callback");

        awsRestClient.getUserApiService().deleteContact(new DeleteContactOperation(contactId))
                .enqueue(new AWSRestClient.AWSCallback<DeleteContactOperation.Response>() {
                    @Override
                    void onResult(@Nullable DeleteContactOperation.Response response, @Nullable SmartStovesException smartStovesException) {
                        if (smartStovesException == null) {
                            // User has been successfully deleted on the SmartStoves side,
                            // then call signOut() to clear cache data
                            UserManager.getInstance().signOut();
                        }

                        // session expired, so we have to logout from sdk
                        if (smartStovesException instanceof SmartStovesSessionExpiredException) {
                            UserManager.getInstance().dispatchSessionExpired();
                        }

                        // dispatch response to caller
                        callback.onResult(response == null ? false : response.deleteContact.success, smartStovesException);
                    }
                });
    }

    /**
     * Resolve short link
     *
     * @param shortLink     shortLink
     * @param callback      callback of operation results
     *
     * @see ResolveShortLinkOperation
     */
    public void resolveShortLink(@NonNull String shortLink, @NonNull final SmartStovesSDKCallback<String> callback)
    {
        Validate.notNull(shortLink, "shortLink");
        Validate.notNull(callback, "callback");

        awsRestClient.getUserApiService().resolveShortLink(new ResolveShortLinkOperation(shortLink))
                .enqueue(new AWSRestClient.AWSCallback<ResolveShortLinkOperation.Response>() {
                    @Override
                    void onResult(@Nullable ResolveShortLinkOperation.Response response, @Nullable SmartStovesException smartStovesException) {
                        if (smartStovesException != null) {

                            // session expired, so we have to logout from sdk
                            if (smartStovesException instanceof SmartStovesSessionExpiredException) {
                                UserManager.getInstance().dispatchSessionExpired();
                            }

                            // dispatch response to caller
                            callback.onResult(null, smartStovesException);
                        } else {
                            String id = null;
                            try {
                                List<String> paths = Uri.parse(response.shortlink.originalUrl).getPathSegments();
                                if (paths.size() > 1) {
                                    id = paths.get(1);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // dispatch response to caller
                            callback.onResult(id, null);
                        }
                    }
                });
    }


    /**
     * Resets the password for account given its identity, that is, a username or an email.
     *
     * @param identity  user's identity
     * @param callback  callback of operation results related to password reset request
     *
     * @see ForgetCredentialsContactOperation
     */
    public void resetPassword(@NonNull String identity, @NonNull final SmartStovesSDKCallback<Boolean> callback)
    {
        Validate.notNull(identity, "identity");
        Validate.notNull(callback, "callback");

        awsRestClient.getUserApiService().resetPassword(new ForgetCredentialsContactOperation(identity))
                .enqueue(new AWSRestClient.AWSCallback<ForgetCredentialsContactOperation.Response>() {
                    @Override
                    void onResult(@Nullable ForgetCredentialsContactOperation.Response response, @Nullable SmartStovesException smartStovesException) {

                        // session expired, so we have to logout from sdk
                        if (smartStovesException instanceof SmartStovesSessionExpiredException) {
                            UserManager.getInstance().dispatchSessionExpired();
                        }

                        // dispatch response to caller
                        callback.onResult(response != null, smartStovesException);
                    }
                });
    }


    /**
     * Changes the password for account given its old password and new one.
     *
     * @param oldPassword   oldPassword current user password
     * @param newPassword   newPassword new password to be set
     * @param callback      callback of operation results related to password change request
     *
     * @see CredentialsContactOperation
     */
    public void changePassword(@NonNull final String oldPassword, @NonNull final String newPassword,
                               @NonNull final SmartStovesSDKCallback<Boolean> callback)
    {
        Validate.notNull(oldPassword, "oldPassword");
        Validate.notNull(newPassword, "newPassword");
        Validate.notNull(callback, "callback");

        awsRestClient.getUserApiService().changePassword(new CredentialsContactOperation(oldPassword, newPassword))
                .enqueue(new AWSRestClient.AWSCallback<CredentialsContactOperation.Response>() {
                    @Override
                    void onResult(@Nullable CredentialsContactOperation.Response response, @Nullable SmartStovesException smartStovesException) {
                        // the new password is not cached: only the sign-in after an activation reads a cached one
                        if (response != null && response.credentialsContact != null) {

                            // We have to cache the user after update password
                            cacheRegisteredUser(response.credentialsContact);
                        }

                        // session expired, so we have to logout from sdk
                        if (smartStovesException instanceof SmartStovesSessionExpiredException) {
                            UserManager.getInstance().dispatchSessionExpired();
                        }

                        // dispatch response to caller
                        callback.onResult(response != null && response.credentialsContact != null, smartStovesException);
                    }
                });
    }



    /**
     * Associate an {@link Asset} to current logged in {@link User} given its {@code serialNumber}.
     *
     * @param cboxAsset         if not <code>null</code> the association will be of type edit,
     *                          otherwise of type add
     * @param serialNumber      serial number
     * @param lat               latitude
     * @param lon               longitude
     * @param callback          association callback
     *
     * @see Asset
     * @see AssociateAssetOperation
     */
    public void associateAsset(
            @Nullable Asset cboxAsset, @NonNull String serialNumber, @NonNull String lat, @NonNull String lon,
            @NonNull final SmartStovesSDKCallback<List<Asset>> callback)
    {
        Validate.notNull(serialNumber, "serialNumber");
        Validate.notNull(callback, "callback");

        if (getCurrentUser() == null) {
            // return error to caller
            callback.onResult(null, new SmartStovesNotLoggedInException());

            return;
        }

        String cboxMacAddress = null;
        if (cboxAsset != null && cboxAsset.getCbox() != null) {
            cboxMacAddress = cboxAsset.getCbox().getMacAddress();
        }

        String accountId = getCurrentUser().getAccountId();

        awsRestClient.getUserApiService()
                .associateAsset(new AssociateAssetOperation(serialNumber, cboxMacAddress, accountId, lat, lon))
                .enqueue(new AWSRestClient.AWSCallback<AssociateAssetOperation.Response>() {
                    @Override
                    void onResult(@Nullable AssociateAssetOperation.Response response, @Nullable SmartStovesException smartStovesException) {
                        if (smartStovesException == null) {
                            if (cboxAsset != null && cboxAsset.getCbox() != null) {
                                cboxAsset.getCbox().setLinked(true);

                                // set assets in memory
                                AssetsManager.getInstance().dispatchOnAssetPropertiesChanged(cboxAsset);

                                // update serial number on the asset
                                cboxAsset.sendCommand(Command.SET_SERN.withValues(serialNumber), (aBoolean, smartStovesException1) -> {});
                            }
                            // dispatch response to caller
                            callback.onResult(response.associateAsset.assets, null);

                        } else {

                            // session expired, so we have to logout from sdk
                            if (smartStovesException instanceof SmartStovesSessionExpiredException) {
                                UserManager.getInstance().dispatchSessionExpired();
                            }

                            // dispatch response to caller
                            callback.onResult(null, smartStovesException);
                        }
                    }
                });
    }



    /**
     * Deassociate an {@link Asset} from current logged in {@link User} given its {@code serialNumber}.
     *
     * @param cboxAsset     {@link Asset} to be deassociated
     * @param serialNumber  serial number
     * @param callback      deassociation callback
     *
     * @see Asset
     * @see DeassociateAssetOperation
     */
    public void deassociateAsset(
            @NonNull Asset cboxAsset, @NonNull String serialNumber, @NonNull final SmartStovesSDKCallback<List<Asset>> callback)
    {
        Validate.notNull(cboxAsset, "asset");
        Validate.notNull(serialNumber, "serialNumber");
        Validate.notNull(callback, "callback");

        if (getCurrentUser() == null) {
            // return error to caller
            callback.onResult(null, new SmartStovesNotLoggedInException());

            return;
        }

        String accountId = getCurrentUser().getAccountId();

        awsRestClient.getUserApiService()
                .deassociateAsset(new DeassociateAssetOperation(serialNumber, accountId))
                .enqueue(new AWSRestClient.AWSCallback<DeassociateAssetOperation.Response>() {
                    @Override
                    void onResult(@Nullable DeassociateAssetOperation.Response response, @Nullable SmartStovesException smartStovesException) {
                        if (smartStovesException == null) {
                            if (cboxAsset.getCbox() != null) {
                                cboxAsset.getCbox().setLinked(false);
                            }

                            // set assets in memory
                            AssetsManager.getInstance().dispatchOnAssetPropertiesChanged(cboxAsset);

                            // dispatch response to caller
                            callback.onResult(response.deassociateAsset.assets, null);

                        } else {

                            // session expired, so we have to logout from sdk
                            if (smartStovesException instanceof SmartStovesSessionExpiredException) {
                                UserManager.getInstance().dispatchSessionExpired();
                            }

                            // dispatch response to caller
                            callback.onResult(null, smartStovesException);
                        }
                    }
                });
    }

    /**
     * Gets the list of {@link Asset} associated with the {@link User} that he logged in.
     *
     * @param callback  assets callback
     *
     * @see #signIn(String, String, SmartStovesSDKCallback)
     * @see AssetsOperation
     */
    public void assets(@NonNull final SmartStovesSDKCallback<List<Asset>> callback)
    {
        Validate.notNull(callback, "callback");

        if (getCurrentUser() == null) {
            // return error to caller
            callback.onResult(null, new SmartStovesNotLoggedInException());

            return;
        }

        final String accountId = getCurrentUser().getAccountId();

        awsRestClient.getUserApiService().assets(new AssetsOperation(accountId))
                .enqueue(new AWSRestClient.AWSCallback<AssetsOperation.Response>() {
                    @Override
                    void onResult(@Nullable AssetsOperation.Response response, @Nullable SmartStovesException smartStovesException) {
                        if (response != null) {

                            // initialize each returned asset
                            for (Asset asset : response.account.getAssets()) {
                                asset.inizialize(false, null, null);
                            }

                            // dispatch response to caller
                            callback.onResult(response.account.getAssets(), null);
                        } else {
                            // session expired, so we have to logout from sdk
                            if (smartStovesException instanceof SmartStovesSessionExpiredException) {
                                UserManager.getInstance().dispatchSessionExpired();
                            }

                            // dispatch response to caller
                            callback.onResult(null, smartStovesException);
                        }
                    }
                });
    }

    /**
     * Creates an incident
     *
     * @param content       incident content
     * @param subject       incident subject
     * @param additional    additional text
     * @param techType      technical request type
     * @param techReqType   technical request request type
     * @param callback      callback of operation results
     * @see CreateIncidentOperation
     */
    public void createIncident(
            @NonNull String content, @NonNull String subject, @NonNull String additional,
            @NonNull @TechnicalInformationsType String techType, @NonNull @TechnicalInformationsRequestType String techReqType,
            @NonNull final SmartStovesSDKCallback<Boolean> callback)
    {
        Validate.notNull(callback, "content");
        Validate.notNull(callback, "subject");
        Validate.notNull(callback, "additional");
        Validate.notNull(callback, "techType");
        Validate.notNull(callback, "techReqType");
        Validate.notNull(callback, "callback");

        if (getCurrentUser() == null) {
            // return error to caller
            callback.onResult(null, new SmartStovesNotLoggedInException());

            return;
        }

        awsRestClient.getUserApiService()
                .createIncident(new CreateIncidentOperation(content, subject, additional, techType, techReqType))
                .enqueue(new AWSRestClient.AWSCallback<CreateIncidentOperation.Response>() {
                    @Override
                    void onResult(@Nullable CreateIncidentOperation.Response response, @Nullable SmartStovesException smartStovesException) {
                        if (response != null) {

                            // dispatch response to caller
                            callback.onResult(response.createIncident.success, null);

                        } else {

                            // session expired, so we have to logout from sdk
                            if (smartStovesException instanceof SmartStovesSessionExpiredException) {
                                UserManager.getInstance().dispatchSessionExpired();
                            }

                            // dispatch response to caller
                            callback.onResult(null, smartStovesException);
                        }
                    }
                });
    }
}
