/*
 * Base class for web actions. The final doProcess checks that the user may run this action's id,
 * opens a progress meter and runs the subclass's doProcess. Unless the action is silent, it then
 * stores how long the action took in the user's preferences. The meter is completed in finally,
 * even when the action throws. Subclasses report their outcome through the completion object.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequest;
import bias.jsp.BIASServletRequestWrapper;
import bias.jsp.forms.BIASAction;
import bias.security.User;

import com.wellalin.traffic.UserPreferences;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;

public abstract class WIMNetAction extends BIASAction {

	public static IsChecked checkBoxValue = new IsChecked();
	public static boolean checkBoxValue(String value)	{
		return checkBoxValue.test(value);
	}
	
	private String actionId;
	
	public final ActionCompletion completion = new ActionCompletion();

	@Override
	public final String doProcess(Application application,
			BIASServletRequest r) throws Exception {
		BIASServletRequestWrapper request = new BIASServletRequestWrapper(r);
		User user = request.getUser();
		// If this check throws, no progress meter is created and the subclass never runs.
		getWimnetService().getSecurityBroker().assertAction(user, actionId);
		WimnetProgressMeter progressMeter = getWimnetService().newProgressMeter(this, user);
		try {
			String result = doProcess(application, request, progressMeter);
			if (!isSilent()) {
				try {
					UserPreferences up = new UserPreferences(user);
					// Failures while saving the duration are swallowed, so they cannot change the
					// action's result.
					up.setLastActionTime(actionId, progressMeter.getDuration());
				} catch (Exception e) {
				}
			}
			return result;
		} finally {
			progressMeter.completed();
		}
	}
	

	public abstract String doProcess(Application application, BIASServletRequestWrapper request, 
			WimnetProgressMeter progressMeter ) throws Exception;

	public boolean interruptable() {
		return false;
	}

	protected boolean isSilent() {
		return false;
	}

	public WimnetServiceImpl getWimnetService() {
		return WimnetWebHelper.getWimnetService();
	}

	/**
	 * Logging errors are ignored, so a failed log entry never fails the action.
	 */
	protected void log(User user, String event, String params) {
		try {
			getWimnetService().getPs().getPsLogFiles().userLog(user, event, params);
		} catch (Exception e) {
		}
	}

	/**
	 * actionId feeds the security check, the saved duration and toString, so it must be set before
	 * the action runs.
	 */
	public void setActionId(String value) {
		actionId = value;
	}

	protected void throwException(String message, Object param) throws Exception {		
		if (param == null) {
			throw new Exception(message);
		} else {
			throw new Exception(message + ": " + param);
		}
	}
	
	@Override
	public final String toString() 	{
		return actionId;
	}

	
	protected void setDefaultResult(int MessageID, String screenID)	{
		completion.labelid = MessageID;
		completion.nextScreenID = screenID;
	}
	
	public static class ActionCompletion	{
		public String nextScreenID;
		/**
		 * -1 means no message. hasResultMessageID treats only positive values as set, so 0 also
		 * reads as no message.
		 */
		private int labelid = -1;
		public String resultID;
		
		public int getResultMessageID()	{
			return labelid;
		}
		
		public boolean hasResultMessageID()	{
			return labelid > 0;
		}
	}

}
