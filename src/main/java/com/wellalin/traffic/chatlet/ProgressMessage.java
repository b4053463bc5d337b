/*
 * Holds an operation's progress details and renders them as one pipe-delimited line. The
 * constructor and fromMessage leave every field at its default.
 */
package com.wellalin.traffic.chatlet;

import com.caldelin.chat.ChatMessage;

public class ProgressMessage {

	String user;
	String operationId;
	String operationName;
	long startTime;
	
	int percentComplete;
	String lastAction;
	
	public void fromMessage(ChatMessage value) {
	}

	public ProgressMessage (ChatMessage message) {
	}

	/**
	 * user is left out of the output. Unset strings print as null, so a fresh object gives
	 * null|null|0|0|null.
	 */
	public String toString() {
		final char DELIM = '|'; 
		StringBuffer result = new StringBuffer();
		
		result.append(operationId).append(DELIM);
		result.append(operationName).append(DELIM);
		result.append(startTime).append(DELIM);
		result.append(percentComplete).append(DELIM);
		result.append(lastAction);
		return result.toString();
	}
}
