/*
 * Puts the chatlet and a listening member in one chat room and checks its replies. getphoto
 * answers with the vehicle's photo URL, and start without a configured realtime folder answers
 * with an error.
 */
package com.wellalin.traffic.chatlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import bias.app.chat.ChatMember;
import bias.app.chat.ChatRoom;

import com.caldelin.chat.ChatMessage;
import com.wellalin.traffic.actions.pau.ConsoleFixture;
import com.wellalin.traffic.tagext.laf.ViewStationHTMLAnchor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The realtime vehicle chatlet answers the commands said in its room.
 */
class VehicleXMLFileSourceTest {

	/** a member of the room that keeps what it hears */
	static class Listener extends ChatMember {
		/**
		 * Bodies of the messages this member receives, in order.
		 */
		final List<String> heard = new ArrayList<>();

		@Override
		public String getUserName() {
			return "operator";
		}

		@Override
		public void receive(ChatMessage message, ChatMember sender) {
			heard.add(message.getBody());
		}
	}

	@Test
	void getphotoSaysThePhotoUrlOfTheVehicle() throws Exception {
		ChatRoom room = new ChatRoom("realtime");
		VehicleXMLFileSource chatlet = new VehicleXMLFileSource();
		Listener operator = new Listener();
		room.add(chatlet);
		room.add(operator);

		// Arguments are the vehicle id and a time in milliseconds; the reply is the URL built from
		// them with vehimage and 0.
		room.speak(operator, "wimnetrt_getphoto 1001 1700000000000");

		assertEquals(List.of(ViewStationHTMLAnchor.getVehiclePhotoUrl("vehimage", 1001, 1700000000000L, 0)), operator.heard);
	}

	@Test
	void startWithoutARealtimeFolderTellsTheSender(@TempDir File dir) throws Exception {
		// The fixture is built only for its setup; the expected reply shows that its configuration
		// lacks wellalin.rt.vehicles.
		new ConsoleFixture(dir);
		ChatRoom room = new ChatRoom("realtime");
		Listener operator = new Listener();
		room.add(new VehicleXMLFileSource());
		room.add(operator);

		room.speak(operator, "wimnetrt_start");

		assertEquals(List.of("WIMSHOT source directory (wellalin.rt.vehicles) is not specified in the configuration file"), operator.heard);
	}
}
