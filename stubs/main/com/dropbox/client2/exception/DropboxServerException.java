// Stand-in for the Dropbox API v1 SDK's com.dropbox.client2.exception.DropboxServerException,
// because the v1 SDK is not served. error holds the HTTP status (404 for a missing path).
package com.dropbox.client2.exception;

public class DropboxServerException extends DropboxException {
    public static final int _404_NOT_FOUND = 404;

    public final int error;

    public DropboxServerException(int error, Throwable cause) {
        super(cause);
        this.error = error;
    }
}
