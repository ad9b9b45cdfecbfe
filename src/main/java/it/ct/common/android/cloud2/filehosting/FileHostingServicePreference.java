/*
 * Settings entry for the cloud account whose persisted value is the access token. It works on one
 * static CloudStorage set by the factory. A click calls authorize to start the login.
 * persistAndRefresh, called after the login returns, completes the login and persists the token.
 * onSetInitialValue loads the persisted or default token into the service. updateSummary first
 * shows the connected or not-connected text, then replaces it with the account name, fetched in
 * the background.
 */
package it.ct.common.android.cloud2.filehosting;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.Preference;
import android.util.AttributeSet;

import it.ct.common.android.ApplicationT;
import it.ct.common.java.LocalizedFormat;

import java.io.IOException;

public class FileHostingServicePreference extends Preference {
	/**
	 * Static and shared by every instance of this preference; null until the factory sets it, and
	 * every method then does nothing with it.
	 */
	private static CloudStorage sService;
	public FileHostingServicePreference(final Context context, final AttributeSet attrs) {
		super (context, attrs);
		updateSummary();
	}

	public static void setService(final CloudStorage service) {
		sService = service;
	}

	public synchronized void persistAndRefresh() {
		try {
			if (sService != null) {
				// The token is persisted only when finishAuth reports success; in every case the
				// summary is refreshed afterwards.
				if (sService.finishAuth(getContext())) {
					persistString(sService.getAccessToken());
				}
			}

		} catch (Throwable e) {
			ApplicationT.getInstance().logError(e);
		}

		updateSummary();
	}

	public void updateSummary() {
		final ApplicationT app = ApplicationT.getInstance();

		if (sService == null || sService.getAccessToken().equals("")) {
			setSummary(app.getStringOr("preferences_cloud_not_connected", ""));
		} else {
			final String text = LocalizedFormat.format(app.getStringOr("preferences_cloud_connected", ""), "Dropbox");
			setSummary(text);

			// Fetching the account name may use the network, so it runs in the background;
			// onPostExecute sets the summary on the UI thread, with the exception class and
			// message if the fetch failed.
			new AsyncTask<Boolean, Boolean, Boolean>() {
				private String message = "";

				@Override
				protected Boolean doInBackground(final Boolean... arg) {
					Boolean result = false;

					try {
						String account = sService.getAccountName();
						message = LocalizedFormat.format("%1$s (%2$s)", text, account);
						result = true;
					} catch (IOException e) {
						message = LocalizedFormat.format("%1$s: %2$s", e.getClass().getName(), e.getLocalizedMessage());
						result = false;
					}

					return result;
				}

				@Override
				protected void onPostExecute(final Boolean value) {
					FileHostingServicePreference.this.setSummary(message);
				}
			}.execute(true);
		}
	}

	@Override
	protected synchronized void onClick() {
		if (sService != null) {
			try {
				sService.authorize(getContext());
			} catch (Throwable e) {
				ApplicationT.getInstance().logError(e);
			}
		}
	}

	@Override
	protected void onSetInitialValue(final boolean restorePersistedValue, final Object defaultValue) {
		try {
			// Lets the compiler accept the IOException handler below
			if (false) {
				throw (IOException) null;
			}

			if (sService != null) {
				// When restoring, the persisted token is installed, falling back to the service's
				// current token. Otherwise the default, or "" for null, is installed and
				// persisted; a default that is not a String fails the cast.
				if (restorePersistedValue) {
					sService.setAccessToken(this.getPersistedString(sService.getAccessToken()));
				} else {
					Object value = defaultValue;
					if (value == null) {
						value = "";
					}

					sService.setAccessToken((String)value);
					persistString(sService.getAccessToken());
				}
			}
		} catch (IOException e) {
			ApplicationT.getInstance().logError(e);
		}

		updateSummary();
	}
}
