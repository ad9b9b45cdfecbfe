// Stand-in for the Dropbox API v1 SDK's com.dropbox.client2.DropboxAPI, because the v1 SDK is not
// served. Each call hands on to dropbox-core-sdk's v2 client (DbxClientV2) with the session's
// OAuth2 token; useServer points that client at another server (a test's local one).
package com.dropbox.client2;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.NetworkIOException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DeletedMetadata;
import com.dropbox.core.v2.files.DownloadErrorException;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.GetMetadataErrorException;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DropboxAPI<SESS extends AndroidAuthSession> {
    private static volatile DbxRequestConfig config = new DbxRequestConfig("glicemia-v1-standin");
    private static volatile DbxHost host = DbxHost.DEFAULT;

    private final SESS session;

    public DropboxAPI(SESS session) {
        this.session = session;
    }

    /** Stand-in only: the request config and hosts every v2 client is made with. */
    public static void useServer(DbxRequestConfig requestConfig, DbxHost dbxHost) {
        config = requestConfig;
        host = dbxHost;
    }

    public SESS getSession() {
        return session;
    }

    /**
     * The listener is ignored here and in getFile, whereas the v1 SDK reports transfer progress to
     * it.
     */
    public Entry putFileOverwrite(String path, InputStream is, long length,
            ProgressListener listener) throws DropboxException {
        try {
            return new Entry(client().files().uploadBuilder(path).withMode(WriteMode.OVERWRITE)
                    .uploadAndFinish(is, length));
        } catch (DbxException | IOException e) {
            throw wrap(e);
        }
    }

    public DropboxFileInfo getFile(String path, String rev, OutputStream os,
            ProgressListener listener) throws DropboxException {
        try {
            DbxDownloader<FileMetadata> d = rev == null
                    ? client().files().download(path) : client().files().download(path, rev);
            return new DropboxFileInfo(new Entry(d.download(os)));
        } catch (DbxException | IOException e) {
            throw wrap(e);
        }
    }

    /**
     * Only path is used: fileLimit, hash, list and rev are ignored, so no folder listing or older
     * revision comes back, unlike the v1 SDK's metadata.
     */
    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev)
            throws DropboxException {
        try {
            return new Entry(client().files().getMetadata(path));
        } catch (DbxException e) {
            throw wrap(e);
        }
    }

    public Account accountInfo() throws DropboxException {
        try {
            return new Account(client().users().getCurrentAccount().getName().getDisplayName());
        } catch (DbxException e) {
            throw wrap(e);
        }
    }

    private DbxClientV2 client() throws DropboxException {
        if (!session.isLinked()) {
            throw new DropboxException("Dropbox session is not linked");
        }
        return new DbxClientV2(config, session.getOAuth2AccessToken(), host);
    }

    private static DropboxException wrap(Exception e) {
        boolean notFound = (e instanceof GetMetadataErrorException
                && ((GetMetadataErrorException) e).errorValue.isPath()
                && ((GetMetadataErrorException) e).errorValue.getPathValue().isNotFound())
                || (e instanceof DownloadErrorException
                && ((DownloadErrorException) e).errorValue.isPath()
                && ((DownloadErrorException) e).errorValue.getPathValue().isNotFound());
        if (notFound) {
            return new DropboxServerException(DropboxServerException._404_NOT_FOUND, e);
        }
        if (e instanceof NetworkIOException) {
            return new DropboxIOException(((NetworkIOException) e).getCause());
        }
        if (e instanceof IOException) {
            return new DropboxIOException((IOException) e);
        }
        return new DropboxException(e);
    }

    /**
     * Carries only rev and isDeleted, where the v1 SDK's Entry also has size, path, modification
     * time and folder contents.
     */
    public static class Entry {
        public String rev = "";
        public boolean isDeleted;

        Entry(Metadata metadata) {
            if (metadata instanceof FileMetadata) {
                rev = ((FileMetadata) metadata).getRev();
            }
            isDeleted = metadata instanceof DeletedMetadata;
        }
    }

    public static class DropboxFileInfo {
        private final Entry metadata;

        DropboxFileInfo(Entry metadata) {
            this.metadata = metadata;
        }

        public Entry getMetadata() {
            return metadata;
        }
    }

    public static class Account {
        public final String displayName;

        Account(String displayName) {
            this.displayName = displayName;
        }
    }
}
