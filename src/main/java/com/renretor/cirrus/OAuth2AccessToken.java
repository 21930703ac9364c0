/*
 * Gson fills these fields from the token reply by the SerializedName keys; a missing expires_in
 * leaves 0, which makes the computed expiry the moment the reply is handled.
 */
package com.renretor.cirrus;

import com.google.gson.annotations.SerializedName;

/**
 * The token endpoint's answer. expires_in is in seconds.
 */
public class OAuth2AccessToken {

    @SerializedName("access_token")
    private String accessToken;

    @SerializedName("refresh_token")
    private String refreshToken;

    @SerializedName("expires_in")
    private long expiresIn;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public long getExpiresIn() {
        return expiresIn;
    }
}
