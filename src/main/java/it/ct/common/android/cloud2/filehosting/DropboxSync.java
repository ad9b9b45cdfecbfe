/*
 * Keeps each file of a PersistentTable in step with a copy in cloud storage, moving one file at a
 * time. sync saves the table, then for each entry asks getFileState to compare the remote revision
 * with one stored locally under a Key, and the file's modification time with the one recorded
 * after the last transfer. uploadFile and downloadFile store the new revision and modification
 * time after a transfer succeeds, so the next getFileState sees that file as unchanged. As an
 * Observer, update runs sync and logs any failure.
 */
package it.ct.common.android.cloud2.filehosting;

import it.ct.common.android.CounterStore;
import it.ct.common.android.Key;
import it.ct.common.android.cloud2.CloudSyncer;
import it.ct.common.java.Asserts;
import it.ct.common.java.CsvReader;
import it.ct.common.java.FlagSet;
import it.ct.common.java.LocalizedFormat;
import it.ct.common.java.LogT;
import it.ct.common.java.PersistentTable;
import it.ct.common.java.PersistentTable.FileEntry;
import it.ct.common.java.TableTException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.util.Observable;
import java.util.Observer;

/**
 * Synchronizes the files of a PersistentTable with a CloudStorage.
 */
public class DropboxSync implements CloudSyncer.SyncTarget, Observer {

	/**
	 * Flags combined into the FlagSet that getFileState returns; NONE is returned when the cloud
	 * is not linked.
	 */
	private final static FlagSet NONE = FlagSet.newFlag(), REMOTE_MISSING = FlagSet.newFlag(), REMOTE_CHANGED = FlagSet.newFlag(), LOCAL_MISSING = FlagSet.newFlag(), LOCAL_CHANGED = FlagSet.newFlag();

	private final CloudStorage cloud;
	private final PersistentTable<?> files;

	public DropboxSync(CloudStorage cloud, PersistentTable<?> files) {
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(cloud);
			Asserts.assertNotNull(files);
		}

