/*
 * Holds the settings of a realtime report run as key parts of a WebContent named mode_status, with
 * the destination kept in its description, so the settings travel with that content. Getters read
 * the parts back and fall back to defaults when a part is missing or does not parse. Booleans
 * count as set only when the stored text equals true, ignoring case. The last action time and
 * message are plain fields, kept only in this object.
 */
package com.wellalin.traffic.processor;

import bias.app.contman.WebContent;
import bias.security.User;

import com.wellalin.traffic.TrafficServerDirectoryOffset;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.common.TimeUtils;
import com.ixnovia.io.StringTool;

import java.io.File;

public class RealtimeModeStatus
{
	private final WimnetServiceImpl svc;
	private final WebContent container;
	private final User user;

	/**
	 * Part names in the content key; renaming one leaves settings stored under the old name unread
	 * by these getters.
	 */
	private static final String
		KEY_MODE		 = "_mode",
		KEY_SITEGROUP	 = "_sitegroup",
		KEY_WAITTIME_MINS = "_waittime",
		KEY_APPEND	  = "_append",
		KEY_PERIOD		= "period",
		KEY_REPORTNAME	= "reportname",
		KEY_RECIPIENTUSER = "user",
		KEY_FOCUSLINK   = "focuslink",
		KEY_SGCOMMENT   = "sgcomment";

	public static final String
		KEY_EXPORT_TO_TCDB = "exporttotcdb",
		CONTENT_NAME = "mode_status",
		HURRICANE_REPORT = "hurricaneevacuation",
		SPEED_REPORT  = "speedcompliance";

	/**
	 * Fallbacks for a missing or unparsable period or wait time; defaultMode also uses them.
	 */
	private static final int
		DEF_PERIOD	   = 11,
		DEF_WAIT_TIME_MINS = 30; //mins

	public RealtimeModeStatus(WimnetServiceImpl svc, WebContent data, User user)
	{
		this.svc = svc;
		this.container = data;
		this.user = user;
	}
	/**
	 * frequency is stored under the period key; on and append go in as the strings true or false,
	 * while sgComment and exportToTCDB are passed to addPart as booleans.
	 */
	public RealtimeModeStatus(WimnetServiceImpl svc, boolean on, String sitegroup, String destinationAddress, String reportName,
		   int frequency, int waitTimeMins, User fromUser, String recipientUser, boolean append, String focusLink,
		   boolean sgComment, boolean exportToTCDB)
	{
		this(svc, new WebContent(), fromUser);
		this.container.setName(CONTENT_NAME);
		this.container.setDescription(destinationAddress);
		this.container.getKey().addPart(KEY_RECIPIENTUSER, recipientUser);
		this.container.getKey().addPart(KEY_SITEGROUP    , sitegroup);
		this.container.getKey().addPart(KEY_WAITTIME_MINS, Integer.toString(waitTimeMins));
		this.container.getKey().addPart(KEY_MODE         , String.valueOf(on));
		this.container.getKey().addPart(KEY_APPEND       , String.valueOf(append));
		this.container.getKey().addPart(KEY_PERIOD       , Integer.toString(frequency));
		this.container.getKey().addPart(KEY_REPORTNAME   , reportName);
		this.container.getKey().addPart(KEY_FOCUSLINK    , focusLink);
		this.container.getKey().addPart(KEY_SGCOMMENT    , sgComment);
		this.container.getKey().addPart(KEY_EXPORT_TO_TCDB, exportToTCDB);
	}

	/** Returns a newly-created status with the default settings. */
	public static RealtimeModeStatus defaultMode(WimnetServiceImpl svc, User user)
	{
		return new RealtimeModeStatus(svc, false, "", "", HURRICANE_REPORT, DEF_PERIOD, DEF_WAIT_TIME_MINS, user, "", true, "", false, false);
	}

