/*
 * Drives the app's settings screen. Buttons open the device compatibility list, test the
 * Nightscout and Gluconet connections, push data to Gluconet and start, stop or query a CGM module
 * on a paired Wear node, and the screen keeps preference summaries in step with stored values.
 * initControls runs once: it attaches listeners and starts an asynchronous lookup of connected
 * Wear nodes, whose ids and names fill nodeIds and nodeNames. updateControls runs after preference
 * changes and from onResume. It rewrites summaries, reconfigures the cloud clients and starts its
 * own node lookup for the connection status. Network checks run in AsyncTask background threads,
 * and onPostExecute writes the outcome back as a summary.
 */
package it.ct.glicemia.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;

import it.ct.glicemia_base.android.AppSettings;
import it.ct.common.android.ActivityPreferences;
import it.ct.common.android.ApplicationT;
import it.ct.common.android.cloud2.CloudHttp;
import it.ct.common.android.cloud2.filehosting.FileHostingServicePreference;
import it.ct.common.android.cloud2.wearable.WearableApiClient;
import it.ct.common.java.Asserts;
import it.ct.common.java.DateT;
import it.ct.common.java.LocalizedFormat;
import it.ct.common.java.LogT;
import it.ct.glicemia.R;
import it.ct.glicemia.android.cloud2.gluconet.GluconetService;
import it.ct.glicemia.android.cloud2.nightscout.NightscoutCloud;
import it.ct.glicemia_base.android.cloud2.wearable.GlicemiaWearableMessageSender;
import it.ct.glicemia_base.java.TableMisurazioni;

import org.json.JSONObject;

public class ActivityGlicemiaPreferences extends ActivityPreferences {

    /**
     * Built when the class loads, from the application's date-time format string, so ApplicationT
     * must already have an instance by then. It formats the CGM last-run date in the Wear status
     * summary.
     */
    private static final DateT.DateFormatter dateFormat = new DateT.DateFormatter(ApplicationT.getInstance().getString(R.string.um_format_datetime));

    // Dynamic strings

    private String[] logLevelNames;
    private String[] glucoseUnitSymbols;
    /**
     * nodeIds and nodeNames are parallel arrays filled by the connected-nodes callback in
     * initControls; both stay null until that callback runs.
     */
    private CharSequence[] nodeIds;
    private CharSequence[] nodeNames;

    /**
     * Returns the display name paired with a node id by searching nodeIds in order. It returns an
     * empty string before the node list arrives or for an id not among the connected nodes, and
     * updateControls then uses that as the Wear preference title.
     */
    private String getEntryLabel(String value) {

        if (nodeIds != null && nodeNames != null) {

            if (Asserts.isEnabled()) {
                Asserts.assertNotNull(nodeNames);
            }

            for (int i = 0; i < nodeIds.length; i++) {
                if (nodeIds[i].equals(value)) {
                    return nodeNames[i].toString();
                }
            }
        }

        return "";
    }

    // Preferences

    @Override
    protected int getPreferencesResource() {
        return R.xml.activity_glicemia_preferences;
    }

