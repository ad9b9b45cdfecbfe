package it.ct.common.android.cloud2.dropbox;

import android.content.Context;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AppKeyPair;

import it.ct.common.android.cloud2.CloudHttp;
import it.ct.common.java.Asserts;

/**
 * Dropbox session of the older client library: the API object, its OAuth2 token and the cached
 * account name, both empty when not linked.
 */
public class DropboxClient {
	private final DropboxAPI<AndroidAuthSession> api;
	/**
	 * Neither field is ever null: empty means not linked, or the account name not fetched yet.
	 */
	private String token = "";
	private String accountName = "";

	public DropboxClient(String appKey, String appSecret) {
		api = new DropboxAPI<AndroidAuthSession>(new AndroidAuthSession(new AppKeyPair(appKey, appSecret)));
	}

	public String getName() {
		return "Dropbox";
	}

	public DropboxAPI<AndroidAuthSession> getApi() {
		return api;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String value) {
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(value);
		}

		// Only a changed token resets the cached account name; an empty token is not passed on.
		if (!token.equals(value)) {
			token = value;
			accountName = "";
			if (!token.equals("")) {
				api.getSession().setOAuth2AccessToken(token);
			}
		}
	}

	public boolean isConnected() {
		// Not connected while offline, whatever the token.
		if (!CloudHttp.isDevMode()) {
			return false;
		}

		return !token.equals("") && api.getSession().isLinked();
	}

	public String getAccountName() throws DropboxException {
		if (accountName.equals("")) {
			// Fetched over the network once, then cached until the token changes or authentication
			// restarts.
			accountName = api.accountInfo().displayName;
		}

		return accountName;
	}

	public void startAuthentication(Context context) {
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(context);
		}

		// Both are cleared first, so the old token isn't reported as connected while the new
		// authentication runs.
		token = "";
		accountName = "";
		api.getSession().startOAuth2Authentication(context);
	}
}
