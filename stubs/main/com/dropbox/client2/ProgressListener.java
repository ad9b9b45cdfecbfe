// Stand-in for the Dropbox API v1 SDK's com.dropbox.client2.ProgressListener, because the v1 SDK
// is not served. Only the parameter type of DropboxAPI's transfers; callers pass null.
package com.dropbox.client2;

/**
 * No onProgress method, unlike the v1 class.
 */
public abstract class ProgressListener {
}
