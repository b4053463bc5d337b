/*
 * Static helpers that each build an exception describing one failure and throw it, so a caller can
 * report that failure in a single call. Most of them create a WimnetException tagged with a
 * WimnetException.TrafficServerExceptionType constant, attach one value with setParam or an
 * ordered String array with setParams, sometimes attach the causing exception with setCause, and
 * then throw it. The rest build a more specific exception through its own constructor or static
 * factory, or throw a plain Exception, GeneralSecurityException or NullPointerException with a
 * composed message. Each method returns void but can only complete by throwing. The compiler does
 * not know this, so a caller that must not continue after the call still needs its own return or
 * throw to satisfy definite-return rules.
 */
package com.wellalin.traffic;

import bias.app.ServiceUnavailableException;
import bias.jsp.ParameterNotFoundException;
import bias.security.User;

import com.wellalin.traffic.adt.IncompleteDataException;
import com.wellalin.traffic.common.AnnualPublicationLaneRecord;
import com.wellalin.traffic.common.DataStorageCodeItem;
import com.wellalin.traffic.common.EstimationProfile;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationGroupCategory;
import com.wellalin.traffic.common.Stream;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficDataFile;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.VehicleIOException;
import com.wellalin.traffic.processor.CannotChangeFileStatusException;
import com.wellalin.traffic.processor.DataSource;
import com.wellalin.traffic.processor.DatasourceException;
import com.wellalin.traffic.processor.FileInfo;
import com.wellalin.traffic.processor.VehicleFileDefinition;
import com.wellalin.traffic.ps.PsNoLocationDBException;
import com.wellalin.traffic.publish.ResultNotPublishedException;
import com.wellalin.traffic.report.CannotCombineReportException;
import com.wellalin.traffic.report.CannotMergeResultException;
import com.wellalin.traffic.report.CannotReadResultException;
import com.wellalin.traffic.report.CannotWriteResultException;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportNotAvailableException;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.ReportTimeoutException;
import com.wellalin.traffic.report.cache.ReportCache;
import com.wellalin.traffic.tagext.LanguageLabel;
import com.ixnovia.apputils.jdbc.PooledConnection;

import java.io.File;
import java.security.GeneralSecurityException;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Holds only static members, so callers always go through the class name, and no helper keeps any
 * state between calls.
 */
public class ThrowWimnetException {

    /**
     * Private so no instance can be created; every member is static.
     */
    private ThrowWimnetException() {
    }

    public static void monitoringDeviceTypesAreDifferent(String required, String found) throws WimnetException {
        // The first parameter stored is the required device type and the second is the one found,
        // in the same order as the arguments.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.monitoringDeviceTypesAreDifferent);
        wex.setParams(new String[]{required, found});
        throw wex;
    }

    public static void recordNotFound(String recordType, String key) throws WimnetException {
        // The record type comes first in the parameter array and the lookup key second.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.recordNotFound);
        wex.setParams(new String[]{recordType, key});
        throw wex;
    }

    public static void noEffectiveCRPFile(String fileid, long date) throws WimnetException {
        // The millisecond timestamp is formatted as year/month/day followed by 24-hour hours and
        // minutes, so the parameter is readable text rather than a raw long.
        SimpleDateFormat sdf = TimeUtils.simpleDateFormat("yyyy/MM/dd HH:mm");
        // The type constant here is CRPFileNotLoadedException. Its parameters are the file id and
        // the formatted time, in that order.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.CRPFileNotLoadedException);
        wex.setParams(new String[]{fileid, sdf.format(new Date(date))});
        throw wex;
    }

    public static void fileReaderParseException(Exception original, String filename) throws WimnetException {
        // Only the original exception's message becomes the parameter. The original itself is kept
        // as the cause so its stack trace is not lost.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.fileReaderParseException);
        wex.setParam(original.getMessage());
        wex.setCause(original);
        throw wex;
    }

    public static void RTModeOn() throws WimnetException {
        // Carries no parameters; the type constant alone identifies the condition.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.RTModeOn);
        throw wex;
    }

    public static void RTModeNeedsOneRTDatasource() throws WimnetException {
        // Like RTModeOn, this throws a bare type code with no parameters.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.RTModeNeedsOneRTDatasource);
        throw wex;
    }

    public static void dataSourceNotFoundException(String dsName) throws NullPointerException {
        // Throws an unchecked NullPointerException rather than a WimnetException, so callers need
        // not declare or catch it. The datasource name is appended to a fixed English message.
        throw new NullPointerException("Datasource not found: " + dsName);
    }

    public static void timeSeriesTooLarge(int days) throws WimnetException {
        // The day count is passed through the setParam overload, with no conversion to String
        // here.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.timeSeriesTooLarge);
        wex.setParam(days);
        throw wex;
    }

    public static void undefinedLane() throws WimnetException {
        // Thrown directly in one expression because no parameters are needed.
        throw new WimnetException(WimnetException.TrafficServerExceptionType.undefinedLane);
    }

    public static void undefinedDirection() throws WimnetException {
        throw new WimnetException(WimnetException.TrafficServerExceptionType.undefinedDirection);
    }

    public static void talliedDurationIsVariable(int expectedDur, int actualDur) throws WimnetException {
        // Both durations are converted with Integer.toString. For example, expectedDur 15 and
        // actualDur 5 give the parameters "15" and "5", expected first.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.talliedDurationIsVariable);
        wex.setParams(new String[]{Integer.toString(expectedDur), Integer.toString(actualDur)});
        throw wex;
    }

    public static void cantChangeFileStatus(VehicleFileDefinition vfd, DataSource ds, Exception ex) throws WimnetException {
        // Delegates entirely to the CannotChangeFileStatusException constructor, which receives
        // the file definition, the datasource and the underlying exception together.
        CannotChangeFileStatusException ccfs = new CannotChangeFileStatusException(vfd, ds, ex);
        throw ccfs;
    }

