package bias.app.chat;

import com.caldelin.chat.ChatMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * A chat room of an application. What a member says reaches every other member; what it whispers
 * reaches one member. A member that fails on a message does not stop its delivery to the others.
 */
public class ChatRoom {
	private final String name;
	private final List<ChatMember> members = new ArrayList<ChatMember>();

	public ChatRoom(String name) {
		this.name = name;
	}

	/**
	 * The member with this user name, or null.
	 */
	public synchronized ChatMember member(String userName) {
		for (ChatMember m : members) {
			// A null userName matches no member.
			if (m.getUserName().equals(userName))
				return m;
		}
		return null;
	}

	public synchronized List<ChatMember> getMembers() {
		// A copy, so callers iterate without the lock while members change.
		return new ArrayList<ChatMember>(members);
	}

	/**
	 * Adds the member unless one of the same user name is in the room.
	 */
	public synchronized void add(ChatMember member) {
		// A duplicate name is not added and its room is left unchanged.
		if (member(member.getUserName()) == null) {
			members.add(member);
			member.join(this);
		}
	}

	public void speak(ChatMember sender, String text) {
		ChatMessage message = new ChatMessage(text, ChatMessage.SPEAK);
		// Iterates a snapshot outside the lock, so a receiver may add members. The sender is
		// skipped by identity, and a non-member sender reaches everyone.
		for (ChatMember m : getMembers()) {
			if (m != sender)
				deliver(m, message, sender);
		}
	}

	/**
	 * Says the text to the member of that user name only; nothing happens when it is not in the
	 * room.
	 */
	public void whisper(ChatMember sender, String text, String toUserName) {
		ChatMember to = member(toUserName);
		if (to != null)
			deliver(to, new ChatMessage(text, ChatMessage.WHISPER), sender);
	}

	private void deliver(ChatMember to, ChatMessage message, ChatMember sender) {
		try {
			to.receive(message, sender);
		} catch (Exception ex) {
			System.err.println("chat room " + name + ": " + to.getUserName() + " failed on a message: " + ex);
		}
	}
}
