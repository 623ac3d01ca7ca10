package com.renrilin.net;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Downloads a URL to a file.
 */
public class WGet {

	/**
	 * Writes the URL's content to the file, replacing it only once the whole content has arrived.
	 * 
	 * @throws IOException when the URL cannot be read or an HTTP server answers other than 200
	 */
	public static void download(URL url, File file) throws IOException {
		final URLConnection conn = url.openConnection();
		if (conn instanceof HttpURLConnection && ((HttpURLConnection) conn).getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("HTTP " + ((HttpURLConnection) conn).getResponseCode() + " from " + url);
		}
		final File parent = file.getAbsoluteFile().getParentFile();
		parent.mkdirs();
		final File tmp = File.createTempFile(file.getName(), ".part", parent);
		try (InputStream in = conn.getInputStream()) {
			Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
			Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			tmp.delete();
		}
	}
}
