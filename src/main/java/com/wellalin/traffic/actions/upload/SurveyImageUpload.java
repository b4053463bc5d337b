/*
 * Uploads survey photos to a data relay and tells the field team. SendImageFilesToRelay combines a
 * relay chain ID, security key and reference ID from configuration with a converter, loaded by
 * class name, that reads a time and position from a JPEG. It can post single files, or fetch the
 * stored survey images for a day, post them, delete them from site storage and remove the local
 * copies. receive posts each uploaded photo for one survey. When the survey is marked successful
 * it also records a counter through a process call, and it then sends a message with a relay link.
 * SurveyImageUploadParams carries the request values and takes its time from the last photo read.
 */
package com.wellalin.traffic.actions.upload;

import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.actions.IsChecked;
import com.wellalin.traffic.actions.download.MimeInfo;
import com.wellalin.traffic.common.ContentPurpose;
import com.wellalin.traffic.common.ImageObjectInfo;
import com.wellalin.traffic.common.ImageObjectInfoList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficSurvey;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.ixnovia.apputils.Nullifier;

import solvedex.traffic.formats.LatLongCoordinateInTime;
import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.StationID;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * A site survey photo is uploaded, and the EXIF time and GPS coordinates are extracted.
 * 
 * <p>The photos are posted to the data relay, and a message with a link
 * to them is sent to the field team.</p>
 */
public class SurveyImageUpload extends UploadableItem {

	/**
	 * Holds the relay settings read once at construction; a null chainID makes
	 * sendFiles(ImageObjectInfoList) return an empty list without downloading anything.
	 */
	public static class SendImageFilesToRelay {
		
		final WimnetServiceImpl service;
		final User user;
		final PrintWriter pw;
		/**
		 * Reads the capture time and position from an image file; callers treat a time of zero or
		 * less as missing.
		 */
		final Function<File, LatLongCoordinateInTime> converter;
		final File tempDir;
		final String chainID;
		final String securityKey;
		final String referenceID;
		
		/**
		 * Returns 0 when no user was given, so the field-team message in receive still goes out,
		 * with user ID 0.
		 */
		public long getUserID() {
			return user != null ? user.getGCID() : 0 ;
		}
		
		
		/**
		 * The converter is created by name through reflection and cast unchecked. The named class
		 * therefore needs a public no-argument constructor and must implement Function, or a
		 * reflection exception or ClassCastException is thrown.
		 */
		public static Function<File, LatLongCoordinateInTime> createConverter() throws Exception {
			String JPEG_CONVERTER_CLASSNAME = "com.wellalin.solvedex.fileconverters.JPEGConverter$JPEGLatLongCoordinateConverter";
			return (Function<File, LatLongCoordinateInTime>)Class.forName(JPEG_CONVERTER_CLASSNAME).newInstance();
		}
		
		public SendImageFilesToRelay(WimnetServiceImpl s, User u,
				File temp, Function<File, LatLongCoordinateInTime> conv, PrintWriter out) throws Exception {
			converter = conv;
			service = s;
			user = u;
			pw = out;
			// All three relay values are read here only, so an existing instance does not see
			// later configuration changes.
			chainID = service.getConfiguration().getSurveyImagesChainID();
			securityKey = service.getConfiguration().getSurveyImagesSecurityKey();
			referenceID = service.getConfiguration().getSurveyImagesReferenceID();
			tempDir = temp;
			// Creates the download folder if needed, because convertImageObjectInfo creates its
			// temp files there.
			tempDir.mkdirs();
		}
		
		/**
		 * Builds the link for the field-team message with the same chain, key and reference as the
		 * posts; the caller supplies the station ID already upper-cased.
		 */
		public String getTrackChainUrl(String stationIDUppercase) throws Exception {
			return service.getGCDataRelay().getTrackPackageUrl(
					chainID, securityKey, referenceID, stationIDUppercase, "htmlimages");
		}
		
		/**
		 * All progress output goes through here, so a null writer simply drops it.
		 */
		private void println(String value) {
			if (pw != null) {
				pw.println(value);
			}
		}
		
		/**
		 * Looks up the survey named by the image description and the station by the image's site
		 * ID, downloads the stored image into tempDir, then reads its time and position. When no
		 * bytes arrive, or the image has no positive time, the local file is deleted; sendFiles
		 * uses the file's existence to decide whether the image is posted.
		 */
		private ImageObjectInfoPlusMore convertImageObjectInfo(ImageObjectInfo info) throws Exception {
			println("Getting survey "  + info.getDescription());
			ImageObjectInfoPlusMore o = new ImageObjectInfoPlusMore(info);
			// Throws NumberFormatException when the description is not an integer.
			o.survey = service.getPs().getPsSurveySchedule().getSurvey(o.getSurveyIDFromDescription());
			o.station = service.getPs().getPsSite().getStation(
					PsSiteSingleStationSearchKey.BY_SITEID
					, info.getSiteid()
					, false /*not state of the art */);
			// The local file is given a unique name starting with the survey ID, so two photos for
			// the same survey in one batch are kept apart.
			o.download = File.createTempFile("survey" + o.survey.getSurveyId() + "_", ".jpeg", tempDir);
			int bytesWritten = service.getPs().getPsSite().getFiles().getFile(
					o.getSiteID(), o.info.getContentName(), o.download.getAbsolutePath());
			if (bytesWritten > 0) {
				o.coordinateFromImage = converter.apply(o.download);
				if (o.getTimeFromEXIF() <= 0L) {
					o.download.delete();
					println("No timestamp " + info.getDescription());
				}
			} else {
				o.download.delete();
				println("No file "  + info.getDescription());
			}
			return o;
		}
		
