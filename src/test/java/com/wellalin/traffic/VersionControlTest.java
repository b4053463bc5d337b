/*
 * Writes a restore point for a station into the temp directory, then reads it back by the
 * station's id. It checks that the user name and notes spanning two lines come back unchanged.
 */
package com.wellalin.traffic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import bias.security.User;

import com.wellalin.traffic.common.TrafficMonitoringStation;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Restore points of stations, kept under the configured versioning directory.
 */
class VersionControlTest
{
	@Test
	void notesOfSeveralLinesReadBackWhole(@TempDir File dir) throws Exception
	{
		WimnetServiceImpl svc = new WimnetServiceImpl()
		{
			// Restore points are written under this directory, so each run starts empty and the
			// first restore point read back is the one created here.
			final Configuration conf = new Configuration()
			{
				@Override
				public File getVersioningDirectory()
				{
					return dir;
				}
			};

			@Override
			public Configuration getConfiguration()
			{
				return conf;
			}
		};
		TrafficMonitoringStation stn = new TrafficMonitoringStation(0);
		stn.setClientID("S1");
		stn.setId(7);
		VersionControl vc = new VersionControl(svc);
		vc.createRestorePoint(new User("ann"), stn, "Loops replaced\nafter the resurfacing");

		// The station's id 7, not its client id, is the key for reading restore points back.
		VersionControl.VersionInfo read = vc.getStationRestorePoints(7).get(0);
		assertEquals("ann", read.userName);
		assertEquals("Loops replaced\nafter the resurfacing", read.notes);
	}
}
