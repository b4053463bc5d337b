/*
 * Builds a user-defined vehicle class scheme and its rules from an uploaded file and installs them
 * for the uploading user. A path ending in the tcf extension is compiled by a class loaded by
 * name, and any other file by the XML reader. The scheme takes the user as owner, is uploaded
 * through the content management service, and the upload is logged here.
 */
package com.wellalin.traffic.actions.upload;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions._AddUDVC;
import com.wellalin.traffic.udvclass.UDVClassRuleList;
import com.wellalin.traffic.udvclass.UDVClassScheme;
import com.wellalin.traffic.udvclass.UDVClassXMLReader;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

/**
 * upload and install a user-defined vehicle class scheme
 * from a vehicle classification file
 *
 */
public class UDVCUpload extends UploadableItem {
	public interface ExternalUDVCCompiler {
		UDVClassScheme compile(File vcfFile, UDVClassRuleList rulesOutput) throws Exception;
	}
	
	/**
	 * Fills the given rule list while reading and returns the scheme; the stream is closed in the
	 * finally block even when reading fails.
	 */
	class StandardXMLFileCompiler implements ExternalUDVCCompiler {

		@Override
		public UDVClassScheme compile(File xml, UDVClassRuleList rulesOutput) throws Exception {
			UDVClassScheme scheme = new UDVClassScheme();
			UDVClassXMLReader reader = new UDVClassXMLReader();
			FileInputStream fis = new FileInputStream(xml);
			try {
				reader.read(fis, scheme, rulesOutput);
				return scheme;
			} finally {
				fis.close();
			}
		}
	}
	
	
	private String TIRTL_EXTENSION = "tcf";
	
	/**
	 * compiler for the binary TIRTL format, loaded by class name
	 */
	private String TIRTL_CLASSNAME = "com.caldelin.wim.tirtl.TirtlTCFUDVCCompiler";

	@Override
	public String receive(ArrayList<File> files, BIASServletRequestWrapper request, WimnetProgressMeter meter) throws Exception {
		return receive(files.get(0), request);
	}
	
	
	private String receive(File f, BIASServletRequestWrapper request) throws Exception {
		return receive(f, request.getApplication(), request.getUser());
	}
	
	/**
	 * allows a task to be done that has no request parameters
	 * 
	 * @param f
	 * @param app
	 * @param user
	 * @return Name of uploaded user defined vehicle class.
	 * @throws Exception
	 */
	public String receive(File f, Application app, User user) throws Exception {
		if (f == null) {
			ThrowWimnetException.xmlFileNotSubmitted();
		}
		//
    	ExternalUDVCCompiler compiler = null;
    	// The test ignores case and matches any path ending in those letters; the loaded class
    	// needs a public no-argument constructor.
    	if (f.getAbsolutePath().toLowerCase().endsWith(TIRTL_EXTENSION)) {
    		compiler = (ExternalUDVCCompiler)Class.forName(TIRTL_CLASSNAME).newInstance();
    	} else {
    		compiler = new StandardXMLFileCompiler();
    	}
    	UDVClassRuleList rules = new UDVClassRuleList();
    	// The compiler fills rules as it works, so the scheme and rules are handed on together.
    	UDVClassScheme scheme = compiler.compile(f, rules);
    	scheme.setOwner(user.getName());
    	_AddUDVC uploader = new _AddUDVC();
    	uploader.upload(scheme, rules, app.getServices().getContentManagementService(), user);
		// Logs under "addudvc" with the scheme name and the source file.
		super.log(user, "addudvc", scheme.getName(), f, null);
		return scheme.getName();
	}
	
	@Override
	public boolean selfLogging() {
		return true;
	}


}
