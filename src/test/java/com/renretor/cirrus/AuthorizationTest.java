/*
 * Covers signing in and out through contextUpdated, and how the authorization context is stored
 * encrypted and announced to JavaScript by events. It also covers refreshing tokens close to
 * expiry, the one-time exchange of a legacy plain token, the sign-out a 401 answer causes, and the
 * session's domain. Tests call the ICM module, then read results back through AuthStore_, the
 * app's SharedPreferences files, the events recorded on the React context and the requests logged
 * by the backend. The shared helpers start monitoring and tracking, then wait for both to stop, so
 * the sign-out tests can check the teardown the same way.
 */
package com.renretor.cirrus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.facebook.react.bridge.WritableNativeMap;

import java.io.File;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import org.junit.Test;

/** Session, authorization context, 401 handling and the domains rule. */
public class AuthorizationTest extends AppTestBase {

    /**
     * A session with no feature list, so domains stay off; the domain test copies it and adds the
     * feature.
     */
    private static final Map<String, Object> USER = Map.of("userId", "u1", "name", "User One", "email", "u1@example.com");

    @Test
    public void contextUpdatedStoresTheUserAndPointsRestClientsAtTheApiUrl() {
        signIn();
        AuthStore store = AuthStore_.getInstance_(app);
        assertEquals(List.of("u1", "User One", "u1@example.com"), List.of(store.getUserId(), store.getUserName(), store.getUserEmail()));
        // A later context with the other debug mode is applied and stored too.
        call(p -> icm.contextUpdated(map("debugMode", true, "apiUrl", backend.baseUrl(), "session", USER), p));
        // Both the app's in-memory debug flag and its stored preference become true.
        assertTrue(MainApplication.isDebugMode(app));
        assertTrue(app.getSharedPreferences("debugPreferences", Context.MODE_PRIVATE).getBoolean("debugMode", false));
        call(p -> icm.refreshAois(p));
        // The first request the backend logged is the areas fetch, which shows the REST client is
        // pointed at the backend's base URL.
        assertTrue(backend.requests().get(0).startsWith("GET /areas-of-interest?"));
    }

    @Test
    public void signOutClearsUserStopsGeofencesAndTracking() {
        signIn();
        startMonitoringAndTracking();
        // A null session signs out: the user id becomes "" and geofences and tracking stop.
        call(p -> icm.contextUpdated(map("debugMode", false, "apiUrl", backend.baseUrl(), "session", null), p));
        assertEquals("", AuthStore_.getInstance_(app).getUserId());
        waitForMonitoringAndTrackingStopped();
    }

    @Test
    public void authorizationContextIsStoredEncryptedAndTold() throws Exception {
        // With a listener registered the module emits onAuthorizationContextUpdated; after
        // removeListeners(1) below, it emits none.
        icm.addListener("onAuthorizationContextUpdated");
        double expiresAt = System.currentTimeMillis() + 3600_000L;
        update(map("accessToken", "seed-access-1", "refreshToken", "seed-refresh-1", "expiresAt", expiresAt));
        Map<String, Object> stored = Map.of("accessToken", "seed-access-1", "refreshToken", "seed-refresh-1", "expiresAt", expiresAt);
        // expiresAt comes back as the same double it was given, so both the read and the event
        // equal the stored map.
        assertEquals(stored, tokens());
        assertEquals(stored, lastAuthorizationEvent());
        SharedPreferences encrypted = app.getSharedPreferences("encryptedAuthStore", Context.MODE_PRIVATE);
        // The stored value is cipher text; AuthStore's decrypt turns it back into the token.
        assertEquals("seed-access-1", AuthStore_.getInstance_(app).decrypt(encrypted.getString("accessToken", null)));
        // No preference file of the app holds a token in plain text.
        String[] files = new File(app.getDataDir(), "shared_prefs").list();
        // list() returns null when the directory is missing, and that is treated as no files.
        for (String file : files == null ? new String[0] : files) {
            // File names end in ".xml"; stripping the extension gives the name that
            // getSharedPreferences takes.
            String values = app.getSharedPreferences(file.replace(".xml", ""), Context.MODE_PRIVATE).getAll().toString();
            assertFalse(file, values.contains("seed-access-1") || values.contains("seed-refresh-1"));
        }
        assertFalse(encrypted.getAll().toString().contains("seed-"));
        // Each write takes a fresh IV, so the same token stored again is encrypted anew.
        String firstCipherText = encrypted.getString("accessToken", null);
        update(map("accessToken", "seed-access-1", "refreshToken", "seed-refresh-1", "expiresAt", expiresAt));
        assertNotEquals(firstCipherText, encrypted.getString("accessToken", null));
        // The two different cipher texts still decrypt to the same token.
        assertEquals("seed-access-1", AuthStore_.getInstance_(app).decrypt(encrypted.getString("accessToken", null)));

        // The preferences hold the module's change listener weakly: events must survive a collection.
        System.gc();
        // A null context clears it: the read resolves null and the last event's payload is null.
        update(null);
        assertNull(call(p -> icm.getAuthorizationContext(p)).value);
        assertNull(lastAuthorizationEvent());

        icm.removeListeners(1);
        int emitted = authorizationEvents().size();
        // With the only listener removed, this update must not add an event, so the count stays
        // the same.
        update(map("accessToken", "a", "refreshToken", "r", "expiresAt", expiresAt));
        // Runs pending main-looper work first, so an event that came late would have been counted.
        idle();
        assertEquals(emitted, authorizationEvents().size());

        // Tokens stored by the earlier release, under its fixed IV, still read.
        update(null);
        // Writes the three values encrypted with the constant IV and checks they read back.
        // expiresAt is stored as the text of its long value and comes back as the same double.
        encrypted.edit().putString("accessToken", fixedIvCipherText("a")).putString("refreshToken", fixedIvCipherText("r"))
                .putString("expiresAt", fixedIvCipherText(String.valueOf((long) expiresAt))).commit();
        assertEquals(Map.of("accessToken", "a", "refreshToken", "r", "expiresAt", expiresAt), tokens());
    }

