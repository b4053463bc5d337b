/*
 * Implements the surveybindfile command, which attaches stored content to a short term survey by
 * one of seven subcommands chosen by the first parameter. doPerform maps that parameter to an enum
 * constant and calls its exec, whose return value becomes the command's text result. Some
 * subcommands only set the survey ID on files already stored, while bylink stores the URL text
 * itself as a link file. The image and report subcommands read a file from a data source
 * directory, check that it lies inside that directory, store it against the survey's station
 * through loadFileToSurvey, and then delete the source file.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.actions.download.MimeInfo;
import com.wellalin.traffic.common.ContentPurpose;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.StationCoordinates;
import com.wellalin.traffic.common.TrafficDataFile;
import com.wellalin.traffic.common.TrafficDataFileList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficSurvey;
import com.wellalin.traffic.common.TrafficSurveyProject;
import com.wellalin.traffic.processor.DataSource;
import com.wellalin.traffic.ps.PsFileControl;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;

import solvedex.traffic.formats.RawFmtUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 *
 * Command that binds a file to a survey
 * 
 */
public class SurveyBindFile extends WellalinSystemCommand {

    /**
     * Subcommands which bind
     */
    enum SurveyBindFileMethod implements NameDescriptionInterface{

        /**
         * Binds a file to a survey ID
         */
        byfile ("Binds a file to a survey ID") {
            @Override
            public void printHelp(WellalinSystemCommand cmd, MonitorDisplay out){
                // Parameter positions shown here match exec: position 0 is the subcommand name, 1
                // the survey ID and 2 the file ID.
                out.printCommandSyntax(cmd.getCommand(), SurveyBindFileMethod.byfile.name()+",surveyid,fileid");
                out.printHelpConstant(SurveyBindFileMethod.byfile);
                out.printHelpParameter("surveyid", ParamRequiredStatus.always, "Survey ID");
                out.printHelpParameter("fileid", ParamRequiredStatus.always, "File ID");
                out.printExample(cmd.getCommand(), SurveyBindFileMethod.byfile.name()+",35,1524", "Binds file #1524 to survey ID #35", null);
            }
            @Override
            public Object exec(SurveyBindFile parent, PAUCommandStructure command, ScriptExecutionEnvironment env) throws Exception{
                // Both IDs are read as integers; the command returns nothing, so no result is
                // printed.
                bindOneFile(env.getUser(), env.getService(), command.getParamAsInt(1), command.getParamAsInt(2));
                return null;
            }
            
            // A survey-ID updater is opened for this user and closed in finally, so it is released
            // even when the update throws.
            private void bindOneFile(User user, WimnetServiceImpl svc, int surveyID, int fileID) throws Exception{
                PsFileControl.SurveyIdUpdate ps = svc.getPs().getPsFileControl().getSurveyIdUpdater(user);
                try{
                    ps.updateSurveyId(fileID, surveyID);
                }finally{
                    ps.close();
                }
            }
        },
        /**
        * Binds a link to an online resource to a survey ID
        */
        bylink ("Binds a link to an online resource to a survey ID") {
            @Override
            public void printHelp(WellalinSystemCommand cmd, MonitorDisplay out){
                out.printCommandSyntax(cmd.getCommand(), SurveyBindFileMethod.bylink.name()+",surveyid,title,url,date");
                out.printHelpConstant(SurveyBindFileMethod.bylink);
                out.printHelpParameter("surveyid", ParamRequiredStatus.always, "Survey ID");
                out.printHelpParameter("title", ParamRequiredStatus.always, "Title of the link");
                out.printHelpParameter("url", ParamRequiredStatus.always, "URL");
                out.printHelpParameter("date", ParamRequiredStatus.notrequired, "Date this link applies to. Format as yyyy-MM-dd. If blank, the survey scheduled start time is used");
                out.printExample(cmd.getCommand(), 
                        SurveyBindFileMethod.bylink.name()+",2151,Miovision Online Report,https://datalink.miovision.com/studies/5wy6wC16mYdyNjCuEa3SQ5EE", "Binds a public report to survey ID #2151", null);
            }
            @Override
            public Object exec(SurveyBindFile parent, PAUCommandStructure command, ScriptExecutionEnvironment env) throws Exception{
                // optional date parameter
                long time = 0;
                // Parameter 4 is parsed as a date-only ISO value; any exception, from a missing or
                // malformed value, is swallowed and leaves time at 0, which bindLink treats as
                // "use the survey's scheduled start".
                try{
                    time = RawFmtUtils.ISO8601_DATEONLY().parse(command.getParam(4)).getTime();
                }catch(Exception ex){}
                
                // The generated file name is the command's return value, printed on completion.
                String fileName = bindLink(env.getUser(), env.getService(), command.getParamAsInt(1), command.getParam(2), command.getParam(3), time);
                return fileName;
            }
            
            private String bindLink(User user, WimnetServiceImpl svc, int surveyID, String title, String urlLink, long time) throws Exception{
                // The stored name is "link_" followed by the current time in milliseconds, so it
                // does not depend on the title or URL.
                String fileName = "link_"+System.currentTimeMillis();
                
                // The survey gives the station code, and the station record found by that code
                // supplies the numeric ID the link file is stored under.
                TrafficSurvey survey = svc.getPs().getPsSurveySchedule().getSurvey(surveyID);
                TrafficMonitoringStation station = svc.getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, survey.getStationId(), false);
                // Only a positive time counts as given, so a zero (and any negative) value falls
                // back to the scheduled start time.
                long dateOfFile = (time>0) ? time : survey.getScheduledStartTime();
                // The content of the stored file is just the URL's bytes in the platform default
                // charset.
                InputStream targetStream = new ByteArrayInputStream(urlLink.getBytes());
                try{
                    // The link is stored with the link content purpose and a null MIME ID; the
                    // stream is closed in finally once addFile returns or throws.
                    svc.getPs().getPsSite().getFiles().addFile(user, station.getId(), title, ContentPurpose.link.getId(), fileName, targetStream, null, dateOfFile);
                }finally{
                    targetStream.close();
                }
                return fileName;
            }
        },        
        
