/*
 * Runs the stationcontent command, which attaches files to a traffic station, edits their stored
 * properties, removes one or all of them, or prints them as a table. doPerform reads the operation
 * from the first parameter and the station from the second, then passes each case to the site file
 * store reached through the service. The add and addimagecontent cases open their source with
 * newFileStream and close it in a finally block before returning its length. addimagecontent first
 * checks with isWithinDirectory that the path stays inside the data source's images directory.
 * printHelpUsage documents the parameter order that each case reads.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.ContentPurpose;
import com.wellalin.traffic.common.ImageObjectInfo;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.processor.DataSource;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

public class StationContent extends WellalinSystemCommand {
	
	/**
	 * Operations accepted as the first parameter. getId returns the constant name, which the
	 * lowercased parameter must match, and the description feeds the help listing.
	 */
	enum OpType implements NameDescriptionInterface{
		add("Add a file"),
		addimagecontent("Adds a content file"),
		update("Update file content"),
		remove("Remove a file"),
		removeall("Remove all files"),
		list("List all files");
		private OpType(String desc) {
			this.description = desc;
		}
		private final String description;
		@Override
		public String getId() {
			return this.name();
		}
		@Override
		public String getDescription() {
			return description;
		}
	}
	
	/**
	 * Pattern for every date parameter, so 2011/01/01 parses to 1 January 2011. It is also printed
	 * in the help text.
	 */
	private String DATE_FORMAT = "yyyy/MM/dd";
	
	@Override
	protected void initInfo(WellalinSystemCommandInfo result) {
		result.command = "stationcontent";
		result.returnValue = "File size";
		result.isLongRunning = true;
		result.since = 49;
		result.summaryInfo = "Adds or removes file content from a station";
		result.shouldLog = true;
		result.printResultOnCompletion = CompletionPrintOperation.printreturnvalue;
	}

	@Override
	protected String doPerform(PAUCommandStructure command,
			ScriptExecutionEnvironment env, MonitorDisplay consoleOut,
			WimnetProgressMeter meter) throws Exception {

		// The operation name is lowercased before Enum.valueOf, so ADD and Add both select add. An
		// unknown name throws IllegalArgumentException before any station lookup.
		StationContent.OpType opType = StationContent.OpType.valueOf(command.getParam(0).toLowerCase());
		String stationID = command.getParam(1);
		
		// The station is looked up once, by station ID or logger ID, for every operation,
		// including list and removeall.
		TrafficMonitoringStation station = super.getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID_LOGGERID, stationID, false);
		
		switch (opType) {
		case add : 
			// Parameter order for add: 2 is the file path, 3 the date, 4 the purpose, 5 the
			// content type, 6 the description and the optional 7 the stored name.
			String filepath = command.getParam(2);
			Date date = TimeUtils.simpleDateFormat(this.DATE_FORMAT).parse(command.getParam(3));
			String purpose = command.getParam(4);
			String content_type = command.getParam(5);
			String description = command.getParam(6);
			WellalinSystemCommand.ExternalContentInputFile in = newFileStream(filepath, env.getTempFolder());
			// When newFileStream yields no stream, the command reports a size of 0 and stores
			// nothing.
			if(in == null){
				return "0";
			}
			// Without an eighth parameter, the stored name falls back to the name of the opened
			// input.
			String filename = command.getParam(7, in.getName());
			// The stream is closed in finally, so a failing addFile does not leave it open. The
			// length is still read afterwards as the return value.
			try{
				super.getService().getPs().getPsSite().getFiles().addFile(env.getUser(), 
						station.getId(),description, purpose, filename, in.stream, content_type, date.getTime());
			}finally{
				in.close();
			}
			return Long.toString(in.length);
		case addimagecontent :
			// The parameter order here differs from add: 2 is the data source description, 3 the
			// date, 4 the content type, 5 the description and 6 a path inside the images
			// directory. The purpose is fixed to the image content purpose.
			String datasource = command.getParam(2);
			DataSource ds = super.getService().getDataloader().getDataSourceFromDescription(datasource);
			date = TimeUtils.simpleDateFormat(this.DATE_FORMAT).parse(command.getParam(3));
			purpose = ContentPurpose.image.name();
			content_type = command.getParam(4);
			description = command.getParam(5);
			filepath = command.getParam(6);
			File f = new File(ds.getImagesDirectory(), filepath);
			// Both sides are canonicalised. With an images directory of /data/img, a path such as
			// ../other/x.png resolves outside /data/img/ and is rejected before any file is
			// opened.
			if(!isWithinDirectory(new File(ds.getImagesDirectory(), "."), f)){
				throw new IllegalArgumentException("The file must be located in the images directory of the datasource: " + filepath);
			}
			in = newFileStream(f.getAbsolutePath(), env.getTempFolder());
			if(in == null){
				return "0";
			}
			try{
				// The relative path given by the caller, not the opened file's name, becomes the
				// stored content name.
				super.getService().getPs().getPsSite().getFiles().addFile(env.getUser(), 
						station.getId(),description, purpose, filepath, in.stream, content_type, date.getTime());
			}finally{
				in.close();
			}
			long addedLength = in.length;
			// The source image is deleted from the data source directory only after addFile
			// returned without throwing and the recorded length is greater than -1.
			if(addedLength > -1) {
				f.delete();
			}
			return Long.toString(addedLength);
		case update :
			filename = command.getParam(2);
			// update loads the existing properties and overwrites only those whose parameter is
			// present. For example, update,15013,IMG_3264.JPG,2015/07/03 changes only the date.
			ImageObjectInfo existingInfo = super.getService().getPs().getPsSite().getFiles().getFileProperties(station.getId(), filename);

			if(command.getParam(3, null) != null)
				existingInfo.setDate(TimeUtils.simpleDateFormat(this.DATE_FORMAT).parse(command.getParam(3)));
			if(command.getParam(4, null) != null)
				existingInfo.setPurpose(command.getParam(4));
			if(command.getParam(5, null) != null)
				existingInfo.setType(command.getParam(5));
			if(command.getParam(6, null) != null)
				existingInfo.setDescription(command.getParam(6));
			// A null new name is passed when no eighth parameter is given, leaving the rename
			// decision to updateFile. update then falls through to the null return.
			String newfilename = command.getParam(7,null);
			super.getService().getPs().getPsSite().getFiles().updateFile(env.getUser(), existingInfo, newfilename);
			break;
		case remove : 
			filename = command.getParam(2);
			super.getService().getPs().getPsSite().getFiles().deleteFile(env.getUser(), station.getId(), filename);
			// remove and removeall return -1 instead of a size.
			return Integer.toString(-1);
		case removeall :
			super.getService().getPs().getPsSite().getFiles().removeAllContentFromSite(env.getUser(), station.getId());
			return Integer.toString(-1);
		case list :
			// list prints one row per stored file with its name, date, purpose and description,
			// then falls through to the null return.
			consoleOut.printHeaderRow (new Object []{"Name","Date","Purpose","Description"});
			List<ImageObjectInfo> files = super.getService().getPs().getPsSite().getFiles().getFilesForSite(station.getId());
			for(ImageObjectInfo file : files){
				consoleOut.printBodyRow(new Object []{
						file.getContentName(), file.getDate(), file.getPurpose(), file.getDescription()});
			}
			break;
		}
		
		// Reached only by update and list.
		return null;
	}

	/**
	 * Returns true when f's canonical path starts with base's canonical path plus a trailing
	 * separator. The separator is appended so that a base of /data/img does not also accept
	 * /data/images2/x.png. Canonical paths resolve . and .. segments, which is why base is passed
	 * as the directory joined with "." and still yields the directory itself.
	 */
	private static boolean isWithinDirectory(File base, File f) throws IOException {
		String basePath = base.getCanonicalPath();
		if(!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return f.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Prints the syntax, parameters and an example for each operation, in the same positional
	 * order that doPerform reads them.
	 */
	@Override
	public void printHelpUsage(User user, MonitorDisplay out) {
		out.printHelpMultipleCommandSyntax(StationContent.OpType.values(), false);
		out.printCommandSyntax(getCommand(), OpType.add + ",stationid,filepath,date,purpose,data_type,description,filename");
		out.printHelpConstant(OpType.add.name(), "Command to add a file");
		out.printHelpParameter("stationid", ParamRequiredStatus.always, "A valid station ID");
		out.printHelpParameter("filepath", ParamRequiredStatus.always, "The full path to load the file. This can be a file local to the server, or a URL");
		out.printHelpParameter("date", ParamRequiredStatus.always, "Date with format " + DATE_FORMAT);
		out.printHelpParameter("purpose", ParamRequiredStatus.always, "Purpose of the file", "Options may include, but are not limited to, the following", ContentPurpose.values());
		out.printHelpParameter("data_type", ParamRequiredStatus.notrequired, "Type of content.  This is a free field and could be any kind of key value that represents the file content.  For example, for reports this could be set to vol, cls, spd, wim, etc");
		out.printHelpParameter("description", ParamRequiredStatus.always, "Description to give the file");
		out.printHelpParameter("filename", ParamRequiredStatus.notrequired, "The short name to give the file. This defaults to the name in the filepath");
		out.printExample(getCommand(), OpType.add + ",045,C:\\vol_045_201103.pdf,2011/01/01,rep, ,Station 045 monthly volume Jan 2011,vol_045_201103.pdf", "Adds report C:\\vol_045_201103.pdf to station 045", "Note that the filepath is local to the server");
		out.printCommandSyntax(getCommand(), OpType.addimagecontent + ",stationid,datasource,date,purpose,data_type,description,filename");
		out.printHelpParameter("stationid", ParamRequiredStatus.always, "A valid station ID");
		out.printHelpParameter("datasource", ParamRequiredStatus.always, "A valid Datasource Description");
		out.printHelpParameter("date", ParamRequiredStatus.always, "Date with format " + DATE_FORMAT);
		out.printHelpParameter("data_type", ParamRequiredStatus.notrequired, "Type of content.  This is a free field and could be any kind of key value that represents the file content.  For example, for reports this could be set to vol, cls, spd, wim, etc");
		out.printHelpParameter("description", ParamRequiredStatus.always, "Description to give the file");
		out.printHelpParameter("filename", ParamRequiredStatus.always, "The name of the file uploaded.  This must be unique to each station");
		out.printExample(getCommand(), OpType.addimagecontent + ",045,Schematics,2024/05/16,Site Sketch,Sketch of the Site setup,schematic_6001.png", "Adds the image filename that was uploaded to the Datasource Schematics and attaches it to station 045", "If successful the file will be deleted from the Datasource.");
		out.printCommandSyntax(getCommand(), OpType.update + ",stationid,filename,date,purpose,data_type,description,newfilename");
		out.printHelpConstant(OpType.update.name(), "Command to update a file");
		out.printHelpParameter("stationid", ParamRequiredStatus.always, "A valid station ID");
		out.printHelpParameter("filename", ParamRequiredStatus.always, "The name of the existing file content");
		out.printHelpParameter("date", ParamRequiredStatus.notrequired, "Date with format " + DATE_FORMAT);
		out.printHelpParameter("purpose", ParamRequiredStatus.notrequired, "Purpose of the file. See above for more options");
		out.printHelpParameter("data_type", ParamRequiredStatus.notrequired, "Type of content. See above for more information");
		out.printHelpParameter("description", ParamRequiredStatus.notrequired, "Description to give the file");
		out.printHelpParameter("newfilename", ParamRequiredStatus.notrequired, "The short name to give the file. This defaults to the name in the filepath");
		out.printExample(getCommand(), OpType.update + ",045,vol_045_201103.pdf,2014/03/08,cal, , ,vol_045_201103_2.pdf", "Updates various attributes of vol_045_201103.pdf from station 045", null);
		out.printExample(getCommand(), OpType.update + ",15013,IMG_3264.JPG,2015/07/03", "Updates the date of IMG_3264.JPG at station 15013", null);
		out.printCommandSyntax(getCommand(), OpType.remove + ",stationid,filename");
		out.printHelpConstant(OpType.remove.name(), "Command to remove a file");
		out.printHelpParameter("stationid", ParamRequiredStatus.always, "A valid station ID");
		out.printHelpParameter("filename", ParamRequiredStatus.always, "The name of the existing file content");
		out.printExample(getCommand(), OpType.remove + ",045,vol_045_201103.pdf", "Removes vol_045_201103.pdf from station 045", null);
		out.printCommandSyntax(getCommand(), OpType.removeall + ",stationid");
		out.printHelpConstant(OpType.removeall.name(), "Command to remove all files assigned to a station");
		out.printHelpParameter("stationid", ParamRequiredStatus.always, "A valid station ID");
		out.printExample(getCommand(), OpType.removeall + ",045", "Removes all files from station 045", null);
		out.printCommandSyntax(getCommand(), OpType.list + ",stationid");
		out.printHelpConstant(OpType.list.name(), "Command to list all files assigned to a station");
		out.printHelpParameter("stationid", ParamRequiredStatus.always, "A valid station ID");
		out.printExample(getCommand(), OpType.list + ",045", "Lists all files from station 045", null);
	}
	
	
}