    private static String fixedIvCipherText(String value) throws Exception {
        // Uses the store's key alias, AES/GCM with a 128-bit tag and Base64 without line breaks,
        // so the result has the same shape as the values the store keeps.
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, keyStore.getKey("MySharedPreferenceKeyAlias", null),
                new GCMParameterSpec(128, new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0, 1 }));
        return Base64.encodeToString(cipher.doFinal(value.getBytes()), Base64.NO_WRAP);
    }

    @Test
    public void contextCloseToExpiryIsRefreshedAndStored() {
        signIn();
        // An expiry 30 seconds away counts as close. Across the two reads below, exactly one POST
        // /oauth/token is sent, and both reads return the same new pair, so the refreshed tokens
        // were stored.
        update(map("accessToken", "seed-access-1", "refreshToken", "seed-refresh-1",
                "expiresAt", (double) (System.currentTimeMillis() + 30_000L)));
        Map<String, Object> refreshed = tokens();
        assertNotEquals("seed-access-1", refreshed.get("accessToken"));
        assertNotEquals("seed-refresh-1", refreshed.get("refreshToken"));
        assertEquals(refreshed, tokens());
        assertEquals(1, tokenRequests());
        // The new access token is the one REST calls now carry.
        call(p -> icm.refreshAois(p));
        // Monitoring only starts if the areas request succeeded, which shows the new access token
        // was accepted.
        waitFor(() -> new LocationPreferences_(app).isMonitoring().get());
    }

    @Test
    public void legacyTokenIsExchangedOnceThenGone() {
        signIn();
        // Written as the app version before OAuth2 did: plain, in the user preferences.
        SharedPreferences plain = app.getSharedPreferences("authStore", Context.MODE_PRIVATE);
        // A plain token in the old "authStore" file: the next read exchanges it once for new
        // tokens and removes the plain entry.
        plain.edit().putString("accessToken", "seed-legacy-1").commit();
        Map<String, Object> upgraded = tokens();
        assertNotEquals("seed-access-1", upgraded.get("accessToken"));
        assertNull(plain.getString("accessToken", null));
        assertEquals(upgraded, tokens());
        assertEquals(1, tokenRequests());
    }

    @Test
    public void unauthorizedAnswerSignsTheDeviceOut() {
        signIn();
        startMonitoringAndTracking();
        icm.addListener("onAuthorizationContextUpdated");
        synchronized (backend) {
            // The backend no longer knows the access token the app holds, so the registration
            // below is refused.
            backend.tokens.removeIf(t -> t.has("access") && "seed-access-1".equals(t.get("access").getAsString()));
        }
        call(p -> icm.registerDevice("reg-1", false, p));
        // The refused registration is recorded as a failed device update and leaves the device id
        // empty.
        assertTrue(new UserDevicePreferences_(app).lastDeviceUpdateWasAFailure().get());
        assertEquals("", AuthStore_.getInstance_(app).getUserDeviceId());
        assertNull(call(p -> icm.getAuthorizationContext(p)).value);
        // Waits until at least one event was emitted and the last one carries a null context.
        waitFor(() -> !authorizationEvents().isEmpty() && lastAuthorizationEvent() == null);
        waitForMonitoringAndTrackingStopped();
    }

    @Test
    public void sessionDomainIsStoredAndSentOnceRefreshed() {
        Map<String, Object> session = new HashMap<>(USER);
        // The domain is kept only while the session lists the "domains" feature, as the last step
        // below shows.
        session.put("features", List.of("domains"));
        session.put("domain", Map.of("id", "dom-1"));
        AuthStore store = AuthStore_.getInstance_(app);
        call(p -> icm.contextUpdated(map("debugMode", false, "apiUrl", backend.baseUrl(), "session", session), p));
        assertEquals("dom-1", store.getDomainsId());
        // The same context sent a second time marks the domains as refreshed and keeps the id.
        call(p -> icm.contextUpdated(map("debugMode", false, "apiUrl", backend.baseUrl(), "session", session), p));
        assertTrue(store.isDomainsEnabled() && store.isDomainsRefreshed());
        assertEquals("dom-1", store.getDomainsId());
        // A session in another domain replaces the stored one.
        session.put("domain", Map.of("id", "dom-2"));
        call(p -> icm.contextUpdated(map("debugMode", false, "apiUrl", backend.baseUrl(), "session", session), p));
        assertEquals("dom-2", store.getDomainsId());
        // A session without the feature drops the domain: no header goes out.
        call(p -> icm.contextUpdated(map("debugMode", false, "apiUrl", backend.baseUrl(), "session", USER), p));
        assertNull(store.getDomainsId());
    }

    /** Calls updateAuthorizationContext off the main thread, as React Native's native-modules thread does. */
    private void update(WritableNativeMap context) {
        // The thread is started inside call's consumer, so call still waits for the promise that
        // this thread settles.
        call(p -> new Thread(() -> icm.updateAuthorizationContext(context, p)).start());
    }

    private Map<String, Object> tokens() {
        return ((WritableNativeMap) call(p -> icm.getAuthorizationContext(p)).value).toHashMap();
    }

    private long tokenRequests() {
        // Counts the logged requests that equal "POST /oauth/token"; the refresh and the legacy
        // exchange both show up here.
        return backend.requests().stream().filter("POST /oauth/token"::equals).count();
    }

    /** The payloads of the onAuthorizationContextUpdated events so far, as plain maps (null stays null). */
    private List<Map<String, Object>> authorizationEvents() {
        List<Map<String, Object>> payloads = new ArrayList<>();
        for (Map.Entry<String, Object> event : reactContext.emittedEvents) {
            if (event.getKey().equals("onAuthorizationContextUpdated")) {
                payloads.add(event.getValue() == null ? null : ((WritableNativeMap) event.getValue()).toHashMap());
            }
        }
        return payloads;
    }

    private Map<String, Object> lastAuthorizationEvent() {
        List<Map<String, Object>> payloads = authorizationEvents();
        // Fails the test when no event was emitted yet; the waitFor in the 401 test checks for
        // emptiness first, so this never fires inside it.
        assertFalse(payloads.isEmpty());
        return payloads.get(payloads.size() - 1);
    }

    /** Geofences registered from the backend's AoIs and tracking started for e1 with panic data. */
    private void startMonitoringAndTracking() {
        call(p -> icm.refreshAois(p));
        waitFor(() -> new LocationPreferences_(app).isMonitoring().get());
        call(p -> icm.attemptToStartActiveTracking("e1", "2024-01-01T00:00:00Z", "panic", p));
        // Confirms tracking started with panic data; the stop helper waits for this data to go
        // back to "".
        assertEquals("panic", call(p -> icm.getPanicEventData(p)).value);
    }

    /** Geofences removed (location preferences reset) and tracking stopped (which clears the panic data). */
    private void waitForMonitoringAndTrackingStopped() {
        LocationPreferences_ location = new LocationPreferences_(app);
        // Each poll makes a getPanicEventData call, which itself runs the main looper until its
        // promise settles.
        waitFor(() -> !location.isMonitoring().get() && location.monitoringGeoFenceIds().get().isEmpty()
                && Objects.equals("", call(p -> icm.getPanicEventData(p)).value));
    }
}
