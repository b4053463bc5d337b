/*
 * Wraps a TrafficDataFileList, keeping its date range from construction, and holds a station and
 * direction set later. setDirection reads the station, so setStation must run first. hasData
 * depends on the first date of the range, and getSiteId reads the file at index 0.
 */
package com.wellalin.traffic.actions.download;

import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.TrafficDataFileList;
import com.wellalin.traffic.common.TrafficMonitoringStation;

public class TrafficDataFileListHelper
{
	final long[] dates;
	private final TrafficDataFileList files;
	public TrafficMonitoringStation station;
	public Compass dir;

	public TrafficDataFileListHelper(TrafficDataFileList files)
	{
		this.dates = files.getDateRange();
		this.files = files;
		if (dates[0] == 0)
		{
			return;
		}
	}

	public TrafficDataFileList getFiles()
	{
		return files;
	}

	public int getSiteId()
	{
		return files.getFile(0).getSiteId();
	}

	public void setStation(TrafficMonitoringStation s)
	{
		station = s;
	}

	protected void setStation(TrafficMonitoringStation s, int useDirection)
	{
		setStation(s);
		setDirection(useDirection);
	}
	public int[] lps = null;

	public void setDirection(int useDirection)
	{
		// A code of 0 or less keeps all of the station's logging positions; a positive code keeps
		// only those facing that compass direction.
		if (useDirection > 0)
		{
			dir = Compass.fromCode(useDirection);
			lps = station.getLoggingPositions().getDirectionTo(dir).toArray();
		}
		else
		{
			lps = station.getLoggingPositions().toArray();
		}
	}

	public boolean hasData()
	{
		return dates[0] > 0;
	}
}
