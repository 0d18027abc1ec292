package com.dalvetec.infinitestudio.utils;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Sends form posts. When the system property infinitestudio.http.base is set (such as
 * http://127.0.0.1:8080), it replaces the scheme, host and port of every address, keeping the path
 * and query, so the posts go to a server on this machine.
 */
public class HttpUtil {

	private static final String TAG = "HttpUtil";

	/** Posts the name/value pairs url-encoded to url; failures are logged, not thrown. */
	public static void sendPostsToHTTP(String url, List<String[]> nameValuePairs) {
		HttpURLConnection connection = null;
		try {
			StringBuilder body = new StringBuilder();
			for (String[] pair : nameValuePairs) {
				if (body.length() > 0) body.append('&');
				body.append(URLEncoder.encode(pair[0], "UTF-8")).append('=').append(URLEncoder.encode(pair[1], "UTF-8"));
			}
			byte[] bytes = body.toString().getBytes("UTF-8");
			connection = (HttpURLConnection) local(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			connection.setFixedLengthStreamingMode(bytes.length);
			OutputStream out = connection.getOutputStream();
			out.write(bytes);
			out.close();
			int code = connection.getResponseCode();
			InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			if (in != null) {
				byte[] buffer = new byte[1024];
				while (in.read(buffer) != -1) {
				}
				in.close();
			}
			if (code >= 400) Log.w(TAG, "post to " + url + " answered " + code);
		} catch (IOException e) {
			Log.w(TAG, "post to " + url + " failed: " + e.getMessage());
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	private static URL local(String url) throws IOException {
		URL given = new URL(url);
		String base = System.getProperty("infinitestudio.http.base");
		if (base == null) return given;
		if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
		return new URL(base + given.getFile());
	}

}
