package com.caldelin.chat;

/**
 * A message said in a chat room: to every member (SPEAK) or to one member (WHISPER).
 */
public class ChatMessage {
	public static final int SPEAK = 6;
	public static final int WHISPER = 8;

	private final String sender;
	private final String body;
	private final int messageType;

	public ChatMessage(String sender, String body, int messageType) {
		this.sender = sender;
		this.body = body;
		this.messageType = messageType;
	}

	/**
	 * The user name of the member that sent the message.
	 */
	public String getSender() {
		return sender;
	}

	public String getBody() {
		return body;
	}

	public int getMessageType() {
		return messageType;
	}
}
