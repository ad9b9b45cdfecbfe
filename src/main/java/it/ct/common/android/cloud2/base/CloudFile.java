package it.ct.common.android.cloud2.base;

import com.dropbox.client2.exception.DropboxException;

import it.ct.common.java.TableTException;

import java.io.IOException;

/**
 * A local file kept in step with its copy on a cloud storage.
 */
public interface CloudFile {
	public String getDescription();
	/**
	 * May fail at the storage, in the table, or on I/O.
	 */
	public void refresh() throws DropboxException, TableTException, IOException;
}