		public List<ImageObjectInfoPlusMore> sendFiles(long date) throws Exception {
			// Normalises the timestamp with RawFmtUtils.trimDay before asking site storage for all
			// survey-image files of that date.
			date = RawFmtUtils.trimDay(date).getTimeInMillis();
			ImageObjectInfoList infoObjects = service.getPs().getPsSite().getFiles().getFilesOfPurposeForDate(date, ContentPurpose.survimg);
			return sendFiles(infoObjects);
		}

		/**
		 * posts all images listed in infoObjects through the
		 * SolveDex relay
		 * @param infoObjects
		 * @return the images that were posted
		 * @throws Exception 
		 */
		public List<ImageObjectInfoPlusMore> sendFiles(ImageObjectInfoList infoObjects) throws Exception {
			List<ImageObjectInfoPlusMore> objects = new ArrayList<ImageObjectInfoPlusMore>();
			// Without a configured chain there is nowhere to post, so nothing is downloaded.
			if (chainID == null) {
				return objects;
			}
			if (infoObjects.size() == 0){
				return objects;
			}
			try {
				for (ImageObjectInfo info : infoObjects) {
					// Images without a description are skipped, because the survey ID is parsed
					// from it.
					if (info.getDescription() == null) {
						continue;
					} // end if
					ImageObjectInfoPlusMore o = convertImageObjectInfo(info);
					// Only images whose download passed the size and timestamp checks in
					// convertImageObjectInfo are kept.
					if (o.download.exists()) {
						objects.add(o);
					}
				}
				// Every image is downloaded before any post, so a failed download stops the batch
				// before anything is posted or removed from site storage.
				for (ImageObjectInfoPlusMore info : objects) {
					println("Posting survey " + info.getDescription() + " " + service.getGCDataRelay().getCountryCode());
					info.postResult = sendFile(info.download, info.getTimeFromEXIF(), info.getStationIDFromSurvey());

					println("Posted survey " + info.getDescription() + ":" + Nullifier.notNull(info.postResult));
					// The stored copy is deleted after each post and the result is kept in
					// didDelete; a post that throws leaves that image and later ones in storage.
					info.didDelete = service.getPs().getPsSite().getFiles().deleteFile(
							user, info.info.getSiteid(), info.info.getContentName());

				}
			} finally {
				// Runs even when a post fails, so the local downloads of collected images are
				// removed; downloads rejected in convertImageObjectInfo were already deleted
				// there.
				for (ImageObjectInfoPlusMore info : objects) {
					info.download.delete();
				} // next
			} // end try
			return objects;
		}
		
		/**
		 * returns the relay's response to posting the file
		 * @param f
		 * @param time
		 * @param stationIDStr
		 * @return
		 * @throws Exception
		 */
		public String sendFile(File f, long time, String stationIDStr) throws Exception {
			// Parses the station ID text into a StationID, then posts the file with the given
			// time.
			StationID stationID = new StationID();
			stationID.set(stationIDStr);
			return service.getGCDataRelay().postContentFile(chainID, securityKey, f, stationID, time, referenceID);
		}
	}
	
	/**
	 * success defaults to false, so an unchecked success field leads to a FAILED message and no
	 * counter call.
	 */
	static class SurveyImageUploadParams extends SiteImageUpload.SiteImageUploadParams {
		
		public boolean success = false;
		public int tubeLengthM;
		public int speedLimitKph;
		/**
		 * Replaced by the converter result for each photo in receive, so getTime reports the last
		 * photo's time.
		 */
		LatLongCoordinateInTime latlng = new LatLongCoordinateInTime();
		private StringWriter sw;
		PrintWriter out;
		
		public SurveyImageUploadParams(int _surveyid) {
			surveyid = _surveyid;
			purpose = ContentPurpose.survimg;
		}
		
		@Override
		public long getTime() {
			return latlng.getTime();
		}
		
		@Override
		public String getDescriptionForPhoto() {
			// The survey ID becomes the photo description, in the same form that
			// getSurveyIDFromDescription parses back.
			return Integer.toString(surveyid);
		}
	}
	
