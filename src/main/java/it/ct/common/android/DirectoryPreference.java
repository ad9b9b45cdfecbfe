/*
 * Preference that lets the user pick a directory by browsing the file system in a dialog, and
 * stores the chosen path as a string. onClick builds the dialog, resets browsing to the current
 * selection and calls refreshList, which fills the entries list that the dialog's adapter shows.
 * Tapping an entry moves browseDirectory and refreshes the list again. Only the OK button copies
 * browseDirectory into selectedDirectory and persists it, so Cancel discards any navigation. The
 * summary is refreshed with the selected path whenever the selection is set.
 */
package it.ct.common.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import it.ct.common.R;
import it.ct.common.java.Asserts;
import it.ct.common.java.LogT;

import java.io.File;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;

public class DirectoryPreference extends Preference {
	private static final File rootDirectory = new File("/");
	private ListView listView = null;
	private ArrayAdapter<String> adapter = null;
	/**
	 * The adapter holds this list by reference, so refreshList clears and refills it in place
	 * instead of replacing it.
	 */
	private AbstractList<String> entries = new ArrayList<String>();
	private File selectedDirectory = rootDirectory;
	private File browseDirectory = rootDirectory;
	private AlertDialog dialog = null;

	public DirectoryPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		updateSummary();
	}

	private void refreshList() {
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(browseDirectory);
			Asserts.assertNotNull(entries);
			Asserts.assertNotNull(dialog);
			Asserts.assertTrue(!browseDirectory.getAbsolutePath().equals(""));
		}
		entries.clear();
		if (null != dialog) {
			dialog.setTitle(browseDirectory.getAbsolutePath());
		}
		// The root gets no ".." entry. Every other directory offers one, sorted together with the
		// subdirectory names.
		if (!browseDirectory.equals(rootDirectory)) {
			entries.add("..");
		}
		// listFiles returns null for an unreadable directory, which leaves the list with at most
		// the ".." entry.
		File[] list = browseDirectory.listFiles();
		if (null != list) {
			for (File f : list) {
				if (f.isDirectory()) {
					entries.add(f.getName());
				}
			}
			Collections.sort(entries, String.CASE_INSENSITIVE_ORDER);
		}
		if (null != adapter) {
			adapter.notifyDataSetChanged();
		}
	}

	public File getSelectedDirectory() {
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(selectedDirectory);
		}
		return selectedDirectory;
	}

	public void setSelectedDirectory(File value) {
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(value);
		}
		// An empty path is replaced by the root, so refreshList never receives an empty path.
		if (value.getAbsolutePath().equals("")) {
			value = rootDirectory;
		}
		selectedDirectory = value;
		browseDirectory = selectedDirectory;
		updateSummary();
	}

	public void updateSummary() {
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(selectedDirectory);
		}
		setSummary(selectedDirectory.getAbsolutePath());
	}

	@Override
	protected void onClick() {
		// The dialog, list view and adapter are built on the first click and reused on later
		// clicks.
		if (null == dialog) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			if (Asserts.isEnabled()) {
				Asserts.assertNotNull(inflater);
			}
			View view = inflater.inflate(R.layout.dialog_common_directory_picker, null);
			if (Asserts.isEnabled()) {
				Asserts.assertNotNull(view);
			}
			listView = (ListView) view.findViewById(R.id.id_list);
			if (Asserts.isEnabled()) {
				Asserts.assertNotNull(listView);
			}
			adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, 0, entries);
			if (null != listView) {
				listView.setAdapter(adapter);
			}
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
					String name = entries.get(position);
					if (name.equals("..")) {
						browseDirectory = browseDirectory.getParentFile();
					} else {
						browseDirectory = new File(browseDirectory, name);
					}
					refreshList();
				}
			});
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setTitle("");
			builder.setView(view);
			builder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					LogT.debug("DirectoryPicker closed with directory " + browseDirectory.getAbsolutePath());
					setSelectedDirectory(browseDirectory);
					persistString(browseDirectory.toString());
				}
			});
			builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					// Do nothing.
				}
			});
			LogT.debug("DirectoryPicker opened with directory " + selectedDirectory.getAbsolutePath());
			dialog = builder.create();
		}
		// Browsing is reset on each open, so navigation from an earlier cancelled session is not
		// kept.
		browseDirectory = getSelectedDirectory();
		refreshList();
		if (null != dialog) {
			dialog.show();
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		if (restorePersistedValue) {
			// When nothing is persisted, this falls back to the current selection, which is the
			// root unless it was set earlier.
			setSelectedDirectory(new File(getPersistedString(selectedDirectory.getAbsolutePath())));
		} else {
			// Without a restored value the XML default is applied and written back, so later loads
			// restore it.
			setSelectedDirectory(new File((String) defaultValue));
			persistString(selectedDirectory.getAbsolutePath());
		}
	}
}
