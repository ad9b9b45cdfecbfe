/*
 * Static helpers for talking to web services. The main entry is sendForText: it marks the request
 * as JSON, logs its headers at debug level, and passes it to sendRequest. sendRequest runs the
 * request on a single lazily created client and rejects any status other than 200; sendForText
 * then reads the whole body into a String. The class also computes SHA-1 hex digests of strings
 * and decodes Base64 text. Checked exceptions from all of these reach callers undeclared, through
 * rethrowUnchecked.
 */
package it.ct.common.android.cloud2;

import android.util.Base64;

import it.ct.common.android.ApplicationT;
import it.ct.common.java.LocalizedFormat;
import it.ct.common.java.LogT;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public final class CloudHttp {
	private static HttpClient  sHttpClient = null;
	private static MessageDigest sDigest = null;
	private static MessageDigest sSHA1Digest = null;
	/**
	 * Guards both the lazy creation of the SHA-1 digest and its use, since a MessageDigest keeps
	 * state between update and digest.
	 */
	private static final Object sSHA1Lock = new Object();

	/**
	 * Hashes the UTF-8 bytes of str; the 20-byte SHA-1 result comes back as 40 lowercase hex
	 * characters.
	 */
	public static String sha1(final String str) {
		try {
			synchronized (sSHA1Lock) {
				if (sSHA1Digest == null) {
					sSHA1Digest = MessageDigest.getInstance("SHA-1");
				}

				return hash(sSHA1Digest, str);
			}
		} catch (Throwable e) {
			// The helper itself throws; the throw keyword only satisfies the compiler's check that
			// the method does not complete normally.
			throw rethrowUnchecked(e);
		}
	}

	public static String get(final String uri) {
		return sendForText(new HttpGet(uri));
	}

	/**
	 * Synchronized: the shared client holds a single connection, which one request at a time may
	 * use.
	 */
	public static synchronized String sendForText(HttpRequestBase request) {
		try {
			request.setHeader("Accept", "application/json");
			request.setHeader("Content-type", "application/json");

			if (LogT.getLevel() == LogT.Level.DBG) {
				// Every header is added with a leading ", " and the first two characters are then
				// cut, so the two headers set above log as "Accept: application/json,
				// Content-type: application/json".
				String headersStr = "";

				for (Header header : request.getAllHeaders()) {
					headersStr += LocalizedFormat.format(", %1$s: %2$s", header.getName(), header.getValue());
				}

				if (headersStr.length() > 2) {
					headersStr = headersStr.substring(2);
				}

				LogT.debug(LocalizedFormat.format("Sending http request %1$s '%2$s' (%3$s)...", request.getMethod(), request.getURI(), headersStr));
			}

			final HttpResponse httpResponse = sendRequest(request);
			final ByteArrayOutputStream buf = new ByteArrayOutputStream();
			// The whole body is buffered in memory, and toString() decodes it with the platform's
			// default charset.
			httpResponse.getEntity().writeTo(buf);
			buf.close();
			final String result = buf.toString();

			LogT.debug(LocalizedFormat.format("Http request %1$s '%2$s' obtained result '%3$s'", request.getMethod(), request.getURI(), result));
			return result;
		} catch (Throwable e) {
			throw rethrowUnchecked(e);
		}
	}

	/**
	 * digest() resets the digest after producing the hash, so the same instance is ready for the
	 * next call.
	 */
	private static String hash(final MessageDigest digest, final String str) throws UnsupportedEncodingException {
		final byte[] bytes = str.getBytes("UTF-8");
		digest.update(bytes, 0, bytes.length);
		return toHex(digest.digest());
	}

	private static final String hexChars = "0123456789abcdef";

	/**
	 * Each byte becomes two hex characters, high nibble first; masking with 0xff maps negative
	 * bytes to 0..255, so 0xA5 gives "a5".
	 */
	private static String toHex(final byte[] b) {
		final char[] hex = new char[b.length * 2];

		for (int i = 0; i < b.length; i++) {
			final int v = b[i] & 0xff;
			hex[i * 2] = hexChars.charAt(v >>> 4);
			hex[i * 2 + 1] = hexChars.charAt(v & 0x0f);
		}

		return new String(hex);
	}

	/**
	 * Returns whether the application reports a network connection.
	 */
	public static boolean isDevMode() {
		boolean isconnected = ApplicationT.getInstance().isNetworkConnected();
		return isconnected;
	}

	public static String decodeBase64(final String s) throws UnsupportedEncodingException {
		String result;

		// An empty input returns an empty string without calling the decoder.
		if (s.equals("")) {
			result = "";
		} else {
			byte[] data = Base64.decode(s, 10);
			result = new String(data, "UTF-8");
		}

		return result;
	}

	private static HttpResponse sendRequest(final HttpRequestBase request) {
		try {
			// The lazy creation is not locked here; in this class only the synchronized
			// sendForText calls this method.
			if (sHttpClient == null) {
				sHttpClient = new DefaultHttpClient();
			}

			final HttpResponse response = sHttpClient.execute(request);
			final StatusLine status = response.getStatusLine();
			LogT.debug(LocalizedFormat.format("Sent request %1$s to uri '%2$s'. Got result %3$d ('%4$s')",
					request.getMethod(), request.getURI(), status.getStatusCode(), status.getReasonPhrase()));

			// Any status other than 200, including other 2xx codes, becomes an IOException whose
			// message is the reason phrase.
			if (status.getStatusCode() != 200) {
				// The body is consumed, so the connection is free for the next request.
				EntityUtils.consume(response.getEntity());
				throw new IOException(status.getReasonPhrase());
			}

			return response;
		} catch (Throwable e) {
			throw rethrowUnchecked(e);
		}
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable thrown) throws T {
		throw (T) thrown;
	}
}
