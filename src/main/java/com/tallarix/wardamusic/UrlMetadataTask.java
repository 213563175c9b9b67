package com.tallarix.wardamusic;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's status page, "<stream url>/7.html". On success the listener gets the
 * result; on failure it gets the error first and then LoadResult.empty(), so the caller always
 * finishes.
 */
final class UrlMetadataTask extends MetadataTask<String, LoadResult> {

	interface LoadListener {
		void onLoadComplete(LoadResult loadResult);

		void onLoadError(String url, int errorCode);
	}

	/**
	 * The server could not be reached or the connection failed.
	 */
	static final int ERROR_CONNECTION = -1;
	/**
	 * The server answered with a status other than 200, which may pass.
	 */
	static final int ERROR_HTTP_STATUS = -2;
	/**
	 * The page is not a status line.
	 */
	static final int ERROR_BAD_PAGE = -3;
	private static final int TIMEOUT_MILLISECS = 10000;

	private final LoadListener listener;
	private String url;
	private int errorCode;

	UrlMetadataTask(LoadListener listener) {
		this.listener = listener;
	}

	@Override
	protected LoadResult doInBackground(String... urls) {
		this.url = urls[0];
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(AudioItem.normalizeUrl(this.url) + "/7.html").openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLISECS);
			connection.setReadTimeout(TIMEOUT_MILLISECS);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				this.errorCode = ERROR_HTTP_STATUS;
				return null;
			}
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			InputStream in = connection.getInputStream();
			try {
				byte[] buffer = new byte[1024];
				int count;
				while ((count = in.read(buffer)) > 0 && !this.isCancelled()) {
					page.write(buffer, 0, count);
				}
			}
			finally {
				in.close();
			}
			LoadResult result = LoadResult.parse(new String(page.toByteArray(), StandardCharsets.ISO_8859_1));
			if (result == null) {
				this.errorCode = ERROR_BAD_PAGE;
			}
			return result;
		}
		catch (IOException | RuntimeException ex) {
			this.errorCode = ERROR_CONNECTION;
			return null;
		}
		finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(LoadResult result) {
		if (result == null) {
			this.listener.onLoadError(this.url, this.errorCode);
			result = LoadResult.empty();
		}
		this.listener.onLoadComplete(result);
	}

}
