/*
 * Builds the storage backend for a service name and makes it the one the settings preference uses.
 * It first clears the previous backend, then constructs the matching Dropbox v1 or v2 service and
 * loads the stored token into it. An unknown name leaves no backend, and null is returned and
 * passed on to the preference.
 */
package it.ct.common.android.cloud2.filehosting;

import it.ct.common.android.ApplicationT;
import it.ct.common.java.AppConstants;
import it.ct.common.java.LogT;

public final class FileHostingFactory {
	private static CloudStorage currentService = null;

	public static CloudStorage create(final String cloudService) {

		// A failure while clearing the old backend is only logged, so switching services still
		// goes ahead.
		if (currentService != null) {
			try {
				currentService.clear();
			} catch (Throwable e) {
				LogT.logException(e);
			}
		}

		currentService = null;

		final ApplicationT app = ApplicationT.getInstance();

		if (cloudService.equals("DropboxV1")) {
			String dropboxKey = app.getStringOr("dropbox_app_key", "");
			String dropboxSecret = app.getStringOr("dropbox_app_secret", "");
			// Both services read the token from the same stored key.
			String token = AppConstants.dropboxTokenKey.readString();
			currentService = new DropboxV1Service(dropboxKey, dropboxSecret);
			currentService.setAccessToken(token);
		} else if (cloudService.equals("DropboxV2")) {
			String dropboxKey = app.getStringOr("dropbox_app_key", "");
			String token = AppConstants.dropboxTokenKey.readString();
			currentService = new DropboxV2Service(dropboxKey);
			currentService.setAccessToken(token);
		}

		// Runs for every name, so an unknown name also sets the preference's service to null.
		FileHostingServicePreference.setService(currentService);
		return currentService;
	}
}
