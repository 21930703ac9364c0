/*
 * Immutable holder of an access token, refresh token and expiry. The constructor precomputes an
 * 8-character hash of the refresh token so toString can show which token is in use without
 * printing it. equals and hashCode compare only the three given fields, since the hash follows
 * from the refresh token.
 */
package com.renretor.cirrus;

import java.time.Instant;
import java.util.Objects;

public class AuthorizationContext {
    private final String accessToken;
    private final String refreshToken;
    private final Instant expiresAt;
    private final String obscuredRefreshToken;

    public AuthorizationContext(String accessToken, String refreshToken, Instant expiresAt) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expiresAt = expiresAt;
        this.obscuredRefreshToken = AuthUtil.getObscuredTokenHash(refreshToken);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public Instant getExpiresAt() {
        return expiresAt;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        AuthorizationContext other = (AuthorizationContext) o;

        return Objects.equals(accessToken, other.accessToken)
                && Objects.equals(refreshToken, other.refreshToken)
                && Objects.equals(expiresAt, other.expiresAt);
    }

    @Override
    public int hashCode() {
        return Objects.hash(accessToken, refreshToken, expiresAt);
    }

    @Override
    public String toString() {
        // Adds the time of the call beside the expiry so a log line shows how close expiry was;
        // two calls on the same object therefore give different strings.
        return "AuthorizationContext{" +
            "obscuredToken=" + obscuredRefreshToken +
            ", expiresAtTime=" + expiresAt +
            ", currentTime=" + Instant.now() +
            '}';
    }
}
