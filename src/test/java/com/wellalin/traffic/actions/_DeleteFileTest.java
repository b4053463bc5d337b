/*
 * Checks that _DeleteFile.deleteFiles with a year filter hands on only the files whose data starts
 * in that year and returns how many there were. The PsFileControl proxy answers any call by
 * building a file whose id, and year, is the call's first argument. The inner deleteFiles overload
 * is overridden so that it collects the files it receives.
 */
package com.wellalin.traffic.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficDataFile;
import com.wellalin.traffic.common.TrafficDataFileList;
import com.wellalin.traffic.ps.PsFactory;
import com.wellalin.traffic.ps.PsFileControl;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Calendar;

import org.junit.jupiter.api.Test;

public class _DeleteFileTest {

	/** A file whose data starts on 1 June of the year given as its id. */
	private static TrafficDataFile fileOfYear(long year) {
		TrafficDataFile.TDFSummaryRec summary = TrafficDataFile.createSummaryRec();
		summary.wellalinFileId = year;
		// Only the first entry of TimeSpan is set, so the year filter can only be judged on the
		// start time.
		summary.TimeSpan[0] = TimeUtils.newCalendar((int) year, Calendar.JUNE, 1).getTimeInMillis();
		return TrafficDataFile.createAsLoaded(summary, new ArrayList<>());
	}

	@Test
	public void yearFilterDeletesOnlyTheFilesOfThatYear() throws Exception {
		PsFileControl files = (PsFileControl) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {PsFileControl.class},
				(proxy, method, args) -> fileOfYear((Long) args[0]));
		PsFactory ps = new PsFactory() {
			@Override
			public PsFileControl getPsFileControl() {
				return files;
			}
		};
		WimnetServiceImpl service = new WimnetServiceImpl() {
			@Override
			public PsFactory getPs() {
				return ps;
			}
		};
		TrafficDataFileList deleted = new TrafficDataFileList();
		_DeleteFile action = new _DeleteFile() {
			@Override
			public WimnetServiceImpl getWimnetService() {
				return service;
			}

			@Override
			public void deleteFiles(TrafficDataFileList filesToDelete, boolean removeRawTrafficRecords, boolean deleteRawFiles, User user, WimnetProgressMeter meter) {
				for (int f = 0; f < filesToDelete.size(); f++) {
					deleted.addFile(filesToDelete.getFile(f));
				}
			}
		};
		User user = new User("admin");

		// Of ids 2019, 2020 and 2021, only 2020 starts in the filter year 2020, so one file is
		// passed on and counted.
		int count = action.deleteFiles(new long[] {2019, 2020, 2021}, 2020, true, false, user, WimnetProgressMeter.createDummy(user));

		assertEquals(1, count);
		assertEquals(2020L, deleted.getIds()[0]);
	}
}
