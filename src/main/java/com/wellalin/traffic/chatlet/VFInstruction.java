/*
 * Parses a comma-separated chat message body into an instruction id, a numeric location id and the
 * remaining parameters. The result is marked invalid when the body is null, empty or fails to
 * parse.
 */
package com.wellalin.traffic.chatlet;

import com.caldelin.chat.ChatMessage;

import java.util.StringTokenizer;

public class VFInstruction {

	public final static String MSG_QUERY_BY_ID = "querybyid";
	public final static String MSG_QUERY_BY_DURATION = "querybyduration";
	
	public final static String MSG_ERROR = "error";
	public final static String DELIMITER = ",";

	private boolean invalid;
	private String id;
	private int locid = -1;
	private String[] params; 
	
	public VFInstruction(ChatMessage message) {
		invalid = true;
		
		String body = message.getBody(); 
		if (body==null) return;
		try {
			StringTokenizer tk = new StringTokenizer(body, DELIMITER);
			
			// Tokens are counted before any are consumed. For example, "querybyid,5,10,11" has
			// four tokens, which gives two parameters. StringTokenizer skips empty fields, so ",,"
			// yields no tokens at all.
			int numberOfParams = tk.countTokens()-2;
			
			if (tk.hasMoreTokens()) {
				id = tk.nextToken();
				// A body with one token throws here, before the array is created. A location id
				// that is not a number also throws. Both leave invalid true, although id may
				// already be set.
				locid = Integer.parseInt(tk.nextToken());
				params = new String[numberOfParams];
				for (int i=0;i<numberOfParams;i++) params[i] = tk.nextToken();
				invalid = false;
			}
		}
		catch (Exception ex) {
			invalid = true;
		}
	}
	
	public String getId() {
		return id;
	}
	
	public int getLocId() {
		return locid;
	}
	
	public boolean invalid() {
		return invalid;
	}
	
	// return the parameters, for a QueryByDuration this will always be [from] and [days]
	public String[] getParams() {
		return params;
	}
}
