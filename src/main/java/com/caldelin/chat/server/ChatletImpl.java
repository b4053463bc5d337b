package com.caldelin.chat.server;

import bias.app.chat.ChatMember;
import bias.app.chat.ChatRoom;

import com.caldelin.chat.ChatMessage;

/**
 * A program that is a member of a chat room: it answers what it receives in doReceive and talks
 * back with speak and whisper. The chat server starts it (doInit) and switches it on or off
 * (checkActivate).
 */
public abstract class ChatletImpl extends ChatMember {
	private boolean active;
	private boolean initialised;

	/**
	 * The chatlet's user name in its room; by default the class name in lower case.
	 */
	@Override
	public String getUserName() {
		// Two chatlets of the same class therefore get the same user name unless one overrides
		// this.
		return getClass().getSimpleName().toLowerCase();
	}

	protected abstract void doReceive(ChatMessage message, ChatMember sender) throws Exception;

	@Override
	public void receive(ChatMessage message, ChatMember sender) throws Exception {
		doReceive(message, sender);
	}

	/**
	 * Prepares the chatlet once, when the chat server starts it.
	 */
	public void doInit() throws Exception {
	}

	/**
	 * Switches the chatlet's work on or off.
	 */
	protected void checkActivate(boolean value) throws Exception {
	}

	/**
	 * Whether the chatlet is switched on when the server starts it.
	 */
	public void setActive(boolean value) {
		active = value;
	}

	/**
	 * Runs doInit and checkActivate the first time the server starts the chatlet.
	 */
	synchronized void start() throws Exception {
		if (initialised)
			return;
		// If doInit or checkActivate throws, initialised stays false, so the next start runs both
		// again.
		doInit();
		// Uses the flag as set before the first start. A later setActive does not call
		// checkActivate.
		checkActivate(active);
		initialised = true;
	}

	/**
	 * Says the text to everyone in the chatlet's room; nothing when it has not joined one.
	 */
	public void speak(String text) {
		ChatRoom room = getRoom();
		if (room != null)
			room.speak(this, text);
	}

	/**
	 * Says the text to one member of the chatlet's room.
	 */
	public void whisper(String text, String toUserName) {
		ChatRoom room = getRoom();
		if (room != null)
			room.whisper(this, text, toUserName);
	}

	protected void debug(String message) {
		System.out.println(getUserName() + ": " + message);
	}
}
