/*
 * Builds the state for a field page about one traffic survey. The constructor first decides from
 * two ID strings whether the page is for installing or retrieving. It then loads the survey, its
 * station and the station's survey images, followed by the station's other surveys sorted by time,
 * and finally the URLs built from configuration. The getters then expose that state. Everything
 * after the station check is filled only when the station was found, so surveyDataOffset, chainID
 * and relayLink stay unset otherwise.
 */
package com.wellalin.traffic.tagext.laf;

import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.common.ContentPurpose;
import com.wellalin.traffic.common.ImageObjectInfoList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficSurvey;
import com.wellalin.traffic.common.TrafficSurveyFieldEnum;
import com.wellalin.traffic.common.TrafficSurveyList;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.ps.PsSurveySearchKey;

public class SurveyInFieldAction
{
    enum SurveyPhotoPageActionEnum
    {
        /**
         * Each constant carries the string returned by getActionID, chosen by which ID string
         * parsed in setSurveyIDAndAction.
         */
        install("uploaddata"),
        retrieve("retrievecounter");
        
        public final String actionID;
        
        SurveyPhotoPageActionEnum(String id) { actionID = id; }
    }
    
    private SurveyPhotoPageActionEnum action = null;
    /**
     * action is set by setSurveyIDAndAction as the first step of the constructor, so it is present
     * once construction completes.
     */
    public String getActionID() { return action.actionID; }
    
    public boolean isInstall() { return action == SurveyPhotoPageActionEnum.install; }
    public boolean isRetrieve() { return action == SurveyPhotoPageActionEnum.retrieve; }
    public boolean hasImages() { return images.size() > 0; }
    public boolean hasPreviousTrafficData() { return prevSurveys.size() > 0; }
    public TrafficSurveyList getPreviousSurveys() { return prevSurveys; }
    
    public String getDataUrl(TrafficSurvey srv)
    {
        // Appends the survey's id and a fixed suffix to the base set near the end of the
        // constructor.
        return surveyDataOffset +srv.getSurveyId()+ "/@,channel_motorized_time,chart"; 
    }
    
    public TrafficSurvey survey = null;
    public TrafficMonitoringStation station = null;
    public ImageObjectInfoList images = new ImageObjectInfoList();
    private final TrafficSurveyList prevSurveys = new TrafficSurveyList();
    
    public int surveyID = 0;
    String chainID;
    String securityKey;
    String referenceID;
    public String relayLink; // leave null if no relay service available
    
    private String surveyDataOffset;
    
    /**
     * Any failure parsing the first string, such as null or non-numeric text, falls back to the
     * second string. For example ("12", "x") gives 12 and install, while ("", "34") gives 34 and
     * retrieve. If the second string also fails, its NumberFormatException leaves the constructor.
     */
    private void setSurveyIDAndAction(String surveyIDStr1, String surveyIDStr2)
    {
        // if survey id is OK then action is install; else action is retrieve now
        try
        {
            surveyID = Integer.parseInt(surveyIDStr1);
            action = SurveyPhotoPageActionEnum.install;
        }
        catch (Exception e)
        {
            surveyID = Integer.parseInt(surveyIDStr2);
            action = SurveyPhotoPageActionEnum.retrieve;
        }
    }
    
    public SurveyInFieldAction(WimnetServiceImpl svc, String surveyIDStr1, String surveyIDStr2)
    {
        setSurveyIDAndAction(surveyIDStr1, surveyIDStr2); // work out action, and set surveyID
        
        // Any exception in these three lookups is swallowed, and fields assigned before the
        // failure keep their values. survey may therefore be set while station stays null, and
        // images keeps its empty list if only the file lookup fails.
        try {
            survey = svc.getPs().getPsSurveySchedule().getSurvey(surveyID);
            station = svc.getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, survey.getStationId(), false);
            images = svc.getPs().getPsSite().getFiles().getFilesOfPurposeForSite(station.getId(), ContentPurpose.survimg.name(), 0L, System.currentTimeMillis());
        }
        catch (Exception e) { } // nothing to do
        
        if (station == null) return; // survey or station are not valid -- we can't continue
        
        // get old surveys
        try
        {
            TrafficSurveyList surveys = new TrafficSurveyList();
            // Collects surveys keyed by the station's client ID into a local list, so a failure
            // here leaves prevSurveys empty rather than half filled.
            svc.getPs().getPsSurveySchedule().getSurveys(PsSurveySearchKey.BY_STATIONID, station.getClientID(), surveys);
            for (TrafficSurvey s : surveys)
            {
                if (s.getSurveyId() != surveyID)
                    prevSurveys.add(s); // do not repeat the current survey
            }
            prevSurveys.sortByTime();
        }
        catch (Exception e) { } // nothing to do
        
        chainID = svc.getConfiguration().getSurveyImagesChainID();
        securityKey = svc.getConfiguration().getSurveyImagesSecurityKey();
        referenceID = svc.getConfiguration().getSurveyImagesReferenceID();
        // Base for getDataUrl: the count database URL, then "countbooks/", the organization's
        // two-letter country code and the fixed station/survey path.
        surveyDataOffset = svc.getConfiguration().getCountDatabaseUrl() +"countbooks/"+ svc.getOrganization().countryCode2() +"/stateagency/station/survey/";
        
        relayLink = null;
        // The relay link is built only when a chain ID is configured; referenceID is inserted as
        // it is, even when null.
        if (chainID != null)
        {
            relayLink = svc.getGCDataRelayUrl() +"/track/"+chainID+"/deliveryref/"+referenceID+"/station/"+station.getClientID().toUpperCase()+"?f=htmlimages";
        }
    }
    
    public String getName()
    {
        // Gives "INSTALL" or "RETRIEVE".
        return action.name().toUpperCase();
    }
    
    public String getClientSurveyID()
    {
        // The cast relies on this field's value being a String for the loaded survey.
        return (String) TrafficSurveyFieldEnum.clientsurveyid.getValue(survey);
    }
}
