// Stand-in for the Dropbox API v1 SDK's com.dropbox.client2.exception.DropboxIOException, because
// the v1 SDK is not served. Thrown for network failures of the v2 client underneath.
package com.dropbox.client2.exception;

import java.io.IOException;

public class DropboxIOException extends DropboxException {

    public DropboxIOException(IOException cause) {
        super(cause);
    }
}
