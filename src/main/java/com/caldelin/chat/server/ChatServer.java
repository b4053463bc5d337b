package com.caldelin.chat.server;

import bias.app.chat.ChatMember;
import bias.app.chat.ChatRoom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The chat server of the framework, in this process: one house for each application, holding the
 * application's chat rooms. The rooms named by the setting chat.{application}.rooms (comma
 * separated) exist from the start; others are added while the server runs.
 */
public class ChatServer {
	private final Config config;

	public ChatServer(Map<String, String[]> roomsByApplication) {
		config = new Config();
		// Every listed application gets its house here, even one with an empty room array.
		for (Map.Entry<String, String[]> e : roomsByApplication.entrySet()) {
			House house = config.getHouse(e.getKey());
			for (String room : e.getValue())
				house.addRoom(room);
		}
	}

	public Config getConfig() {
		return config;
	}

	/**
	 * Starts every chatlet of every room that has not been started yet.
	 */
	public void init() throws Exception {
		// Loops over copies of the houses and rooms, so houses and rooms added meanwhile are not
		// blocked but may be missed until init runs again.
		for (House house : config.getHouses()) {
			for (ChatRoom room : house.getRooms()) {
				for (ChatMember member : room.getMembers()) {
					// Only chatlets are started. start skips any chatlet already initialised, so
					// init can safely run again.
					if (member instanceof ChatletImpl)
						((ChatletImpl) member).start();
				}
			}
		}
	}

	/**
	 * The houses of the server, one for each application.
	 */
	public static class Config {
		private final Map<String, House> houses = new HashMap<String, House>();

		/**
		 * The house of the application, made when first asked for.
		 */
		public synchronized House getHouse(String application) {
			// Synchronized so two callers cannot make two houses for one application.
			House result = houses.get(application);
			if (result == null) {
				result = new House();
				houses.put(application, result);
			}
			return result;
		}

		synchronized List<House> getHouses() {
			// Returns a copy so callers can iterate without holding the lock.
			return new ArrayList<House>(houses.values());
		}
	}

	/**
	 * The chat rooms of one application.
	 */
	public static class House {
		private final Map<String, ChatRoom> rooms = new HashMap<String, ChatRoom>();

		/**
		 * The room of that name, or null.
		 */
		public synchronized ChatRoom getRoom(String name) {
			return rooms.get(name);
		}

		/**
		 * Adds a room; a room of that name is kept.
		 */
		public synchronized ChatRoom addRoom(String name) {
			// An existing room is returned rather than replaced, so the object others already hold
			// stays in use.
			ChatRoom result = rooms.get(name);
			if (result == null) {
				result = new ChatRoom(name);
				rooms.put(name, result);
			}
			return result;
		}

		synchronized List<ChatRoom> getRooms() {
			// Returns a copy so callers can iterate without holding the lock.
			return new ArrayList<ChatRoom>(rooms.values());
		}
	}
}
