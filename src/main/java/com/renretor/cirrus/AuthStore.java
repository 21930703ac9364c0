/*
 * Keeps the signed-in user's state in two SharedPreferences files: a plain one for profile fields,
 * flags, the base URL, ids and comma-joined tracking event id lists, and one holding the access
 * token, refresh token and expiry, each AES-GCM encrypted under an Android keystore key.
 * initPreferences must run before any preference or token access, since it loads the keystore,
 * creates the key if absent and opens both files. Token access goes through a static in-memory
 * cache whose monitor serializes get, set and clear. updateFrom copies a server Session into the
 * plain file and derives the fusion and domains flags.
 */
package com.renretor.cirrus;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthStore {
    private static final Logger logger = LoggerFactory.getLogger(AuthStore.class);

    private static final String AUTH_STORE_PREFERENCE_NAME = "authStore";
    private static final String ENCRYPTED_AUTH_STORE_PREFERENCE_NAME = "encryptedAuthStore";
    private static final String USER_ID_KEY = "userId";
    private static final String USER_NAME_KEY = "userName";
    private static final String COMPLETED_EVENT_IDS_KEY = "completedEventIds";
    private static final String TRACKING_EVENT_IDS_KEY = "trackingEventIds";
    private static final String IS_FUSION_KEY = "isFusion";
    private static final String IS_DOMAINS_ENABLED_KEY = "isDomainsEnabled";
    private static final String USER_DEVICE_ID = "userDeviceId";
    private static final String CAN_COMPOSE_KEY = "canCompose";
    private static final String CAN_COMPOSE_SCENARIOS_KEY = "canComposeScenarios";
    private static final String PANIC_BUTTON_DATA = "panicButtonData";

    private static final String ACCESS_TOKEN_KEY = "accessToken";
    private static final String REFRESH_TOKEN_KEY = "refreshToken";
    private static final String ACCESS_TOKEN_EXPIRES_AT_KEY = "expiresAt";

    private static final String DOMAINS_ID = "domainsId";
    /**
     * Static and never stored, so it is shared by all instances and starts false in each process.
     * setDomainsId sets it on any call, even when clearing, and updateFrom sets it when the stored
     * domain id matches the session's. No method here resets it.
     */
    private static final AtomicBoolean domainsRefreshed = new AtomicBoolean(false);

    private SharedPreferences authStorePreferences;
    private SharedPreferences encryptedAuthStorePreferences;

    private static final String BASE_URL_KEY = "baseUrl";
    private static final String PRODUCTION_BASE_URL = "https://api.vendor.example/api"; //Default value.
    private static final String VERSION_PATH = "/v1";

    private static final String REG_ID_KEY = "registration_id";
    private static final String LOGOUT_FAILED_TOKEN_KEY = "LOGOUT_FAILED_TOKEN_KEY";
    private static final String LOGOUT_FAILED_USER_ID_KEY = "LOGOUT_FAILED_USER_ID_KEY";

    private static final String LOGIN_INCOMPLETE = "loginIncomplete";
    private static final String HAS_UPGRADED_TO_REACT_NATIVE = "hasUpgradedToReactNative";
    private static final String USER_EMAIL_KEY = "userEmail";
    private static final String FEATURE_LIST_FUSION_KEY = "fusion";
    private static final String FEATURE_LIST_DOMAINS_KEY = "domains";

    /**
     * initKeyStore creates the AES key under this alias, and encrypt and decrypt look it up by it,
     * so changing it would leave every value already stored undecryptable.
     */
    private static final String KEY_ALIAS = "MySharedPreferenceKeyAlias";
    private static final String ANDROID_KEYSTORE_PROVIDER = "AndroidKeyStore";
    /**
     * Loaded by initPreferences; a load failure is only printed, leaving it null or unloaded, and
     * the later keystore calls then fail.
     */
    private KeyStore mKeyStore;


    protected Context context;

    /**
     * The keystore must be loaded before initKeyStore asks it for the alias; load(null) is how the
     * Android keystore is opened, since it reads no stream. Both preference fields stay null until
     * the end of this method.
     */
    protected void initPreferences() {
        try {
            mKeyStore = KeyStore.getInstance(ANDROID_KEYSTORE_PROVIDER);
            mKeyStore.load(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        initKeyStore();

        authStorePreferences = context.getSharedPreferences(AUTH_STORE_PREFERENCE_NAME, Context.MODE_PRIVATE);
        encryptedAuthStorePreferences = context.getSharedPreferences(ENCRYPTED_AUTH_STORE_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    private static final String AES_GCM = "AES/GCM/NoPadding";
    /**
     * Used only by decrypt, for values stored without RANDOM_IV_PREFIX; encrypt never passes it.
     */
    private static final byte[] FIXED_IV = new byte[]{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0, 1 };
    // Marks values written with a random IV, which is stored in front of the ciphertext. Values
    // written before this was used have no mark and were encrypted with FIXED_IV.
    private static final String RANDOM_IV_PREFIX = "iv:";
    /**
     * decrypt takes this many leading bytes of a marked value as the IV, matching the 12-byte GCM
     * IV that encrypt writes first.
     */
    private static final int GCM_IV_LENGTH = 12;

    private void initKeyStore() {
        try {
            // The key is generated only when the alias is missing, so it persists across launches
            // and stored values stay readable.
            if (!mKeyStore.containsAlias(KEY_ALIAS)) {
                KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE_PROVIDER);
                // Randomized encryption is required: encrypt lets the keystore pick a fresh IV for
                // every value, and only decrypt passes an IV.
                KeyGenParameterSpec.Builder blockModesBuilder = new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setRandomizedEncryptionRequired(true);
                keyGenerator.init(blockModesBuilder.build());
                keyGenerator.generateKey();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // reads the legacy, unencrypted access token
    public String getLegacyAccessToken() {
        return authStorePreferences.getString(ACCESS_TOKEN_KEY, null);
    }

    // clears the legacy, unencrypted access token
    public void clearLegacyAccessToken() {
        authStorePreferences.edit().remove(ACCESS_TOKEN_KEY).apply();
    }

    /**
     * Static, so all instances share one cached context and one monitor; null means not loaded,
     * nothing stored, or cleared. The object itself is the lock that every token method and
     * executeWithAuthorizationContextLock take.
     */
    private static final AtomicReference<AuthorizationContext> authorizationContextCache = new AtomicReference<>(null);

    /**
     * A null result from missing entries is not cached, so each call rereads the file until a
     * context is set. Decryption failures and a non-numeric expiry throw to the caller; a stored
     * expiry of "90000" becomes 90 seconds after the epoch.
     */
    public AuthorizationContext getAuthorizationContext() throws Exception {
        synchronized (authorizationContextCache) {
            // first try grabbing from memory cache
            AuthorizationContext authorizationContext = authorizationContextCache.get();
            // if not in the memory cache, then try pulling from preferences storage
            if (authorizationContext == null) {
                // if there's not a valid access key in preferences, return null authorizationContext
                String accessKey = decrypt(encryptedAuthStorePreferences.getString(ACCESS_TOKEN_KEY, null));
                String refreshToken = decrypt(encryptedAuthStorePreferences.getString(REFRESH_TOKEN_KEY, null));
                String expiresAtString = decrypt(encryptedAuthStorePreferences.getString(ACCESS_TOKEN_EXPIRES_AT_KEY, null));
                // All three are required: a stored access token without a refresh token reads as
                // signed out.
                if (accessKey == null || refreshToken == null || expiresAtString == null) {
                    return null;
                }
                // create authorizationContext from preferences
                Instant expiresAt = Instant.ofEpochMilli(Long.parseLong(expiresAtString));
                authorizationContext = new AuthorizationContext(accessKey, refreshToken, expiresAt);
                // store authorization context in the memory cache
                authorizationContextCache.set(authorizationContext);
            }
            // return the authorizationContext
            return authorizationContext;
        }
    }

    /**
     * The three encrypt calls run while the edit chain is built, so if one throws, apply is never
     * reached and neither the file nor the cache changes. apply updates the preferences in memory
     * at once and writes to disk in the background; the cache is set after it. The log shows
     * toString, which holds only a hash of the refresh token.
     */
    public void setAuthorizationContext(AuthorizationContext authorizationContext) throws Exception {
        synchronized (authorizationContextCache) {
            logger.info("[Authorization] Set context: " + authorizationContext);
            encryptedAuthStorePreferences.edit()
                    .putString(ACCESS_TOKEN_KEY, encrypt(authorizationContext.getAccessToken()))
                    .putString(REFRESH_TOKEN_KEY, encrypt(authorizationContext.getRefreshToken()))
                    .putString(ACCESS_TOKEN_EXPIRES_AT_KEY, encrypt(String.valueOf(Long.valueOf(authorizationContext.getExpiresAt().toEpochMilli()))))
                    .apply();
            authorizationContextCache.set(authorizationContext);
        }
    }

    /**
     * Takes this instance's monitor, then the cache monitor. Only the encrypted token entries go;
     * the legacy plain token stays until clearLegacyAccessToken, and the next get finds nothing
     * and returns null.
     */
    public synchronized void clearAuthorizationContext() {
        synchronized (authorizationContextCache) {
            logger.info("[Authorization] Clearing context.");
            encryptedAuthStorePreferences.edit()
                    .remove(ACCESS_TOKEN_KEY)
                    .remove(REFRESH_TOKEN_KEY)
                    .remove(ACCESS_TOKEN_EXPIRES_AT_KEY)
                    .apply();
            authorizationContextCache.set(null);
        }
    }

    /**
     * The listener fires on any key change in the encrypted file, so on each set and clear.
     * SharedPreferences holds listeners weakly, so the caller must keep its own reference for it
     * to keep firing.
     */
    public void listenForAuthorizationContextChanges(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        synchronized (authorizationContextCache) {
            encryptedAuthStorePreferences.registerOnSharedPreferenceChangeListener(listener);
        }
    }

    /**
     * Holds the cache monitor for the whole call, so no token get, set or clear from another
     * thread can interleave; monitors are reentrant, so the callable may call them itself. Its
     * return value is ignored and its exceptions propagate after the lock is released.
     */
    public static void executeWithAuthorizationContextLock(Callable<Void> callable) throws Exception {
        synchronized (authorizationContextCache) {
            callable.call();
        }
    }

    public String getBaseUrl() {
        return authStorePreferences.getString(BASE_URL_KEY, PRODUCTION_BASE_URL);
    }

    public void setBaseUrl(String baseUrl) {
        authStorePreferences.edit().putString(BASE_URL_KEY, baseUrl).apply();
    }

    public String getApiUrl() {
        return getBaseUrl() + VERSION_PATH;
    }

    public String getDomainsId() {
        return authStorePreferences.getString(DOMAINS_ID, null);
    }

    /**
     * Any call, including clearing with null, marks domains refreshed. Null removes the key, so
     * getDomainsId then returns null rather than an empty string.
     */
    public void setDomainsId(String domainsId) {
        setDomainsRefreshed(true);
        if (domainsId == null) {
            authStorePreferences.edit().remove(DOMAINS_ID).apply();
        } else {
            authStorePreferences.edit().putString(DOMAINS_ID, domainsId).apply();
        }
    }

    public boolean isDomainsEnabled() {
        return authStorePreferences.getBoolean(IS_DOMAINS_ENABLED_KEY, false);
    }

    /**
     * Disabling also clears the stored domain id through setDomainsId, which marks domains
     * refreshed; enabling leaves the id as it is.
     */
    public void setDomainsEnabled(boolean isDomainsEnabled) {
        if (!isDomainsEnabled) {
            setDomainsId(null);
        }

        authStorePreferences.edit().putBoolean(IS_DOMAINS_ENABLED_KEY, isDomainsEnabled).apply();
    }

    public boolean isDomainsRefreshed() {
        return domainsRefreshed.get();
    }

    private void setDomainsRefreshed(boolean domainsRefreshed) {
        this.domainsRefreshed.set(domainsRefreshed);
    }

    public String getUserId() {
        return authStorePreferences.getString(USER_ID_KEY, "");
    }

    public void setUserId(String userId) {
        authStorePreferences.edit().putString(USER_ID_KEY, userId).apply();
    }

    public String getUserName() {
        return authStorePreferences.getString(USER_NAME_KEY, "");
    }

    public void setUserName(String userName) {
        authStorePreferences.edit().putString(USER_NAME_KEY, userName).apply();
    }

    public String getUserDeviceId() {
        return authStorePreferences.getString(USER_DEVICE_ID, "");
    }

    public void setUserDeviceId(String userDeviceId) {
        authStorePreferences.edit().putString(USER_DEVICE_ID, userDeviceId).apply();
    }

    public String getUserEmail() {
        return authStorePreferences.getString(USER_EMAIL_KEY, "");
    }

    public void setUserEmail(String userEmail) {
        authStorePreferences.edit().putString(USER_EMAIL_KEY, userEmail).apply();
    }

    public String getRegId() {
        return authStorePreferences.getString(REG_ID_KEY, "");
    }

    public void setRegistrationId(String registrationId) {
        authStorePreferences.edit().putString(REG_ID_KEY, registrationId).apply();
    }

    public boolean canCompose() {
        return authStorePreferences.getBoolean(CAN_COMPOSE_KEY, false);
    }

    public boolean canComposeScenarios() {
        return authStorePreferences.getBoolean(CAN_COMPOSE_SCENARIOS_KEY, false);
    }

    public void setCanCompose(boolean canCompose) {
        authStorePreferences.edit().putBoolean(CAN_COMPOSE_KEY, canCompose).apply();
    }

    /**
     * Whether this device has been marked as upgraded to the React Native app.
     */
    public boolean hasUpgradedToReactNative() {
        return authStorePreferences.getBoolean(HAS_UPGRADED_TO_REACT_NATIVE, false);
    }

    /**
     * Set #hasUpgradedToReactNative to true/false.
     */
    public void setHasUpgradedToReactNative(boolean hasUpgraded) {
        authStorePreferences.edit().putBoolean(HAS_UPGRADED_TO_REACT_NATIVE, hasUpgraded).apply();
    }

    public void setCanComposeScenarios(boolean canComposeScenarios) {
        authStorePreferences.edit().putBoolean(CAN_COMPOSE_SCENARIOS_KEY, canComposeScenarios).apply();
    }

    public boolean isLoginIncomplete() {
        return authStorePreferences.getBoolean(LOGIN_INCOMPLETE, false);
    }

    public void setLoginIncomplete(boolean loginIncomplete) {
        authStorePreferences.edit().putBoolean(LOGIN_INCOMPLETE, loginIncomplete).apply();
    }

    public boolean isTrackingEventActive(String notificationId) {
        return getTrackingEventIds().contains(notificationId);
    }

    public boolean isTrackingEventComplete(String notificationId) {
        return getCompletedEventIds().contains(notificationId);
    }

    /**
     * Returns a new mutable list each call, so callers can add or remove ids and write it back.
     * Ids keep their stored order and are not trimmed: "a,b" gives [a, b], and pieces rejected by
     * StringUtils.isBlank are dropped.
     */
    private List<String> getIdList(String key) {
        String rawIds = authStorePreferences.getString(key, "");
        List<String> idList = new ArrayList<>();

        if (!StringUtils.isBlank(rawIds)) {
            for (String rawId : rawIds.split(",")) {
                if (!StringUtils.isBlank(rawId)) {
                    idList.add(rawId);
                }
            }
        }

        return idList;
    }

    /**
     * Tracking data is keyed by the notification id itself in the plain file;
     * completeTrackingEvent deletes that entry. Missing data returns "".
     */
    public String getTrackingData(String notificationId) {
        return authStorePreferences.getString(notificationId, "");
    }

    public List<String> getTrackingEventIds() {
        return getIdList(TRACKING_EVENT_IDS_KEY);
    }

    public List<String> getCompletedEventIds() {
        return getIdList(COMPLETED_EVENT_IDS_KEY);
    }

    /**
     * Joins ids with "," and no spaces, skipping any id already in the joined list. A null or
     * empty list stores "", which getIdList reads back as an empty list.
     */
    private void setIdList(String key, List<String> notificationIds) {
        String commaSeparatedIds = "";

        if (null == notificationIds) {
            notificationIds = new ArrayList<String>();
        }

        for (String id : notificationIds) {
            // Wrapping both sides in commas makes the check match whole ids only: for [1, 11, 1]
            // the second id is kept because ",1," does not contain ",11,", while the third id is
            // skipped, giving "1,11". An id holding a comma would be read back as two ids.
            if (!("," + commaSeparatedIds + ",").contains("," + id + ",")) {
                if(0 == commaSeparatedIds.length()) {
                    commaSeparatedIds = id;
                } else {
                    commaSeparatedIds += ",";
                    commaSeparatedIds += id;
                }
            }
        }
        authStorePreferences.edit().putString(key, commaSeparatedIds).apply();
    }

    private void setTrackingEventIds(List<String> notificationIds) {
        setIdList(TRACKING_EVENT_IDS_KEY, notificationIds);
    }

    public void setCompletedEventIds(List<String> notificationIds) {
        setIdList(COMPLETED_EVENT_IDS_KEY, notificationIds);
    }

    public boolean isFusion() {
        return authStorePreferences.getBoolean(IS_FUSION_KEY, false);
    }

    private void setFusion(boolean isFusion) {
        authStorePreferences.edit().putBoolean(IS_FUSION_KEY, isFusion).apply();
    }

    /**
     * Null and blank ids are ignored; an id already present leaves the stored list unchanged
     * because setIdList drops repeats.
     */
    public void addTrackingEventId(String notificationId) {
        if (null != notificationId) {
            if (!StringUtils.isBlank(notificationId)) {
                List<String> activeIds = getTrackingEventIds();
                activeIds.add(notificationId);
                setTrackingEventIds(activeIds);

            }
        }
    }

    public void clearTrackingEventIds() {
        setTrackingEventIds(new ArrayList<String>());
    }

    private void removeTrackingEventId(String notificationId) {
        if (null != notificationId) {
            if (!StringUtils.isBlank(notificationId)) {
                List<String> activeIds = getTrackingEventIds();
                activeIds.remove(notificationId);
                setTrackingEventIds(activeIds);

            }
        }
    }

    /**
     * The steps run in this order: drop the id from the active list, delete its tracking data
     * entry, then append it to the completed list. With active "a,b" and completed "", completing
     * a leaves active "b" and completed "a". An id that was never active is still recorded as
     * completed.
     */
    public void completeTrackingEvent(String notificationId) {
        if (null != notificationId) {
            if (!StringUtils.isBlank(notificationId)) {
                removeTrackingEventId(notificationId);
                authStorePreferences.edit().remove(notificationId).apply();

                List<String> completeIds = getCompletedEventIds();
                completeIds.add(notificationId);
                setCompletedEventIds(completeIds);
            }
        }
    }

    public void removeCompletedEventId(String notificationId) {
        if (null != notificationId) {
            if (!StringUtils.isBlank(notificationId)) {
                List<String> completeIds = getCompletedEventIds();
                completeIds.remove(notificationId);
                setCompletedEventIds(completeIds);
            }
        }
    }

    /**
     * Needs a context with a non-empty access token and a non-empty stored user id; the expiry is
     * not compared with the current time here. Any exception while loading the context, such as a
     * failed decryption, is logged and reads as not authorized.
     */
    public boolean isAuthorized() {
        try {
            AuthorizationContext authorizationContext = getAuthorizationContext();
            return authorizationContext != null &&
                    !StringUtils.isEmpty(authorizationContext.getAccessToken()) &&
                    !StringUtils.isEmpty(getUserId());
        } catch (Exception e) {
            logger.error("Failed to check if we're authorized", e);
            return false;
        }
    }

    public boolean isRegistered() {
        return !StringUtils.isEmpty(getRegId());
    }

    public boolean isRegisteredAndValid() {
        return !StringUtils.isEmpty(getRegId()) && !StringUtils.isEmpty(getUserDeviceId());
    }

    /**
     * Removes profile, registration, flag, domain and tracking-list keys in one apply. Keys not
     * listed survive, including the base URL, login-incomplete and React Native flags,
     * can-compose-scenarios, panic data and per-notification tracking data. Tokens live in the
     * other file and need clearAuthorizationContext, and the static domains-refreshed flag is not
     * reset.
     */
    public void clearPreferences() {
        logger.info("clearPreferences()");

        authStorePreferences.edit()
                .remove(USER_ID_KEY)
                .remove(USER_NAME_KEY)
                .remove(USER_EMAIL_KEY)
                .remove(REG_ID_KEY)
                .remove(IS_FUSION_KEY)
                .remove(IS_DOMAINS_ENABLED_KEY)
                .remove(CAN_COMPOSE_KEY)
                .remove(USER_DEVICE_ID)
                .remove(TRACKING_EVENT_IDS_KEY)
                .remove(COMPLETED_EVENT_IDS_KEY)
                .remove(DOMAINS_ID)
                .apply();

    }

    /**
     * Returns false and writes nothing when the user id, name or email is blank. Otherwise it
     * stores the profile and the fusion flag, then turns domains on only when the feature is
     * enabled and the session carries a domain. In every other case setDomainsEnabled(false) also
     * clears the stored domain id.
     */
    public boolean updateFrom(Session session) {
        String userId = session.getUserId();
        String name = session.getName();
        String email = session.getEmail();

        if (StringUtils.isBlank(userId) || StringUtils.isBlank(name) || StringUtils.isBlank(email)) {
            return false;
        }

        setUserId(userId);
        setUserName(name);

        setUserEmail(session.getEmail());

        setFusion(isFeatureEnabled(session, FEATURE_LIST_FUSION_KEY, session.getIsFusion()));

        boolean isDomainsEnabled = isFeatureEnabled(session, FEATURE_LIST_DOMAINS_KEY, session.getIsDomainsEnabled());
        Domain sessionDomain = session.getDomain();

        if (isDomainsEnabled && sessionDomain != null) {
            if (isDomainsEnabled) {
                setDomainsEnabled(true);
                String currentDomainsId = getDomainsId();

                // A missing or different stored id is replaced through setDomainsId; an unchanged
                // one only sets the refreshed flag. With "d1" stored, a session domain "d2" stores
                // "d2", while "d1" keeps it and marks domains refreshed.
                if (currentDomainsId == null || !currentDomainsId.equals(sessionDomain.getId())) {
                    setDomainsId(sessionDomain.getId());
                } else if (currentDomainsId.equals(sessionDomain.getId())) {
                    setDomainsRefreshed(true);
                }
            }
        } else {
            setDomainsEnabled(false);
        }

        return true;
    }

    private boolean isCurrentDomainsIdValid(String currentDomainsId, List<Domain> domains) {
        if (null == currentDomainsId || null == domains) {
            return false;
        }

        for (Domain domain: domains ) {
            if (currentDomainsId.equals(domain.getId())) {
                return true;
            }
        }

        return false;
    }

    /**
     * With a non-empty feature list, membership alone decides and the session's boolean is
     * ignored: features [domains] gives domains true and fusion false even if the fusion flag is
     * true. With an empty list or a null feature name, the boolean decides and null counts as
     * false.
     */
    private boolean isFeatureEnabled(Session session, String featureString, Boolean alternateValue) {
        if (null == session) {
            return false;
        }

        List<String> features = session.getFeatures();
        if (null == featureString || features.isEmpty()) {
            return null != alternateValue ? alternateValue : false;
        }

        return features.contains(featureString);
    }

    /**
     * Calls back once straight away with the current API URL, then again on each change to the
     * base URL key in the plain file. Callers must keep the returned listener, since
     * SharedPreferences holds listeners weakly, and it is also what unregistering needs.
     */
    public SharedPreferences.OnSharedPreferenceChangeListener subscribeToApiUrlChanges(ValueChangedCallback valueChangedCallback) {

        SharedPreferences.OnSharedPreferenceChangeListener listener = (sharedPreferences, key) -> {
            if (BASE_URL_KEY.equals(key)) {
                valueChangedCallback.valueChanged(getApiUrl());
            }
        };

        valueChangedCallback.valueChanged(getApiUrl());
        authStorePreferences.registerOnSharedPreferenceChangeListener(listener);

        return listener;
    }

    public String getPanicButtonData() {
        return authStorePreferences.getString(PANIC_BUTTON_DATA, "");
    }

    /**
     * commit blocks the calling thread until the value is on disk and its success result is
     * discarded; setPanicButtonDataSafely uses apply, which updates memory at once and writes in
     * the background.
     */
    public void setPanicButtonData(String panicButtonData) {
        authStorePreferences.edit().putString(PANIC_BUTTON_DATA, panicButtonData).commit();
    }

    public void setPanicButtonDataSafely(String panicButtonData) { authStorePreferences.edit().putString(PANIC_BUTTON_DATA, panicButtonData).apply(); }

    /**
     * Must use the same key alias and 128-bit tag length as encrypt, and the IV stored in front of
     * the ciphertext (FIXED_IV for values without the mark). A null input returns null so missing
     * preferences pass through.
     */
    public String decrypt(String valueToDecrypt) throws Exception {
        if (valueToDecrypt == null) {
            return null;
        }
        KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) mKeyStore.getEntry(KEY_ALIAS, null);
        SecretKey secretKey = secretKeyEntry.getSecretKey();
        Cipher output = Cipher.getInstance(AES_GCM);
        boolean randomIv = valueToDecrypt.startsWith(RANDOM_IV_PREFIX);
        byte[] cipherText = Base64.decode(randomIv ? valueToDecrypt.substring(RANDOM_IV_PREFIX.length()) : valueToDecrypt, Base64.NO_WRAP);
        // For marked values the IV is read from the first 12 decoded bytes; the 128-bit tag length
        // matches the tag that GCM appends in encrypt.
        GCMParameterSpec spec = randomIv ? new GCMParameterSpec(128, cipherText, 0, GCM_IV_LENGTH) : new GCMParameterSpec(128, FIXED_IV);
        output.init(Cipher.DECRYPT_MODE, secretKey, spec);

        int ivLength = randomIv ? GCM_IV_LENGTH : 0;
        // The stream starts after the IV, so the cipher sees only ciphertext and tag: a 41-byte
        // decoded value gives 29 bytes, 13 of plaintext and 16 of tag.
        ByteArrayInputStream cipherInputStream = new ByteArrayInputStream(cipherText, ivLength, cipherText.length - ivLength);
        CipherInputStream cipherInput = new CipherInputStream(cipherInputStream, output);
        ByteArrayOutputStream decryptedStream = new ByteArrayOutputStream();


        int nextByte;
        byte[] inputData = new byte[1024];
        // Read in the decrypted bytes
        while ((nextByte = cipherInput.read(inputData)) != -1) {
            decryptedStream.write(inputData, 0, nextByte);
        }
        return decryptedStream.toString();
    }

    /**
     * The output is RANDOM_IV_PREFIX, then the 12-byte IV, the ciphertext and a 16-byte GCM tag in
     * Base64 without line breaks. A 13-digit epoch-millis string gives 41 bytes, which is 56 Base64
     * characters after the prefix.
     */
    public String encrypt(String valueToEncrypt) throws Exception {
        byte[] data = valueToEncrypt.getBytes();
        KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) mKeyStore.getEntry(KEY_ALIAS, null);
        SecretKey secretKey = secretKeyEntry.getSecretKey();
        Cipher input = Cipher.getInstance(AES_GCM);
        // No IV is passed, so every value gets a fresh random one.
        input.init(Cipher.ENCRYPT_MODE, secretKey);

        ByteArrayOutputStream encryptedData = new ByteArrayOutputStream();
        DataOutputStream eData = new DataOutputStream(encryptedData);
        eData.write(input.getIV());
        ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
        byte[] inputData = new byte[4096];

        // Given cipher, encrypt the given available data
        while (inputStream.available() > 4096) {
            int end = inputStream.read(inputData);
            eData.write(input.update(inputData, 0, end));
        }

        int end = inputStream.read(inputData);
        eData.write(input.doFinal(inputData, 0, end));
        return RANDOM_IV_PREFIX + Base64.encodeToString(encryptedData.toByteArray(), Base64.NO_WRAP);
    }

    public interface ValueChangedCallback {
        void valueChanged(String value);
    }
}
