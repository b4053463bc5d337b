package com.wellalin.traffic.ps;

import bias.app.log.ApplicationEvent;
import bias.app.log.ApplogEventReceiver;
import bias.security.User;

import java.io.File;
import java.util.Collection;

/**
 * Exports and queries of the user and application logs; numdays sets how far back an export
 * reaches.
 */
public interface PsLogFiles extends PsInitializable {
	
	void exportUserLog(int numdays, String userName, boolean includeStatus, File target) throws Exception;
	
	void exportAppLog(int numdays, boolean includeStatus, File target) throws Exception;
	
	void exportBothLogsAsXML(int numdays, File target) throws Exception;
	
	/**
	 * The start timestamp comes before the end in this signature, so callers must pass them in
	 * that order.
	 */
	void getEvents(String userName, String category, long startTimestamp_ms, long endTimestamp_ms, String[] criteria, ApplogEventReceiver receiver) throws Exception;
	
	Collection<ApplicationEvent> getEvents(String category, String infoStartingWith) throws Exception;
	
	void userLog(User u, String object, Object value)throws Exception;

}
