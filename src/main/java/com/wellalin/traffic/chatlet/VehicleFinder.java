/*
 * Chat participant that answers vehicle queries. doReceive parses messages of two types into a
 * VFInstruction, and execute dispatches on the instruction id. A by-id query looks up each vehicle
 * at the given location and whispers the found ones back to the sender as one XML list. Any
 * failure during execution is whispered back as "error," followed by the exception.
 */
package com.wellalin.traffic.chatlet;

import bias.app.chat.ChatMember;

import com.caldelin.chat.ChatMessage;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.VehicleXMLWriter;

import java.util.Date;

public class VehicleFinder extends WellalinChatlet {

	// vehiclefinder - to bulk execute vehicle queries
	private final static String VERSION = "0.87";

	private int vehs = 0;
	
	public VehicleFinder() {
    }

	public String getVersion() {
		return VERSION;
	}

	public String getStatus() {
		return VERSION + ":" + vehs;
	}

	/**
	 * For querybyid every parameter must be an integer. Otherwise a NumberFormatException reaches
	 * doReceive and is reported to the sender as an error.
	 */
	private void execute(VFInstruction instruction, String person) throws Exception {
		if (instruction.getId().equals(VFInstruction.MSG_QUERY_BY_ID)) {
			String[] params = instruction.getParams();
			int[] vehids = new int[params.length]; 
			for (int i=0;i<params.length;i++) vehids[i] = Integer.parseInt(params[i]); 
			exec_QueryVehicles(instruction.getLocId(), vehids, person);
			return;
		}
		
		if (instruction.getId().equals(VFInstruction.MSG_QUERY_BY_DURATION)) {
			// Fewer than two parameters, or values that are not numbers, throw here and are
			// reported to the sender as an error.
			String[] params = instruction.getParams();
			Date from = new Date(Long.parseLong(params[0]));
			int days = Integer.parseInt(params[1]);
			
			return;
		}
		
		throw new Exception("command not available: " + instruction.getId());
	}
	
	private void exec_QueryVehicles(int locid, int[] vehids, String person) throws Exception { 
		StringBuffer result = new StringBuffer("<vehiclelist>");
		VehicleXMLWriter xml = new VehicleXMLWriter();
		
		// A failed lookup or a missing vehicle is skipped silently, so one bad id does not stop
		// the rest. The reply is always sent, even if it is only <vehiclelist></vehiclelist>.
		for (int i=0;i<vehids.length;i++) {
			try {
				Vehicle veh = WimnetWebHelper.getWimnetService().getPs().getPsVehicle().getVehicle(locid, vehids[i]);
				
				if (veh!=null) {
					result.append(xml.toString(veh));
					vehs++;
				}
			}
			catch (Exception ex) {
			}
		}
		
		result.append("</vehiclelist>");

		whisper(result.toString(), person);
	}
	
	protected void doReceive(ChatMessage chatMessage, ChatMember chatMember) throws Exception {
		// Only message types 8 and 6 are handled; all others are ignored without a reply.
		if (chatMessage.getMessageType()==8 || chatMessage.getMessageType()==6) {
			VFInstruction instruction = new VFInstruction(chatMessage);
			if (instruction.invalid()) return;
			
			try {
				execute(instruction, chatMember.getUserName());
			}
			catch (Exception ex) {
				whisper(VFInstruction.MSG_ERROR + VFInstruction.DELIMITER + ex, chatMember.getUserName());
			}
		}
	}
}
