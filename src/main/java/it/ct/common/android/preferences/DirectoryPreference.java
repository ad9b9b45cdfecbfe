/*
 * A preference whose value is a directory, chosen by browsing the file system in a dialog. The
 * first click builds an AlertDialog around a ListView whose ArrayAdapter is backed by subdirs;
 * later clicks reuse it, reset current to the committed directory and call refreshData to refill
 * the list and the title. Tapping an entry moves current into that subdirectory, or to its parent
 * for "..", and refreshes again. Only the OK button copies current into directory through
 * setDirectory and persists it. The stored value is loaded by onSetInitialValue and shown as the
 * summary by updateControls.
 */
package it.ct.common.android.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import it.ct.common.java.AppLog;
import it.ct.common.java.Maintain;
import it.ct.common.java.R;

import java.io.File;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

import unnamed.Assertions;

@Maintain
public class DirectoryPreference extends Preference {
    
    //region Non-public fields
    
    private static final File ROOT_DIRECTORY= new File("/");

    /**
     * Created on the first click and kept; refreshData skips the adapter notify while it is still
     * null.
     */
    private ListView listView= null;
    private ArrayAdapter<String> arrayAdapter= null;
    
    /**
     * Backing list of arrayAdapter. refreshData clears and refills this same object, so the
     * adapter sees the changes only after notifyDataSetChanged.
     */
    private final AbstractList<String> subdirs= new ArrayList<>();
    /**
     * current is the directory being browsed in the dialog and directory the committed value; the
     * chained assignment starts both at the root.
     */
    private File current;
    private File directory= current= ROOT_DIRECTORY;

    /**
     * Built once by onClick and reused for every later click.
     */
    private AlertDialog alertDialog= null;
    
    //endregion

    //region Methods for bulk data handling

    private void refreshData() {
        if (Assertions.enabled) {
            Assertions.checkNotNull(current);
            Assertions.checkNotNull(subdirs);
            Assertions.checkNotNull(alertDialog);
            Assertions.check(!current.getAbsolutePath().isEmpty());
        }
        
        subdirs.clear();
        
        // The title always shows the full path being browsed.
        if (alertDialog != null) alertDialog.setTitle(current.getAbsolutePath());
        // At the root there is no parent, so ".." is left out.
        if (!Objects.equals(current, ROOT_DIRECTORY)) subdirs.add("..");
        
        final File[] tmp= current.listFiles();
        if (tmp != null) {
            for (final File file : tmp) if (file.isDirectory()) subdirs.add(file.getName());
            // ".." is sorted together with the names, and because '.' sorts below digits and
            // letters it usually stays first: [.., b, A] becomes [.., A, b].
            Collections.sort(subdirs, String.CASE_INSENSITIVE_ORDER);
        } // else current can't be listed: only ".." is offered
        
        if (arrayAdapter != null) arrayAdapter.notifyDataSetChanged();
    }

    //endregion

    //region Properties
    
    public File getDirectory() {
        if (Assertions.enabled) Assertions.checkNotNull(directory);
        return directory;
    }

    //endregion

    //region Click handling
    
    @Override
    public void onClick() {
        // The dialog and its views are built only on the first click; later clicks go straight to
        // the reset below.
        if (alertDialog == null) {
            final LayoutInflater layoutInflater= LayoutInflater.from(getContext());
            if (Assertions.enabled) Assertions.checkNotNull(layoutInflater);
            
            final View view= layoutInflater.inflate(R.layout.dialog_common_directory_picker, null);
            if (Assertions.enabled) Assertions.checkNotNull(view);
            
            listView= view.findViewById(R.id.id_list);
            if (Assertions.enabled) Assertions.checkNotNull(listView);

            arrayAdapter= new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, 0, subdirs);
            if (listView != null) listView.setAdapter(arrayAdapter);
            // A tap on ".." climbs to the parent, and does nothing when getParentFile returns
            // null; any other name descends into that child of current. The dialog stays open and
            // is refilled.
            listView.setOnItemClickListener((adapterView, view1, i, l) -> {
                final String tmp= subdirs.get(i);
                if (Objects.equals(tmp, "..")) {
                    final File parent= current.getParentFile();
                    if (parent != null) current= parent;
                } else {
                    current= new File(current, tmp);
                }
                refreshData();
            });

            final AlertDialog.Builder builder= new AlertDialog.Builder(getContext());
            builder.setTitle("");
            builder.setView(view);
            // Only OK commits: setDirectory stores current and updates the summary, then the path
            // is persisted. Cancel leaves directory unchanged.
            builder.setPositiveButton(R.string.action_ok,
                (x, y) -> {
                    AppLog.info("DirectoryPicker closed with directory " + current.getAbsolutePath());
                    setDirectory(current);
                    persistString(current.toString());
                }
            );
            builder.setNegativeButton(R.string.action_cancel, DirectoryPreference::doNothing);
            
            AppLog.info("DirectoryPicker opened with directory " + directory.getAbsolutePath());
            
            alertDialog= builder.create();
        }

        // Resetting current on every open discards any browsing done in an earlier, cancelled
        // dialog.
        current= getDirectory();
        refreshData();
        if (alertDialog != null) alertDialog.show();
    }

    //endregion
    
    //region Preference implementation methods
    
    public void setDirectory(final File directory) {
        if (Assertions.enabled) Assertions.checkNotNull(directory);
        // An empty absolute path falls back to the root. current follows the new value, so the
        // next open starts there.
        this.directory= directory.getAbsolutePath().isEmpty() ? ROOT_DIRECTORY : directory;
        current= this.directory;
        updateControls();
    }

    public void updateControls() {
        if (Assertions.enabled) Assertions.checkNotNull(directory);
        setSummary(directory.getAbsolutePath());
    }

    public DirectoryPreference(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
        // Shows the root as the summary until onSetInitialValue supplies the real value.
        updateControls();
    }

    //endregion
    
    //region Preference overridden methods
    
    // noinspection UnusedParameters
    private static void doNothing(final DialogInterface dialogInterface, final int which) {
    }

    @Override
    protected Object onGetDefaultValue(final TypedArray a, final int index) {
        // The default value is read from the XML attribute as a plain string.
        return a.getString(index);
    }

    @Override
    public void onSetInitialValue(final boolean restoreValue, final Object defaultValue) {
        // Restoring reads the stored path and falls back to the present directory, which is the
        // root at first. Otherwise the XML default is applied and its absolute path is written
        // back.
        if (restoreValue) {
            setDirectory(new File(getPersistedString(directory.getAbsolutePath())));
        } else {
            setDirectory(new File((String) defaultValue));
            persistString(directory.getAbsolutePath());
        }
    }
    
    //endregion
}
