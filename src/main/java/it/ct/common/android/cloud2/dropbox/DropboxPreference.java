/*
 * Shows on a settings screen whether the shared Dropbox client holds a token, and lets the user
 * start authentication by clicking. The summary is first set at once to a connected or
 * not-connected text. When connected, a background task then replaces it with the account name or
 * the error. Setting the initial value either restores the token from storage or stores the given
 * default, then refreshes the summary.
 */
package it.ct.common.android.cloud2.dropbox;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.Preference;
import android.util.AttributeSet;

import com.dropbox.client2.exception.DropboxException;

import it.ct.common.android.ApplicationT;
import it.ct.common.java.LocalizedFormat;

public class DropboxPreference extends Preference {

    /**
     * Static, so every instance of this preference shares it; when null, clicks and initial values
     * do nothing and the summary reads not connected.
     */
    private static DropboxClient session;

    public DropboxPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        updateSummary();        
    }

    public void updateSummary() {
        final ApplicationT app = ApplicationT.getInstance();
        // An empty token counts as not connected, the same as having no client at all.
        if(session != null && !session.getToken().equals("")){
            final String title = LocalizedFormat.format
                            (
                                app.getStringOr("preferences_cloud_connected", ""),
                                "Dropbox"
                            );
            // This plain connected text shows until the task below finishes and overwrites it.
            setSummary(title);
            (new AsyncTask<Boolean, Void, Boolean>(){

                private String result = "";

                protected Boolean checkConnection(Boolean... args){
                    boolean success = true;
                    try {
                        // Runs on the worker thread through doInBackground; the summary is only
                        // changed later in onPostExecute, on the UI thread.
                        String accountName = session.getAccountName();
                        result = LocalizedFormat.format("%1$s (%2$s)", title, accountName);
                    } catch (DropboxException e) {
                        success = false;
                        // On failure the summary becomes the exception class name, a colon and its
                        // message, instead of the account name.
                        result = LocalizedFormat.format("%1$s: %2$s", e.getClass().getName(), e.getLocalizedMessage());
                    }
                    return success;
                }

                protected void showResult(Boolean success){
                    DropboxPreference.this.setSummary(result);
                }

                @Override
                protected Boolean doInBackground(Boolean... args){
                    return checkConnection(args);
                }

                @Override
                protected void onPostExecute(Boolean success){
                    showResult(success);
                }
            }).execute(true);

        }
        else
            setSummary(app.getStringOr("preferences_cloud_not_connected", ""));
    }

    @Override
    protected synchronized void onClick() {
        if(session != null) {
            try {
                session.startAuthentication(getContext());
            } catch (Throwable th) {
                ApplicationT.getInstance().logError(th);
            }
        }
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object initial){
        if(session != null) {
            // When restoring, the current token is the fallback if nothing was stored.
            if(restorePersistedValue)
                session.setToken(getPersistedString(session.getToken()));
            else {
                // A null default becomes an empty token, which is then persisted and shows as not
                // connected.
                if(initial == null)
                    initial = "";
                session.setToken((String)initial);
                persistString(session.getToken());
            }
        }
        updateSummary();
    }
}
