package bias.app.chat;

import com.caldelin.chat.ChatMessage;

/**
 * A member of a chat room, known by its user name, that receives what is said in the room.
 */
public abstract class ChatMember {
	private ChatRoom room;

	public abstract String getUserName();

	/**
	 * Receives a message that another member said or whispered.
	 */
	public abstract void receive(ChatMessage message, ChatMember sender) throws Exception;

	/**
	 * The room the member has joined, or null.
	 */
	public ChatRoom getRoom() {
		return room;
	}

	/**
	 * Package-private: only ChatRoom.add sets it, so the room is one that accepted the member.
	 * Nothing here clears it.
	 */
	void join(ChatRoom value) {
		room = value;
	}
}
