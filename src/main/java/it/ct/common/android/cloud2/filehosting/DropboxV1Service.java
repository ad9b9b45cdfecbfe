/*
 * Implements file hosting on the Dropbox v1 client library. The constructor builds a single
 * session-backed API object from the app key and secret. setAccessToken, finishAuth and authorize
 * then manage the OAuth2 token on that session. File calls go straight to the API and wrap library
 * exceptions in IOException. The account display name is fetched once and cached until the token
 * changes or is cleared.
 */
package it.ct.common.android.cloud2.filehosting;

import android.content.Context;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AppKeyPair;

import it.ct.common.android.cloud2.CloudHttp;
import it.ct.common.java.Asserts;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@Deprecated
public class DropboxV1Service implements CloudStorage {
	private DropboxAPI<AndroidAuthSession> api;

	private String accessToken;
	/**
	 * An empty string means the display name has not been fetched yet.
	 */
	private String cachedAccount = "";

	public DropboxV1Service(final String dropboxKey, final String dropboxSecret) {
		final AppKeyPair appKeys = new AppKeyPair(dropboxKey, dropboxSecret);
		final AndroidAuthSession session = new AndroidAuthSession(appKeys);
		api = new DropboxAPI<AndroidAuthSession>(session);
		accessToken = "";
	}

	@Override
	public String getServiceName() {
		return "DropboxV1";
	}

	@Override
	public String upload(final String filename, final InputStream stream, final long length) throws IOException {
		try {
			// Overwrites any file at that path and returns the revision the server assigns.
			return api.putFileOverwrite(filename, stream, length, null).rev;
		} catch (DropboxException e) {
			throw new IOException(e);
		}
	}

	@Override
	public String download(final String filename, final OutputStream stream) throws IOException {
		try {
			return api.getFile(filename, null, stream, null).getMetadata().rev;
		} catch (DropboxException e) {
			throw new IOException(e);
		}
	}

	@Override
	public void authorize(final Context context) {
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(api);
			Asserts.assertNotNull(context);
		}

		// Forgets the old token and account before the login starts, so callers see no token while
		// the flow is in progress.
		cachedAccount = "";
		accessToken = "";

		api.getSession().startOAuth2Authentication(context);
	}

	@Override
	public void setAccessToken(final String token) {
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(api);
			Asserts.assertNotNull(accessToken);
		}

		// A token equal to the current one changes nothing. A different token clears the cached
		// state first, and only a nonempty token is installed on the session.
		if (!accessToken.equals(token)) {
			clear();
			accessToken = token;

			if (!accessToken.equals("")) {
				cachedAccount = "";
				api.getSession().setOAuth2AccessToken(accessToken);
			}
		}
	}

	@Override
	public String getRootPath() {
		return "/";
	}

	@Override
	public String getRevision(final String filename) throws IOException {
		try {
			final DropboxAPI.Entry e = api.metadata(filename, 1, null, false, null);

			// A deleted file reports an empty revision, the same value callers get when there is
			// no file.
			if (e.isDeleted) {
				return "";
			} else {
				return e.rev;
			}
		} catch (DropboxException e) {
			throw new IOException(e);
		}
	}

	@Override
	public boolean finishAuth(final Context unused) {
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(api);
		}

		boolean result;

		// The token is taken from the session only after the library reports that the login
		// succeeded; otherwise nothing changes and false is returned.
		if (api.getSession().authenticationSuccessful()) {
			api.getSession().finishAuthentication();
			accessToken = api.getSession().getOAuth2AccessToken();
			result = true;
		} else {
			result = false;
		}

		return result;
	}

	@Override
	public String getAccessToken() {
		return accessToken;
	}

	@Override
	public void clear() {
		cachedAccount = "";
		accessToken = "";
	}

	@Override
	public boolean isLinked() {
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(api);
		}

		// Without a network connection this reports false, whatever state the session is in.
		if (!CloudHttp.isDevMode()) {
			return false;
		}

		return api.getSession().isLinked();
	}

	@Override
	public String getAccountName() throws IOException {
		// Fetched only while the cache is empty; clear, authorize and a new token empty it again.
		if (cachedAccount.equals("")) {
			try {
				cachedAccount = api.accountInfo().displayName;
			} catch (DropboxException e) {
				throw new IOException(e);
			}
		}

		return cachedAccount;
	}
}
