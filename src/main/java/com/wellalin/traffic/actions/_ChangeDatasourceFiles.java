/*
 * Deletes the data files whose ids were ticked in the request, collecting the ids from cbc_ and
 * cbq_ prefixed parameters. The shared delete action does the work, with raw file deletion turned
 * off, and the action answers with the number of files removed from the database as text.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;

import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

public class _ChangeDatasourceFiles extends WIMNetAction {

	@Override
	public String doProcess(Application app, BIASServletRequestWrapper request, WimnetProgressMeter meter) throws Exception {
		
		Map <String,String> loaded = request.getParameterMap("cbc_",true);
		Map <String,String> loadedqc = request.getParameterMap("cbq_",true);

		// The two checkbox sets are merged so that a single delete call handles both, and each map
		// value is taken as one file id.
		loaded.putAll(loadedqc);
		
		long[] loadedIds = toLongArray(loaded);
		User user = request.getUser();

		// Progress messages from the long delete run are kept out of the meter's history.
		meter.setAddProgressUpdatesToHistory(false);
		_DeleteFile df = super.getWimnetService().getDeleteFile();

		boolean deleteRawFiles = false;
		int numberDeletedFromDB = df.deleteFiles(loadedIds, 0, true, deleteRawFiles, user, meter);
		
		return Integer.toString(numberDeletedFromDB);
	}

	/**
	 * Parses each map value as a long, in the map's iteration order. A non-numeric value makes
	 * Long.parseLong throw NumberFormatException, which ends the action before anything is
	 * deleted.
	 */
	private long[] toLongArray(Map <String,String> stuff) {
		long[] myLongs = new long[stuff.size()];
		int i = 0;
		Iterator <String>  strs = stuff.values().iterator();
		while (strs.hasNext()) {
			myLongs[i++]=Long.parseLong(strs.next());
		}
		return myLongs;
	}


	private String[] toStringArray(StringTokenizer files) {
		int i = 0;
		String[] nfiles = new String[files.countTokens()];
		while (files.hasMoreTokens()) {
			String f = files.nextToken();
			nfiles[i] = f;
			i++;		
		}
		return nfiles;
	}	
}