	/**
	 * Per-image state for one sendFiles batch: the lookup results, the local download, and the
	 * post and delete results.
	 */
	static class ImageObjectInfoPlusMore {
		int didDelete;
		String postResult;
		final ImageObjectInfo info;
		public LatLongCoordinateInTime coordinateFromImage;
		TrafficSurvey survey;
		TrafficMonitoringStation station;
		File download;
		
		
		ImageObjectInfoPlusMore(ImageObjectInfo i) {
			info = i;
		}
		
		public String getDescription() {
			// Reads survey and coordinateFromImage, so it works only after convertImageObjectInfo
			// has set both.
			return info.getDescription() + " " + getStationIDFromSurvey() + " " + getTimeFromEXIF();
		}
		
		public int getSurveyIDFromDescription() {
			return Integer.parseInt(info.getDescription());
		}
		public String getStationIDFromSurvey() {
			return survey.getStationId();
		}
		public int getSiteID() {
			return station.getId();
		}
		public long getTimeFromEXIF() {
			return coordinateFromImage.getTime();
		}
		
		
	}
	/**
	 * after receiving the files from JSP, these become actually used here:
	 * the photos are sent to the data relay, the counter is set if the
	 * survey succeeded, and the field team is notified.
	 */
	@Override
	public String receive(ArrayList<File> files, BIASServletRequestWrapper request,
			WimnetProgressMeter meter) throws Exception {

		// An empty upload is rejected before any lookup or post.
		if (files.size() == 0){
			throw new Exception("You must upload at least one photo");
		}
		//
		// create a converter
		Function<File, LatLongCoordinateInTime> converter = SendImageFilesToRelay.createConverter();
		//
		IsChecked isChecked = new IsChecked();
		//
    	SurveyImageUploadParams params = new SurveyImageUploadParams(
    			request.assertInt("surveyid"));
    	
    	params.description = request.getParameter("_description");
    	params.success = isChecked.test(request.getParameter("success"));
    	// A missing tube length or speed limit becomes 0.
    	params.tubeLengthM = request.getParameter("tubelength", 0);
    	params.speedLimitKph = request.getParameter("speedlimit", 0);

    	//
    	// two different methods of output to browser - just 
    	// use whatever is better (String-based seems better unless it's huge)
    	if (request.out() != null) {
        	params.out = new PrintWriter(request.out());
    	} else {
        	params.sw = new StringWriter();
        	params.out = new PrintWriter(params.sw);    		
    	}    	

    	// The station is found through the survey's station ID; its client ID is used to post the
    	// photos and to build the link.
    	TrafficSurvey survey = getService().getPs().
				getPsSurveySchedule().getSurvey(params.surveyid);
		TrafficMonitoringStation station = getService().getPs().getPsSite()
				.getStation(PsSiteSingleStationSearchKey.BY_STATIONID
						, survey.getStationId(), false /*not state of art */); 
		//
		// upload all photos
		SendImageFilesToRelay send = new SendImageFilesToRelay(getService(), request.getUser(),
				files.get(0).getParentFile(), converter, params.out);
		// The helper's tempDir is the folder of the first upload. Photos are posted one by one,
		// and the first photo without a positive time throws after the earlier photos have been
		// posted, before any counter call or message.
		for (File f : files) {
			params.latlng = converter.apply(f);
			params.ftm = MimeInfo.fromFilename(f.getName());
			if (params.latlng.getTime() > 0L) {
	    		params.f = f;
	    		send.sendFile(f, params.latlng.getTime(), station.getClientID());
			} else {
				throw new Exception("Image did not contain the time taken");
			} // end if
		} // next file
		//
		String ACTION = "FAILED";
    	// A successful survey records the counter with the last photo's position and time and
    	// fixed values 50 and 2 for speed and lanes. For survey 12 at -33.9, 151.2 the parameter
    	// text is "12,-33.9,151.2,class,50,2, , , , , ," followed by the formatted time.
    	if (params.success) {
			String counter1ID = " ";
			String counter2ID = " ";
			int speedKph = 50;
			int lanes = 2;
			ACTION = "INSTALLED";
    		String dateFmt = RawFmtUtils.simpleDateFormat("yyyy/MM/dd HH:mm:ss").format(Long.valueOf(params.getTime()));
	    	String monitor = "plain";
			String setcounter_params = params.surveyid + "," + params.latlng.latitude + "," + params.latlng.longitude + ",class,"
					+ speedKph + "," + lanes + "," + counter1ID + "," + counter2ID + ", , , ," + dateFmt;
	    		getService().getPAU().doProcess("tsmobsurv_setcounter", setcounter_params, monitor, true, request.getUser(), params.out);
    	}

    	// The link uses the upper-cased client ID, while the message body shows it as stored.
    	String ahref = send.getTrackChainUrl(station.getClientID().toUpperCase());
		String comment = ACTION + "\n"
				+ "Survey " + params.surveyid + "\n"
				+ "Station **" + station.getClientID() + "**\n"
				+ Nullifier.notNull(params.description) + "\n"
				+ ahref;
		// The message is sent with the uploading user's ID, or 0 when the request had no user.
		getService().alerts.sendMessage(send.getUserID()
				, "Field Team", comment);
    	return "ok";
	}
}
