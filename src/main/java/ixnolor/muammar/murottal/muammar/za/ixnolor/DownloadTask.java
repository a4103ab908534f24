/*
 * Reads a SHOUTcast status line over HTTP on a background thread and turns it into a
 * ShoutcastInfo. doInBackground builds the status url from the stream's scheme, host and port,
 * downloads the page, and records an error code in a field when the request or the parse fails.
 * onPostExecute then reports that code before always delivering some info. uri and errorCode are
 * written in the background and read in onPostExecute, which AsyncTask runs afterwards on the UI
 * thread.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the status page of a SHOUTcast stream: execute(streamUri) asks for {@code /7.html} on the
 * stream's host and port, as a browser does (any other agent gets the stream itself). The page is
 * {@code CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE}
 * in an HTML body.
 */
public class DownloadTask extends TrackInfoTask<String, ShoutcastInfo> {
	/** The page is HTML but not the status line, e.g. another kind of server. */
	private static final int ERROR_BAD_HTML = -1;
	/** The page could not be read: no connection, a timeout or a broken answer. */
	private static final int ERROR_IO = -2;
	/** The server answered another HTTP status than 200. */
	private static final int ERROR_HTTP_STATUS = -3;

	private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36";
	private static final int TIMEOUT_MILLIS = 10000;
	/**
	 * Captures the inner text of the first body element, lazily and across line breaks.
	 */
	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * Six comma-separated integers, then everything left, commas included, as the song title.
	 * DOTALL lets the title span line breaks.
	 */
	private static final Pattern STATUS_LINE = Pattern.compile("(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(.*)", Pattern.DOTALL);

	/**
	 * Hears the result on the UI thread: first onError when the page was refused, then always
	 * onSuccess, which gets {@link ShoutcastInfo#empty()} when there is no info.
	 */
	public interface DownloadCallback {
		/**
		 * @param uri the stream's uri, as given to execute
		 * @param code -1: the page is not the status line; -2: it could not be read; -3: the server
		 *            answered another HTTP status than 200
		 */
		void onError(String uri, int code);

		void onSuccess(ShoutcastInfo info);
	}

	private final DownloadCallback callback;
	private String uri;
	/**
	 * Stays 0 on success; any nonzero value makes onPostExecute call onError first.
	 */
	private int errorCode;

	public DownloadTask(DownloadCallback callback) {
		this.callback = callback;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... uris) {
		uri = uris[0];
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(uri);
			connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			connection.setRequestProperty("User-Agent", USER_AGENT);
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				errorCode = ERROR_HTTP_STATUS;
				return null;
			}
			// A 200 answer whose body does not parse yields null info together with the bad-HTML
			// code.
			ShoutcastInfo info = parse(read(connection.getInputStream()));
			if (info == null) {
				errorCode = ERROR_BAD_HTML;
			}
			return info;
		} catch (IOException | RuntimeException e) {
			errorCode = ERROR_IO;
			return null;
		} finally {
			if (connection != null) {
				// The connection is released whether the request succeeded or failed.
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		if (errorCode != 0) {
			callback.onError(uri, errorCode);
		}
		// Never passes null, so onSuccess needs no null check.
		callback.onSuccess(info != null ? info : ShoutcastInfo.empty());
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int count; (count = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, count);
			}
			// Decoded as UTF-8 whatever charset the server names.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/** The status in the page's body; null when the body holds something else. */
	private static ShoutcastInfo parse(String page) {
		Matcher body = BODY.matcher(page);
		// Without a body element the whole page is tried, so a plain-text reply also parses.
		// Example: "<body>12,1,30,100,9,128,Song, Live</body>" gives 12 current listeners, status
		// 1, peak 30, max 100, unique 9, bitrate 128 and the title "Song, Live".
		Matcher line = STATUS_LINE.matcher(body.find() ? body.group(1).trim() : page.trim());
		if (!line.matches()) {
			return null;
		}
		ShoutcastInfo info = new ShoutcastInfo(line.group(7));
		info.currentListeners = Integer.parseInt(line.group(1));
		info.status = Integer.parseInt(line.group(2));
		info.peakListeners = Integer.parseInt(line.group(3));
		info.maxListeners = Integer.parseInt(line.group(4));
		info.uniqueListeners = Integer.parseInt(line.group(5));
		info.bitrate = Integer.parseInt(line.group(6));
		return info;
	}
}
