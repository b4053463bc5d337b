/*
 * Holds the owning service; sendMessage sends nothing and returns false for any chat, user or
 * text.
 */
package com.wellalin.traffic;

public class MSTeamsAPIMessaging {
	private final WimnetServiceImpl service;

	MSTeamsAPIMessaging(WimnetServiceImpl s) {
		this.service = s;
	}

	public boolean sendMessage(String chatID, long userID, String altUserName, String msg) throws Exception {
		return false;
	}
}
