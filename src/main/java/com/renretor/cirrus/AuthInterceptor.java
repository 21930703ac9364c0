/*
 * Adds authorization to each outgoing Spring request. Inside
 * AuthStore.executeWithAuthorizationContextLock, it upgrades any legacy token, reads the stored
 * authorization context, and refreshes that context when it is near expiry. It then writes the
 * bearer, client-version and optional domains headers. Any exception in that block comes out as an
 * IOException and the request is not sent; otherwise the request runs once the block returns.
 */
package com.renretor.cirrus;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

public class AuthInterceptor
        implements ClientHttpRequestInterceptor
{
    private static final String AUTHORIZATION_HEADER_NAME = "Authorization";

    private static final String CLIENT_HEADER_NAME = "X-Renretor-Client";

    private static final Logger logger = LoggerFactory.getLogger(AuthInterceptor.class);

    private static final String DOMAINS_HEADER_NAME = "X-Renretor-Domain";

    protected AuthStore authStore;

    protected Context context;

    protected OAuth2TokenService oAuth2TokenService;

    private SharedPreferences.OnSharedPreferenceChangeListener apiPrefChangeListener;

    @Override
    public ClientHttpResponse intercept(HttpRequest req, byte[] body, ClientHttpRequestExecution execution)
            throws IOException
    {
        try {
            AuthStore.executeWithAuthorizationContextLock(() -> {
                // Check if we need to upgrade the token.
                String legacyAccessToken = authStore.getLegacyAccessToken();
                if (legacyAccessToken != null) {
                    oAuth2TokenService.upgradeLegacyAccessToken(legacyAccessToken);
                }

                // Grabbing an up-to-date copy of the context.
                AuthorizationContext authCtx = authStore.getAuthorizationContext();
                String accessToken = authCtx.getAccessToken();
                // A blank token throws here. The catch below wraps it in a second IOException, so
                // execution.execute is never reached.
                if (StringUtils.isBlank(accessToken)) throw new IOException("[Authorization] No access token to add to our intercepted request.");

                // Check if the access token is expired (or will be expired soon).
                Instant expiresAt = authCtx.getExpiresAt();
                // A refresh happens when expiry falls within the next minute. With now at
                // 12:00:00, an expiry of 12:00:30 is before 12:01:00 and triggers one; a null
                // expiry never does.
                if (expiresAt != null && expiresAt.isBefore(Instant.now().plus(1, ChronoUnit.MINUTES))) {
                    logger.info("[Authorization] Refreshing expired context: " + authCtx);
                    // The refreshed context replaces authCtx, so the headers below use its access
                    // token, not the one first read.
                    authCtx = oAuth2TokenService.refreshToken(authCtx.getRefreshToken());
                }

                // Updating request to add authorization header and version header.
                HttpHeaders headers = req.getHeaders();
                headers.add(AUTHORIZATION_HEADER_NAME, "Bearer " + authCtx.getAccessToken());
                headers.add(CLIENT_HEADER_NAME, "Android/" + VersionUtil.getVersionName(context));

                //add the domains header if domains has been refreshed.
                if (authStore.isDomainsRefreshed() && authStore.getDomainsId() != null) {
                    headers.add(DOMAINS_HEADER_NAME, authStore.getDomainsId());
                    if (logger.isDebugEnabled()) {
                        logger.debug("[Authorization] Sending domains request header " + DOMAINS_HEADER_NAME + ": " + authStore.getDomainsId());
                    }
                }

                // The returned value is ignored; only the header changes matter.
                return null;
            });
        } catch (Exception e) {
            throw new IOException("[Authorization] Unable to add access token to intercepted request: " + e);
        }
        // The request runs after the locked block has returned, so the network call happens
        // outside that block.
        return execution.execute(req, body);
    }

}
