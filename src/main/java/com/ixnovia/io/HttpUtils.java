package com.ixnovia.io;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import com.ixnovia.apputils.CopyUtils;

/**
 * A small HTTP client over HttpURLConnection. Parameters are sent URL-encoded as UTF-8: in the
 * query string for GET, as an application/x-www-form-urlencoded body for POST. A reply with a
 * status of 400 or more throws an IOException naming the status. Connections go through
 * {@link #proxy} when it is active.
 */
public class HttpUtils {

	private static final int TIMEOUT_MS = 60000;

	/** The proxy to connect through. */
	public final ProxyConfiguration proxy = new ProxyConfiguration();

	/** GETs the URL with the parameters (may be null); the caller closes the stream. */
	public InputStream get(String url, Map<String, ?> params) throws IOException {
		return get(url, params, null);
	}

	/** As {@link #get(String, Map)}, with extra request headers (may be null). */
	public InputStream get(String url, Map<String, ?> params, Map<String, String> headers) throws IOException {
		String query = encode(params);
		HttpURLConnection http = open(query.isEmpty() ? url : url + (url.indexOf('?') < 0 ? '?' : '&') + query);
		setHeaders(http, headers);
		return response(http);
	}

	/** POSTs the parameters (may be null) as a form; the caller closes the stream. */
	public InputStream post(String url, Map<String, ?> params) throws IOException {
		return post(url, params, null);
	}

	/** As {@link #post(String, Map)}, with extra request headers (may be null). */
	public InputStream post(String url, Map<String, ?> params, Map<String, String> headers) throws IOException {
		HttpURLConnection http = open(url);
		setHeaders(http, headers);
		byte[] body = encode(params).getBytes(StandardCharsets.UTF_8);
		http.setRequestMethod("POST");
		http.setDoOutput(true);
		http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		http.setFixedLengthStreamingMode(body.length);
		try (OutputStream out = http.getOutputStream()) {
			out.write(body);
		}
		return response(http);
	}

	/**
	 * Saves the reply to a file, replacing any file of that name.
	 * @param useGet true to GET, false to POST the parameters
	 */
	public void save(String url, Map<String, ?> params, boolean useGet, String fileName) throws IOException {
		save(url, params, null, useGet, fileName);
	}

	/** As {@link #save(String, Map, boolean, String)}, with extra request headers (may be null). */
	public void save(String url, Map<String, ?> params, Map<String, String> headers, boolean useGet, String fileName) throws IOException {
		try (InputStream in = useGet ? get(url, params, headers) : post(url, params, headers)) {
			CopyUtils.copy(in, new File(fileName));
		}
	}

	/**
	 * POSTs a file as multipart/form-data, with the parameters as further form fields.
	 * @param cookies cookies to send, or null
	 * @param receivedCookies gets the cookies that the reply sets, or null
	 * @param fileParamName form field name of the file
	 * @param contentType the file's MIME type, or null for application/octet-stream
	 * @param headers extra request headers, or null
	 * @param responseOut gets the body of the reply, or null to discard it
	 * @param responseHandler given the finished HttpURLConnection; an exception it returns is
	 *            thrown. Without one, a status of 400 or more throws an IOException.
	 */
	public void postFile(Iterable<HttpCookie> cookies, List<HttpCookie> receivedCookies, String fileParamName, File file, String contentType,
			String url, Map<String, ?> params, Map<String, String> headers, OutputStream responseOut,
			Function<Object, Exception> responseHandler) throws Exception {
		String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
		HttpURLConnection http = open(url);
		http.setRequestMethod("POST");
		http.setDoOutput(true);
		http.setChunkedStreamingMode(8192);
		http.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		if (cookies != null) {
			StringBuilder cookie = new StringBuilder();
			for (HttpCookie c : cookies) {
				if (cookie.length() > 0) {
					cookie.append("; ");
				}
				cookie.append(c.getName()).append('=').append(c.getValue());
			}
			if (cookie.length() > 0) {
				http.setRequestProperty("Cookie", cookie.toString());
			}
		}
		setHeaders(http, headers);
		try (DataOutputStream out = new DataOutputStream(http.getOutputStream())) {
			if (params != null) {
				for (Map.Entry<String, ?> p : params.entrySet()) {
					writeUTF8(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p.getKey() + "\"\r\n\r\n"
							+ (p.getValue() == null ? "" : p.getValue().toString()) + "\r\n");
				}
			}
			writeUTF8(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileParamName + "\"; filename=\""
					+ file.getName() + "\"\r\nContent-Type: " + (contentType != null ? contentType : "application/octet-stream") + "\r\n\r\n");
			CopyUtils.copy(file, out);
			writeUTF8(out, "\r\n--" + boundary + "--\r\n");
		}
		if (receivedCookies != null) {
			List<String> setCookies = http.getHeaderFields().get("Set-Cookie");
			if (setCookies != null) {
				for (String c : setCookies) {
					receivedCookies.addAll(HttpCookie.parse(c));
				}
			}
		}
		if (responseHandler != null) {
			Exception error = responseHandler.apply(http);
			if (error != null) {
				throw error;
			}
			return;
		}
		try (InputStream in = response(http)) {
			in.transferTo(responseOut != null ? responseOut : OutputStream.nullOutputStream());
		}
	}

	private HttpURLConnection open(String url) throws IOException {
		URL u = new URL(url);
		HttpURLConnection http = (HttpURLConnection) (proxy.isActive()
				? u.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.host.trim(), proxy.port)))
				: u.openConnection());
		http.setConnectTimeout(TIMEOUT_MS);
		http.setReadTimeout(TIMEOUT_MS);
		return http;
	}

	private static void setHeaders(HttpURLConnection http, Map<String, String> headers) {
		if (headers != null) {
			for (Map.Entry<String, String> h : headers.entrySet()) {
				http.setRequestProperty(h.getKey(), h.getValue());
			}
		}
	}

	private static InputStream response(HttpURLConnection http) throws IOException {
		int code = http.getResponseCode();
		if (code >= 400) {
			InputStream err = http.getErrorStream();
			if (err != null) {
				err.close();
			}
			throw new IOException("HTTP " + code + " " + http.getResponseMessage() + " from " + http.getURL());
		}
		return http.getInputStream();
	}

	private static String encode(Map<String, ?> params) {
		StringBuilder result = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, ?> p : params.entrySet()) {
				if (result.length() > 0) {
					result.append('&');
				}
				result.append(URLEncoder.encode(p.getKey(), StandardCharsets.UTF_8)).append('=');
				if (p.getValue() != null) {
					result.append(URLEncoder.encode(p.getValue().toString(), StandardCharsets.UTF_8));
				}
			}
		}
		return result.toString();
	}

	private static void writeUTF8(OutputStream out, String text) throws IOException {
		out.write(text.getBytes(StandardCharsets.UTF_8));
	}
}
