/*
 * A ListPreference that offers connected wearable nodes, and other device entries, as choices.
 * refreshData asks WearableService.reportInfo for entries, using the flags of the NodeTarget that
 * matches the preference key. Each reported entry reaches putNode through addNode, which records
 * it in nodes and rebuilds the list arrays. Node entries arrive later through an asynchronous
 * callback, so refreshData runs at construction, on setKey and again each time the dialog is
 * prepared.
 */
package it.ct.common.android.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import it.ct.common.android.wearable.WearableService;
import it.ct.common.java.Flags;
import it.ct.common.java.Maintain;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import unnamed.ErrorReporter;
import unnamed.NodeTarget;

@Maintain
public class WearableNodePreference extends ListPreference {
    /**
     * Holds every entry reported so far and is never cleared, so nodes seen earlier stay listed.
     */
    private final Map<String /*nodeId*/, String /*nodeDisplayName*/> nodes= new HashMap<>();

    //region Constructors
    
    public WearableNodePreference(final Context context) {
        super(context);
        
        setDefaultValue("");
        refreshData();
    }

    public WearableNodePreference(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);

        setDefaultValue("");
        refreshData();
    }
    
    //endregion

    //region Bulk data handling
    
    private void refreshData() {
        setEntries();

        try {
            final NodeTarget nodeTarget= NodeTarget.fromKey(getKey());
            // A key with no NodeTarget falls back to Flags.EMPTY.
            final Flags flags= (nodeTarget == null ? Flags.EMPTY : nodeTarget.flags);

            WearableService.reportInfo((nodeId, nodeDisplayName) -> addNode(this, nodeId, nodeDisplayName), flags);
        } catch (Throwable e) {
            ErrorReporter.report(e);
        }
    }

    public static void addNode(final WearableNodePreference preference, final String nodeId, final String nodeDisplayName) {
        preference.putNode(nodeId, nodeDisplayName);
    }

    private void putNode(final String nodeId, final String nodeDisplayName) {
        nodes.put(nodeId, nodeDisplayName); // overwrites existing nodeId entry if already present
        setEntries();
    }
    
    //endregion

    //region Methods for entries initialization

    private void setEntries() {
        // The arrays are rebuilt only when their length differs from the map size, so a new name
        // for an already known id does not on its own refresh them.
        if (getEntries() == null || getEntries().length != nodes.size()) {
            // Entries are sorted by display name through ValueComparator. A TreeSet drops entries
            // that compare equal, so two nodes with the same name give one row.
            final TreeSet<Map.Entry<String, String>> entrySet= new TreeSet<>(new ValueComparator());
            entrySet.addAll(nodes.entrySet());

            final CharSequence[] entries= new CharSequence[entrySet.size()];
            final CharSequence[] entryValues= new CharSequence[entrySet.size()];

            int index= 0;
            for (Map.Entry<String, String> each : entrySet) {
                entries[index]= each.getKey();
                entryValues[index]= each.getValue();
                index++;
            }

            // Node ids become the stored entry values and display names the shown entries, in the
            // same sorted order.
            setEntryValues(entries);
            setEntries(entryValues);
            updateControl();
        }
    }
    
    //endregion

    //region Preference overridden methods

    private void updateControl() {
    }

    @Override
    public void onDialogClosed(final boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        updateControl();
    }

    @Override
    public void onPrepareDialogBuilder(final AlertDialog.Builder builder) {
        // Refreshing here picks up nodes connected since the last query, before the dialog is
        // built.
        refreshData();
        builder.setTitle(getTitle());
        super.onPrepareDialogBuilder(builder);
    }

    @Override
    public void setKey(final String key) {
        super.setKey(key);
        refreshData();
    }

    
    //endregion
}