		this.cloud = cloud;
		this.files = files;
	}

	/**
	 * The revision is kept under a key built from the service and file name, so service "S" and
	 * file "data.csv" give "S(data.csv).rev".
	 */
	private String getRevision(File file) {
		return new Key(LocalizedFormat.format("%1$s(%2$s).rev", cloud.getServiceName(), file.getName()), "").readString();
	}

	private void uploadFile(FileEntry entry) throws TableTException, IOException {
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(cloud);
			Asserts.assertNotNull(entry);
		}

		// When the cloud is not linked, nothing is uploaded and no error is raised.
		if (cloud.isLinked()) {
			// No separator is inserted, so the root path is joined directly to the file name.
			String remotePath = LocalizedFormat.format("%1$s%2$s", cloud.getRootPath(), entry.file.getName());
			InputStream input = null;

			try {
				LogT.debug(LocalizedFormat.format("Uploading file '%2$s' (%3$d bytes) to Dropbox (%1$s)...", cloud.getAccountName(), entry.file.getName(), entry.file.length()));
				input = Channels.newInputStream(entry.openChannel());
				String rev = cloud.upload(remotePath, input, entry.file.length());
				// Recording the modification time after the upload keeps localChanged false in
				// getFileState until the file is written again.
				setLastModified(entry.file, entry.file.lastModified());
				CounterStore.instance.incrementFor(this, entry.file.length());
				LogT.info(LocalizedFormat.format("Uploaded file '%2$s' (%3$d bytes) to Dropbox (%1$s)", cloud.getAccountName(), entry.file.getName(), entry.file.length()));
				// The revision is stored only after every earlier step has succeeded, so a failed
				// upload leaves the old revision in place.
				setRevision(entry.file, rev);
			} catch (TableTException cloudError) {
				LogT.error(LocalizedFormat.format("Error uploading file '%2$s' to Dropbox (%1$s): %3$s", cloud.getAccountName(), entry.file.getName(), cloudError.getLocalizedMessage()));
				// TableTException is rethrown unchanged so that sync can inspect its code; any
				// other failure is wrapped in an IOException.
				throw cloudError;
			} catch (Exception error) {
				LogT.error(LocalizedFormat.format("Error uploading file '%2$s' to Dropbox (%1$s): %3$s", cloud.getAccountName(), entry.file.getName(), error.getLocalizedMessage()));
				throw new IOException(error);
			} finally {
				if (input != null)
					try {
						input.close();
					} catch (IOException ignored) {
					}
			}
		}
	}

	private void setLastModified(File file, long value) {
		new Key(LocalizedFormat.format("%1$s(%2$s).lastModified", cloud.getServiceName(), file.getName()), 0L).setValue(value);
	}

	private void setRevision(File file, String rev) {
		new Key(LocalizedFormat.format("%1$s(%2$s).rev", cloud.getServiceName(), file.getName()), "").setValue(rev);
	}

	private long getLastModified(File file) {
		return new Key(LocalizedFormat.format("%1$s(%2$s).lastModified", cloud.getServiceName(), file.getName()), 0L).readLong();
	}

	/**
	 * Synchronized, so one instance runs only one download at a time.
	 */
	private synchronized void downloadFile(FileEntry entry) throws TableTException, IOException {
		CsvReader reader = null;
		FileChannel channel = null;
		DownloadBuffer buffer = null;

		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(cloud);
			Asserts.assertNotNull(entry);
			Asserts.assertTrue(entry.file.length() < Integer.MAX_VALUE);
		}

		if (cloud.isLinked()) {
			String remotePath = LocalizedFormat.format("%1$s%2$s", cloud.getRootPath(), entry.file.getName());

			try {
				LogT.debug(LocalizedFormat.format("Downloading file '%2$s' from Dropbox (%1$s)...", cloud.getAccountName(), entry.file.getName()));
				channel = entry.openChannel();
				// The local length only sets the initial capacity, and the buffer grows if the
				// remote file is larger.
				buffer = new DownloadBuffer((int) entry.file.length());
				String rev = cloud.download(remotePath, buffer);
				// An empty download is treated as a failure, so an empty remote copy never
				// truncates the local file.
				if (buffer.size() == 0)
					throw new IOException();
				CounterStore.instance.incrementFor(this, buffer.size());
				// Truncating first and then writing the whole buffer replaces the local content
				// instead of overwriting only its start.
				channel.truncate(0);
				buffer.writeTo(Channels.newOutputStream(channel));
				// Both are closed before the bytes are parsed; the finally block closes them
				// again, which has no effect on a ByteArrayOutputStream or on a closed
				// FileChannel.
				buffer.close();
				channel.close();
				// The entry is parsed from the bytes in memory, and only the first size() bytes of
				// the internal array are read.
				reader = entry.openReader(new ByteArrayInputStream(buffer.getBuffer(), 0, buffer.size()));
				// The table is locked while the entry is reloaded and its new modification time is
				// recorded, so the two steps happen together.
				synchronized (files) {
					files.readEntry(reader, entry);
					setLastModified(entry.file, entry.file.lastModified());
				}
				reader.close();
				LogT.info(LocalizedFormat.format("Downloaded newer file '%2$s' (%3$d bytes) from Dropbox (%1$s)", cloud.getAccountName(), entry.file.getName(), buffer.size()));
				setRevision(entry.file, rev);
			} catch (TableTException cloudError) {
				LogT.error(LocalizedFormat.format("Error downloading file '%2$s' from Dropbox (%1$s): %3$s", cloud.getAccountName(), entry.file.getName(), LogT.messageOf(cloudError)));
				throw cloudError;
			} catch (Exception error) {
				LogT.error(LocalizedFormat.format("Error downloading file '%2$s' from Dropbox (%1$s): %3$s", cloud.getAccountName(), entry.file.getName(), LogT.messageOf(error)));
				throw new IOException(error);
			} finally {
				if (buffer != null)
					try {
						buffer.close();
					} catch (IOException ignored) {
					}
				if (reader != null)
					try {
						reader.close();
					} catch (Exception ignored) {
					}
				if (channel != null)
					try {
						channel.close();
					} catch (IOException ignored) {
					}
			}
		}
	}

	/**
	 * For example, an existing local file modified at 2000, with 1000 recorded and a remote
	 * revision equal to the stored one, yields only LOCAL_CHANGED.
	 */
	private FlagSet getFileState(File file) throws IOException {
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(file);
			Asserts.assertNotNull(cloud);
		}

		if (cloud.isLinked() == false)
			return NONE;

		String remotePath = LocalizedFormat.format("%1$s%2$s", cloud.getRootPath(), file.getName());
		String remoteRev = cloud.getRevision(remotePath);

		String localRev = getRevision(file);
		long localModified = file.lastModified();
		long localDownload = getLastModified(file);

		FlagSet result = FlagSet.EMPTY;
		boolean localExists = file.exists();
		// An empty revision from the cloud is taken to mean that the remote file does not exist.
		boolean remoteExists = remoteRev.equals("") == false;
		// A local change is detected only when the file's modification time is later than the one
		// recorded after the last transfer.
		boolean localChanged = localModified > localDownload;
		boolean remoteChanged = remoteRev.equals(localRev) == false;

		if (localExists == false)
			result = result.with(LOCAL_MISSING);
		if (remoteExists == false)
			result = result.with(REMOTE_MISSING);
		if (localExists && localChanged)
			result = result.with(LOCAL_CHANGED);
		if (remoteExists && remoteChanged)
			result = result.with(REMOTE_CHANGED);
		return result;
	}

	/**
	 * Entries "a.csv" and "b.csv" give "S(a.csv, b.csv)", and substring(2) drops the leading ", ";
	 * with no entries the result is the service name alone.
	 */
	@Override
	public String getName() {
		String desc = "";
		for (FileEntry entry : files.getEntries()) {
			desc += ", " + entry.file.getName();
		}
		if (desc.length() == 0)
			return cloud.getServiceName();
		else
			return LocalizedFormat.format("%1$s(%2$s)", cloud.getServiceName(), desc.substring(2));
	}

	@Override
	public void sync() throws TableTException, IOException {
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(cloud);
		}
		if (cloud.isLinked()) {
			// Saving first writes in-memory changes to the files before their modification times
			// are compared.
			files.save();
			for (FileEntry entry : files.getEntries()) {
				try {
					// Entries that have neither AUTO_SAVE nor HEADER are skipped.
					if (entry.flags.containsAny(PersistentTable.AUTO_SAVE, PersistentTable.HEADER)) {
						boolean upload, download;
						FlagSet state = getFileState(entry.file);
						// Upload when the remote copy is missing or the local one changed,
						// provided the local file exists and the entry is both AUTO_SAVE and
						// READABLE.
						upload = state.containsAny(REMOTE_MISSING, LOCAL_CHANGED) && state.containsAll(LOCAL_MISSING) == false && entry.flags.containsAll(PersistentTable.AUTO_SAVE, PersistentTable.READABLE);
						// Download when the local copy is missing or the remote one changed,
						// provided the remote file exists and the entry is both HEADER and
						// WRITABLE.
						download = state.containsAny(LOCAL_MISSING, REMOTE_CHANGED) && state.containsAll(REMOTE_MISSING) == false && entry.flags.containsAll(PersistentTable.HEADER, PersistentTable.WRITABLE);
						// Download wins over upload, so when both copies changed, the remote
						// version replaces the local one.
						if (download) {
							downloadFile(entry);
							// a download ends the synchronization round
							return;
						} else {
							// An empty local file is never uploaded.
							if (upload && entry.file.length() > 0)
								uploadFile(entry);
						}
					}
				} catch (TableTException cloudError) {
					// A TableTException with code 6 skips to the next entry; any other code ends
					// the round and propagates.
					if (cloudError.getCode() == 6) {
						continue;
					} else {
						throw cloudError;
					}
				}
			}
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		try {
			sync();
		} catch (Throwable error) {
			LogT.logException(error);
		}
	}

	/**
	 * Exposes the internal array so downloadFile can parse the bytes without the copy that
	 * toByteArray makes.
	 */
	private static class DownloadBuffer extends ByteArrayOutputStream {

		private DownloadBuffer(int size) {
			super(size);
		}

		private byte[] getBuffer() {
			return buf;
		}
	}

}
