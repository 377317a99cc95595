/*
 * Stand-in for the Facebook SDK's AccessToken: a token string with its expiry, and the current
 * token of the app.
 */
package com.facebook;

public final class AccessToken {
    /**
     * The token is held only in memory, whereas the SDK also keeps the current token across
     * launches.
     */
    private static AccessToken current;
    private final String token;
    private final long expiresAtMillis;

    public AccessToken(String token, long expiresAtMillis) {
        this.token = token;
        this.expiresAtMillis = expiresAtMillis;
    }

    public String getToken() {
        return token;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expiresAtMillis;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }
}
