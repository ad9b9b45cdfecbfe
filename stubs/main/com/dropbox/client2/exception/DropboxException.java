// Stand-in for the Dropbox API v1 SDK's com.dropbox.client2.exception.DropboxException, because
// the v1 SDK is not served.
package com.dropbox.client2.exception;

public class DropboxException extends Exception {

    public DropboxException(String message) {
        super(message);
    }

    public DropboxException(Throwable cause) {
        super(cause);
    }
}
