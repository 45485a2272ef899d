/*
 * doInBackground builds the status-page URL from the stream's scheme, host and port, fetches it
 * with a browser User-Agent and timeouts, reads a bounded amount of text and parses the fields. No
 * failure path throws: each one stores a code in the error field and returns null. onPostExecute
 * reads that field and passes it on with the uri saved during the background run.
 */
package com.evvezo.droid.lagu.india;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Looks up a live stream's SHOUTcast v1 status page, 7.html on the stream's host and port:
 * {@code <html><body>CUR,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE</body></html>}. Started with the
 * stream's uri. On the UI thread it calls onLookupError(uri, code) when the lookup failed, then
 * always onLookupResult with the result, or null after an error.
 */
public class MusicLookup extends MetadataLoadTask<String, LookupResult> {
	/** The status page is there but is not the seven fields. */
	static final int ERROR_NOT_PARSEABLE = -1;
	/** Reading the page failed (connection, timeout): it may work later. */
	private static final int ERROR_IO = -2;
	/** The stream has no status page: an HTTP error, or a uri that is no http(s) URL. */
	static final int ERROR_NO_STATUS_PAGE = -3;

	/** Longest page read: a server that sends its stream instead of the page is cut off here. */
	private static final int MAX_PAGE_LENGTH = 4096;
	/**
	 * Applies to the connect and to each read separately, so a server that stays silent is dropped
	 * after 15 s in either phase.
	 */
	private static final int TIMEOUT_MILLISECS = 15000;

	public interface AudioCallback {
		void onLookupResult(LookupResult result);

		void onLookupError(String uri, int code);
	}

	private final AudioCallback callback;
	private String uri;
	private int error;

	public MusicLookup(AudioCallback callback) {
		this.callback = callback;
	}

	@Override
	protected LookupResult doInBackground(String... uris) {
		// Kept in a field because onPostExecute receives only the result but needs the uri for
		// onLookupError.
		uri = uris[0];
		HttpURLConnection connection = null;
		try {
			final URL stream = new URL(uri);
			// The stream uri's path and query are dropped. A uri without a port gives -1, which
			// URL takes as the scheme's default port.
			final URLConnection page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			// A scheme such as ftp: opens a connection that is not HTTP, and such a stream has no
			// status page.
			if (!(page instanceof HttpURLConnection)) {
				error = ERROR_NO_STATUS_PAGE;
				return null;
			}
			connection = (HttpURLConnection) page;
			// A SHOUTcast v1 server answers 7.html with the status only to a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
			connection.setConnectTimeout(TIMEOUT_MILLISECS);
			connection.setReadTimeout(TIMEOUT_MILLISECS);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				error = ERROR_NO_STATUS_PAGE;
				return null;
			}
			final StringBuilder html = new StringBuilder();
			final Reader in = new InputStreamReader(connection.getInputStream(), "UTF-8");
			final char[] buffer = new char[1024];
			// The length is checked before each read, so the text can pass the cap by up to one
			// buffer: 4000 chars plus one more 1024-char read gives 5024.
			for (int n; html.length() < MAX_PAGE_LENGTH && (n = in.read(buffer)) != -1;) {
				html.append(buffer, 0, n);
			}
			in.close();
			final LookupResult result = parse(html.toString());
			if (result == null) {
				error = ERROR_NOT_PARSEABLE;
			}
			return result;
		} catch (MalformedURLException e) {
			// Thrown by new URL for an unknown scheme or a malformed uri.
			error = ERROR_NO_STATUS_PAGE;
		} catch (IOException e) {
			error = ERROR_IO;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		// Reached only after one of the catch blocks, which has already set error.
		return null;
	}

	/** The seven fields of the page's text, the song title last (it may hold commas); null if they are not there. */
	private static LookupResult parse(String html) {
		// Strips every tag, then splits into at most 7 parts so that commas stay in the title:
		// "<body>5,1,9,100,4,128,Artist, Song</body>" gives the title "Artist, Song".
		final String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
		// Fewer than six commas means the page does not use the status format.
		if (fields.length < 7) {
			return null;
		}
		try {
			return new LookupResult(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(LookupResult result) {
		// The error comes first so that the receiver knows why the result that follows is null.
		if (result == null) {
			callback.onLookupError(uri, error);
		}
		callback.onLookupResult(result);
	}
}
