/*
 * Checked exception carrying a location id, which is also its message text.
 */
package com.wellalin.traffic.report;

public class NoLocationDBException extends Exception {

	private static final long	serialVersionUID	= 1L;
	private int	m_LocId;

	public NoLocationDBException(int locid,Throwable x) {
		super(""+locid);
		m_LocId = locid;
	}

	public int getId() {
		return m_LocId;
	}
	
	
}
