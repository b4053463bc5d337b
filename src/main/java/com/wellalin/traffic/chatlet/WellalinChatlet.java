/*
 * Base chatlet holding a shared WimnetServiceImpl. doInit falls back to the web helper's service
 * only when none was set beforehand through setService.
 */
package com.wellalin.traffic.chatlet;

import com.caldelin.chat.server.ChatletImpl;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;

public abstract class WellalinChatlet extends ChatletImpl {

	protected WimnetServiceImpl service;
	
	public void setService(WimnetServiceImpl impl) {
		service = impl;
	}
	
	public void doInit() throws Exception {
		if (service==null) {
			setService(WimnetWebHelper.getWimnetService());
		}		
	}
}