    public static void databaseIsLocked(int locid, boolean readWrite) throws WimnetException {
        // The flag picks the wording for the blocked access: true gives "read" and false gives
        // "written". For example, locid 7 with readWrite false yields the parameters "7" and
        // "written".
        String info = (readWrite) ? "read" : "written";
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.databaseIsLocked);
        wex.setParams(new String[]{Integer.toString(locid), info});
        throw wex;
    }

    /**
     * Declared as throwing Exception, so callers must handle the broad type even though a
     * WimnetException is what gets thrown.
     */
    public static void SQLException(SQLException source, ReportRequest reportrequest) throws Exception {
        // The SQL failure is kept as the cause. The single parameter is the stream id taken from
        // the report request, so the request must not be null.
        WimnetException wne = new WimnetException(WimnetException.TrafficServerExceptionType.sqlException);
        wne.setCause(source);
        wne.setParam(reportrequest.getStreamId());
        throw wne;
    }

    /**
     * Same type code as the overload above, but the single parameter is the location id instead of
     * a stream id.
     */
    public static void SQLException(SQLException source, int locid) throws Exception {
        WimnetException wne = new WimnetException(WimnetException.TrafficServerExceptionType.sqlException);
        wne.setCause(source);
        wne.setParam(locid);
        throw wne;
    }

    public static void i18nNotAvailable(String language) throws WimnetException {
        // The requested language code is the only parameter.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.i18nNotAvailable);
        wex.setParam(language);
        throw wex;
    }

    public static void noDBFromLocId(int locid) throws WimnetException {
        // The location id is set after construction through setLocId. This differs from
        // noDBFromFile, which passes its id to the constructor.
        PsNoLocationDBException psdb = new PsNoLocationDBException();
        psdb.setLocId(locid);
        throw psdb;
    }

    public static void noStudySelected() throws WimnetException {
        // Carries no parameters.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.noStudySelected);
        throw wex;
    }

    public static void noDBFromFile(int fileid) throws WimnetException {
        // The file id goes straight into the PsNoLocationDBException constructor.
        PsNoLocationDBException psdb = new PsNoLocationDBException(fileid);
        throw psdb;
    }

    public static void streamNotFound(TrafficMonitoringStation spn, Stream.STREAM_TYPE streamType, String streamid) throws WimnetException {
        // Translates the stream type into a fixed lowercase label. A null streamType, or any type
        // not listed in the chain, leaves the label null and that null is stored as the first
        // parameter.
        String streamTypeName = null;
        if (streamType == Stream.STREAM_TYPE.DIRECTION_FROM)
            streamTypeName = "directionfrom";
        else if (streamType == Stream.STREAM_TYPE.DIRECTION_TO)
            streamTypeName = "directionto";
        else if (streamType == Stream.STREAM_TYPE.LOCATION)
            streamTypeName = "location";
        else if (streamType == Stream.STREAM_TYPE.SITE)
            streamTypeName = "site";

        // Parameters are the type label, the stream id and the station's client id, in that order.
        // The station must not be null, or getClientID fails before anything is thrown.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.streamNotFound);
        wex.setParams(new String[]{streamTypeName, streamid, spn.getClientID()});
        throw wex;
    }

    public static void unableToAddTally(long tallyId, long locId, String url, SQLException original) throws WimnetException {
        // Both ids are converted with Long.toString. The connection url and the SQL error message
        // follow them, and the SQLException is also kept as the cause.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.unableToAddTally);
        wex.setParams(new String[]{Long.toString(tallyId), Long.toString(locId), url, original.getMessage()});
        wex.setCause(original);
        throw wex;
    }

    public static void channelNotFound(int channel, TrafficMonitoringStation site) throws WimnetException {
        // Parameters are the channel number as text and the station's client id.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.channelNotFound);
        wex.setParams(new String[]{Integer.toString(channel), site.getClientID()});
        throw wex;
    }

    public static void locationNotFound(long locid) throws WimnetException {
        // Single-parameter form that carries only the location id.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.locationNotFound);
        wex.setParam(locid);
        throw wex;
    }

    public static void locationNotFound(long locid, String info) throws WimnetException {
        // Two-parameter form: the location id as text followed by free-form extra information.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.locationNotFound);
        wex.setParams(new String[]{Long.toString(locid),info});
        throw wex;
    }

    public static void locationNotFound(String dir, String lane) throws WimnetException {
        // Identifies the location by direction and lane strings instead of an id, using the same
        // locationNotFound type code.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.locationNotFound);
        wex.setParams(new String[]{dir, lane});
        throw wex;
    }

    public static void locationDirectionsNotAssigned(LoggingPosition locid) throws WimnetException {
        // Uses the locationNotFound type code with the logging position's id as the only
        // parameter.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.locationNotFound);
        wex.setParam(locid.getId());
        throw wex;
    }

    public static void siteIsArchived(TrafficMonitoringStation site) throws WimnetException {
        // The station's archive date is read as epoch milliseconds and formatted as abbreviated
        // month, two-digit day and four-digit year. It becomes the second parameter, after the
        // client id.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.siteIsArchived);
        SimpleDateFormat sdf = TimeUtils.simpleDateFormat("MMM dd yyyy");
        wex.setParams(new String[]{site.getClientID(), sdf.format(new Date(site.getArchiveDate()))});
        throw wex;
    }

    public static void siteIsNotMonitored(TrafficMonitoringStation site) throws WimnetException {
        // Wrapped in a one-element array, so the single client id is stored through setParams
        // rather than setParam.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.siteIsNotMonitored);
        wex.setParams(new String[]{site.getClientID()});
        throw wex;
    }

    public static void siteIsVirtual(TrafficMonitoringStation site) throws WimnetException {
        // Same one-element array pattern as siteIsNotMonitored, with a different type code.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.siteIsVirtual);
        wex.setParams(new String[]{site.getClientID()});
        throw wex;
    }

    public static void siteIsPhysical(TrafficMonitoringStation site) throws WimnetException {
        // Mirror of siteIsVirtual, used when the station is physical.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.siteIsPhysical);
        wex.setParams(new String[]{site.getClientID()});
        throw wex;
    }

    public static void siteNotFoundFromLocation(long locid) throws WimnetException {
        // The location id is the only parameter, passed as a long.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.siteNotFoundFromLocation);
        wex.setParam(locid);
        throw wex;
    }

    public static void siteNotFound(long siteid) throws WimnetException {
        // Converts the numeric id to text and delegates, so both overloads produce identical
        // exceptions.
        siteNotFound(Long.toString(siteid));
    }

    public static void siteNotFound(String siteid) throws WimnetException {
        // The site id string is stored unchanged as the only parameter.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.siteNotFound);
        wex.setParam(siteid);
        throw wex;
    }

    public static void siteNotFoundFromProperty(String name, String value) throws WimnetException {
        // The property name is stored first and the value searched for second.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.siteNotFoundFromProperty);
        wex.setParams(new String[]{name, value});
        throw wex;
    }

    public static void siteNotSet() throws WimnetException {
        // Carries no parameters.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.siteNotSet);
        throw wex;
    }

    public static void siteExists(TrafficMonitoringStation site) throws WimnetException {
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.siteExists);
        // Parameters are client id, primary region name, road and numeric id, in that order. Every
        // getter must succeed before the exception is thrown.
        wex.setParams(new String[]{site.getClientID(), site.getPrimaryRegionName(), site.getRoad(), Long.toString(site.getId())});
        throw wex;
    }

    public static void siteBusinessRuleViolated(TrafficMonitoringStation site, StationBusinessRules.BusinessRule rule, StationGroupCategory proposedGroupCategory) throws Exception {
        // The third slot starts as "-" and is replaced only when a proposed group category is
        // given. A null category therefore reports "-" instead of a null parameter.
        String[] params = new String[]{rule.getDescription(), site.getClientID(), "-"};
        if (proposedGroupCategory != null) {
            params[2] = proposedGroupCategory.getDescription();
        }
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.siteBusinessRule);
        wex.setParams(params);
        throw wex;
    }

    public static void stationIsNotWIM(String stationID) throws Exception {
        // Delegates with DataStorageCodeItem.W as the required data type, so the message shows
        // that item's description.
        stationIsNotDataType(stationID, DataStorageCodeItem.W);
    }

    public static void stationIsNotDataType(String stationID, DataStorageCodeItem dataType) throws Exception {
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.stationNotCorrectDataType);
        // The data type's description, not the item itself, becomes the second parameter after the
        // station id.
        wex.setParams(new String[]{stationID, dataType.getDescription()});
        throw wex;
    }

    public static void stationIsContinuous(String stationID) throws Exception {
        // The station id is the only parameter.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.stationIsContinuous);
        wex.setParam(stationID);
        throw wex;
    }

    public static void sitegroupCreateBusinessRuleViolated(SiteGroup group, StationBusinessRules.BusinessRule rule, boolean addRemove) throws Exception {
        // Throws a plain Exception with an English message built from the rule and group
        // descriptions. No type code or parameters are attached, so handlers that inspect a
        // WimnetException type will not see it.
        throw new Exception("A business rule prevented this operation: '" + rule.getDescription() + "'. Station group: " + group.getDescription());
    }

    public static void stationGroupIsLocked(String groupName) throws Exception {
        // Plain Exception whose message embeds the group name directly.
        throw new Exception("Your business rules depend on group: '" + groupName + ". It cannot be deleted.");
    }

    public static void siteHasUnexpectedLocations(TrafficMonitoringStation site, int expected) throws WimnetException {
        // A station with no locations is reported as siteHasNoLocations instead. That call throws,
        // so the count mismatch below is reached only when size() is non-zero.
        if (site.size() == 0) {
            siteHasNoLocations(site);
        }
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.siteHasUnexpectedLocations);
        // Parameters are the expected count as text followed by the client id. For example,
        // expected 2 gives "2" and then the id.
        wex.setParams(new String[]{Integer.toString(expected), site.getClientID()});
        throw wex;
    }

    public static void siteHasUnexpectedDirections(TrafficMonitoringStation site, int expected) throws WimnetException {
        // Same empty-station check as siteHasUnexpectedLocations, which gives the empty case its
        // own exception type.
        if (site.size() == 0) {
            siteHasNoLocations(site);
        }
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.siteHasUnexpectedDirections);
        // Parameter order matches the locations variant: expected count first, then the client id.
        wex.setParams(new String[]{Integer.toString(expected), site.getClientID()});
        throw wex;
    }

    public static void siteHasNoLocations(TrafficMonitoringStation site) throws WimnetException {
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.siteHasNoLocations);
        // Called directly, and also by the two checks above, whenever a station reports size() of
        // zero.
        wex.setParam(site.getClientID());
        throw wex;
    }

    //--- stationgroups ------------------------------------------------------------------------------------
    public static void sitegroupNotFound(String name) throws WimnetException {
        // The group name is the only parameter.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.sitegroupNotFound);
        wex.setParam(name);
        throw wex;
    }

    public static void stationsNotFoundInDatasource(String dsName) throws Exception {
        // The message text comes from LanguageLabel for message id 1644, with a null user and the
        // datasource name as its one argument, formatted as plain text. It is thrown as a plain
        // Exception.
        throw new Exception(LanguageLabel.getMessage(1644, (User) null, new String[]{dsName}, LanguageLabel.StyleFormat.FORMAT_TEXT));
    }

    public static void dataYearIsLocked(int lockedYear, int attemptedYear) throws Exception {
        // Parameters are the locked year first and the year that was attempted second.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.yearIsLocked);
        wex.setParams(new String[]{Integer.toString(lockedYear), Integer.toString(attemptedYear)});
        throw wex;
    }

    public static void udvClassRuleNotFound(String ruleid) throws WimnetException {
        // The rule id is the only parameter.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.udvClassRuleNotFound);
        wex.setParam(ruleid);
        throw wex;
    }

    public static void udvClassRuleCantCompile(String classrule, String costrule, String compilerMessages) throws WimnetException {
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.udvClassRuleCantCompile);
        // Compiler messages go first, ahead of the class rule and cost rule text, so the parameter
        // order differs from the argument order.
        wex.setParams(new String[]{compilerMessages, classrule, costrule});
        throw wex;
    }

    public static void trafficBalanceRuleCantCompile(String rule, String compilerMessages) throws WimnetException {
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.trafficBalanceRuleCantCompile);
        // As with the class rule variant, the compiler messages come before the rule text.
        wex.setParams(new String[]{compilerMessages, rule});
        throw wex;
    }

    public static void cantGetErrorFile(DataSource datasource, String filename, Exception original) throws WimnetException {
        // The DatasourceException comes from its own static factory. The file name and the
        // original message are stored as parameters, then the datasource and the cause are
        // attached.
        DatasourceException dse = DatasourceException.cantGetErrorFile();
        dse.setParams(new String[]{filename, original.getMessage()});
        dse.setDataSource(datasource);
        dse.setCause(original);
        throw dse;
    }

    public static void siteFileIdentifierNotFound(DataSource datasource) throws WimnetException {
        // This overload attaches only the datasource. The two-argument siteFileIdentifierNotFound
        // further down instead throws a WimnetException with the id and the datasource's name.
        DatasourceException dse = DatasourceException.siteFileIdentifierNotFound();
        dse.setDataSource(datasource);
        throw dse;
    }

    public static void sourceDirNotExists(DataSource datasource) throws WimnetException {
        // Built through a DatasourceException factory with the datasource attached and no
        // parameters.
        DatasourceException dse = DatasourceException.sourceDirNotExists();
        dse.setDataSource(datasource);
        throw dse;
    }

    public static void sourceDirNoAccess(DataSource datasource) throws WimnetException {
        // Same shape as sourceDirNotExists, using a different factory method.
        DatasourceException dse = DatasourceException.sourceDirNoAccess();
        dse.setDataSource(datasource);
        throw dse;
    }

    public static void cannotFindProcessor(DataSource datasource, String readerId) throws WimnetException {
        // The reader id becomes the parameter and the datasource is attached, so handlers can tell
        // which source had no processor.
        DatasourceException dse = DatasourceException.cannotFindProcessor();
        dse.setParam(readerId);
        dse.setDataSource(datasource);
        throw dse;
    }

    public static void cannotFindDatasource(String name) throws WimnetException {
        // The datasource name is the only parameter.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.cannotFindDatasource);
        wex.setParam(name);
        throw wex;
    }

    public static void dataLoaderLocked(WimnetProgressMeter meter) throws WimnetException {
        // Builds the reason text from LanguageLabel message 1291 for the progress meter's user,
        // then passes it on so the exception is thrown as cannotStartProcessor.
        cannotStartProcessor(LanguageLabel.getMessage(1291, meter.getUser()));
    }

    private static void cannotStartProcessor(String reason) throws WimnetException {
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.cannotStartProcessor);
        // Calling toString on the String reason returns the same text, but a null reason fails
        // here with a NullPointerException.
        wex.setParam(reason.toString());
        throw wex;
    }

    public static void processorRunning() throws WimnetException {
        // Carries no parameters.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.processorRunning);
        throw wex;
    }

    public static void duplicateProcessor(String name) throws WimnetException {
        // The processor name is the only parameter.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.duplicateProcessor);
        wex.setParam(name);
        throw wex;
    }

    public static void duplicateFile(TrafficDataFile file, int locid, long existingfileid) throws WimnetException {
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.duplicateFile);
        // Parameters are the existing file id, the new file's site id and the location id, in that
        // order.
        wex.setParams(new String[]{Long.toString(existingfileid), Integer.toString(file.getSiteId()), Integer.toString(locid)});
        throw wex;
    }

    public static void siteFileIdentifierNotFound(DataSource datasource, String id) throws WimnetException {
        // The identifier comes first and the datasource name second. The datasource must not be
        // null, because getName is called.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.siteFileIdentifierNotFound);
        wex.setParams(new String[]{id, datasource.getName()});
        throw wex;
    }

    public static void cantRenameFile(String from, String to) throws WimnetException {
        // Source path first, target path second.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.cantRenameFile);
        wex.setParams(new String[]{from, to});
        throw wex;
    }

    public static void cantDeleteFile(String value) throws WimnetException {
        // The file name is the only parameter.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.cantDeleteFile);
        wex.setParam(value);
        throw wex;
    }

    public static void propertyNotFound(String value) throws WimnetException {
        // The property name is the only parameter.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.propertyNotFound);
        wex.setParam(value);
        throw wex;
    }

    public static void parameterNotFound(ParameterNotFoundException ps) throws WimnetException {
        // A parameter exception that carries a format is reported by parameterNotFoundFormat,
        // which throws. The plain parameterNotFound type below is reached only when getFormat
        // returns null.
        if ((ps.getFormat() != null)) {
            parameterNotFoundFormat(ps);
        }
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.parameterNotFound);

        // The missing parameter's value becomes the only parameter, and the original
        // ParameterNotFoundException is kept as the cause.
        wex.setParam(ps.getValue());
        wex.setCause(ps);
        throw wex;
    }

    public static void parameterNotFoundFormat(ParameterNotFoundException ps) throws WimnetException {
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.parameterNotFoundFormat);
        // Both the value and the expected format are stored, with the original exception as the
        // cause.
        wex.setParams(new String[]{ps.getValue(), ps.getFormat()});
        wex.setCause(ps);
        throw wex;
    }

    /**
     * A missing parameter: the name is the value of the parameter exception, which has no format.
     */
    public static void parameterNotFound(String name) throws WimnetException {
        parameterNotFound(new ParameterNotFoundException(name, null));
    }

    public static void serviceUnavailableException(String serviceName) throws Exception {
        // Throws the bias.app ServiceUnavailableException with a null first argument and the
        // service name. The reason is WimnetWebHelper.notStartedReason, read at the moment of the
        // throw.
        throw new ServiceUnavailableException(null, serviceName, WimnetWebHelper.notStartedReason);
    }

    public static void vehicleClassifierNotFound(String id) throws WimnetException {
        // The classifier id is the only parameter.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.vehicleClassifierNotFound);
        wex.setParam(id);
        throw wex;
    }

    public static void vehicleNotFound(int locid, long vehid) throws WimnetException {
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.vehicleNotFound);
        // Location id first, then vehicle id, each converted to text.
        wex.setParams(new String[]{Integer.toString(locid), Long.toString(vehid)});
        throw wex;
    }

    public static void groupContainsSites(String name, int numberOfLocations) throws WimnetException {
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.groupContainsSites);
        // Only the number of locations is stored as the parameter.
        wex.setParam(numberOfLocations);
        throw wex;
    }

    public static void xmlFileNotSubmitted() throws WimnetException {
        // Carries no parameters.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.xmlFileNotSubmitted);
        throw wex;
    }

    public static void tooMuchDataExported(int max_export_days, long howmany) throws WimnetException {
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.tooMuchDataExported);
        // The maximum number of export days comes first and the requested amount second.
        wex.setParams(new String[]{Integer.toString(max_export_days), Long.toString(howmany)});
        throw wex;
    }

    public static void calculatorNotAvailable(String name) throws WimnetException {
        // The calculator name is the only parameter.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.calculatorNotAvailable);
        wex.setParam(name);
        throw wex;
    }

    public static void estimatorNotAvailable(String name) throws WimnetException {
        // The estimator name is the only parameter.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.estimatorNotAvailable);
        wex.setParam(name);
        throw wex;
    }

    public static void concurrentUpdate(String table, String object, long checkSum1, long checkSum2) throws Exception {
        // Table, object and both checksums are stored as text in argument order. For example,
        // checksums 10 and 11 give "10" and "11" in the last two slots.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.concurrentUpdate);
        wex.setParams(new String[]{table, object, Long.toString(checkSum1), Long.toString(checkSum2)});
        throw wex;
    }

    public static void cannotReportOnThisObject(boolean siteOrLocation) throws WimnetException {
        // True selects the site form, and that call throws, so the location form is reached only
        // when the flag is false.
        if (siteOrLocation) {
            cannotReportOnSite(null, null);
        }
        cannotReportOnLocation();
    }

    @Deprecated
    public static void cannotReportOnSite() throws WimnetException {
        // Delegates with a null station id and a null reason, so both parameters of the thrown
        // exception are null.
        cannotReportOnSite(null, null);
    }

    public static void cannotReportOnSite(String stationId, String reason) throws WimnetException {
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.cannotReportOnSite);
        // The station id comes first and the reason second. Either may be null, as the no-argument
        // form shows.
        wex.setParams(new String[]{stationId, reason});
        throw wex;
    }

    public static void cannotReportOnLocation() throws WimnetException {
        // Carries no parameters.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.cannotReportOnLocation);
        throw wex;
    }

    public static void cannotWriteResult(ReportResult report, int reasonCode) throws CannotWriteResultException {
        // The exception is created with its no-argument constructor and given only the reason
        // code.
        CannotWriteResultException cwre = new CannotWriteResultException();
        cwre.setCode(reasonCode);
        throw cwre;
    }

    public static void cannotReadResult(ReportResult report, int reasonCode) throws CannotReadResultException {
        // Same pattern as cannotWriteResult, for a failed read.
        CannotReadResultException crre = new CannotReadResultException();
        crre.setCode(reasonCode);
        throw crre;
    }

    public static void cannotReadResult(ReportResult report, int reasonCode, Throwable original) throws CannotReadResultException {
        // Like the two-argument form, but the original Throwable is also kept as the cause.
        CannotReadResultException crre = new CannotReadResultException();
        crre.setCode(reasonCode);
        crre.setCause(original);
        throw crre;
    }

    public static void reportResultCannotMerge(ReportResult report, int reasonCode) throws CannotMergeResultException {
        CannotMergeResultException cmre = new CannotMergeResultException();
        // Besides the reason code, the result that failed to merge is attached, so handlers can
        // inspect it.
        cmre.setCode(reasonCode);
        cmre.setResult(report);
        throw cmre;
    }

    public static void reportCannotCombine(Report report) throws CannotCombineReportException {
        // Only the report that could not be combined is attached.
        CannotCombineReportException ccre = new CannotCombineReportException();
        ccre.setReport(report);
        throw ccre;
    }

    public static void reportRequiresSite(Report report) throws WimnetException {
        // Carries no parameters; the type code alone describes the condition.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.reportRequiresSite);
        throw wex;
    }

    public static void cannotFindResultInCache(String key, ReportCache cache) throws WimnetException {
        // The cache key is the only parameter.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.cannotFindResultInCache);
        wex.setParam(key);
        throw wex;
    }

    public static void cannotFindResultInCache(ReportRequest req) throws WimnetException {
        // This overload uses the noResultReturned type code and reports the request's report name,
        // not a cache key.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.noResultReturned);
        wex.setParam(req.getReportname());
        throw wex;
    }

    public static void wimnetNotStarted(Exception reason) throws WimnetException {
        // Only the cause is attached; no parameters are set.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.wimnetNotStarted);
        wex.setCause(reason);
        throw wex;
    }

    public static void timeFilterExists(String objectid, String description) throws WimnetException {
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.timeFilterExists);
        // The description goes first and the object id second, the reverse of the argument order.
        // The same order is used by the other time-filter helpers below.
        wex.setParams(new String[]{description, objectid});
        throw wex;
    }

    public static void timeFilterDoesNotExist(String objectid, String description) throws WimnetException {
        // Same description-then-id order as timeFilterExists.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.timeFilterDoesNotExist);
        wex.setParams(new String[]{description, objectid});
        throw wex;
    }

    public static void timeFilterDoesNotExist(int objectid, String description) throws WimnetException {
        // Converts the numeric id to text and delegates, so both overloads throw identical
        // exceptions.
        timeFilterDoesNotExist(Integer.toString(objectid), description);
    }

    public static void timeFilterHasNoData(String objectid, String description) throws WimnetException {
        // Keeps the description-then-id order of the other time-filter exceptions.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.timeFilterHasNoData);
        wex.setParams(new String[]{description, objectid});
        throw wex;
    }

    public static void timeFilterSecondaryNeedsPrimaryInputs(String timefilter) throws WimnetException {
        // The time filter's name is the only parameter.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.timeFilterSecondaryNeedsPrimaryInputs);
        wex.setParam(timefilter);
        throw wex;
    }

    public static void timeFilterCannotUpdateSecondary(String timefilter) throws WimnetException {
        // The time filter's name is the only parameter.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.timeFilterCannotUpdateSecondary);
        wex.setParam(timefilter);
        throw wex;
    }

    public static void timeFilterSecondaryCannotUseSecondary(String timefilter) throws WimnetException {
        // The time filter's name is the only parameter.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.timeFilterSecondaryCannotUseSecondary);
        wex.setParam(timefilter);
        throw wex;
    }

    public static void timeFilterPrimaryHasSecondary(String primary, String secondary) throws WimnetException {
        // The primary filter comes first and the secondary second, in argument order.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.timeFilterPrimaryHasSecondary);
        wex.setParams(new String[]{primary, secondary});
        throw wex;
    }

    public static void methodNotImplemented(Object owner, String method) throws WimnetException {
        // The owner is rendered with toString, so a null owner fails before the exception is
        // thrown.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.methodNotImplemented);
        wex.setParams(new String[]{owner.toString(), method});
        throw wex;
    }

    public static void directoryNotFound(String dir) throws WimnetException {
        // The directory string is the only parameter.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.directoryNotFound);
        wex.setParam(dir);
        throw wex;
    }

    public static void invalidFilePath(String path) throws WimnetException {
        // The path string is the only parameter.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.invalidFilePath);
        wex.setParam(path);
        throw wex;
    }

    public static void cannotFindTemplate(String id) throws WimnetException {
        // The template id is the only parameter.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.cannotFindTemplate);
        wex.setParam(id);
        throw wex;
    }

    public static void templateHasNoId(String templateHeading) throws WimnetException {
        // The heading is stored because the template has no id to report.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.templateHasNoId);
        wex.setParam(templateHeading);
        throw wex;
    }

    public static void volumeProfileNotFound(String name) throws WimnetException {
        // The profile name is the only parameter.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.volumeProfileNotFound);
        wex.setParam(name);
        throw wex;
    }

    public static void volumeProfileNotDefined(String stationId, int year, String profileName, LoggingPosition lp) throws WimnetException {
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.volumeProfileNotDefined);
        // Parameters are profile name, lane, direction, station id and year, in that order, so the
        // order differs from the method's arguments.
        wex.setParams(new String[]{profileName, lp.getLane(), lp.getDirectionTo(), stationId, Integer.toString(year)});
        throw wex;
    }

    public static void vehicleIOCorruptRecordException(Object source, String extra) throws WimnetException {
        // Passes the VEHIO_CORRUPT_RECORD type code, the source object and the extra text to the
        // VehicleIOException constructor.
        VehicleIOException exception = new VehicleIOException(WimnetException.TrafficServerExceptionType.VEHIO_CORRUPT_RECORD, source, extra);
        throw exception;
    }

    public static void locationFileNotFoundInDB(int locid, long fileid) throws WimnetException {
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.fileNotFoundInDBLocation);
        // File id first, then location id, the reverse of the argument order.
        wex.setParams(new String[]{Long.toString(fileid), Integer.toString(locid)});
        throw wex;
    }

    public static void siteFileNotFoundInDB(String siteid, String pathname) throws WimnetException {
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.fileNotFoundInDBSite);
        // The path name comes first and the site id second, again the reverse of the arguments.
        wex.setParams(new String[]{pathname, siteid});
        throw wex;
    }

    public static void eventFileNotAvailable(String filename) throws WimnetException {
        // The type code is eventFileNotFound, with the file name as the only parameter.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.eventFileNotFound);
        wex.setParam(filename);
        throw wex;
    }

    public static void displayTypeNotValid(String display) throws WimnetException {
        // The rejected display string is the only parameter.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.displayTypeNotValid);
        wex.setParam(display);
        throw wex;
    }

    public static void valueOutOfRange(String property, double value, double limit) throws WimnetException {
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.valueOutOfRange);
        // Double.toString is used for both numbers, so 100 becomes "100.0" and 0.5 stays "0.5".
        wex.setParams(new String[]{property, Double.toString(value), Double.toString(limit)});
        throw wex;
    }

    public static void valueOutOfRange(User user, String property, String value, String limit) throws WimnetException {
        // Starts from the raw property name so that a reportable value remains if the dictionary
        // lookup below fails.
        String meaning = property;

        try {
            // Asks the service dictionary to translate the property name for this user. Any
            // exception, including one from an unstarted service, is caught and the raw name is
            // kept.
            meaning = WimnetWebHelper.getWimnetService().getDictionary().lookup(user, property);
        } catch (Exception e) {
        }

        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.valueOutOfRange);
        // The translated or raw name comes first, then the value and the limit, which are already
        // strings.
        wex.setParams(new String[]{meaning, value, limit});
        throw wex;
    }

    public static void reportNotAvailable(Report report, String method) throws ReportNotAvailableException {
        ReportNotAvailableException rne = new ReportNotAvailableException();
        // Uses the report's info id and the method name. The report and its info must not be null.
        rne.setParams(report.getInfo().getId(), method);
        throw rne;
    }

    public static void reportNotAvailable(String reportid) throws ReportNotAvailableException {
        // With no method available, "-" fills the second slot so the parameter pair stays
        // complete.
        ReportNotAvailableException rne = new ReportNotAvailableException();
        rne.setParams(reportid, "-");
        throw rne;
    }

    public static void reportResultNotFound(String name) throws WimnetException {
        // The result name is the only parameter.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.reportResultNotFound);
        wex.setParam(name);
        throw wex;
    }

    public static void reportResultError(int locid, String reason) throws WimnetException {
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.reportResultError);
        // The location id as text comes first, then the reason.
        wex.setParams(new String[]{Integer.toString(locid), reason});
        throw wex;
    }

    public static void reportTimeout(String key, long waitedFor) throws WimnetException {
        // Records the cache key and the wait time through setters rather than parameters.
        ReportTimeoutException rte = new ReportTimeoutException();
        rte.setKey(key);
        rte.setWaitedFor(waitedFor);
        throw rte;
    }

    public static void notEnoughInformationForDailyFactors(int day) throws IncompleteDataException {
        // Delegates to the IncompleteDataException.day factory with the day value.
        throw IncompleteDataException.day(day);
    }

    public static void notEnoughInformationForMonthlyFactors(int month) throws IncompleteDataException {
        // Passes the month value to the IncompleteDataException.day factory.
        throw IncompleteDataException.day(month);
    }

    public static void notEnoughDataForAnnualEstimate(LoggingPosition lp, int year, int minhours, int actualHours, String method) throws WimnetException {
        // The logging position's client site id, the year, the method name, the minimum hours and
        // the actual hours are passed to the factory in that order.
        throw IncompleteDataException.annualEstimate(lp.getClientSiteId(), year, method, minhours, actualHours);
    }

    public static void stationGroupDoesNotAllowFactors(SiteGroup group) throws Exception {
        // Plain Exception whose message embeds the group description.
        throw new Exception("Station group " + group.getDescription() + " is not a traffic factor group");
    }

    public static void stationGroupAlreadyHasFactors(EstimationProfile ep) throws Exception {
        // The message includes the profile's period id, its year and its description, so the
        // profile and its period must not be null.
        throw new Exception("Station group already has a '" + ep.getPeriod().getId() + "' factor table assigned for " + ep.getYear() + ": " + ep.getDescription());
    }

    public static void notLoggedIn() throws GeneralSecurityException {
        // Delegates with an empty detail, so the message is "You are not logged on: " with a
        // trailing colon and space.
        securityException("You are not logged on", "");
    }

    public static void securityException(String message, String param) throws GeneralSecurityException {
        // Joins the message and the detail with ": ". For example, ("Denied", "admin") gives
        // "Denied: admin".
        throw new GeneralSecurityException(message + ": " + param);
    }

    public static void notARecognisedDayOfWeek(int dayofweek) throws WimnetException {
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.notARecognisedDayOfWeek);
        // The unrecognised day-of-week number is the only parameter.
        wex.setParam(dayofweek);
        throw wex;
    }

    public static void incompleteData(int year) throws IncompleteDataException {
        // Delegates to the year factory of IncompleteDataException.
        throw IncompleteDataException.year(year);
    }

    public static void versionNotSupported(String object, int thisVersion, int requiredVersion) throws WimnetException {
        // Converts both version numbers to text and delegates, so both overloads produce the same
        // parameter layout.
        versionNotSupported(object, Integer.toString(thisVersion), Integer.toString(requiredVersion));
    }

    public static void versionNotSupported(String object, String thisVersion, String requiredVersion) throws WimnetException {
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.versionNotSupported);
        // The found version comes first, then the object name, then the required version, so the
        // object sits in the middle.
        wex.setParams(new String[]{thisVersion, object, requiredVersion});
        throw wex;
    }

    public static void yearsDontMatch(int year1, int year2) throws WimnetException {
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.yearsDontMatch);
        // Both years are converted to text in argument order.
        wex.setParams(new String[]{Integer.toString(year1), Integer.toString(year2)});
        throw wex;
    }

    public static void actionNotFound(String name) throws WimnetException {
        // The action name is the only parameter.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.actionNotFound);
        wex.setParam(name);
        throw wex;
    }

    public static void unknownEstimationDataType(String value) throws WimnetException {
        // The type code is unknownEstimationPeriod, with the unrecognised value as the only
        // parameter.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.unknownEstimationPeriod);
        wex.setParam(value);
        throw wex;
    }

    public static void tooManyQAErrorsInAnnualStatistic(int year, int numberOfHighErrors, int numberofLowErrors) throws WimnetException {
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.tooManyQAErrorsInAnnualStatistic);
        // The year, the count of high errors and the count of low errors are stored as text in
        // that order.
        wex.setParams(new String[]{Integer.toString(year), Integer.toString(numberOfHighErrors), Integer.toString(numberofLowErrors)});
        throw wex;
    }

    public static void tooManyStationsSelected(SiteGroup group, int count, int maximum) throws WimnetException {
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.tooManyStationsSelected);
        // The group description comes first, then the selected count and the allowed maximum.
        wex.setParams(new String[]{group.getDescription(), Integer.toString(count), Integer.toString(maximum)});
        throw wex;
    }

    public static void resultNotPublished(int year, int locid, String property) throws ResultNotPublishedException {
        // Delegates to the propertyYear factory with year, location id and property.
        throw ResultNotPublishedException.propertyYear(year, locid, property);
    }

    public static void resultNotPublished(int year) throws ResultNotPublishedException {
        // Year-only form using the year factory.
        throw ResultNotPublishedException.year(year);
    }

    public static void resultNotPublished(String value) throws ResultNotPublishedException {
        // Property-only form using the property factory.
        throw ResultNotPublishedException.property(value);
    }

    public static void publicationExists(AnnualPublicationLaneRecord existing) throws WimnetException {
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.publicationExists);
        // Reads the public id field of the existing publication record as the only parameter.
        wex.setParam(existing.id);
        throw wex;
    }

    public static void noResultsToPublish(String id) throws WimnetException {
        // The id with nothing to publish is the only parameter.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.noResultsToPublish);
        wex.setParam(id);
        throw wex;
    }

    public static void uploadFormatUnavailable(String value) throws WimnetException {
        // The unavailable format name is the only parameter.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.uploadFormatUnavailable);
        wex.setParam(value);
        throw wex;
    }

    public static void downloadFormatUnavailable(String value) throws WimnetException {
        // Mirror of uploadFormatUnavailable for downloads.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.downloadFormatUnavailable);
        wex.setParam(value);
        throw wex;
    }

    public static void binWidthNotAllowed(int width, int min, int max) throws WimnetException {
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.binWidthNotAllowed);
        // The array holds two entries: the requested width followed by the minimum.
        wex.setParams(new String[]{Integer.toString(width), Integer.toString(min)});
        throw wex;
    }

    public static void fileHasZeroVehicles(FileInfo fileinfo) throws WimnetException {
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.zeroVehicleFile);
        // Reports the file's offset address and logger id. fileHasMinHours uses the same pair with
        // a different type code.
        wex.setParams(new String[]{fileinfo.getOffsetAddress(), fileinfo.getLoggerId()});
        throw wex;
    }

    public static void fileHasMinHours(FileInfo fileinfo) throws WimnetException {
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.fileMinHours);
        // Same parameter pair as fileHasZeroVehicles, tagged fileMinHours.
        wex.setParams(new String[]{fileinfo.getOffsetAddress(), fileinfo.getLoggerId()});
        throw wex;
    }

    public static void fileIsWrongYear(TrafficDataFile tdf, int datasourceYear, int fileYear) throws WimnetException {
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.fileWrongYear);
        // Parameters are offset address, station id, the datasource year and the year found in the
        // file.
        wex.setParams(new String[]{tdf.getOffsetAddress(), tdf.getStationId(), Integer.toString(datasourceYear), Integer.toString(fileYear)});
        throw wex;
    }

    public static void fileIsWrongGPS(TrafficDataFile tdf, double requiredRadiusM, double actualRadiusM, double[] actualLatLng) throws WimnetException {
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.fileWrongGPS);
        // Radii are formatted to three decimals and coordinates to six. For example, 12.3456
        // becomes "12.346". The formats follow the default locale, so the decimal separator may
        // not be a dot.
        DecimalFormat df3 = new DecimalFormat("0.000");
        DecimalFormat df6 = new DecimalFormat("0.000000");
        // The coordinates are read as element 0 and then element 1 of actualLatLng. The array
        // needs at least two entries, or an ArrayIndexOutOfBoundsException replaces the intended
        // exception.
        wex.setParams(new String[]{tdf.getOffsetAddress(), tdf.getStationId(), df3.format(requiredRadiusM), df3.format(actualRadiusM), df6.format(actualLatLng[0]), df6.format(actualLatLng[1])});
        throw wex;
    }

    public static void fileHasClockError(FileInfo fileinfo, boolean passedTally, boolean passedVBV) throws WimnetException {
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.fileHasClockError);
        // The two flags are embedded as labelled text. For example, passedTally true and passedVBV
        // false give "TLY=true" and "VBV=false" after the address and logger id.
        wex.setParams(new String[]{fileinfo.getOffsetAddress(), fileinfo.getLoggerId(), "TLY=" + passedTally, "VBV=" + passedVBV});
        throw wex;
    }

    public static void formatNotRecognized(String line) throws WimnetException {
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.formatNotRecognized);
        // The unrecognised input line is stored as the only parameter.
        wex.setParam(line);
        throw wex;
    }

    public static void prepareStatementWasNull(NullPointerException original, PooledConnection m_Connection) throws WimnetException {
        // Keeps the NullPointerException as the cause, records the connection as the generator,
        // and stores its toString as the parameter. A null connection fails before the throw.
        WimnetException wex = new WimnetException(WimnetException.TrafficServerExceptionType.prepareStatementWasNull);
        wex.setCause(original);
        wex.setGenerator(m_Connection);
        wex.setParam(m_Connection.toString());
        throw wex;
    }

    public static void fileWasUnreadable(File file, Exception original) throws Exception {
        // Plain Exception whose message is the absolute path plus the file length. File.length
        // returns 0 for a missing file, so "[bytes=0]" can also mean the file does not exist.
        throw new Exception(file.getAbsolutePath() + " [bytes=" + file.length() + "]", original);
    }

    public static void cannotGenerateAUniqueKey(PooledConnection pc, String sequence, int increment, Exception original) throws Exception {
        // The message lists the sequence name, the connection's pool and the increment, and the
        // original failure is kept as the cause.
        throw new Exception("Cannot generate a unique key: sequence = " + sequence + ". pool = " + pc.getPool() + ", inc = " + increment, original);
    }
}
