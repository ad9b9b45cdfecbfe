/*
 * Preference that links the app to an external diabetes app through DiabetesAppConnection. The
 * constructor creates the connection from the application base context and at once requests its
 * status. updateControls posts the reported status as an AuthenticationTask. A click while
 * connected requests access using the shared request code. The resulting activity result must be
 * passed to handleAuthentication, which forwards it to the connection and requests the status
 * again.
 */
package it.ct.glicemia_base.android.cloud2.diabetesm;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.util.AttributeSet;

import com.diabetesm.addons.api.DiabetesAppConnection;

import it.ct.common.android.ApplicationT;
import it.ct.common.java.AppLog;
import it.ct.common.java.Maintain;

import unnamed.AppState;
import unnamed.AuthenticationTask;
import unnamed.ConnectionState;
import unnamed.ErrorReporter;

@Maintain
public class DiabetesmConnectionPreference extends Preference {

    /**
     * Static, so all instances share one value, which onClick reads; it is 1000 until
     * setRequestCode changes it.
     */
    private static int requestCode = 1000;
    private final DiabetesAppConnection connection;

    public DiabetesmConnectionPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            this.connection = new DiabetesAppConnection(ApplicationT.getApplication().getBaseContext());
            updateControls();
        } catch (Throwable e) {
            AppLog.exception(e);
            throw e;
        }
    }

    public static int getRequestCode() {
        return requestCode;
    }

    public static void setRequestCode(int requestCode) {
        DiabetesmConnectionPreference.requestCode = requestCode;
    }

    @TargetApi(12)
    private void updateControls() {
        try {
            // The status arrives later through the listener. It is read under the "result" key and
            // is an empty string when that key is absent.
            this.connection.requestSimpleData(new DiabetesAppConnection.IResultListener() {

                @Override
                public final void onResult(Bundle bundle) {
                    try {
                        // The cast requires the preference's context to be an Activity; otherwise
                        // the catch below logs the error and no task is posted.
                        final Activity activity = (Activity) getContext();
                        final String status = bundle.getString("result", "");
                        AppLog.i("Diabetes:M authentication is '%1$s'", status);
                        AppState.post(new AuthenticationTask(11, DiabetesmConnectionPreference.this, status));
                    } catch (Throwable e) {
                        AppLog.exception(e);
                    }
                }
            });
        } catch (Throwable e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * Synchronized on this preference; the status is requested again even when forwarding the
     * result fails.
     */
    public synchronized void handleAuthentication(int requestCode, Intent intent) {
        try {
            this.connection.onActivityResult(requestCode, intent);
        } catch (Throwable e) {
            ErrorReporter.report(e);
        }
        updateControls();
    }

    @Override
    public void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        updateControls();
    }

    @Override
    public void onClick() {
        try {
            // Access is requested only while ConnectionState reports a connection; otherwise a
            // click does nothing.
            if (ConnectionState.isConnected()) {
                AppLog.i("Authenticating to Diabetes:M");
                this.connection.requestAccess((Activity) getContext(), true, DiabetesmConnectionPreference.requestCode);
            }
        } catch (Throwable e) {
            ErrorReporter.report(e);
        }
    }
}
