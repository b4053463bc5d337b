/*
 * Resolves a survey from request parameters, loads its station and the survey-image files for that
 * station's id, and builds a relay link to the station's images when a chain id is configured. The
 * constructor does all the work and leaves results in public fields; survey, station and relayLink
 * stay null when a step fails.
 */
package com.wellalin.traffic.tagext.laf;

import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.common.ContentPurpose;
import com.wellalin.traffic.common.ImageObjectInfoList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficSurvey;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;

import jakarta.servlet.http.HttpServletRequest;

public class SurveyPhotoBean {


      public enum SurveyPhotoPageActionEnum {
          /** The page is to upload image data */
          install("uploaddata"),
          /** The page is to view the image data */
          retrieve("DUNNO"),;
          public final String actionID;
          SurveyPhotoPageActionEnum(String a) {
              actionID = a;
          }
      }


	public SurveyPhotoPageActionEnum action;
  public TrafficSurvey survey = null;
  public TrafficMonitoringStation station = null;
  public ImageObjectInfoList images = new ImageObjectInfoList();

  public int surveyID = 0;

	public String relayLink = null;

	public SurveyPhotoBean(WimnetServiceImpl service, HttpServletRequest request) {

        // The surveyid parameter selects install. A missing, unparsable or zero value falls back
        // to sid, which selects retrieve, and if neither parses, surveyID stays 0.
        action = SurveyPhotoPageActionEnum.install; // default

		try {
			surveyID = Integer.parseInt(request.getParameter("surveyid"));
			action = SurveyPhotoPageActionEnum.install;
		} catch (Exception e) {
			; // not correct param
		}
		if (surveyID == 0) {
			try { // fall back to the "sid" parameter
				surveyID = Integer.parseInt(request.getParameter("sid"));
				action = SurveyPhotoPageActionEnum.retrieve;
			} catch (Exception e) {
				; // not correct param
			}
		}

		// Any failure here, such as no survey for the id, is swallowed; images keeps its empty
		// default unless the file lookup succeeds.
		try {
    	survey = service.getPs().getPsSurveySchedule().getSurvey(surveyID);
    	station = service.getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, survey.getStationId(), false);

    	// Files of the survey-image purpose are requested over the time range from 0 to the
    	// current time.
    	images = service.getPs().getPsSite().getFiles()
        .getFilesOfPurposeForSite(station.getId(), ContentPurpose.survimg.name(), 0, System.currentTimeMillis());
		} catch (Exception e) {
		  ; // no station
		}

		// Without a station no relay link is built, and relayLink stays null.
		if (station == null) {
      return;
		}

    final String chainID = service.getConfiguration().getSurveyImagesChainID();
    service.getConfiguration().getSurveyImagesSecurityKey();
    final String referenceID = service.getConfiguration().getSurveyImagesReferenceID();

		// The link is built only when a chain id is configured; it embeds the chain id, the
		// reference id and the station's client id in upper case.
		if (chainID != null ) {
			relayLink = "https://au.relay.example/relay/track/" + chainID
				+ "/deliveryref/" + referenceID
				+ "/station/" + station.getClientID().toUpperCase()
				+ "?f=htmlimages";

		}
	}

}
