/*
 * Upload handler that parses the first uploaded file as a list of estimation profiles and adds
 * them to the service's traffic factors for the requesting user, returning OK.
 */
package com.wellalin.traffic.actions.upload;

import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.EstimationProfileIO;
import com.wellalin.traffic.common.EstimationProfileList;

import java.io.File;
import java.util.ArrayList;

public class VolumeProfilesUpload extends UploadableItem {

	@Override
	public String receive(ArrayList<File> files, BIASServletRequestWrapper request, WimnetProgressMeter progressMeter) throws Exception {
		// Only the first file is read; an empty list makes get(0) throw IndexOutOfBoundsException.
		return this.receive(files.get(0), request);
	}

	private String receive(File f, BIASServletRequestWrapper request) throws Exception {
		EstimationProfileIO io = new EstimationProfileIO();
		EstimationProfileList results = io.parse(f.getAbsolutePath());
		getService().getPs().getPsTrafficFactors().add(request.getUser(), results, true);
		return OK;
	}
}
