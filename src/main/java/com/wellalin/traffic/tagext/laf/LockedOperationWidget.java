package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.HTMLObjectList;
import com.wellalin.traffic.LockableOperation;
import com.wellalin.traffic.OperationLockManager;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.tagext.LanguageLabel;

/**
 * Utility for rendering html for {@link OperationLockManager}.
 */
public class LockedOperationWidget
{

	/**
	 * Lookup the current status or Null if not running.
	 * @param operation 
	 * @param param
	 * @param user
	 */
	public String getSimpleMessage(LockableOperation operation, Object param, User user)
	{
		OperationLockManager lockManager = WimnetWebHelper.getWimnetService().getLockManager();
		// The message is built only while the operation is locked for this exact param.
		if (lockManager.isLocked(operation, param))
		{
			StringBuilder msg = new StringBuilder();
			msg.append(LanguageLabel.getMessage(1291, user));
			if (param != null)
			{
				msg.append(" - ");
				msg.append(param);
			}
			// Formatted as "label - param [operator percent %]"; the " - param" part is left out
			// when param is null.
			msg.append(" [");
			msg.append(lockManager.getOperator(operation, param));
			msg.append(' ');
			msg.append(lockManager.percentComplete(operation, param));
			msg.append(" %]");
			return msg.toString();
		}
		else
		{
			return null;
		}
	}

	/**
	 * Gets the simple message if a resource is locked and renders it as HTML text.
	 * @param operation
	 * @param param
	 * @param user
	 */
	public HTMLObjectList getSimpleMessageAsHTML(LockableOperation operation, Object param, User user)
	{
		HTMLObjectList result = new HTMLObjectList();
		String msg = getSimpleMessage(operation, param, user);
		// When not locked, the returned list is empty rather than null.
		if (msg != null)
			result.addText(msg);
		
		return result;
	}

}
