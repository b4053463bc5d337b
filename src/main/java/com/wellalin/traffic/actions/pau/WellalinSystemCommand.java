package com.wellalin.traffic.actions.pau;

import bias.jsp.WebMessageInfo;
import bias.security.User;

import com.wellalin.traffic.TrafficServerDirectoryOffset;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.actions.PAUCommandFactory;
import com.ixnovia.apputils.TreeCopy;
import com.ixnovia.io.HttpUtils;

import solvedex.traffic.formats.RawFmtUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

/**
 * Represents a single command in the PAU system.
 * 
 */
public abstract class WellalinSystemCommand implements Comparable<WellalinSystemCommand>{
	
	/**
	 * Filled once by the constructor. initInfo runs before subclass field initializers, so it must
	 * not rely on subclass instance fields.
	 */
	private final WellalinSystemCommandInfo info = new WellalinSystemCommandInfo();
	private PAUCommandFactory factory;
	protected final void setFactory(PAUCommandFactory f){ this.factory = f; }
	protected PAUCommandFactory getFactory(){ return this.factory; }
	
	/**
	 * IMPORTANT Initialises the command information once only. These are
	 * values that dont change regardless of which user calls it.
	 */
	public WellalinSystemCommand(){
		initInfo(info);
	}
	
	
	/**
	 * User implementation of this method details information about themselves.
	 * Do not set user-specific information here.
	 */
	protected abstract void initInfo(WellalinSystemCommandInfo result);

	@Override
	public int compareTo(WellalinSystemCommand o) {
		// Commands sort by their command text.
		return getCommand().compareTo(o.getCommand());
	}

	public enum CompletionPrintOperation{
		printnothing,
		printreturnvalue,
		printok
	}
	
	public final static String OK = "ok";
	/**
	 * Executes the command.
	 * 
	 * 
	 * @param cmd The command, parameters and user info.
	 * @param display The channel via which commands should write their output. 
	 * If the command returns data then the String data must be returned from the
	 * {@link #doPerform(PAUCommandStructure, ScriptExecutionEnvironment, MonitorDisplay, WimnetProgressMeter)}
	 * method and is printed into display according to the command's completion print operation.
	 * @param meter Progress meter for the command.
	 * @throws Exception
	 */
	public final void exec(PAUCommandStructure cmd, MonitorDisplay display, WimnetProgressMeter meter) throws Exception{
		
		ScriptExecutionEnvironment env = cmd.getEnv();
		
		beforeExec();
		
		String result = doPerform(cmd, env, display, meter);
		
		// Stored before any printing, so the result is kept even when nothing is printed.
		env.setLastResult(result);
		
		if(info.printResultOnCompletion==CompletionPrintOperation.printnothing) return;
		
		// printok always prints "ok" and discards the returned value.
		if(info.printResultOnCompletion==CompletionPrintOperation.printok) {
			display.println(OK);
			return;
		}
		
		// With showReturnValue true, the line is printed even for a null result, e.g. "name :
		// null". Otherwise, a null result prints nothing.
		if(info.showReturnValue()){
			display.println(info.returnValue+" : "+result);
			
		} else if(result!=null){
			display.println(result);
		}
		
	}
	
	protected void beforeExec()throws Exception{
	}
	
	protected abstract String doPerform(
			PAUCommandStructure command, 
			ScriptExecutionEnvironment env,
			MonitorDisplay consoleOut,
			WimnetProgressMeter meter
		) throws Exception;
	
	/**
	 * A short piece of text identifying the command
	 */
	public final String getCommand(){
		return info.command;
	}
	
	public final WellalinSystemCommandInfo getInfo(){ return info; }
	
	public final String getSummaryInformation(User user){
		return info.summaryInfo;
	}
	
	public final String getContextInfo(User user){
		return info.contextInfo;
	}
	
	public final CommandVisibility visibility(){
		return info.visibility;
	}
	
	/**
	 * Prints help on the command
	 */
	public abstract void printHelpUsage(User u, MonitorDisplay out);

	/**
	 * Prints extended help on the command. Unlike the standard help this is only
	 * printed when a subsequent parameter is specified. 
	 * 
	 */
	public void printExtendedHelpUsage(String helpParameter, User u, MonitorDisplay out) throws Exception {
	}
	
	/**
	 * This enum is used when printing command help.
	 */
	public enum ParamRequiredStatus{
		
		always,
		/**
		 * depends on other parameters
		 */
		depends,
		notrequired,
		unknown,
		constant;
	}
	

	
	//*****************************************************************************
	// DEPENDENCIES
	//*****************************************************************************

	/**
	 * Returns the monitoring service.
	 */
	protected final WimnetServiceImpl getService(){ return WimnetWebHelper.getWimnetService(); }
	
	/**
	 * Writes a user log entry, ignoring any failure.
	 */
	protected final void log(User user, String event, Object params){
		try{
			getService().getPs().getPsLogFiles().userLog(user, event, params);
		}catch(Exception ex){
			
		}
	}
	
	@Override
	public final String toString(){ return getCommand(); }
	
	
	//*****************************************************************************
	// Command visibility enum
	//*****************************************************************************
	public enum CommandVisibility{
		