        /**
        * Searches a data source for unbound files that match the stationid and binds to a survey associated with the project thats associated with the datasource
        */        
        bydsstation ("Searches a data source for unbound files that match the stationid and binds to a survey associated with the project thats associated with the datasource") {
            @Override
            public void printHelp(WellalinSystemCommand cmd, MonitorDisplay out){
                // Parameter 1 is matched against data source descriptions, and parameter 2 is a
                // station code, not a numeric ID.
                out.printCommandSyntax(cmd.getCommand(), SurveyBindFileMethod.bydsstation.name()+",datasource,stationid");
                out.printHelpConstant(SurveyBindFileMethod.bydsstation);
                out.printHelpParameter("datasource", ParamRequiredStatus.always, "Description of a datasource");
                out.printHelpParameter("stationid", ParamRequiredStatus.always, "Station ID");
            }
            @Override
            public Object exec(SurveyBindFile parent, PAUCommandStructure command, ScriptExecutionEnvironment env) throws Exception{
                bindByDatasourceAndStation(parent, env, command.getParam(1), command.getParam(2));
                return null;
            }
            
            /** Searches through a data source for files that match the stationid and adds them to a survey associated with the projectid */
            private void bindByDatasourceAndStation(WellalinSystemCommand parent, ScriptExecutionEnvironment env, String dsDesc, String stationID) throws Exception{
                // The data source is looked up by its description text, the same way the image and
                // report subcommands do it.
                DataSource ds = env.getService().getDataloader().getDataSourceFromDescription(dsDesc);
                // Only data sources flagged as survey data are accepted, because their survey
                // project is what the surveys are searched in.
                if(ds.getProps().isSurveyData()==false){
                    parent.throwException("Datasource is not a short term survey", dsDesc);
                }
                TrafficSurveyProject project = env.getService().getPs().getPsSurveySchedule().getProject(ds.getProps().getSurveyProject());
                // A project whose year is 0 is rejected through throwException before any file is
                // touched.
                if(project.getYear() == 0){
                    parent.throwException("Survey project year is not set", project.getDescription());
                }

                // The station code is turned into the numeric site ID, which is the key
                // getLoadedForStation filters on.
                int siteID = env.getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, stationID, false).getId();
                TrafficDataFileList files = ds.getLoadedForStation(siteID);
                // One updater serves the whole loop and is closed in finally, so a failure part
                // way leaves earlier files bound.
                PsFileControl.SurveyIdUpdate ps = env.getService().getPs().getPsFileControl().getSurveyIdUpdater(env.getUser());
                try{
                    for(TrafficDataFile f : files){
                        TrafficSurvey survey = null;
                        try{
                            // The survey is looked up using each file's own station ID within the
                            // data source's project; any exception is swallowed and leaves survey
                            // null.
                            survey = env.getService().getPs().getPsSurveySchedule().getSurveyFromProject( f.getStationId(), project.getSurveyProjectId());
                        }catch(Exception ex){}
                        // A file with no matching survey, or whose lookup failed, is skipped and
                        // stays unbound while the loop continues.
                        if(survey != null){
                            ps.updateSurveyId(f.getId(), survey.getSurveyId());
                        }
                    }                
                }finally{
                    ps.close();
                }
            }
            
        },
        /**
         * Binds an image taken of a survey. Coordinates inside the file are ignored. On successful load the file is deleted from the data source
         */
        bysurveyimage ("Binds an image taken of a survey. Coordinates inside the file are ignored. On successful load the file is deleted from the datasource") {
            @Override
            public void printHelp(WellalinSystemCommand cmd, MonitorDisplay out){
                // Parameter 2 is a bare file name resolved inside the data source's images
                // directory, not a full path.
                out.printCommandSyntax(cmd.getCommand(), SurveyBindFileMethod.bysurveyimage.name()+",datasource,imgfilename,surveyid,description");
                out.printHelpConstant(SurveyBindFileMethod.bysurveyimage);
                out.printHelpParameter("datasource", ParamRequiredStatus.always, "Description of a datasource");
                out.printHelpParameter("imgfilename", ParamRequiredStatus.always, "Name of the file in the datasource image directory");
                out.printHelpParameter("surveyid", ParamRequiredStatus.always, "Survey ID");
                out.printHelpParameter("description", ParamRequiredStatus.notrequired, "Description of what the image shows");
                out.printExample(cmd.getCommand(), 
                        SurveyBindFileMethod.bysurveyimage.name()+",Project 123,somefile.jpg,3895,Traffic stopped", "Binds 'somefile.jpg' in datasource 'Project 123' to survey ID #3895", null);
            }
            @Override
            public Object exec(SurveyBindFile parent, PAUCommandStructure command, ScriptExecutionEnvironment env) throws Exception{
                BySurveyFileParams params = new BySurveyFileParams();
                params.datasource = command.getParam(1);
                params.filename = command.getParam(2);
                params.surveyID = command.getParamAsInt(3);
                // With no description given, the default reads like "Image of survey 3895" for
                // survey ID 3895.
                params.description = command.getParam(4, "Image of survey " + params.surveyID);
                params.purpose = ContentPurpose.survimg;
                // false means embedded coordinates are not read; the survey's station code is
                // returned as the command result.
                TrafficSurvey survey = parent.loadImageFileToSurvey(env.getUser(), params, false);
                return survey.getStationId();
            }            
        },   
        
        /**
         * Binds an image taken of a survey. Coordinates inside the file are ignored. On successful load the file is deleted from the data source. The survey is found by station code
         */
        bysurveyimagestation ("Binds an image taken of a survey. Coordinates inside the file are ignored. On successful load the file is deleted from the datasource") {
            @Override
            public void printHelp(WellalinSystemCommand cmd, MonitorDisplay out){
                out.printCommandSyntax(cmd.getCommand(), SurveyBindFileMethod.bysurveyimagestation.name()+",datasource,imgfilename,stationid,description");
                out.printHelpConstant(SurveyBindFileMethod.bysurveyimagestation);
                out.printHelpParameter("datasource", ParamRequiredStatus.always, "Description of a datasource");
                out.printHelpParameter("imgfilename", ParamRequiredStatus.always, "Name of the file in the datasource image directory");
                out.printHelpParameter("stationid", ParamRequiredStatus.always, "Station ID");
                out.printHelpParameter("description", ParamRequiredStatus.notrequired, "Description of what the image shows");
                out.printExample(cmd.getCommand(), 
                        SurveyBindFileMethod.bysurveyimagestation.name()+",Project 123,somefile.jpg,abc123,Traffic stopped", "Binds 'somefile.jpg' in datasource 'Project 123' to station abc123", null);
            }
            @Override
            public Object exec(SurveyBindFile parent, PAUCommandStructure command, ScriptExecutionEnvironment env) throws Exception{
                BySurveyFileParams params = new BySurveyFileParams();
                params.datasource = command.getParam(1);
                params.filename = command.getParam(2);
                params.stationID = command.getParam(3);
                // No default is applied here; a null description is filled in after the survey ID
                // is found from the station.
                params.description = command.getParam(4);
                params.purpose = ContentPurpose.survimg;
                // The survey is found from the station code within the data source's survey
                // project rather than from a survey ID.
                TrafficSurvey survey = parent.loadImageFileToSurveyStation(env.getUser(), params, false);
                return survey.getStationId();
            }            
        },  
        
        /**
         * Binds an image taken of a survey. If the image has geotagged coordinates the survey coordinates are updated. On successful load the file is deleted from the data source
         */
        bysurveyimagegps ("Binds an image taken of a survey. If the image has geotagged coordinates the survey coordinates are updated. On successful load the file is deleted from the datasource") {
            @Override
            public void printHelp(WellalinSystemCommand cmd, MonitorDisplay out){
                out.printCommandSyntax(cmd.getCommand(), SurveyBindFileMethod.bysurveyimagegps.name()+",datasource,imgfilename,surveyid,description");
                out.printHelpConstant(SurveyBindFileMethod.bysurveyimagegps);
                out.printHelpParameter("datasource", ParamRequiredStatus.always, "Description of a datasource");
                out.printHelpParameter("imgfilename", ParamRequiredStatus.always, "Name of the file in the datasource image directory");
                out.printHelpParameter("surveyid", ParamRequiredStatus.always, "Survey ID");
                out.printHelpParameter("description", ParamRequiredStatus.notrequired, "Description of what the image shows");
            }
            @Override
            public Object exec(SurveyBindFile parent, PAUCommandStructure command, ScriptExecutionEnvironment env) throws Exception{
                BySurveyFileParams params = new BySurveyFileParams();
                params.datasource = command.getParam(1);
                params.filename = command.getParam(2);
                params.surveyID = command.getParamAsInt(3);
                // The default description adds " (with coordinates)", e.g. "Image of survey 3895
                // (with coordinates)".
                params.description = command.getParam(4, "Image of survey " + params.surveyID + " (with coordinates)");
                params.purpose = ContentPurpose.survimg;
                // true makes loadImageFileToSurvey read GPS data from the image and move the
                // survey's location to it.
                TrafficSurvey survey = parent.loadImageFileToSurvey(env.getUser(), params, true);
                return survey.getStationId();
            }            
        },  
        
        /**
         * Attaches any other kind of report file (Eg. PDF or document) from the data source documents directory to a survey. On successful load the file is deleted from the data source
         */
        bysurveyreport ("Attaches any other kind of 'opaque' report file such as a PDF or Document") {
            @Override
            public void printHelp(WellalinSystemCommand cmd, MonitorDisplay out){
                out.printCommandSyntax(cmd.getCommand(), SurveyBindFileMethod.bysurveyreport.name()+",datasource,reportfilename,surveyid,description,purpose");
                out.printHelpConstant(SurveyBindFileMethod.bysurveyreport);
                out.printHelpParameter("datasource", ParamRequiredStatus.always, "Description of a datasource");
                out.printHelpParameter("reportfilename", ParamRequiredStatus.always, "Name of the file in the datasource documents directory");
                out.printHelpParameter("surveyid", ParamRequiredStatus.always, "Survey ID");
                out.printHelpParameter("description", ParamRequiredStatus.notrequired, "Description of what the report contains");
                out.printHelpParameter("purpose", ParamRequiredStatus.notrequired, "Purpose of document. Default is '" + ContentPurpose.rep, "" + "null'", ContentPurpose.values());
                out.printExample(cmd.getCommand(), 
                        SurveyBindFileMethod.bysurveyreport.name()+",2013 Turning Movements,WAY20501-13.xls,3895,Turning Movement Report", "Binds 'WAY20501-13.xls' to survey ID #3895", null);
            }
            @Override
            public Object exec(SurveyBindFile parent, PAUCommandStructure command, ScriptExecutionEnvironment env) throws Exception{
                BySurveyFileParams params = new BySurveyFileParams();
                params.datasource = command.getParam(1);
                params.filename = command.getParam(2);
                params.surveyID = command.getParamAsInt(3);
                params.description = command.getParam(4, "Report from survey " + params.surveyID);
                // The purpose text must equal a ContentPurpose constant name exactly; it defaults
                // to rep, and an unknown name makes valueOf throw IllegalArgumentException.
                params.purpose = ContentPurpose.valueOf( command.getParam(5, ContentPurpose.rep.name()));
                // The returned survey supplies the station code given back as the command result.
                TrafficSurvey survey = loadReportFileToSurvey(parent, env, params, true);                
                return survey.getStationId();
            }            
            
            private TrafficSurvey loadReportFileToSurvey(SurveyBindFile parent, ScriptExecutionEnvironment env, BySurveyFileParams params, boolean deleteAfterLoad) throws Exception{
                DataSource ds = env.getService().getDataloader().getDataSourceFromDescription(params.datasource);
                if(ds.getProps().isSurveyData()==false){
                    parent.throwException("Datasource is not a short term survey", params.datasource);
                }
                // The file name is resolved against the documents directory, so a name such as
                // "../x.pdf" can point outside it until the check below.
                File file = new File(ds.getDocumentsDirectory(), params.filename);
                // Canonical paths are compared so that ".." segments and links cannot place the
                // document outside the documents directory.
                if(isInsideDirectory(ds.getDocumentsDirectory(), file)==false){
                    parent.throwException("Document is not in the datasource documents directory", params.filename);
                }
                if(file.exists()==false){
                    parent.throwException("Document does not exist", params.filename);
                }
                // The report is always deleted from the documents directory after a successful
                // store, as the last argument is true.
                return parent.loadFileToSurvey(env.getUser(), file, params.surveyID, params.purpose, params.description, true);
            }
        };
        
        /**
         * Help and listing text returned by getDescription; set once by the constructor.
         */
        public String desc;
        SurveyBindFileMethod(String d){
            desc =d;
        }
        
        @Override
        public String getId(){
            // The subcommand ID is the constant name, which doPerform matches with valueOf, so the
            // text typed must match it exactly, including case.
            return name();
        }
        @Override
        public String getDescription(){
            return desc;
        }
        /**
         * Each constant runs its subcommand here; a non-null return is turned into the command's
         * printed text by doPerform.
         */
        public abstract Object exec(SurveyBindFile parent, PAUCommandStructure command, ScriptExecutionEnvironment env) throws Exception;
        public abstract void printHelp(WellalinSystemCommand cmd, MonitorDisplay out);
        
    }
    
    @Override
    public void initInfo(WellalinSystemCommandInfo result){
        // This name is what scripts use to call the command; the subcommand name follows as its
        // first parameter.
        result.command = "surveybindfile";
        result.visibility = CommandVisibility.needsupport;
        result.summaryInfo = "Bind a file or other content to a short term survey for later use in downloads";
        // The value returned by doPerform is printed on completion and labelled as an ID, though
        // bylink returns a file name and the image subcommands a station code.
        result.printResultOnCompletion = CompletionPrintOperation.printreturnvalue;
        result.returnValue = "ID";
        result.shouldLog = true;
    }

    @Override
    public void printHelpUsage(User user, MonitorDisplay out){
        // A combined syntax line for all subcommands is printed first, then each subcommand prints
        // its own detailed help in declaration order.
        out.printHelpMultipleCommandSyntax(SurveyBindFileMethod.values(), false);
        for(SurveyBindFileMethod meth : SurveyBindFileMethod.values()){
            meth.printHelp(this, out);
        }
    }
        
    /**
     * Mutable parameter holder passed between exec and the loader methods; surveyID or stationID
     * is set depending on the subcommand, and loadImageFileToSurveyStation writes surveyID and
     * description into it.
     */
    static class BySurveyFileParams{
        String datasource;
        String filename;
        int surveyID;
        String stationID;
        String description;
        ContentPurpose purpose;        
    }

    /** Runs the subcommand named by the first parameter and returns its result as text */
    @Override
    protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception{
        // Parameter 0 picks the subcommand; a name that matches no constant makes valueOf throw
        // IllegalArgumentException.
        SurveyBindFileMethod method = SurveyBindFileMethod.valueOf(command.getParam(0));
        Object result = method.exec(this, command, env);
        // Subcommands that return null, such as byfile and bydsstation, give a null result and so
        // nothing to print.
        return (result!=null) ? result.toString() : null;
    }

    
    
    /** Loads the file to the station associated with the survey ID. Returns the survey if OK */
    private TrafficSurvey loadFileToSurvey(User user, File file, int surveyID, ContentPurpose contentPurpose, String description,  boolean deleteAfterLoad) throws Exception{
        // Existence is checked here as well, so this method keeps its precondition even when
        // callers did not check first.
        if(file.exists()==false){
            super.throwException("File does not exist",file.getAbsolutePath());
        }
        // The survey ID leads to the survey, the survey to its station code, and that code to the
        // station whose numeric ID owns the stored file.
        TrafficSurvey survey = super.getService().getPs().getPsSurveySchedule().getSurvey(surveyID);
        TrafficMonitoringStation station = super.getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, survey.getStationId(), false);
        // The MIME type is derived from the file name only, so the file's extension decides it and
        // its content is not inspected.
        MimeInfo minfo = MimeInfo.fromFilename(file.getName());

        // derive the file date
        TrafficDataFileList files = super.getService().getPs().getPsFileControl().getFilesBySurveyId(survey.getSurveyId());
        // The date comes from files already bound to this survey; when none gives a start date,
        // the survey's latest actual start or end event is used, and when that is 0 too, the
        // file's last-modified time is used.
        long[] fromToDate = files.getDateRange();
        if(fromToDate[0] == 0){
            // load date of survey
            fromToDate[0] = survey.field.getActualLatestStartEndEvent();
            if(fromToDate[0]==0){
                fromToDate[0] = file.lastModified();
            }
        }
        // The input stream is closed in finally, whether or not addFile succeeds.
        FileInputStream fis = new FileInputStream(file);
        try{
            super.getService().getPs().getPsSite()
                    .getFiles().addFile(user, station.getId(), 
                            description, contentPurpose.getId(), file.getName(), fis , minfo.getId(), fromToDate[0]);
        }finally{
            fis.close();
        }
        // Deletion happens only after addFile returned, so a failed store leaves the source file
        // in place.
        if(deleteAfterLoad){
            file.delete();
        }
        return survey;
    }

    /** Loads the image file to the survey found for the station in the data source's survey project. Returns the survey if OK */
    private TrafficSurvey loadImageFileToSurveyStation(User user, BySurveyFileParams params, boolean decodeGPS) throws Exception{
        DataSource ds = super.getService().getDataloader().getDataSourceFromDescription(params.datasource);
        // The station code is searched within the data source's survey project to find the single
        // survey to bind to.
        TrafficSurvey survey = super.getService().getPs().getPsSurveySchedule().getSurveyFromProject(params.stationID, ds.getProps().getSurveyProject());
        params.surveyID = survey.getSurveyId();
        // Only a missing description gets this default, built from the survey ID just found.
        if(params.description == null){
            params.description = "Image of survey " + params.surveyID;
        }
        // The data source found above is passed on so it is not looked up a second time.
        return loadImageFileToSurvey(user, params, decodeGPS, ds);
    }
    
    /** Loads the image file to the station associated with the survey ID. Returns the survey if OK */
    private TrafficSurvey loadImageFileToSurvey(User user, BySurveyFileParams params, boolean decodeGPS) throws Exception{
        // Resolves the data source by description, then delegates to the overload that does the
        // work.
        DataSource ds = super.getService().getDataloader().getDataSourceFromDescription(params.datasource);
        return loadImageFileToSurvey(user, params, decodeGPS, ds);
    }
    private TrafficSurvey loadImageFileToSurvey(User user, BySurveyFileParams params, boolean decodeGPS, DataSource ds) throws Exception{
        // Only survey data sources are accepted, matching the check made for reports.
        if(ds.getProps().isSurveyData()==false){
            super.throwException("Datasource is not a short term survey", params.datasource);
        }
        // The bare file name is resolved inside the images directory; the canonical check below
        // rejects any name that leads outside it.
        File file = new File(ds.getImagesDirectory(), params.filename);
        if(isInsideDirectory(ds.getImagesDirectory(), file)==false){
            super.throwException("Image file is not in the datasource image directory",params.filename);
        }
        if(file.exists()==false){
            super.throwException("Image file does not exist",params.filename);
        }
        // The file is stored here and deleted only after the GPS branch below has read it.
        TrafficSurvey survey = loadFileToSurvey(user, file, params.surveyID, params.purpose, params.description, false);

        // decode gps
        if(decodeGPS){
            // GPS coordinates are read from the image's JPEG data, which is why the file must
            // still exist at this point.
            StationCoordinates coord = GPSConvert.getGPSFromJPEGFile(file);
            // Coordinates that are all zero count as unreadable; then the exception is thrown
            // after the image has been stored, and the delete below is not reached.
            if(coord.notZero()){
                // set survey location
                survey.setLocation(coord.latitude, coord.longitude, 0.0);
                // The survey's altitude is set to 0.0 along with the new latitude and longitude,
                // and the change is saved under the calling user.
                super.getService().getPs().getPsSurveySchedule().updateSurvey(user, survey);
            }else{
                super.throwException("Image file does not contain readable coordinates",params.filename);                            
            }
        }
        // Deletion is done here rather than inside loadFileToSurvey, because the GPS branch above
        // must read the file first.
        file.delete();
        return survey;
    }

    /** Returns true if the file lies within the given directory */
    private static boolean isInsideDirectory(File dir, File file) throws IOException{
        // A null directory falls back to the process's current working directory, which is what an
        // empty path resolves to.
        File base = (dir != null) ? dir : new File("");
        String basePath = base.getCanonicalPath();
        // A trailing separator is added so that a sibling with a longer name is not matched: for
        // base "/data/img", the file "/data/img2/a.jpg" fails the test, while "/data/img/a.jpg"
        // passes.
        if(basePath.endsWith(File.separator)==false){
            basePath = basePath + File.separator;
        }
        // Both sides are canonical, so ".." segments and symbolic links are resolved before the
        // prefix comparison.
        return file.getCanonicalPath().startsWith(basePath);
    }
        
    
    
}
