/*
 * Creates a new data source from request fields. The request action cleans the input folder,
 * passes about thirty options to the full overload and returns the final data source name. That
 * overload settles the name and folder, copies every option into a DataSourceProperties, and hands
 * it to the short overload. The short overload registers the source, optionally creates its folder
 * and runs a configured command, then clears every report menu cache.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.TrafficServerDirectoryOffset;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.TrafficSurveyProject;
import com.wellalin.traffic.processor.DataSourceProperties;

import java.io.File;
import java.text.MessageFormat;

public class _NewDS extends WIMNetAction {

    /**
     * Default value for sitefileidentifier when the request omits it.
     */
    public static final String DEFAULT_FILE_ID = "_C";
    /**
     * Upper bound on the length of a user-supplied name after it is made compatible; longer names
     * are cut to this many characters.
     */
    public static final int MAX_DS_NAME = 16;

    @Override
    public String doProcess(Application application,
            BIASServletRequestWrapper request, WimnetProgressMeter meter)
            throws Exception {
        int year = request.assertInt("year");
        String decoder = request.assertString("fileformat");
        String dsname = request.getParameter("datasource_name");

        // Falls back to an empty offset when inputdir is absent, and rejects offsets that climb
        // above the root.
        TrafficServerDirectoryOffset sourceFolder = createTSDL(request.getParameter("inputdir"));

        // The isReady argument is always false on this path. The description defaults to the raw
        // datasource_name, before any renaming.
        DataSourceProperties result = doProcess(
                dsname, request.getUser(), request.getParameter("ownergroup"), request.getParameter("grouptitle"),
                request.getParameter("startswith"), request.getParameter("ext"), request.getParameter("appendfront"),
                request.getParameter("description", dsname),
                year, request.getParameter("surveytype"),
                request.getParameter("maxradius", 0), request.getParameter("minhours", 0),
                decoder, request.getParameter("emulator"), sourceFolder,
                request.getParameter("gcrelaychainid"), request.getParameter("gcrelaytoken"),
                request.getParameter("gcrelayrefid"), request.getParameter("gcrelayclaimtag", 0),
                request.getParameter("gcrelaypush", false),
                request.getParameter("sitefileidentifier", DEFAULT_FILE_ID), request.getParameter("config"),
                false, request.getParameter("isrealtime", false),
                request.getParameter("delete", false), request.getParameter("runqconfinish", false),
                request.getParameter("ignorenodata", false), request.getParameter("includetags", true),
                request.getParameter("ignoreduplicates", false),
                request.getParameter("msgfile", false), request.getParameter("logactivity", false),
                request.getParameter("emailrecipient"), request.getParameter("emailashtml", true),
                request.getParameter("createdir", true),
                request.getParameter("failnotsameyear", true));

        this.log(request.getUser(), "newds", dsname);
        // The response is the name held by the created properties, which may be a generated or
        // cleaned name rather than the one requested.
        return result.getName();
    }

    /**
     * Expects a non-blank name; the overload below only calls this after checking for null and
     * blank names.
     */
    private String convertToCompatibleName(String name) {
        name = name.trim();
        final char replaceChar = '_';

        StringBuilder result = new StringBuilder();
        // Prefixes '_' when the name does not start with a letter. Every character that is not a
        // letter or digit becomes '_'. For example, " 3rd lane! " trims to "3rd lane!" and becomes
        // "_3rd_lane_", 10 characters, under the 16 limit.
        if (!Character.isLetter(name.codePointAt(0))) {
            result.append(replaceChar);
        }

        for (int i = 0; i < name.length(); i++) {
            if (Character.isLetterOrDigit(name.codePointAt(i))) {
                result.append(name.charAt(i));
            } else {
                result.append(replaceChar);
            }
        }

        if (result.length() > MAX_DS_NAME) {
            result.setLength(MAX_DS_NAME);
        }

        return result.toString();
    }

    /**
     * Turns the inputdir text into an offset. It trims the text and replaces '<' and '>' with '_',
     * then throws IllegalArgumentException if the path would step above its starting folder.
     */
    private TrafficServerDirectoryOffset createTSDL(String srcFolder) {
        if (srcFolder == null) {
            srcFolder = "";
        }
        srcFolder = srcFolder.trim();
        srcFolder = srcFolder.replace('<', '_');
        srcFolder = srcFolder.replace('>', '_');
        if (climbsAboveRoot(srcFolder)) {
            throw new IllegalArgumentException("inputdir: " + srcFolder);
        }
        return TrafficServerDirectoryOffset.createAsOffset(srcFolder);
    }

    /**
     * Splits on '/' or '\' and tracks depth: a named part adds one, ".." subtracts one, and empty
     * parts and "." are ignored. "a/../../b" reaches depth -1 at the second ".." and returns true,
     * while "a/./b/.." ends at depth 1 and returns false.
     */
    private static boolean climbsAboveRoot(String offset) {
        int depth = 0;
        for (String part : offset.split("[/\\\\]")) {
            if (part.equals("..")) {
                if (--depth < 0) {
                    return true;
                }
            } else if (!part.isEmpty() && !part.equals(".")) {
                depth++;
            }
        }
        return false;
    }
        
    public DataSourceProperties doProcess(
            String dsname, User user, String ownerGroup, String dsGroup,
            String startswith, String endswith, String appendFront, String description, int year, 
            String surveyProjectId,
            int maxRadiusMeters, int minHours, String decoder, String emulator,
            TrafficServerDirectoryOffset tsdl,
            String gcrelaychainid, String gcrelaytoken, String gcrelayreferenceid, int gcrelayclaimtag,
            boolean gcrelaypushorpull,
            String siteFileId, String config, boolean isReady, boolean isrealtime,
            boolean AfterLoading_delete, boolean AfterLoading_runQC, boolean ignoreNoData,
            boolean includeTags, boolean ignoreDuplicates, boolean produceMsgFile, boolean shouldLogActivity,
            String emailRecipient, boolean emailAsAttachment, boolean createDefaultDir, boolean failnotsameyear) throws Exception {

        // A null or blank name gets a unique ID from the data loader based on year and decoder.
        // Any other name is made compatible first, so the source and its default folder use the
        // final name.
        if (dsname == null || dsname.trim().isEmpty()) {
            dsname = getWimnetService().getDataloader().createUniqueDSId(year, decoder);
        } else {
            dsname = convertToCompatibleName(dsname);
        }
        // With no folder given, the source folder is derived from the year and the final name.
        if (tsdl == null) {
            tsdl = TrafficServerDirectoryOffset.createAsOffset(year, dsname);
        }

        DataSourceProperties dsprops = new DataSourceProperties(dsname);
        dsprops.setOwner(user.getName());
        dsprops.setOwnerGroup(ownerGroup);
        dsprops.setDatasourceGroupTitle(dsGroup);
        dsprops.setStartswith(startswith);
        dsprops.setExtension(endswith);
        dsprops.setAppendToFront(appendFront);
        dsprops.setDescription(description);
        // The stored year comes from the survey project when that project can be loaded; otherwise
        // the year argument is kept.
        dsprops.setYear(ensureYearIsConsistent(year, surveyProjectId));
        dsprops.setSurveyProject(surveyProjectId);
        dsprops.setMaximumFileRadiusMeters(maxRadiusMeters);
        dsprops.setMinimumHours(minHours);
        dsprops.setDecoder(decoder);
        dsprops.setEmulator(emulator);
        dsprops.setSourceFolder(tsdl);
        DataSourceProperties.GCRelayProps gcRelayProps = dsprops.getGCRelayProps();
        gcRelayProps.setChainID(gcrelaychainid);
        gcRelayProps.setSecurityKey(gcrelaytoken);
        gcRelayProps.setReferenceID(gcrelayreferenceid);
        gcRelayProps.setClaimTag(gcrelayclaimtag);
        gcRelayProps.setPushOrPull(gcrelaypushorpull);
        dsprops.setStationFileIdentifier(siteFileId);
        dsprops.setDecoderConfig(config);
        dsprops.setStatus(isReady);
        dsprops.setAfterLoading(AfterLoading_delete, AfterLoading_runQC);
        dsprops.setRealtime(isrealtime);
        dsprops.setIgnoreChannelsWithNoData(ignoreNoData);
        dsprops.setIncludeTags(includeTags);
        dsprops.setIgnoreDuplicates(ignoreDuplicates);
        dsprops.setProduceMsgFile(produceMsgFile);
        dsprops.setEmail(emailRecipient, emailAsAttachment);        
        dsprops.setShouldLogActivity(shouldLogActivity);
        dsprops.setFailNotSameYear(failnotsameyear);

        doProcess(dsprops, createDefaultDir, true);
        return dsprops;
    }

    /**
     * Registers the source first, so a registration failure creates no folder. When
     * deleteAllMenuCaches is set, the menu caches are cleared in finally, even when creating the
     * folder throws.
     */
    public void doProcess(DataSourceProperties dsprops, boolean createDefaultDir, boolean deleteAllMenuCaches) throws Exception {
        getWimnetService().getDataloader().addDataSource(dsprops);
        try {
            if (createDefaultDir) {
                createDir(dsprops.getSourceFolder());
            }
        } finally {
            if (deleteAllMenuCaches) {
                getWimnetService().getReporter().getCache().deleteAllMenus();
            }
        }
    }

    /**
     * Creates the folder, including missing parents, then runs the configured after-create command
     * if one is set.
     */
    public void createDir(File f) throws Exception {
        f.mkdirs();
        String triggerCmd = getWimnetService().getConfiguration().getDataLoaderAfterCreateDirectoryCommand();
        if (triggerCmd != null) {
            // The command is split on whitespace, and each token is run through MessageFormat with
            // the folder's name as {0}. The started process is not waited for.
            String[] cmd = triggerCmd.trim().split("\\s+");
            for (int i = 0; i < cmd.length; i++) {
                cmd[i] = MessageFormat.format(cmd[i], f.getName());
            }
            java.lang.Runtime.getRuntime().exec(cmd);
        }
    }

    /**
     * Any failure while loading the project or reading its year returns defaultYear. This includes
     * an unknown project ID or a null project.
     */
    protected int ensureYearIsConsistent(int defaultYear, String surveyProjectId) {
        try {
            TrafficSurveyProject tsp = getWimnetService().getPs().getPsSurveySchedule().getProject(surveyProjectId);
            return tsp.getYear();
        } catch (Exception ex) {
            return defaultYear;
        }
    }
}
