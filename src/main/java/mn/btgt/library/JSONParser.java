/*
 * Builds a URL-encoded form from name/value pairs and sends it with HttpURLConnection: in the
 * query string for any method other than POST, and in the request body for POST. makeHttpRequest
 * adds the secret and app fields and parses the whole UTF-8 reply as one JSON object, while
 * makeHttpRequestFile hands the open response stream to the caller. Both go through open, which
 * has already written any POST body when it returns.
 */
package mn.btgt.library;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends form parameters to the server over HttpURLConnection and reads its reply.
 */
public class JSONParser {

	/**
	 * Sends the params, with the request secret and the app name, and returns the reply as JSON.
	 */
	public JSONObject makeHttpRequest(String url, String method, String secret, String appName,
			List<NameValuePair> params) throws IOException, JSONException {
		// Copying into a new list keeps the two added fields out of the caller's list.
		List<NameValuePair> all = new LinkedList<NameValuePair>(params);
		all.add(new BasicNameValuePair("secret", secret));
		all.add(new BasicNameValuePair("app", appName));
		HttpURLConnection conn = open(url, method, all);
		try (InputStream is = conn.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) != -1) out.write(buf, 0, n);
			// The reply is read to its end before parsing; a body that is not one JSON object
			// throws JSONException, and the finally block still disconnects.
			return new JSONObject(out.toString("UTF-8"));
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Returns the reply body, or null when the server has no such file.
	 */
	public InputStream makeHttpRequestFile(String url, String method, List<NameValuePair> params)
			throws IOException {
		HttpURLConnection conn = open(url, method, params);
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			conn.disconnect();
			return null;
		}
		// The connection stays open here, so the caller must read and close the returned stream.
		return conn.getInputStream();
	}

	private HttpURLConnection open(String url, String method, List<NameValuePair> params)
			throws IOException {
		StringBuilder query = new StringBuilder();
		for (NameValuePair p : params) {
			if (query.length() > 0) query.append('&');
			query.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(p.getValue()), "UTF-8"));
		}
		boolean post = "POST".equals(method);
		HttpURLConnection conn = (HttpURLConnection) new URL(post ? url : url + "?" + query)
				.openConnection();
		conn.setRequestMethod(method);
		if (post) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream os = conn.getOutputStream()) {
				os.write(query.toString().getBytes("UTF-8"));
			}
		}
		return conn;
	}
}
