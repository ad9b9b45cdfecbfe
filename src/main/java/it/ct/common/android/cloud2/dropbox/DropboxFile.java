/*
 * Keeps the file behind a CSV statistics table in step with a file of the same name at the root of
 * a Dropbox account. Each pass runs on refresh or on an observer notification. It saves the table,
 * reads the remote metadata and classifies the pair. It compares the local modification time with
 * the one kept at the last sync, and the remote revision with the one held in revisionKey. It then
 * uploads, downloads or does nothing. Both transfers take a non-blocking lock on the local file
 * and record the new revision and time on success; a failed lock raises code 6, which synchronize
 * swallows so that pass is skipped.
 */
package it.ct.common.android.cloud2.dropbox;

import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxServerException;

import it.ct.common.android.Key;
import it.ct.common.android.cloud2.base.CloudFile;
import it.ct.common.java.Asserts;
import it.ct.common.java.CsvTableT;
import it.ct.common.java.LogT;
import it.ct.common.java.LocalizedFormat;
import it.ct.common.java.TableTException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Observable;
import java.util.Observer;

/**
 * Dropbox file synchronizer.
 */
public class DropboxFile implements CloudFile, java.util.Observer {

	/**
	 * Class constructor.
	 * 
	 * @param client Dropbox client.
	 * @param table CSV manager of statistics table.
	 * 
	 * @throws NullPointerException If the table has no file.
	 */
	public DropboxFile(DropboxClient client, CsvTableT table) {
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(client);
			Asserts.assertNotNull(table);
		}
		//	Check for a missing file
		File file = table.getFile(0);
		// Only the constructor rejects a missing file; every other method reads getFile(0) again
		// and quietly does nothing when it is null.
		if (file == null) {
			throw new NullPointerException();
		}
		//	Store the arguments
		this.client = client;
		this.csvTable = table;
		// For a table file named stats.csv the key is named "DropboxFile(stats.csv)", with "" as
		// its default, so before any sync every remote revision counts as new.
		this.revisionKey = new Key(LocalizedFormat.format("DropboxFile(%1$s)",
			new Object[] {file.getName()}), "");
		// File.lastModified gives 0 for a missing file, so a file created later counts as locally
		// changed.
		this.lastSyncTime = file.lastModified();
	}


	/*
	 * DropboxFile::getDescription()
	 */
	@Override
	public String getDescription() {
		File file = this.csvTable.getFile(0);
		return LocalizedFormat.format(
			"Dropbox(%1$s)", new Object[] {file == null ? "null" : file.getName()});
	}


	/*
	 * DropboxFile::refresh()
	 */
	@Override
	public void refresh() throws DropboxException, TableTException, IOException {
		this.synchronize();
	}

	/**
	 * Observer.update cannot throw checked exceptions, so any failure of the pass is only logged.
	 */
	@Override
	public void update(Observable arg0, Object arg1) {
		try {
			this.synchronize();
		} catch (Throwable ex) {
			LogT.logException(ex);
		}
	}


	/*
	 * DropboxFile::computeStatus()
	 */
	private FileStatus computeStatus(DropboxAPI.Entry entry) {
		FileStatus status;
		File file = this.csvTable.getFile(0);
		if (file == null) {
			status = FileStatus.NONE_MODIFIED;
		} else {
			String oldRevision = this.revisionKey.readString();
			String newRevision = (entry == null) ? "" : entry.rev;
			boolean localExist = file.exists();
			// A deleted remote entry counts the same as a missing one, which fetchStatus passes as
			// a null entry with revision "".
			boolean remoteExist = (entry == null) ? false : !entry.isDeleted;
			boolean localChanged = (file.lastModified() != this.lastSyncTime);
			boolean remoteChanged = !newRevision.equals(oldRevision);
			// Worked case: both files exist, the local time differs from lastSyncTime and the
			// remote revision equals the stored one, which gives LOCAL_MODIFIED; if the revision
			// also differs, the result is BOTH_MODIFIED.
			if (!localExist) {
				status = remoteExist ?
					FileStatus.REMOTE_MODIFIED : FileStatus.NONE_MODIFIED;
			} else if (!remoteExist) {
				status = localExist ?
					FileStatus.LOCAL_MODIFIED : FileStatus.NONE_MODIFIED;
			} else if (localChanged) {
				status = remoteChanged ?
					FileStatus.BOTH_MODIFIED : FileStatus.LOCAL_MODIFIED;
			} else{
				status = remoteChanged ?
					FileStatus.REMOTE_MODIFIED : FileStatus.NONE_MODIFIED;
			}
		}
		return status;
	}


	/*
	 * DropboxFile::downloadRemote()
	 */
	private synchronized void downloadRemote()
		throws DropboxException, TableTException {
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(this.client);
		}
		//	Prepare the arguments
		if (this.client.isConnected()) {
			File file = this.csvTable.getFile(0);
			if (file != null) {
				// The remote path is the bare file name under the account root, e.g. "/stats.csv".
				String name = LocalizedFormat.format("%1$s%2$s", new Object[] {"/", file.getName()});
				//	Download the file
				FileChannel channel = null;
				OutputStream output = null;
				FileLock lock = null;
				ByteArrayOutputStream buffer = null;
				RandomAccessFile random = null;
				try {
					LogT.debug(LocalizedFormat.format("Downloading file '%2$s' from Dropbox (%1$s)...",
						new Object[] {this.client.getName(), file.getName()}));
					// Mode "rw" creates the local file when it is missing, and it gives the
					// writable channel that an exclusive tryLock needs.
					random = new RandomAccessFile(file, "rw");
					channel = random.getChannel();
					// tryLock returns null when another program holds the lock; code 6 lets
					// synchronize skip this pass instead of failing.
					lock = channel.tryLock();
					if (lock == null) {
						throw new TableTException(6,
							this.toString(), file.getAbsolutePath());
					}
					output = Channels.newOutputStream(channel);
					buffer = new ByteArrayOutputStream();
					// The whole remote content is held in memory first, so the local file is not
					// written until the download has fully succeeded.
					DropboxAPI.DropboxFileInfo stream =
						this.client.getApi().getFile(name, null, buffer, null);
					// An empty download is never written over the local file; the IOException is
					// wrapped as a DropboxException by the catch below.
					if (buffer.size() == 0) {
						throw new IOException();
					} else {
						buffer.writeTo(output);
						//	Drop what is left of a longer local file
						channel.truncate(buffer.size());
						LogT.info(LocalizedFormat.format(
							"Downloaded newer file '%2$s' (%3$d bytes) from Dropbox (%1$s)",
							new Object[] {this.client.getName(), file.getName(), buffer.size()}));
						// The time is taken after the write and reload, so the next status check
						// does not see this download as a local change.
						synchronized (this.csvTable) {
							this.updateTable(true);
							this.lastSyncTime = file.lastModified();
						}
					}
					// The revision is stored only after the local file holds that content; any
					// earlier failure leaves the old revision, so the download is tried again.
					this.revisionKey.setValue(stream.getMetadata().rev);
				} catch (TableTException ex) {
					LogT.error(LocalizedFormat.format("Error downloading file '%2$s' from Dropbox (%1$s): %3$s",
						new Object[] {this.client.getName(), file.getName(), ex.getLocalizedMessage()}));
					throw ex;
				} catch (Exception ex) {
					LogT.error(LocalizedFormat.format("Error downloading file '%2$s' from Dropbox (%1$s): %3$s",
						new Object[] {this.client.getName(), file.getName(), ex.getLocalizedMessage()}));
					throw new DropboxException(ex);
				} finally {
					if (buffer != null) {
						try {
							buffer.close();
						} catch (IOException ex) {
						}
					}
					if (output != null) {
						try {
							output.close();
						} catch (IOException ex) {
						}
					}
					if (lock != null) {
						try {
							lock.release();
						} catch (IOException ex) {
						}
					}
					if (channel != null) {
						try {
							channel.close();
						} catch (IOException ex) {
						}
					}
					if (random != null) {
						try {
							random.close();
						} catch (IOException ex) {
						}
					}
				}
			}
		}
	}


	/*
	 * DropboxFile::fetchStatus()
	 */
	private FileStatus fetchStatus()
		throws DropboxException {
		FileStatus status;
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(this.client);
		}
		// NOT_CONNECTED is only produced here; synchronize checks the connection first and has no
		// case for it.
		if (!this.client.isConnected()) {
			status = FileStatus.NOT_CONNECTED;
		} else {
			File file = this.csvTable.getFile(0);
			if (file == null) {
				status = FileStatus.NONE_MODIFIED;
			} else {
				String name =
					LocalizedFormat.format("%1$s%2$s", new Object[] {"/", file.getName()});
				DropboxAPI.Entry entry = null;
				try {
					entry = this.client.getApi().metadata(name, 1, null, false, null);
				} catch (DropboxServerException ex) {
					// A 404 leaves entry null, so a file never uploaded counts as missing on the
					// remote side instead of raising an error.
					if (ex.error != 404) {
						LogT.debug(LocalizedFormat.format("Exception %2$s on %1$s: %3$s (%4$s)",
							new Object[] {this.client.getName(), ex.getClass(),
								ex.getMessage(), Log.getStackTraceString(ex)}));
						throw ex;
					}
				} catch (DropboxIOException ex) {
					LogT.debug(LocalizedFormat.format("Exception %2$s on %1$s: %3$s (%4$s)",
						new Object[] {this.client.getName(), ex.getClass(),
							ex.getMessage(), Log.getStackTraceString(ex)}));
					throw ex;
				} catch (Exception ex) {
					LogT.debug(LocalizedFormat.format("Exception %2$s on %1$s: %3$s (%4$s)",
						new Object[] {this.client.getName(), ex.getClass(),
							ex.getMessage(), Log.getStackTraceString(ex)}));
					throw new DropboxException(ex);
				}
				status = this.computeStatus(entry);
			}
		}
		return status;
	}


	/*
	 * DropboxFile::synchronize()
	 */
	private synchronized void synchronize()
		throws DropboxException, TableTException, IOException {
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(this.client);
		}
		if (this.client.isConnected()) {
			File file = this.csvTable.getFile(0);
			if (file != null) {
				// Saving first writes pending table changes to disk and updates the file time, so
				// they show up as a local change.
				this.csvTable.save(); // save local changes
				FileStatus status = this.fetchStatus();
				try {
					switch (status) {
						case NONE_MODIFIED:
							break;
						case LOCAL_MODIFIED:
							// An empty local file is not uploaded; the status stays
							// LOCAL_MODIFIED, so the check repeats on every pass until the file
							// has content.
							if (file.length() > 0) {
								this.uploadLocal();
							}
							break;
						case REMOTE_MODIFIED:
						// When both sides changed, the remote copy wins and replaces the local
						// edits.
						case BOTH_MODIFIED:
							this.downloadRemote();
							break;
					}
				} catch (TableTException ex) {
					//	A file that could not be locked is skipped
					if (ex.getCode() != 6) {
						throw ex;
					}
				}
			}
		}
	}


	/*
	 * DropboxFile::updateTable()
	 */
	private synchronized void updateTable(boolean blocking) throws IOException {
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(this.csvTable);
		}
		//	Reload the table and mark it as changed
		this.csvTable.setBatching(true);
		try {
			if (blocking) {
				this.csvTable.setBlocking(true);
			}
			// setChanged after the load marks the reloaded table as changed.
			this.csvTable.load();
			this.csvTable.setChanged();
		} finally {
			this.csvTable.setBatching(false);
		}
	}


	/*
	 * DropboxFile::uploadLocal()
	 */
	private void uploadLocal()
		throws DropboxException, TableTException {
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(this.client);
		}
		if (this.client.isConnected()) {
			File file = this.csvTable.getFile(0);
			if (file != null) {
				String name =
					LocalizedFormat.format("%1$s%2$s", new Object[] {"/", file.getName()});
				//	Upload the file
				FileChannel channel = null;
				FileLock lock = null;
				InputStream stream = null;
				RandomAccessFile random = null;
				try {
					LogT.debug(LocalizedFormat.format("Uploading file '%2$s' (%3$d bytes) to Dropbox (%1$s)...",
						new Object[] {this.client.getName(), file.getName(), file.length()}));
					random = new RandomAccessFile(file, "rw");
					channel = random.getChannel();
					lock = channel.tryLock();
					if (lock == null) {
						throw new TableTException(6,
							this.toString(), file.getAbsolutePath());
					}
					stream = Channels.newInputStream(channel);
					DropboxAPI.Entry entry =
						this.client.getApi().putFileOverwrite(name, stream, file.length(), null);
					// The time is recorded right after the upload, so an unchanged file is not
					// uploaded again on the next pass.
					this.lastSyncTime = file.lastModified();
					LogT.info(LocalizedFormat.format("Uploaded file '%2$s' (%3$d bytes) to Dropbox (%1$s)",
						new Object[] {this.client.getName(), file.getName(), file.length()}));
					this.revisionKey.setValue(entry.rev);
				} catch (TableTException ex) {
					LogT.error(LocalizedFormat.format("Error uploading file '%2$s' to Dropbox (%1$s): %3$s",
						new Object[] {this.client.getName(), file.getName(), ex.getLocalizedMessage()}));
					throw ex;
				} catch (Exception ex) {
					LogT.error(LocalizedFormat.format("Error uploading file '%2$s' to Dropbox (%1$s): %3$s",
						new Object[] {this.client.getName(), file.getName(), ex.getLocalizedMessage()}));
					throw new DropboxException(ex);
				} finally {
					if (stream != null) {
						try {
							stream.close();
						} catch (IOException ex) {
						}
					}
					if (lock != null) {
						try {
							lock.release();
						} catch (IOException ex) {
						}
					}
					if (channel != null) {
						try {
							channel.close();
						} catch (IOException ex) {
						}
					}
					if (random != null) {
						try {
							random.close();
						} catch (IOException ex) {
						}
					}
				}
			}
		}
	}


	/**
	 * Holds the Dropbox revision of the last completed transfer, or "" before the first one.
	 */
	private final Key revisionKey;
	/**
	 * Local file modification time in milliseconds at the last sync, or at construction.
	 */
	private long lastSyncTime;
	private final DropboxClient client;
	private final CsvTableT csvTable;


	/**
	 * Enumeration of supported values of file status.
	 */
	private enum FileStatus {
		NONE_MODIFIED,
		LOCAL_MODIFIED,
		REMOTE_MODIFIED,
		BOTH_MODIFIED,
		NOT_CONNECTED;
	}
}
