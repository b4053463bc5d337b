package com.wellalin.traffic.actions.upload;

import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.PropertiesIO;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions._InstallTemplate;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

public class TemplateReportUpload extends UploadableItem {

	@Override
	public String receive(ArrayList<File> files, BIASServletRequestWrapper request,
			WimnetProgressMeter meter) throws Exception {
		// Only the first uploaded file is used; an empty list throws IndexOutOfBoundsException.
		return receive(files.get(0), request);
	}

	/**
	 * installs the template described by the uploaded properties file
	 * 
	 * @param f
	 * @param request
	 * @return
	 * @throws Exception
	 */
	public String receive(File f, BIASServletRequestWrapper request) throws Exception {
		//
		// receive a report (should be *.properties)

		Properties otherProps = com.wellalin.traffic.PropertiesIO.load(f);
		{
			_InstallTemplate it = new _InstallTemplate();
			// Installing may overwrite an existing template, and the name comes from the
			// systemname property, which may be null.
			it.install(request.getUser(), otherProps, true /*canoverwrite*/, otherProps.getProperty("systemname"));
		}
		return "ok";
	}
	
}
