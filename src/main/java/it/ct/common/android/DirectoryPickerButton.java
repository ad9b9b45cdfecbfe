/*
 * A button that shows the absolute path of a chosen directory and, on touch release, opens a
 * dialog for browsing subdirectories. Browsing moves currentDirectory while directory keeps the
 * committed choice. OK commits it through setDirectory and notifies the listener; Cancel leaves it
 * unchanged, and the next opening restarts browsing from the committed directory. The dialog and
 * adapter are built once, on the first touch, and reused, with the entries list shared between the
 * adapter and reloadEntries.
 */
package it.ct.common.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import it.ct.common.R;
import it.ct.common.java.Asserts;
import it.ct.common.java.LogT;

import java.io.File;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;

public class DirectoryPickerButton extends Button {
	public interface OnDirectoryChangedListener {
		public void onDirectoryChanged(File directory);
	}

	/**
	 * Default directory and fallback for an empty path. The ".." entry is not offered here.
	 */
	private static final File rootDirectory = new File("/");

	private File directory = rootDirectory;
	private File currentDirectory = rootDirectory;
	private ArrayAdapter<String> adapter = null;
	/**
	 * Backing list of the adapter. It is changed in place and then signalled with
	 * notifyDataSetChanged.
	 */
	private AbstractList<String> entries = new ArrayList<String>();
	private OnDirectoryChangedListener listener = null;
	private AlertDialog dialog = null;

	public DirectoryPickerButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		updateText();
	}

	public DirectoryPickerButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		updateText();
	}

	/**
	 * Requires the dialog and adapter built in onTouchEvent. Only subdirectories are listed. When
	 * listFiles returns null, e.g. for an unreadable directory, only ".." remains. The sort
	 * includes ".." and ignores case, so "b", "A", ".." become "..", "A", "b".
	 */
	private void reloadEntries() {
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(currentDirectory);
			Asserts.assertNotNull(entries);
			Asserts.assertNotNull(dialog);
			Asserts.assertTrue(!currentDirectory.getAbsolutePath().equals(""));
		}

		entries.clear();
		dialog.setTitle(currentDirectory.getAbsolutePath());
		if (!currentDirectory.equals(rootDirectory)) {
			entries.add("..");
		}

		File[] content = currentDirectory.listFiles();

		if (content != null) {
			for (int i = 0; i < content.length; i++) {
				if (content[i].isDirectory()) {
					entries.add(content[i].getName());
				}
			}

			Collections.sort(entries, String.CASE_INSENSITIVE_ORDER);
		}

		adapter.notifyDataSetChanged();
	}

	public void updateText() {
		if (Asserts.isEnabled()) Asserts.assertNotNull(directory);

		setText(directory.getAbsolutePath());
	}

	public File getDirectory() {
		if (Asserts.isEnabled()) Asserts.assertNotNull(directory);

		return directory;
	}

	/**
	 * Restores both the committed and the browsing directory saved by onSaveInstanceState. A state
	 * that is not a Bundle is passed to super as is.
	 */
	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if (Asserts.isEnabled()) Asserts.assertNotNull(state);

		if (state instanceof Bundle) {
			Bundle bundle = (Bundle) state;

			super.onRestoreInstanceState(bundle.getParcelable("instanceState"));

			directory = (File) bundle.getSerializable("directory");
			currentDirectory = (File) bundle.getSerializable("current");
		} else {
			super.onRestoreInstanceState(state);
		}

		updateText();
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();

		bundle.putParcelable("instanceState", super.onSaveInstanceState());
		bundle.putSerializable("directory", directory);
		bundle.putSerializable("current", currentDirectory);

		return bundle;
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// The dialog is built only on the first release and reused afterwards.
			if (dialog == null) {
				LayoutInflater inflater = LayoutInflater.from(getContext());

				if (Asserts.isEnabled()) Asserts.assertNotNull(inflater);

				View layout = inflater.inflate(R.layout.dialog_common_directory_picker, null);

				if (Asserts.isEnabled()) Asserts.assertNotNull(layout);
				ListView listView = (ListView) layout.findViewById(R.id.id_list);
				if (Asserts.isEnabled()) Asserts.assertNotNull(listView);

				adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, 0, entries);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
						// ".." moves to the parent and any other entry to the named child, then
						// the list is rebuilt for the new location.
						String selected = entries.get(position);

						if (selected.equals("..")) {
							currentDirectory = currentDirectory.getParentFile();
						} else {
							currentDirectory = new File(currentDirectory, selected);
						}
						reloadEntries();
					}
				});

				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setTitle("");
				builder.setView(layout);
				// Commits the browsed directory, which also resets the browse position and the
				// text. The listener is called even when the directory did not change.
				builder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						LogT.debug("DirectoryPicker closed with directory " + currentDirectory.getAbsolutePath());
						setDirectory(currentDirectory);
						if (listener != null) {
							listener.onDirectoryChanged(directory);
						}
					}
				});
				builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				// Logged only when the dialog is first built, not on later openings.
				LogT.debug("DirectoryPicker opened with directory " + directory.getAbsolutePath());
				dialog = builder.create();
			}

			// Each opening restarts browsing from the committed directory, discarding navigation
			// from a cancelled session.
			currentDirectory = getDirectory();
			reloadEntries();
			dialog.show();
		}

		// Every touch event is reported as consumed.
		return true;
	}


	/**
	 * An empty path is replaced by the root. The listener is not notified here.
	 */
	public void setDirectory(File newDirectory) {
		if (Asserts.isEnabled()) Asserts.assertNotNull(newDirectory);

		if (newDirectory.getAbsolutePath().equals("")) {
			newDirectory = rootDirectory;
		}

		directory = newDirectory;
		currentDirectory = newDirectory;
		updateText();
	}

	public void setOnDirectoryChangedListener(OnDirectoryChangedListener listener) {
		if (Asserts.isEnabled()) Asserts.assertNotNull(listener);

		this.listener = listener;
	}
}
