// Stand-in for the Dropbox API v1 SDK's com.dropbox.client2.android.AndroidAuthSession, because
// the v1 SDK is not served. Authentication goes through dropbox-core-sdk's
// com.dropbox.core.android.Auth (its AuthActivity must be in the manifest).
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.core.android.Auth;

public class AndroidAuthSession {
    private final AppKeyPair appKeyPair;
    private String accessToken;

    public AndroidAuthSession(AppKeyPair appKeyPair) {
        this.appKeyPair = appKeyPair;
    }

    public void startOAuth2Authentication(Context context) {
        Auth.startOAuth2Authentication(context, appKeyPair.key);
    }

    public boolean authenticationSuccessful() {
        return Auth.getOAuth2Token() != null;
    }

    public void finishAuthentication() throws IllegalStateException {
        String token = Auth.getOAuth2Token();
        if (token == null) {
            throw new IllegalStateException("Dropbox authentication was not successful");
        }
        accessToken = token;
    }

    public void setOAuth2AccessToken(String token) {
        accessToken = token;
    }

    public String getOAuth2AccessToken() {
        return accessToken;
    }

    public boolean isLinked() {
        return accessToken != null && !accessToken.isEmpty();
    }
}
