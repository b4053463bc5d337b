/*
 * Maps a widget id from the "wid" request parameter to a JSON handler and streams that handler's
 * output. newDownloadItem returns a glue DownloadableItem. Its getInfo asks a handler for the
 * download settings, and its getFile writes into a temp file through this class's getFile and
 * printJSON. createHandler picks the registered handler for the id, uses "help" when the id is
 * null, and otherwise falls back to a FeaturePackJSON that hands off to the application feature
 * manager. getInfo and printJSON each create their own handler, and only printJSON's handler is
 * initialised.
 */
package com.wellalin.traffic.actions.download;

import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.ApplicationFeatureManager;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.actions.download.json.JSONInputParamDescription;
import com.wellalin.traffic.actions.download.json.RegisteredJSONHandlerEnum;
import com.wellalin.traffic.actions.download.json.TrafficServerJSONHandler;
import com.ixnovia.io.json.SimpleJSONWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

/**
 * This download item is actually a download item factory: new download items are created
 * with newDownloadItem().
 */
public class JSONServiceDownload{
	/**
	 * Name of the request parameter that holds the widget id, read both in getInfo and in getFile.
	 */
	private String KEY_WIDGETID = "wid";
	
	/**
	 * Used only to reach the feature manager for fallback handlers.
	 */
	private final FeaturePackJSON fpJSON;
	private WimnetServiceImpl service;
	
	public JSONServiceDownload(WimnetServiceImpl service){
		this.service = service;
		this.fpJSON = new FeaturePackJSON(service.getFeatures());
	}
	
	/**
	 * An inner class, so it can read KEY_WIDGETID and call createHandler on its owner.
	 */
	public class JSONServiceDownloadItemGlue extends DownloadableItem{
		private JSONServiceDownload dl;
		private JSONServiceDownloadItemGlue(JSONServiceDownload owner){
			dl = owner;
		}
		
		@Override
		protected DownloadableItemInfo getInfo() throws Exception {
			final String wid = super.getRequest().getParameter(KEY_WIDGETID);
			TrafficServerJSONHandler handler = createHandler(wid);
			// The widget id doubles as the download name, and the handler decides whether the
			// result is offered as a file.
			DownloadableItemInfo result =  new DownloadableItemInfo(MimeInfo.MIME_JSON, wid, null, true, false,handler.downloadAsFile());
			// A protected handler makes the download require a logged-in user.
			result.setRequiresUser(handler.isProtected());
			return result;
		}

		@Override
		protected final File getFile(DownloadableItemInfo downloadInfo,
				WimnetProgressMeter wpm) throws Exception {
			File result = super.createTempFile(downloadInfo);
			// Returns the temp file whatever success flag the owner's getFile reports.
			dl.getFile(super.getRequest(), result, wpm);
			return result;
		}
	}
	
	
	public DownloadableItem newDownloadItem(){
		return new JSONServiceDownloadItemGlue(this);
	}
	
	/**
	 * Downloads the JSON widget data as a file.
	 * @return success
	 */
	protected final boolean getFile(BIASServletRequestWrapper request, File result, WimnetProgressMeter wpm) throws Exception {
		// The writer is closed in finally once printJSON finishes or throws.
		final FileWriter pw = new FileWriter(result);
		try{
			return printJSON(request.getParameter(KEY_WIDGETID), request, wpm, pw);
		}finally{
			pw.close();
		}
	}
	
	/**
	 * @return success
	 */
	public final boolean printJSON(String widgetID, BIASServletRequestWrapper request, WimnetProgressMeter meter, Writer outputWriter) throws Exception{
		final TrafficServerJSONHandler tsJSON = createHandler(widgetID);
		// init must run before toJSON so the handler knows the service and the widget id.
		tsJSON.init(service, widgetID);
		return tsJSON.toJSON(request, outputWriter);
	}
	
	private TrafficServerJSONHandler createHandler(String widgetID){
		if ( widgetID == null ) {
			widgetID = RegisteredJSONHandlerEnum.help.name();
		}
		try{
			// valueOf throws for any name that is not a constant. That exception, like any thrown
			// by createHandler, selects the fallback.
			return RegisteredJSONHandlerEnum.valueOf(widgetID).createHandler();
		}
		catch( Exception ex ) {
			// A new fallback handler is made on each call, all sharing one feature manager.
			return new FeaturePackJSON(fpJSON.afm);
		}
	}
	
	/**
	 * Fallback handler for widget ids that are not registered: delegates to the feature manager.
	 */
	private class FeaturePackJSON extends TrafficServerJSONHandler{
		private final ApplicationFeatureManager afm;
		
		private FeaturePackJSON(ApplicationFeatureManager afm){
			this.afm = afm;
		}

		@Override
		public void writeJSON(BIASServletRequestWrapper request, JSONOutputFormat outputFormat, SimpleJSONWriter writer) throws Exception {
			afm.printJSONServiceDownload(super.getId(), request, request.getUser(), writer);
		}

		/**
		 * Left empty, so this handler describes no input parameters.
		 */
		@Override
		public void describe(JSONInputParamDescription result) {
		}
		
	}
	

}
