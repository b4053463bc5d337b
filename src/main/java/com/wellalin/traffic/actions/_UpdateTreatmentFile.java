/*
 * Either deletes or saves a user treatment entry for a data source file, chosen by the "delete"
 * flag. When saving, it turns up to twenty numbered form rows into a map from file location to
 * location id. That map is passed to the treatment file system together with the user's name and
 * the station id.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.processor.DataSource;
import com.wellalin.traffic.processor.UserTreatmentFileSystem;

import java.util.HashMap;

public class _UpdateTreatmentFile extends WIMNetAction {

	@Override
	public String doProcess(Application app, BIASServletRequestWrapper request, WimnetProgressMeter meter) throws Exception {

		User user = request.getUser();
		String dsName = request.assertString("datasource_name");
		String offsetAddress = request.assertString("_filename");

		DataSource ds = super.getWimnetService().getDataloader().getDataSource(dsName);
		UserTreatmentFileSystem utfs = super.getWimnetService().getDataloader().getUserTreatmentFileSystem();
		// A delete request returns here. It needs only the data source and file name, and none of
		// the row parameters are read.
		boolean delete = request.getParameter("delete", false);
		if (delete) {
			utfs.deleteUserTreatment(ds, offsetAddress);
			return "ok";
		}
		String stationID = request.getParameter("ownersiteid");
		HashMap<Integer, Integer> locIDMap = new HashMap<Integer, Integer>();
		// Exactly rows 0 to 19 are scanned, and rows with a missing locid are skipped. For
		// example, locid_3=7 with fileLoc_3=2 adds 2→7. If two rows share a fileLoc, the later row
		// wins, and a row with no fileLoc is stored under -1.
		for (int row = 0; row < 20; row++) {
			int locId = request.getParameter("locid_" + row, -1);
			if (locId != -1) {
				locIDMap.put(request.getParameter("fileLoc_" + row, -1), locId);
			}
		}
		utfs.save(ds, offsetAddress, user.getName(), stationID, 0, locIDMap);
		return "ok";
	}
}
