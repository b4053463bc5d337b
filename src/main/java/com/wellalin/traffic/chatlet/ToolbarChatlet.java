/*
 * Chat participant named toolbar that ignores incoming messages and offers a helper to broadcast a
 * pipe-joined control line.
 */
package com.wellalin.traffic.chatlet;

import bias.app.chat.ChatMember;

import com.caldelin.chat.ChatMessage;

public class ToolbarChatlet extends WellalinChatlet {

	private final static String VERSION = "0.80";

	private int messages = 0;
	
	public ToolbarChatlet() {
    }

	public String getVersion() {
		return VERSION;
	}

	/**
	 * Joins the version and the messages count with a colon, for example 0.80:0.
	 */
	public String getStatus() {
		return VERSION + ":" + messages;
	}

	public String getUserName() {
		return "toolbar";
	}
	
	protected void checkActivate(boolean value) throws Exception {
	}

	public String getDescription() {
		return "wellalin toolbar control chatlet";
	}

	protected void doReceive(ChatMessage chatMessage, ChatMember chatMember) throws Exception {
    }

	/**
	 * The five parts are joined by '|' in a fixed order, sender|user|group|action|parameter. Null
	 * parts appear as the text null.
	 */
	public void speak(String sender, String user, String activityGroup, String action, String parameter) {
		final char TOKEN = '|';
		speak(sender + TOKEN + user + TOKEN + activityGroup + TOKEN + action + TOKEN + parameter);
	}

}
