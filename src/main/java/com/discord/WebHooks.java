package com.discord;

import com.ixnovia.io.HttpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Posts messages to a Discord webhook ("Execute Webhook": POST to the webhook's URL, here as an
 * application/x-www-form-urlencoded form).
 */
public class WebHooks {

	/** the longest message content Discord accepts, in characters */
	private static final int MAX_CONTENT = 2000;

	private final HttpUtils http;
	private final String url;

	WebHooks(HttpUtils http, String url) {
		if (url == null || !(url.startsWith("https://") || url.startsWith("http://"))) {
			throw new IllegalArgumentException("Not a webhook URL: " + url);
		}
		this.http = http;
		this.url = url;
	}

	/**
	 * @param username shown as the message's author instead of the webhook's name; may be null
	 * @param content the message; longer than 2000 characters is cut to that length
	 */
	public WebHooksFormParams newFormParams(String username, String content) {
		WebHooksFormParams result = new WebHooksFormParams();
		result.username = username;
		result.content = content != null && content.length() > MAX_CONTENT ? content.substring(0, MAX_CONTENT) : content;
		return result;
	}

	/**
	 * Sends the message. A reply status of 400 or more throws an IOException.
	 */
	public void doExecute(WebHooksFormParams params) throws IOException {
		try (InputStream reply = http.post(url, params.toMap())) {
			reply.transferTo(OutputStream.nullOutputStream());
		}
	}

	/**
	 * The form fields of an executed webhook; null fields are not sent.
	 */
	public static class WebHooksFormParams {
		public String content;
		public String username;
		/** the URL of the author's picture */
		public String avatar_url;

		Map<String, Object> toMap() {
			Map<String, Object> result = new LinkedHashMap<>();
			if (content != null) {
				result.put("content", content);
			}
			if (username != null) {
				result.put("username", username);
			}
			if (avatar_url != null) {
				result.put("avatar_url", avatar_url);
			}
			return result;
		}
	}
}