	public WebContent toWebContent()
	{
		return container;
	}
	public User getUser()
	{
		return user;
	}
	public boolean isOn()
	{
		try
		{
			// A missing part gives null, and the resulting exception is caught, so an absent value
			// means off.
			return container.getKey().getPart(KEY_MODE).equalsIgnoreCase(String.valueOf(true));
		}
		catch (Exception ex)
		{
			return false;
		}
	}
	public boolean append()
	{
		try
		{
			return container.getKey().getPart(KEY_APPEND).equalsIgnoreCase(String.valueOf(true));
		}
		catch (Exception ex)
		{
			return false;
		}
	}
	/**
	 * Returns the destination as stored in the content's description; see
	 * {@link TrafficServerDirectoryOffset} for resolving it to a directory.
	 */
	public String getDestinationStr()
	{
		return container.getDescription();
	}
	public File getDestinationDir()
	{
		TrafficServerDirectoryOffset tsdo = new TrafficServerDirectoryOffset(svc, getDestinationStr());
		return tsdo.getAbsoluteFile();
	}
	public String getRecipientUser()
	{
		String result = container.getKey().getPart(KEY_RECIPIENTUSER);
		// Missing or blank recipients read as empty, so shouldEmailResult is false.
		if (result == null) result = "";
		return result.trim();
	}
	public String[] getRecipientUsers()
	{
		String users = getRecipientUser();
		if(users.length() == 0) return new String[0];
		// Comma-separated list; an empty value gives an empty array rather than one blank name.
		return StringTool.split(users,',');
	}
	public boolean shouldEmailResult()
	{
		return !getRecipientUser().equals("");
	}
	public int getWaitTimeMins()
	{
		try
		{
			// Missing or non-numeric text falls back to 30 minutes.
			return Integer.parseInt(container.getKey().getPart(KEY_WAITTIME_MINS));
		}
		catch (Exception ex)
		{
			return DEF_WAIT_TIME_MINS;
		}
	}
	/** The number of minutes until the wait-time minute of the hour is next reached. */
	public int getRemainingTimeMins()
	{
		//prepare:
		int waitTime = getWaitTimeMins();
		TimeUtils.DateTimeElements ymd_hms = TimeUtils.getYMD_HMS(0);

		//compute:
		int result = waitTime - ymd_hms.minute;

		// Wraps past the hour: with wait 30, minute 45 gives -15 and then 45, minute 10 gives 20,
		// and minute 30 gives 0.
		if (result < 0) result += 60;

		return result;
	}

	public int getPeriod()
	{
		try
		{
			return Integer.parseInt(container.getKey().getPart(KEY_PERIOD));
		}
		catch (Exception ex)
		{
			return DEF_PERIOD;
		}
	}
	public String getSiteGroup()
	{
		return container.getKey().getPart(KEY_SITEGROUP);
	}
	public String getReportName()
	{
		String result = container.getKey().getPart(KEY_REPORTNAME);
		// A missing report name falls back to HURRICANE_REPORT.
		if (result == null) result = HURRICANE_REPORT;
		return result;
	}

	public String getFocusLink()
	{
		return container.getKey().getPart(KEY_FOCUSLINK);
	}

	public boolean hasFocusLink()
	{
		// A null or empty link counts as none.
		return getFocusLink() != null && getFocusLink().length() > 0;
	}

	/** Returns whether station group comments should be updated with the result
	 * of the realtime process.
	 */
	public boolean shouldUpdateStationGroupComments()
	{
		try
		{
			return container.getKey().getPart(KEY_SGCOMMENT).equalsIgnoreCase(String.valueOf(true));
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	/**
	 * Not stored in the container, so a status rebuilt from its WebContent starts at 0 with an
	 * empty message.
	 */
	private long lastActionTime;

	public long getLastActionTime()
	{
		return lastActionTime;
	}
	private String lastActionInfo = "";
	public String getLastActionInfo()
	{
		return lastActionInfo;
	}
	public void setLastAction(long time, String msg)
	{
		this.lastActionTime = time;
		this.lastActionInfo = msg;
	}
}
