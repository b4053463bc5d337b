/*
 * Base for upload handlers: each subclass turns a request's uploaded files into a stored result
 * and returns a status string, normally OK. Shared helpers write per-file entries to the user log
 * through the service from getService, unpack zip archives into a directory tree, and copy single
 * files into a target directory, refusing to overwrite unless told to. The id set by setId names
 * the item in toString and in the default log event.
 */
package com.wellalin.traffic.actions.upload;

import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.ixnovia.apputils.TreeCopy;
import com.ixnovia.io.UnzipperFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class UploadableItem {

	protected static final String OK = "ok";
	private String id;
	
	public abstract String receive(ArrayList<File> files, BIASServletRequestWrapper request, WimnetProgressMeter progressMeter) throws Exception ;

	/**
	 * Builds parameter:filename:extra, using na for a null parameter and the file length when no
	 * extra is given, e.g. null with a.csv of 120 bytes gives na:a.csv:120; any failure while
	 * logging is swallowed.
	 */
	protected final void log(User user, String uploadEventID, String parameter, File uploadedFile, String otherParams) {
		try {
			StringBuilder params=new StringBuilder();
			params.append(parameter!=null?parameter:"na");
			params.append(':');
			params.append(uploadedFile.getName());
			if (otherParams!=null) {
				params.append(':');
				params.append(otherParams);
			} else {
				params.append(':');
				params.append(uploadedFile.length());
			}
			getService().getPs().getPsLogFiles().userLog(user, uploadEventID, params.toString());
		} catch (Exception ex) {
			// don't phail		
		}
	}
	
	public void logDefault(User user, List<File> uploadedFiles) {
		for (File f:uploadedFiles) {
			// The event id is upload_ plus the item id, e.g. upload_sites.
			log(user,"upload_"+id,null,f,null);
		}
	}
	
	public boolean selfLogging() {
		return false;
	}

	public final static int unzip(File f, String rootDir, List<String> included, boolean overwriteExist) throws Exception {
		List<File> files = UnzipperFactory.zip.unzipTo(f,new File(rootDir));
		// Only regular files go into included, but the returned count covers every extracted
		// entry, directories too.
		for (File ff:files) {
			if (ff.isFile()) {
				included.add(ff.getAbsolutePath());
			}
		}
		return files.size();
	}
	
	/**
	 *  pusts the the file in the appropriate place if it can (so to speak)
	 */
	public static void push(File f, File toDir, boolean overwriteExist) throws Exception {
		File output = new File(toDir,f.getName());
		if (output.exists() && !overwriteExist) {
			throwFileExistsException(output);
		} else {
			TreeCopy.copyFile(f, output);			
		}
	}

	private static void throwFileExistsException(File f) throws IOException {
		throw new IOException("File exists: "+f.getName());
	}

	@Override
	public final String toString() {
		return id;
	}
	
	public void setId(String value) {
		this.id=value;
	}
	
	public final WimnetServiceImpl getService() {
		return WimnetWebHelper.getWimnetService();
	}
}
