package com.discord;

import com.ixnovia.io.HttpUtils;

/**
 * A client of the Discord HTTP API, sending its requests through the given HttpUtils (and so
 * through its proxy).
 */
public class DiscordAPI {

	private final HttpUtils http;

	public DiscordAPI(HttpUtils http) {
		this.http = http;
	}

	/**
	 * @param webhookUrl the webhook's URL as Discord issues it,
	 *            {api}/webhooks/{webhook.id}/{webhook.token}; the address comes from the caller's
	 *            configuration
	 */
	public WebHooks getWebHooks(String webhookUrl) {
		return new WebHooks(http, webhookUrl);
	}
}