		/**
		 * Command where help is eligible for public consumption.
		 */
		ispublic,
		
		/**
		 * Help requires support though no technical help is required.
		 */
		needsupport,
		
		/**
		 * Under development. Help should never be openly displayed to users.
		 */
		experimental;
		
		/**
		 * needsupport also counts as public help; only experimental is hidden.
		 */
		public boolean isPublicHelp(){ return this==ispublic || this==needsupport; }
		
	}

	protected void throwException(String message) throws Exception {
		throw new Exception(message);
	}
	
	protected void throwException(String message, Object parameter) throws Exception {
		throwException(message+": "+parameter);
	}
	
	/**
	 * Displays an exception as an error message
	 */
	protected void showErrorAsMsg(ScriptExecutionEnvironment env, Exception ex, MonitorDisplay consoleOut) {
		WebMessageInfo wmi = WimnetWebHelper.getExceptionHandler().interpret(ex, env.getUser());
		consoleOut.printError(wmi.getHeader()+": "+wmi.getMessage());
	}
	
	
	//
	//STUFF FOR SMOOTHING THE PROCESS OF FETCHING FILE DATA
	//
	private ExternalContentInputFile newHTTPStream(String fpath, File tempDir) throws Exception{
		// Takes the extension after the last dot of the URL path, if the dot falls after the last
		// slash. For example, "/data/x.csv" gives ".csv", while "/v1.2/data" keeps ".tmp".
		String EXT = ".tmp";
		
		URL r = new URL(fpath);
		String path = r.getPath();
		if(path!=null){
			int pos = path.lastIndexOf('.');
			if(pos>-1 && pos>path.lastIndexOf('/')){
				EXT = path.substring(pos);
			}
		}
		
		//separate query and just the path
		int queryPos = fpath.indexOf('?');
		
		HashMap<String, String> params = null;
		
		// The query is cut from fpath and sent as a map, e.g. "a=1&b=2" gives {a=1, b=2}. A
		// repeated name keeps its last value.
		if(queryPos>-1){
			String query = fpath.substring(queryPos + 1);
			
			fpath = fpath.substring(0, queryPos);
			
			params = new HashMap<String,String>();
			String[] nvs = RawFmtUtils.split(query, '&');
			for(String nv:nvs){
				String[] param = RawFmtUtils.split(nv, '=');
				params.put(param[0], param[1]);
			}
		}
		
		// The temp file exists before the download starts. It is removed only when the returned
		// file is closed.
		File saveFile = File.createTempFile("http", EXT, tempDir);
		
		HttpUtils http = WimnetWebHelper.getWimnetService().newHttpUtils();
		
		http.save(fpath, params, true, saveFile.getAbsolutePath());
		
		// true marks the download for deletion on close.
		return new ExternalContentInputFile(saveFile, true);
	}
	
	/**
	 * Converts a file path (http URL, tsdl:// offset or local path) into an
	 * input file which the processor can use. Returns null if it cannot be found.
	 * 
	 * @param fpath
	 * @param tempDir Directory for downloaded temporary files
	 * @throws Exception
	 */
	protected ExternalContentInputFile newFileStream(String fpath, File tempDir) throws Exception{
		// Any path starting with "http", including https, is downloaded to a temp file.
		if(fpath.startsWith("http")){
			return newHTTPStream(fpath, tempDir);
			
		} else if(fpath.startsWith("tsdl://")){
			TrafficServerDirectoryOffset dirOff = new TrafficServerDirectoryOffset(getService(), fpath);
			if(dirOff.isOffset()){
				return new ExternalContentInputFile(dirOff.getAbsoluteFile(), false);
			}
			
		} else {
			//local
			
			if(fpath.contains("../")){
				return null;
			}
			
			File f = new File(fpath);
			// Empty or missing local files are treated as not found.
			if(f.exists() && f.length()>0){
				return new ExternalContentInputFile(f, false);
			}
		}
		
		return null;
	}
	
	//
	//END: STUFF FOR SMOOTHING THE PROCESS OF FETCHING FILE DATA
	//
	
	
	protected static class ExternalContentInputFile implements Closeable {
		
		/**
		 * Opened in the constructor. The caller must close it, which also deletes downloaded temp
		 * files.
		 */
		public final InputStream stream;
		private File localFile;
		private boolean deleteAfterUse;
		public final long length;
		
		public String getName(){ return this.localFile.getName(); }
		
		public void copyTo(File destFile) throws Exception{
			TreeCopy.copyFile(localFile, destFile);
		}
		
		protected ExternalContentInputFile(File f, boolean deleteAfterUse) throws Exception{
			this.localFile = f;
			this.stream = new FileInputStream(f);
			this.deleteAfterUse = deleteAfterUse;	
			this.length = f.length();
		}
		
		@Override
		public void close() throws IOException {
			// Deletion sits in finally, so it is attempted even when closing the stream throws.
			// The result of delete is ignored.
			try{
				stream.close();
			}finally{
				if(deleteAfterUse){
					localFile.delete();
				}
			}
		}
	}

}
