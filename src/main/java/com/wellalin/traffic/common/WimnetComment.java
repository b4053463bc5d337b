/*
 * Wraps a comment string as a WimnetObject; length and toString report it, and length counts a
 * null comment as zero.
 */
package com.wellalin.traffic.common;

public class WimnetComment extends WimnetObject {
	private String comment;
	
	public WimnetComment( String value ) {
		this.comment = value;
	}

	public String getComment() { return comment; }
	
	public int length() {
		String c = getComment();
		return c != null ? c.length() : 0;
	}
	
	@Override
	public String toString() {
		return getComment();
	}
}