    @Override
    public void initControls(SharedPreferences sharedPreferences) {

        super.initControls(sharedPreferences);

        // Load dynamic string resources
        logLevelNames = getResources().getStringArray(R.array.common_log_t_level);
        // These arrays are indexed by the stored log level and unit settings in updateControls,
        // which skips those two summaries while the arrays are still null.
        glucoseUnitSymbols = getResources().getStringArray(R.array.um_symbol_glicemia);

        // Add action to compatibility button
        setPreferenceClickListener(AppSettings.compatibility, new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Opens ActivityFreestyleDevices so the user can see how each listed phone model
                // is rated for compatibility.
                Intent intent = new Intent(ActivityGlicemiaPreferences.this, ActivityFreestyleDevices.class);
                intent.setAction(Intent.ACTION_VIEW);
                startActivity(intent);

                return false;
            }
        });

        // Add action to Nightscout "Check" button
        setPreferenceClickListener(AppSettings.nightscoutCheck, new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                setPreferenceSummary(AppSettings.nightscoutCheck, getString(R.string.preferences_nightscout_checking));

                // Connect to Nightscout
                LogT.debug("Preferences: Checking Nightscout parameters");
                // The connection test runs off the UI thread: doInBackground calls runCheck, and
                // onPostExecute, back on the UI thread, hands over to onCheckDone to rewrite the
                // summary.
                AsyncTask<Boolean, Void, Boolean> check = new AsyncTask<Boolean, Void, Boolean>() {

                    private Exception failure = null;

                    protected Boolean runCheck(Boolean... dummy) {
                        boolean rc = false;
                        try {
                            NightscoutCloud.INSTANCE.checkConnection();
                            rc = true;
                        } catch (Exception e) {
                            // The exception is kept in a field so onCheckDone can show its
                            // message. onCheckDone decides by whether failure is null, not by the
                            // Boolean result.
                            failure = e;
                            rc = false;
                        }
                        return rc;
                    }

                    protected void onCheckDone(Boolean result) {
                        LogT.debug("Preferences: Nightscout parameters check completed");
                        if (failure == null) {
                            setPreferenceSummary(AppSettings.nightscoutCheck, getString(R.string.preferences_cloud_connected));
                        } else {
                            setPreferenceSummary(AppSettings.nightscoutCheck, failure.getLocalizedMessage());
                        }
                    }

                    @Override
                    protected Boolean doInBackground(Boolean... params) {
                        return runCheck(params);
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        onCheckDone(result);
                    }
                };

                check.execute(true);

                // Returning true marks the click as handled, while the summary keeps the checking
                // text until the background task finishes.
                return true;
            }
        });

        // Add action to Gluconet "Check" button
        setPreferenceClickListener(AppSettings.gluconetCheck, new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                setPreferenceSummary(AppSettings.gluconetCheck, getString(R.string.preferences_gluconet_checking));

                // Connect to Gluconet
                LogT.debug("Preferences: Checking Gluconet parameters");
                AsyncTask<Boolean, Void, Boolean> check = new AsyncTask<Boolean, Void, Boolean>() {

                    private Exception failure = null;
                    private String resultText = "";

                    protected Boolean runCheck(Boolean... dummy) {
                        boolean rc = false;
                        try {
                            // Both server calls must succeed before any text is built. Any
                            // exception, including a missing "version" or "serverstatus" key,
                            // jumps to the catch, and the summary then shows that error message
                            // instead.
                            JSONObject info = GluconetService.instance.getInfo();
                            JSONObject chk = GluconetService.instance.checkId();
                            // The first line puts the server status before the version: version
                            // "2.1" and status "online" give "online (ver. 2.1)" followed by CRLF.
                            resultText = LocalizedFormat.format("%2$s (ver. %1$s)\r\n", info.getString("version"), info.getString("serverstatus"));
                            // A password notice line is added only when the "pw" field is present
                            // and equals 1.
                            if (chk.has("pw") && chk.getInt("pw") == 1) {
                                resultText += LocalizedFormat.format("%1$s\r\n", getString(R.string.gluconet_password_required));
                            }
                            // This field and the two that follow are each Base64 decoded and
                            // appended as a separate paragraph. Each is skipped when absent or
                            // when its string value reads "null".
                            if (chk.has("infotext") && !chk.getString("infotext").equals("null")) {
                                resultText += LocalizedFormat.format("\r\n%1$s\r\n", CloudHttp.decodeBase64(chk.getString("infotext")));
                            }
                            if (chk.has("pausetext") && !chk.getString("pausetext").equals("null")) {
                                resultText += LocalizedFormat.format("\r\n%1$s\r\n", CloudHttp.decodeBase64(chk.getString("pausetext")));
                            }
                            if (chk.has("consent") && !chk.getString("consent").equals("null")) {
                                resultText += LocalizedFormat.format("\r\n%1$s\r\n", CloudHttp.decodeBase64(chk.getString("consent")));
                            }
                            rc = true;
                        } catch (Exception e) {
                            failure = e;
                            rc = false;
                        }
                        return rc;
                    }

                    protected void onCheckDone(Boolean result) {
                        LogT.debug("Preferences: Gluconet parameters check completed");
                        if (failure == null) {
                            setPreferenceSummary(AppSettings.gluconetCheck, resultText);
                        } else {
                            setPreferenceSummary(AppSettings.gluconetCheck, failure.getLocalizedMessage());
                        }
                    }

                    @Override
                    protected Boolean doInBackground(Boolean... params) {
                        return runCheck(params);
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        onCheckDone(result);
                    }
                };

                check.execute(true);

                return true;
            }
        });

        // Set up Wear entry list preference
        WearableApiClient.INSTANCE.requestConnectedNodes(new ResultCallback<NodeApi.GetConnectedNodesResult>() {

            @Override
            public void onResult(NodeApi.GetConnectedNodesResult result) {
                // Both arrays are sized to the connected-node count and filled in the same order,
                // so index i of nodeIds and of nodeNames always describes the same node.
                nodeIds = new CharSequence[result.getNodes().size()];
                nodeNames = new CharSequence[result.getNodes().size()];
                for (int i=0; i<result.getNodes().size(); i++) {
                    final Node n = result.getNodes().get(i);
                    nodeIds[i] = n.getId();
                    nodeNames[i] = n.getDisplayName();
                }
                // The node list preference is configured only if it is on the screen.
                // updateControls is then rerun for its key so the title can be resolved through
                // getEntryLabel now that the arrays are filled.
                ListPreference p = (ListPreference) getPreferenceByKey(AppSettings.cgmWearNodeId);
                if (p != null) {
                    p.setEntryValues(nodeIds);
                    p.setEntries(nodeNames);
                    p.setDefaultValue(AppSettings.cgmWearNodeId.readString());
                    updateControls(getSharedPrefs(), AppSettings.cgmWearNodeId.getName());
                }
            }
        });

        setPreferenceClickListener(AppSettings.cgmWearNodeId, new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The summary shows a waiting message until a later updateControls pass replaces
                // it. The status request goes to the node id currently stored in the setting.
                setPreferenceSummary(AppSettings.cgmWearNodeId, getString(R.string.message_waiting));
                GlicemiaWearableMessageSender.requestCgmStatus(AppSettings.cgmWearNodeId.readString());
                return true;
            }
        });

        setPreferenceClickListener(AppSettings.cgmWearStart, new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Start sends the stored sleep interval in minutes and the vibrate flag along with
                // the node id. All are read at click time, so the latest saved values are used.
                GlicemiaWearableMessageSender.sendCgmStart(AppSettings.cgmWearNodeId.readString(),
                        AppSettings.cgmWearSleepTimeMins.readInt(),
                        AppSettings.cgmWearVibrate.readBoolean());
                return true;
            }
        });

        setPreferenceClickListener(AppSettings.cgmWearStop, new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Stop and execute, like start, address whichever node id is stored when the
                // button is pressed.
                GlicemiaWearableMessageSender.sendCgmStop(AppSettings.cgmWearNodeId.readString());
                return true;
            }
        });

        setPreferenceClickListener(AppSettings.cgmWearExecute, new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                GlicemiaWearableMessageSender.sendCgmExecute(AppSettings.cgmWearNodeId.readString());
                return true;
            }
        });

        setPreferenceClickListener(AppSettings.gluconetSend, new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The summary shows a sending message while the background task runs.
                setPreferenceSummary(AppSettings.gluconetSend, getString(R.string.preferences_gluconet_send_sending));

                // Connect to Gluconet
                AsyncTask<Boolean, Void, Boolean> send = new AsyncTask<Boolean, Void, Boolean>() {
                    private String text = "";

                    protected Boolean runSend(Boolean... dummy) {
                        // readableEntries is called before onCredentialsChanged. Any Throwable,
                        // not just Exception, is caught and its message becomes the summary text,
                        // and runSend returns true either way.
                        try {
                            GluconetService.instance.readableEntries();
                            GluconetService.instance.onCredentialsChanged();
                            text = getString(R.string.preferences_gluconet_send_sent);
                        } catch (Throwable e) {
                            text = LogT.messageOf(e);
                        }
                        return true;
                    }

                    protected void onSendDone(Boolean result) {
                        // Runs on the UI thread after the task, replacing the sending message with
                        // either the sent text or the error message.
                        setPreferenceSummary(AppSettings.gluconetSend, text);
                    }

                    @Override
                    protected Boolean doInBackground(Boolean... params) {
                        return runSend(params);
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        onSendDone(result);
                    }
                };

                send.execute(true);

                return true;
            }
        });


        // Remove private preference categories
        removePreferenceByResId(R.string.key_gluconet_category);
        // These categories are dropped from the screen once all listeners are attached, so the
        // user never sees their preferences here.
        removePreferenceByResId(R.string.key_theme_category);
        removePreferenceByResId(R.string.key_thingspeak_category);
    }

    @Override
    public void updateControls(SharedPreferences sharedPreferences, String key) {

        // key is the changed preference's name, or empty when called from onResume. Most steps
        // below refresh their summaries whatever the key; only the unit and autostart steps look
        // at which key changed.
        LogT.debug(LocalizedFormat.format("Preferences: Updating controls after trigger on '%1$s'", key));

        // Update the base preferences
        super.updateControls(sharedPreferences, key);

        // Update with log level name
        if (logLevelNames != null) {
            // The stored level indexes logLevelNames directly, so it must lie within that array's
            // bounds; for example, level 2 shows the third name.
            int level = AppSettings.logLevel.readInt();
            setPreferenceSummary(AppSettings.logLevel, logLevelNames[level]);
        }

        // Update with glucose unit of measure
        if (glucoseUnitSymbols != null) {
            int iuomG = AppSettings.glicemiaUnitOfMeasure.readInt();
            // Likewise the stored unit index picks its symbol directly, so index 0 shows the first
            // entry of glucoseUnitSymbols.
            setPreferenceSummary(AppSettings.glicemiaUnitOfMeasure, glucoseUnitSymbols[iuomG]);
        }

        // Propagate glucose unit of measure change to Android Wear modules
        if (key.equals(AppSettings.glicemiaUnitOfMeasure.getName())) {
            // Only a change to the glucose unit setting pushes parameters to the Wear modules;
            // other edits don't resend them.
            GlicemiaWearableMessageSender.sendParameters("");
        }

        // Update the latency indicator
        int days = AppSettings.latencyDays.readInt();
        setPreferenceSummary(AppSettings.latencyDays, String.valueOf(days));

        // Update records count
        int count = TableMisurazioni.INSTANCE.size();
        // Shows the current number of stored measurements, formatted with integerFormat.
        setPreferenceSummary(AppSettings.infoRecordsKey, AppSettings.integerFormat.formatInt(count));

        // Update theme indicator
        ListPreference ps = (ListPreference) getPreferenceByKey(AppSettings.theme);
        if (ps != null) {
            String msg = ps.getEntry().toString();
            setPreferenceSummary(AppSettings.theme, msg);
        }

        // Update Nightscout settings
        String nightscoutWebsite = AppSettings.nightscoutWebsite.readString();
        setPreferenceSummary(AppSettings.nightscoutWebsite, nightscoutWebsite);
        String nightscoutSecret = AppSettings.nightscoutApiSecret.readString();
        setPreferenceSummary(AppSettings.nightscoutApiSecret, nightscoutSecret);

        // Update ThingSpeak settings
        String thingspeakKey = AppSettings.thingspeakApiKey.readString();
        setPreferenceSummary(AppSettings.thingspeakApiKey, thingspeakKey);
        String thingspeakChannel = AppSettings.thingspeakChannel.readString();
        setPreferenceSummary(AppSettings.thingspeakChannel, thingspeakChannel);

        // Update Gluconet settings
        String str = AppSettings.gluconetPatid.readString();
        setPreferenceSummary(AppSettings.gluconetPatid, str);
        str = AppSettings.gluconetPassword.readString();
        setPreferenceSummary(AppSettings.gluconetPassword, str);

        // Update notification sound settings
        str = "";
        Uri soundUri = AppSettings.notificationSound.readUri();
        // An empty Uri means no sound is chosen and leaves the summary blank. A Uri that
        // RingtoneManager can't resolve also leaves it blank.
        if (!soundUri.equals(Uri.EMPTY)) {
            Ringtone ringtone = RingtoneManager.getRingtone(this, soundUri);
            if (ringtone != null) {
                str = ringtone.getTitle(this);
            }
        }
        setPreferenceSummary(AppSettings.notificationSound, str);

        // Update CGM Wear settings

        final String nodeId = AppSettings.cgmWearNodeId.readString();

        // The title comes from getEntryLabel, so it stays empty until the node list has been
        // loaded. The summary shows waiting until the node lookup below answers.
        setPreferenceTitle(AppSettings.cgmWearNodeId, getEntryLabel(nodeId));
        setPreferenceSummary(AppSettings.cgmWearNodeId, getString(R.string.message_waiting));

        // Each update starts its own connected-nodes request. The stored node counts as connected
        // only when its id matches and it reports itself nearby.
        WearableApiClient.INSTANCE.requestConnectedNodes(new ResultCallback<NodeApi.GetConnectedNodesResult>() {

            @Override
            public void onResult(NodeApi.GetConnectedNodesResult result) {

                boolean connected = false;

                for (int i=0; i<result.getNodes().size(); i++) {
                    final Node n = result.getNodes().get(i);
                    if (n.getId().equals(nodeId) && n.isNearby()) {
                        connected = true;
                        break;
                    }
                }

                // When connected, preferences_cgm_status is filled with, in order: activated
                // yes/no, running yes/no, battery level, last run date through dateFormat, and the
                // last message. Otherwise the summary shows the unconnected text.
                String str = connected?
                            LocalizedFormat.formatId(R.string.preferences_cgm_status, new Object[]{
                                    getString(AppSettings.cgmWearActivated.readBoolean()?
                                            R.string.message_yes :
                                            R.string.message_no),
                                    getString(AppSettings.cgmWearRunning.readBoolean()?
                                            R.string.message_yes:
                                            R.string.message_no),
                                    AppSettings.cgmWearBattery.readInt(),
                                    dateFormat.format(AppSettings.cgmWearLastRun.readDate()),
                                    AppSettings.cgmWearMessage.readString()}):
                            getString(R.string.preferences_cgm_status_unconnected);

                setPreferenceSummary(AppSettings.cgmWearNodeId, str);
            }
        });

        int mins = AppSettings.cgmWearSleepTimeMins.readInt();
        // The sleep interval in minutes is shown through integerFormat, like the record count.
        setPreferenceSummary(AppSettings.cgmWearSleepTimeMins, AppSettings.integerFormat.formatInt(mins));

        // Update target range info
        ((GlicemiaPreference) getPreferenceByKey(AppSettings.glicemiaMinMgdl)).updateSummary();
        ((GlicemiaPreference) getPreferenceByKey(AppSettings.glicemiaMaxMgdl)).updateSummary();

        // Update cloud parameters
        try {
            // The Nightscout and ThingSpeak clients are reinitialised from the current settings on
            // every update. Each sits in its own try, so a failure is shown with showError and the
            // remaining steps still run.
            NightscoutCloud.INSTANCE.initialize(AppSettings.nightscoutWebsite.readString(), AppSettings.nightscoutApiSecret.readString());
        } catch (Exception e) {
            showError(e);
        }
        try {
            ((Glicemia) Glicemia.getInstance()).getThingSpeakService().setCredentials(AppSettings.thingspeakChannel.readString(), AppSettings.thingspeakApiKey.readString());
        } catch (Exception e) {
            showError(e);
        }

        // Update device and version information
        try {
            // The device line puts the model first and the manufacturer in parentheses, e.g. "M
            // (X)" for manufacturer "X" and model "M".
            setPreferenceSummary(AppSettings.infoModelKey, LocalizedFormat.format("%2$s (%1$s)", Build.MANUFACTURER, Build.MODEL));
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            // versionName comes first with versionCode in parentheses, e.g. "1.4 (27)". If the
            // package lookup fails, its error message is shown instead.
            str = LocalizedFormat.format("%1$s (%2$s)", info.versionName, info.versionCode);
            setPreferenceSummary(AppSettings.infoVersionKey, str);
        } catch (PackageManager.NameNotFoundException e) {
            setPreferenceSummary(AppSettings.infoVersionKey, e.getLocalizedMessage());
        }

        // Enable or disable startup based on shared preference changes
        if (key.equals(AppSettings.autostart.getName())) {
            // The alias is switched through Glicemia.setAliasEnabled only when the autostart
            // setting is the key that changed.
            boolean enabled = AppSettings.autostart.readBoolean();
            LogT.info(String.format("Switching autostart to %1$s", enabled?"true":"false"));
            Glicemia.setAliasEnabled(this, enabled);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the file hosting token preference is on the screen, persistAndRefresh runs on it
        // before the summaries are redrawn.
        Preference p = getPreferenceByKey(AppSettings.dropboxTokenKey);
        if (p != null) {
            ((FileHostingServicePreference) p).persistAndRefresh();
        }
        // Redraws all summaries whenever the screen comes back, passing an empty key because no
        // single preference triggered the refresh.
        updateControls(PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()), "");
    }
}
