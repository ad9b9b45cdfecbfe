/*
 * Contract for a file hosting backend. It covers file upload, download and revision lookup, each
 * returning a revision string. It also covers a two-step login, in which authorize starts the flow
 * and finishAuth completes it, plus accessors for the resulting access token. The implementations
 * shown use an empty string for "no token" and for the revision of a missing or deleted file.
 */
package it.ct.common.android.cloud2.filehosting;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface CloudStorage {
	public String getServiceName();
	public String upload(String filename, InputStream stream, long estimatedSize) throws IOException;
	public String download(String filename, OutputStream stream) throws IOException;
	public void authorize(Context context);
	public void setAccessToken(String token);
	public String getRootPath();
	public String getRevision(String filename) throws IOException;
	public boolean finishAuth(Context context);
	public String getAccessToken();
	public void clear();
	public boolean isLinked();
	public String getAccountName() throws IOException;
}
