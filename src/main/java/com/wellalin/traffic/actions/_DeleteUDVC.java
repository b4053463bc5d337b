package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.app.contman.WebContentList;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;

public class _DeleteUDVC extends WIMNetAction {
	/**
	 * do process
	 */
	public String doProcess(Application app, BIASServletRequestWrapper req, WimnetProgressMeter meter) throws Exception {
		doProcess(req.getUser(), req.assertString("udvc"));
		return "ok";
	}
	
	/**
	 * do process
	 * @param user
	 * @param udvc
	 * @throws Exception
	 */
	public void doProcess(User user, String udvc) throws Exception {

		/*
		 * get CM mapped streamid to udvc stream
		 */
		int streamid  = getWimnetService().getApplication().getServices().getContentManagementService().getTopic("vehicleclassifierclass").getId();
		/*
		 * search for all matching names
		 */
		WebContentList list = getWimnetService().getApplication().getServices().getContentManagementService().search(streamid, udvc);
		/*
		 * delete every match
		 */
		for (int i=0; i<list.size(); i++) {
			int id = list.getContent(i).getId();
			getWimnetService().getApplication().getServices().getContentManagementService().deleteContentItem(streamid, id);
		}

		/*
		 * write log
		 */
		log(user, "deleteudvc", udvc);
	}
	
}
