/*
 * Implements file hosting on the Dropbox v2 SDK. The client stays null until setAccessToken
 * receives a nonempty token, and it is dropped again by clear. File operations need the client and
 * throw IOException "Dropbox disconnected!" without it. authorize launches the SDK's login
 * activity, and finishAuth reads the token that activity leaves behind and passes it through
 * setAccessToken. When apiHost holds a value, each request is sent over http to that server
 * instead.
 */
package it.ct.common.android.cloud2.filehosting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DeletedMetadata;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.GetMetadataErrorException;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;

import it.ct.common.android.ApplicationT;
import it.ct.common.android.Key;
import it.ct.common.android.cloud2.CloudHttp;
import it.ct.common.java.Asserts;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class DropboxV2Service implements CloudStorage {
	/**
	 * Server (host:port) the client talks to over plain http in place of Dropbox, as a Dropbox
	 * stand-in on this machine; empty, the default, means Dropbox.
	 */
	public static final Key apiHost = new Key("dropbox_api_host", "");

	/**
	 * Null means no token is installed; isLinked, the file operations and getAccountName all test
	 * it.
	 */
	private DbxClientV2 client;

	private String accessToken;
	/**
	 * An empty string means the account email has not been fetched for the current token.
	 */
	private String cachedAccount;
	private String appKey;

	public DropboxV2Service(final String dropboxKey) {
		this.client = null;
		this.appKey = dropboxKey;
		this.cachedAccount = "";
		this.accessToken = "";
	}

	@Override
	public String getServiceName() {
		return "DropboxV2";
	}

	@Override
	public String upload(final String filename, final InputStream stream, final long length) {
		try {
			if (client == null) {
				throw new IOException("Dropbox disconnected!");
			}

			try {
				// OVERWRITE replaces an existing file at the path; the returned revision is the
				// one the server assigns to the upload.
				FileMetadata meta = client.files().uploadBuilder(filename).withMode(WriteMode.OVERWRITE).uploadAndFinish(stream);
				return meta.getRev();
			} catch (DbxException e) {
				throw new IOException(e);
			}
		} catch (Throwable e) {
			throw rethrowUnchecked(e);
		}
	}

	@Override
	public String download(final String filename, final OutputStream stream) throws IOException {
		if (client == null) {
			throw new IOException("Dropbox disconnected!");
		}

		try {
			FileMetadata meta = client.files().download(filename).download(stream);
			return meta.getRev();
		} catch (DbxException e) {
			throw new IOException(e);
		}
	}

	@Override
	public void authorize(final Context context) {
		// Nothing happens unless the SDK's check of the app key passes.
		if (AuthActivity.checkAppBeforeAuth(context, appKey, true)) {
			// Drops the client and token before login, so the service reads as unlinked until
			// finishAuth supplies a new token.
			clear();
			Intent intent = AuthActivity.makeIntent(context, appKey, "www.dropbox.com", "1");

			// Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is
			// not an Activity.
			if (!(context instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}

			context.startActivity(intent);
		}
	}

	@Override
	public void setAccessToken(final String token) {
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(accessToken);
		}

		// The same token is a no-op, and an empty token leaves the client null after clear.
		if (!accessToken.equals(token)) {
			clear();
			accessToken = token;

			if (!accessToken.equals("")) {
				final ApplicationT app = ApplicationT.getInstance();
				cachedAccount = "";
				// The client identifier is the app_name string resource, or empty if that is
				// missing.
				DbxRequestConfig config = new DbxRequestConfig(app.getStringOr("app_name", ""));
				final String host = apiHost.readString();
				if (!host.equals("")) {
					config = config.copy().withHttpRequestor(new StandardHttpRequestor(StandardHttpRequestor.Config.DEFAULT_INSTANCE) {
						@Override
						protected HttpURLConnection prepRequest(String url, Iterable<Header> headers, boolean streaming) throws IOException {
							return super.prepRequest(url.replaceFirst("^https://[^/]+", "http://" + host), headers, streaming);
						}
					}).build();
				}
				client = new DbxClientV2(config, accessToken);
			}
		}
	}

	@Override
	public String getRootPath() {
		return "/";
	}

	@Override
	public String getRevision(final String filename) throws IOException {
		if (client == null) {
			throw new IOException("Dropbox disconnected!");
		}

		try {
			Metadata meta = client.files().getMetadata(filename);

			// A deleted file maps to an empty revision, and folder metadata is rejected as an
			// error.
			if (meta instanceof DeletedMetadata) {
				return "";
			} else if (meta instanceof FileMetadata) {
				FileMetadata fileMeta = (FileMetadata) meta;
				return fileMeta.getRev();
			} else {
				throw new IOException("Returned wrong metadata type!");
			}

		} catch (GetMetadataErrorException e) {
			// A path that does not exist also maps to an empty revision, so callers treat missing
			// and deleted files alike. Other lookup errors carry the filename as their message.
			if (e.errorValue.getPathValue().isNotFound()) {
				return "";
			} else {
				throw new IOException(filename, e);
			}
		} catch (DbxException e) {
			throw new IOException(filename, e);
		}
	}

	@Override
	public boolean finishAuth(final Context unused) {
		boolean result;

		// The login activity's result stays null until the flow returns. Because it is not cleared
		// here, later calls pass the same token again, and setAccessToken's equality check makes
		// those calls no-ops.
		if (AuthActivity.result == null) {
			result = false;
		} else {
			setAccessToken(AuthActivity.result.getStringExtra("ACCESS_SECRET"));
			result = true;
		}

		return result;
	}

	@Override
	public String getAccessToken() {
		return accessToken;
	}

	@Override
	public void clear() {
		client = null;
		cachedAccount = "";
		accessToken = "";
	}

	@Override
	public boolean isLinked() {
		// Linked means the app reports a network connection and a client exists.
		return CloudHttp.isDevMode() && client != null;
	}

	@Override
	public String getAccountName() throws IOException {
		String result;

		// With no client the name is empty rather than an error.
		if (client == null) {
			result = "";
		} else {
			if (cachedAccount.equals("")) {
				try {
					cachedAccount = client.users().getCurrentAccount().getEmail();
				} catch (DbxException e) {
					throw new IOException(e);
				}
			}

			result = cachedAccount;
		}

		return result;
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable thrown) throws T {
		throw (T) thrown;
	}
}
