/*
 * Refreshes a tenant's authorization or upgrades a legacy token; both may throw.
 */
package com.renretor.cirrus;

public interface OAuth2TokenService {
    public AuthorizationContext refreshToken(String tenant) throws Exception;
    public AuthorizationContext upgradeLegacyAccessToken(String accessToken) throws Exception;
}
