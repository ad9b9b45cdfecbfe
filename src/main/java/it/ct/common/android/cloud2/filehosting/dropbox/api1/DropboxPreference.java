/*
 * Shows in a settings row whether the shared session holds an access token and, when it does,
 * looks up the account name on a background task and adds it to the summary. Clicking unlinks the
 * session. Setting the initial value restores or persists the token, then refreshes the summary.
 */
package it.ct.common.android.cloud2.filehosting.dropbox.api1;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.Preference;
import android.util.AttributeSet;

import com.dropbox.client2.exception.DropboxException;

import it.ct.common.android.ApplicationT;
import it.ct.common.java.LocalizedFormat;

@Deprecated
public class DropboxPreference extends Preference {

	/**
	 * Static, so every instance of this preference shares it; each method checks it for null
	 * first.
	 */
	private static DropboxSession session;

	public DropboxPreference(Context context, AttributeSet attributes) {
		super(context, attributes);
		updateSummary();
	}

	public void updateSummary() {
		final ApplicationT application = ApplicationT.getInstance();
		// An empty token counts as not connected.
		if (session == null || session.getAccessToken().equals("")) {
			setSummary(application.getStringOr("preferences_cloud_not_connected", ""));
		} else {
			final String status = LocalizedFormat.format(application.getStringOr("preferences_cloud_connected", ""), "Dropbox");
			final String summary = status;
			setSummary(summary);
			// The account lookup runs in doInBackground, off the UI thread, and onPostExecute
			// applies the result on the UI thread.
			new AsyncTask<Boolean, Integer, Boolean>() {

				// Written on the background thread and read in onPostExecute.
				private String message = "";

				protected Boolean checkConnection(Boolean... depth) {
					try {
						final String name = session.getAccountName();
						message = LocalizedFormat.format("%1$s (%2$s)", summary, name);
						return true;
					} catch (DropboxException error) {
						// On failure the summary shows the exception class and message instead of
						// the account name.
						message = LocalizedFormat.format("%1$s: %2$s", error.getClass().getName(), error.getLocalizedMessage());
						return false;
					}
				}

				protected void showResult(Boolean result) {
					setSummary(message);
				}

				@Override
				protected Boolean doInBackground(Boolean... params) {
					return checkConnection(params);
				}

				@Override
				protected void onPostExecute(Boolean result) {
					showResult(result);
				}
			}.execute(true);
		}
	}

	@Override
	protected synchronized void onClick() {
		if (session != null) {
			try {
				session.unlink(getContext());
			} catch (Throwable error) {
				ApplicationT.getInstance().logError(error);
			}
		}
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		if (session != null) {
			if (restoreValue) {
				// The persisted token is used, with the current token as the fallback when nothing
				// is persisted.
				session.setAccessToken(getPersistedString(session.getAccessToken()));
			} else {
				// A null default becomes an empty token.
				String value = (String) (defaultValue == null ? "" : defaultValue);
				session.setAccessToken(value);
				persistString(session.getAccessToken());
			}
		}
		updateSummary();
	}
}
