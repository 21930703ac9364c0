/*
 * Turns a refresh token or a legacy access token into a new AuthorizationContext by posting a
 * grant form through the REST client, then stores that context in the AuthStore. init must run
 * after both collaborators are injected: it gives the client an Apache HttpComponents request
 * factory and keeps the client's root URL following the store's API URL. Both public calls share
 * requestToken, which builds the context and its expiry from the reply.
 */
package com.renretor.cirrus;

import android.content.SharedPreferences;

import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.util.LinkedMultiValueMap;

/**
 * Gets new tokens from the OAuth2 token endpoint and stores them in the AuthStore. Its REST client
 * has no auth interceptor: the interceptor is what calls this service.
 */
public class OAuth2TokenServiceImpl implements OAuth2TokenService {

    private static final Logger logger = LoggerFactory.getLogger(OAuth2TokenServiceImpl.class);

    private static final String TOKEN_EXCHANGE_GRANT = "urn:ietf:params:oauth:grant-type:token-exchange";
    private static final String ACCESS_TOKEN_TYPE = "urn:ietf:params:oauth:token-type:access_token";

    protected OAuth2TokenRESTService oAuth2TokenRESTService;
    protected AuthStore authStore;
    private SharedPreferences.OnSharedPreferenceChangeListener apiPrefChangeListener;

    protected void init() {
        oAuth2TokenRESTService.getRestTemplate().setRequestFactory(new HttpComponentsClientHttpRequestFactory());
        // The callback ignores the url it is handed and reads the API URL back from the store.
        apiPrefChangeListener = authStore.subscribeToApiUrlChanges(url -> oAuth2TokenRESTService.setRootUrl(authStore.getApiUrl()));
    }

    @Override
    public AuthorizationContext refreshToken(String refreshToken) throws Exception {
        LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("grant_type", "refresh_token");
        form.add("refresh_token", refreshToken);
        return requestToken(form);
    }

    /**
     * Exchanges the legacy token for an OAuth2 context; the legacy token is cleared once that
     * worked.
     */
    @Override
    public AuthorizationContext upgradeLegacyAccessToken(String accessToken) throws Exception {
        LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("grant_type", TOKEN_EXCHANGE_GRANT);
        form.add("subject_token", accessToken);
        form.add("subject_token_type", ACCESS_TOKEN_TYPE);
        AuthorizationContext authorizationContext = requestToken(form);
        // Runs only after requestToken returns, so a failed exchange throws before this line and
        // the legacy token is kept for another try.
        authStore.clearLegacyAccessToken();
        return authorizationContext;
    }

    private AuthorizationContext requestToken(LinkedMultiValueMap<String, String> form) throws Exception {
        logger.info("[Authorization] Requesting token with grant " + form.getFirst("grant_type"));
        OAuth2AccessToken token = oAuth2TokenRESTService.refreshToken(form);
        // Expiry is the local time of receipt plus expires_in seconds; for example 3600 gives an
        // instant one hour after the reply was handled.
        AuthorizationContext authorizationContext = new AuthorizationContext(token.getAccessToken(), token.getRefreshToken(),
                Instant.now().plusSeconds(token.getExpiresIn()));
        // The new context replaces the stored one before it is returned.
        authStore.setAuthorizationContext(authorizationContext);
        return authorizationContext;
    }
}
