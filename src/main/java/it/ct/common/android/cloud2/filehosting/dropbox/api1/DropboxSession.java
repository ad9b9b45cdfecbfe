/*
 * Holds an OAuth2 access token and a cached account name for a Dropbox API client, passing each
 * new token to the client's session and clearing both on unlink.
 */
package it.ct.common.android.cloud2.filehosting.dropbox.api1;

import android.content.Context;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;

import it.ct.common.android.cloud2.CloudHttp;
import it.ct.common.java.Asserts;

@Deprecated
public class DropboxSession {

	private DropboxAPI<AndroidAuthSession> api;
	private String accessToken = "";
	private String accountName = "";

	public String getAccessToken() {
		return accessToken;
	}

	public void unlink(Context context) {
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(api);
			Asserts.assertNotNull(context);
		}

		accountName = "";
		accessToken = "";
		// Local state is cleared before the OAuth2 flow starts.
		api.getSession().startOAuth2Authentication(context);
	}

	public boolean setAccessToken(String value) {
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(api);
		}

		// The same token changes nothing; an empty token returns false without touching the API
		// session.
		if (this.accessToken.equals(value) == false) {
			this.accessToken = value;
			if (this.accessToken.equals("")) {
				return false;
			} else {
				// Resetting the name makes getAccountName fetch it again for the new token.
				accountName = "";
				api.getSession().setOAuth2AccessToken(this.accessToken);
			}
		}
		return isLinked();
	}

	public boolean isLinked() {
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(api);
		}

		// Returns the session's link state only in dev mode; otherwise it is always false.
		if (CloudHttp.isDevMode()) {
			return api.getSession().isLinked();
		} else {
			return false;
		}
	}

	public String getAccountName() throws DropboxException {
		// Fetched once and then cached until unlink or a new token clears it.
		if (accountName.equals("")) {
			accountName = api.accountInfo().displayName;
		}

		return accountName;
	}
}
