package com.caldelin.chat;

/**
 * A message said in a chat room: to every member (SPEAK) or to one member (WHISPER).
 */
public class ChatMessage {
	/**
	 * The constructor does not check the type, so any other value is passed through unchanged.
	 */
	public static final int SPEAK = 6;
	public static final int WHISPER = 8;

	private final String body;
	private final int messageType;

	public ChatMessage(String body, int messageType) {
		this.body = body;
		this.messageType = messageType;
	}

	public String getBody() {
		return body;
	}

	public int getMessageType() {
		return messageType;
	}
}
