package com.wellalin.traffic;

import com.ixnovia.apputils.StackTrace;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * An exception identified by a numeric id and message ids. Unused message ids are left at -1.
 */
public class WimnetException extends Exception
{
    /**
     * Each constant carries an error id, then a header, details and advice message id; -1 marks an
     * unused message slot. The ids run 0..138 in declaration order, which fromId relies on.
     */
    public enum TrafficServerExceptionType {
        dataSourceNotFoundException(0, 801, -1, -1),           // unable to find data source
        cantChangeFileStatus(1, 802, -1, -1),
        databaseIsLocked(2, 803, -1, -1),
        i18nNotAvailable(3, 804, -1, -1),
        noDBFromLocId(4, 805, 618, 619),
        noSGDBFromLocId(5, 806, -1, -1),
        noStudySelected(6, 807, -1, -1),
        noDBFromFile(7, 808, -1, -1),
        streamNotFound(8, 809, -1, -1),                        // can't find stream from location
        channelNotFound(9, 811, 1007, 1008),
        locationNotFound(10, 812, 852, 617),
        siteIsArchived(11, 813, -1, -1),
        siteNotFoundFromLocation(12, 814, -1, -1),        // can't find site from location
        siteNotFound(13, 815, -1, -1),
        /**
         * Header id 815 is shared with siteNotFound, so callers cannot tell these apart by header
         * id alone; use the error id.
         */
        siteNotFoundFromProperty(14, 815, 816, 1172),
        siteNotSet(15, 817, -1, -1),
        siteExists(16, 818, -1, 667),                           // Site already exists        
        siteHasUnexpectedLocations(17, 820, -1, -1),
        sitegroupNotFound(18, 821, -1, -1),
        udvClassRuleNotFound(19, 822, -1, -1),           // can't find udv class rule
        cantGetErrorFile(20, 823, -1, -1),                 // can't get name of file to write error log into
        siteFileIdentifierNotFound(21, 824, -1, -1),
        sourceDirNotExists(22, 825, -1, -1),               // source directory does not exist
        sourceDirNoAccess(23, 826, -1, -1),
        cannotFindProcessor(24, 827, -1, -1),              // can't find a named processor
        cannotFindDatasource(25, 828, -1, -1),             // can't find the named data source to process
        cannotStartProcessor(26, 829, -1, -1),             // can't start the processor for this name
        processorRunning(27, 830, -1, -1),                 // the processor is running already
        duplicateProcessor(28, 831, -1, -1),               // we're already processing this data source
        duplicateFile(29, 832, -1, 919),                   // we're already processing/processed this file
        /**
         * Header id 813 is shared with siteIsArchived.
         */
        siteIsNotMonitored(30, 813, -1, -1),                  // Cannot report on a site that is not monitored
        cantRenameFile(31, 834, -1, -1),
        cantDeleteFile(32, 835, -1, -1),
        propertyNotFound(33, 836, -1, -1),                 // can't find dataSource property
        parameterNotFound(34, 837, -1, -1),
        vehicleClassifierNotFound(35, 840, -1, -1),
        groupContainsSites(36, 841, -1, -1),               // Cannot delete a group that contains sites       
        xmlFileNotSubmitted(37, 842, -1, -1),              // XML document not submitted
        tooMuchDataExported(38, 843, -1, 2065),
        calculatorNotAvailable(39, 844, -1, -1),
        estimatorNotAvailable(40, 845, -1, -1),            // unable to instantiate estimator class
        /**
         * No message ids at all, so a notification built from this type carries only the numeric
         * id.
         */
        cannotReportOnThisObject(41, -1, -1, -1),
        cannotWriteResult(42, 848, -1, -1),                // calculator couldn't save result properly
        cannotReadResult(43, 849, -1, -1),
        cannotMergeResult(44, 850, 615, 617),
        cannotCombineReport(45, 851, 616, 617),
        reportRequiresSite(46, 852, -1, 160),
        cannotFindResultInCache(47, 853, -1, -1),          // can't locate report result in cache
        wimnetNotStarted(48, 855, 621, -1),
        timeFilterExists(49, 856, -1, -1),
        timeFilterDoesNotExist(50, 857, -1, -1),
        timeFilterHasNoData(51, 858, -1, -1),              // Nothing to do
        timeFilterSecondaryNeedsPrimaryInputs(52, 859, -1, -1),
        timeFilterCannotUpdateSecondary(53, 860, -1, -1),  // cannot update from primary - already updated
        timeFilterSecondaryCannotUseSecondary(54, 861, -1, -1),
        timeFilterPrimaryHasSecondary(55, 862, -1, -1),    // primary has a secondary
        methodNotImplemented(56, 863, -1, -1),
        directoryNotFound(57, 864, -1, -1),                // Directory Does Not Exist
        cannotFindTemplate(58, 865, -1, -1),
        templateHasNoId(59, 866, -1, -1),                  // Template has no id         
        volumeProfileNotFound(60, 867, -1, -1),
        volumeProfileNotDefined(61, 868, -1, -1),
        vehicleIOException(62, -1, -1, -1),
        fileNotFoundInDBLocation(63, 869, -1, -1),
        displayTypeNotValid(64, 871, -1, -1),              // This type of display is not yet supported
        valueOutOfRange(65, 872, 899, 900),
        reportNotAvailable(66, 873, 901, -1),
        reportResultNotFound(67, 874, -1, -1),
        reportResultError(68, 875, -1, -1),                // Could not process WIMNET result object
        reportTimeout(69, 876, 902, 903),
        notEnoughInformationForDailyFactors(70, 877, -1, -1),
        notEnoughInformationForMonthlyFactors(71, 878, -1, -1),
        notEnoughDataForAnnualEstimate(72, 879, 626, 632),
        incompleteData(73, 881, -1, -1),
        versionNotSupported(74, 882, -1, -1),
        yearsDontMatch(75, 883, -1, -1),                   // Two years don't match
        actionNotFound(76, 884, -1, -1),
        unknownEstimationPeriod(77, 885, -1, -1),
        /**
         * Header 620 is shared by the three resultNotPublished variants, which differ only in
         * their details id.
         */
        resultNotPublishedValueYear(78, 620, 886, -1),
        publicationExists(79, 889, -1, -1),
        noResultsToPublish(80, 890, -1, -1),
        uploadFormatUnavailable(81, 891, -1, -1),
        downloadFormatUnavailable(82, 892, -1, -1),
        binWidthNotAllowed(83, 893, -1, -1),
        zeroVehicleFile(84, 894, 920, 667),                   // File has no vehicles        
        notARecognisedDayOfWeek(85, 880, -1, -1),             // not a recognised WIMNET day of week
        serviceUnavailable(86, 839, 621, -1),
        unableToAddTally(87, 810, -1, -1),
        siteHasNoLocations(88, 819, -1, -1),           
        parameterNotFoundFormat(89, 838, -1, -1),
        cannotReportOnLocation(90, 847, -1, -1),
        cannotReportOnSite(91, 846, -1, -1),
        noResultReturned(92, 854, -1, -1),         
        fileNotFoundInDBSite(93, 870, -1, -1),
        resultNotPublishedValue(94, 620, 887, -1),
        resultNotPublishedYear(95, 620, 888, -1),
        prepareStatementWasNull(96, 898, -1, -1),
        timeSeriesTooLarge(97, 904, -1, -1),
        talliedDurationIsVariable(98, 905, -1, -1),
        vehicleNotFound(99, 628, -1, -1),
        unknownException(100, 629, -1, -1),
        tooManyQAErrorsInAnnualStatistic(101, 633, 707, 634),
        /**
         * Header id 898 is shared with prepareStatementWasNull.
         */
        sqlException(102, 898, -1, -1),
        siteHasUnexpectedDirections(103, 909, -1, -1),        // Number of directions unusual
        formatNotRecognized(104, 910, -1, -1),                  // File format not recognised
        undefinedLane(105, 605, -1, -1),                        // Undefined lane received
        undefinedDirection(106, 603, -1, -1),                   // undefined direction received
        fileReaderParseException(107, 637, -1, -1),
        eventFileNotFound(108, 653, -1, -1),
        CRPFileNotLoadedException(109, 986, -1, 993),
        RTModeOn(110, 657, 662, 661),
        udvClassRuleCantCompile(111, 1009, 848, 1010),
        locationDirectionsNotAssigned(112, 1033, -1, -1),
        siteIsVirtual(113, 1049, -1, -1),
        siteIsPhysical(114, 1050, -1, -1),
        concurrentUpdate(115, 1111, -1, -1),
        recordNotFound(116, 1112, -1, -1),
        RTModeNeedsOneRTDatasource(117, 659, 660, 661),
            
        fileHasClockError(118, 1191, -1, -1),                   // File has clock error
        fileWrongYear(119, 1327, -1, -1),                       // File has wrong year
        fileWrongGPS(120, 1328, -1, -1),                        // File is not GPS time
        VEHIO_CORRUPT_RECORD(121, -1, -1, -1),
        VEHIO_NOT_BASE64(122, -1, -1, -1),
        VEHIO_TIME_SEQUENCE(123, -1, -1, -1),
        VEHIO_SOURCE_UNAVAILABLE(124, -1, -1, -1),
        VEHIO_WRITE_ERROR(125, -1, -1, -1),
        VEHIO_FILTER_ERROR(126, -1, -1, -1),
        VEHIO_QA_ERROR(127, -1, -1, -1),
        
        tooManyStationsSelected(128, 1373, 1374, 1375),                // The selection contains too many monitoring stations
        monitoringDeviceTypesAreDifferent(129, 799, -1, -1),                // We cannot combine different monitoring device types
        yearIsLocked(130, 1643, -1, 1645),                      // The selected year is locked
        siteBusinessRule(131, 1646, 1647, "alg_sgbusinessrules"), // site group business rule violation
        fileMinHours(132, 665, -1, -1),                         // File doesn't have enough hours of data.      
        stationNotCorrectDataType(133, 2056, -1, -1),           // Station does not have the correct data type
        fileMinHourlyVolume(134, 2191, -1, -1),                 // The file does not meet the site's minimum traffic volume threshold.
        fileMaxHourlyVolume(135, 2192, -1, -1),                 // The file does not meet the site's maximum traffic volume threshold.
        stationIsContinuous(136, -1, -1, -1),                   // The station is continuous
        trafficBalanceRuleCantCompile(137, -1, -1, -1),         // A Traffic balance rule script cannot be compiled
        invalidFilePath(138, 2301, -1, -1);                     // File path is invalid.

        /**
         * Slot 0 is the header id, slot 1 the details id, slot 2 the advice id. WimnetException
         * copies these three values when built from a type.
         */
        private final int[] msg = new int[3];
        private String helpTopicId;
        private int id;

        private TrafficServerExceptionType(int errorId, int title, int details, int advice) {
            this.id = errorId;
            msg[0] = title;
            msg[1] = details;
            msg[2] = advice;
        }
        
        public int getHeaderID() {
        	return msg[0];
        }
        
        public int getDetailsID() {
        	return msg[1];
        }
        
        public int getAdviceID() {
        	return msg[2];
        }

        /**
         * Help-topic variant: the advice id is always -1 and only the help topic string is kept,
         * as in siteBusinessRule.
         */
        private TrafficServerExceptionType(int errorId, int title, int details, String helpTopicId) {
            this(errorId, title, details, -1);
            this.helpTopicId = helpTopicId;
        }

        /**
         * Returns {@link #id}
         * @return the id
         */
        public int getId() {
            return id;
        }

        /**
         * Returns {@link #helpTopicId}
         * @return the helpTopicId
         */
        public String getHelpTopicId() {
            return helpTopicId;
        }

        public boolean hasHelpTopic() {
            return helpTopicId != null;
        }

        public static TrafficServerExceptionType fromId(int id) {
            // fromId indexes values() by position, so it only works while each constant's id
            // equals its ordinal; inserting or reordering constants without renumbering breaks the
            // lookup, and an id outside 0..138 throws ArrayIndexOutOfBoundsException.
            return values()[id];
        }
        
        /**
         * Returns a list of exceptions that may be thrown when failing to load a file.
         */
        public static List<TrafficServerExceptionType> getFailureToLoadErrors() {
            ArrayList<TrafficServerExceptionType> result = new ArrayList<>();
            result.add(fileWrongYear);
            result.add(duplicateFile);
            result.add(zeroVehicleFile);
            result.add(fileWrongGPS);
            result.add(fileHasClockError);
            result.add(siteNotFoundFromProperty);
            result.add(locationNotFound);
            result.add(siteHasUnexpectedLocations);
            result.add(channelNotFound);
            result.add(fileReaderParseException);
            result.add(yearIsLocked);
            result.add(fileMinHours);
            result.add(siteIsArchived);
            result.add(fileMinHourlyVolume);
            result.add(fileMaxHourlyVolume);
            return result;
        }
    }

    private static final long serialVersionUID = 1L;
    
    private int m_Id;
    private int mess_headerId;
    private int mess_detailsId;
    private int mess_adviceId;
    private Object m_Generator;
    private String params[];
    private StackTrace m_StackTrace;
    private String helpTopicId;

    private WimnetException() {
    }

    /**
     *
     * @param id exception id; message ids are left at -1
     *
     */
    public WimnetException(int id) {
    	this( new int[]{id, -1, -1, -1} );
    }
    /**
     * Expects at least four elements in the order id, header, details, advice; a shorter array
     * throws ArrayIndexOutOfBoundsException. Params and help topic stay null.
     */
    public WimnetException(int[] id_and_message) {
    	// cannot set param
        m_Id = id_and_message[0];
        mess_headerId = id_and_message[1];
        mess_detailsId = id_and_message[2];
        mess_adviceId = id_and_message[3];
    }
    public WimnetException(TrafficServerExceptionType tset) {
    	m_Id = tset.getId();
        mess_headerId = tset.msg[0];
        mess_detailsId = tset.msg[1];
        mess_adviceId = tset.msg[2];
    	// Only help-topic constants set this, so hasHelpTopic on the exception mirrors the type.
    	if (tset.hasHelpTopic()) {
    		helpTopicId = tset.getHelpTopicId();
    	}
    }

    /**
     * Used for creating an Exception Notification Message
     * @param st StackTrace
     * @return WimnetException
     * @throws ClassCastException when StackTrace doesn't have an Exception ID as Message
     */
    public static WimnetException fromStackTrace(StackTrace st, String params[]) throws ClassCastException {
        // The message of the trace must be a decimal exception id. Any failure, including a null
        // trace or an unparsable message, is rethrown as ClassCastException carrying that message.
        // Message ids stay at 0 here, not -1, because the private constructor leaves them unset.
        WimnetException result = null;
        try {
            result = new WimnetException();
            result.setStackTrace(st);
            result.m_Id = Integer.parseInt(st.getMessage());
            result.setParams(params);
            return result;
        }
        catch (Exception ex) {
            // If st itself is null this getMessage call throws NullPointerException instead of the
            // ClassCastException.
            throw new ClassCastException(st.getMessage());
        }
    }

    /**
     * Returns a WimnetException from an unspecified/unknownException
     */
    public static WimnetException unknownException(Throwable th, StackTrace st)
    {
        WimnetException result = new WimnetException(TrafficServerExceptionType.unknownException);
        // With a null cause no param is set, so params stays null and toCompactString ends after
        // the header id.
        if (th != null) {
            result.setCause(th);
            result.setParam(th.toString());
        }
        result.setStackTrace(st);
        return result;
    }

    /**
     *
     * @return exception id
     */
    public int getExceptionId() {
        return m_Id;
    }

    public void setGenerator(Object gen) {
        m_Generator = gen;
    }

    /**
     *
     * @return generator
     */
    public Object getGenerator() {
        return m_Generator;
    }

    /**
     *
     * @param cause Throwable
     */
    public void setCause(Throwable cause) {
        // initCause throws if a cause was already set or the cause is this exception; that failure
        // is swallowed so the custom stack trace below is still recorded.
        try {
            initCause(cause);
        }
        catch (Throwable th) {
        }
        // Overwrites any trace given earlier, so call setCause before setStackTrace when both are
        // needed.
        setStackTrace(new StackTrace(cause));
    }

    /**
     *
     * @param st StackTrace
     */
    public void setStackTrace(StackTrace st) {
        m_StackTrace = st;
    }

    /**
     *
     * @return stack trace
     */
    public StackTrace getWellalinStackTrace() {
        return m_StackTrace;
    }

    @Override
    public void printStackTrace(PrintWriter p) {
        try {
            if (m_StackTrace == null) {
                super.printStackTrace(p);
            } else {
                // The custom trace replaces the JVM trace entirely once one has been set.
                p.print(m_StackTrace.toString());
            }
        } finally {
            p.flush();
        }
    }

    @Override
    public void printStackTrace(PrintStream p) {
        printStackTrace(new PrintWriter(p));
    }

    @Override
    public void printStackTrace() {
        // Prints to standard output, not standard error as Throwable does by default.
        printStackTrace(new PrintWriter(System.out));
    }

    /**
     * Null becomes an empty string so that one param is always stored. This replaces all earlier
     * params.
     */
    public void setParam(String param) {
        if (param == null)
        {
            param = "";
        }
        setParams(new String[]{param});
    }

    public void setParam(double param) {
        setParam(Double.toString(param));
    }

    public void setParam(int param) {
        setParam(Integer.toString(param));
    }

    /**
     * @param params the params to set
     */
    public void setParams(String[] params) {
        // The array is stored by reference, so later changes made by the caller show through.
        this.params = params;
    }

    /**
     * @return the params
     */
    public String[] getParams() {
        return params;
    }

    /**
     * Returns the intValue of the param at position 'id'
     * @param id param id
     * @param defaultValue intValue to return when param is null or invalid
     * @return int
     */
    public int getParam(int id, int defaultValue) {
        try {
            return Integer.parseInt(params[id]);
        }
        catch (Exception ex) { /*no need to care, we use default */ 
        }
        return defaultValue;
    }

    /**
     * Returns the stringValue of the param at position 'id'
     * @param id param id
     * @param defaultValue to return when param is null
     * @return String
     */
    public String getParam(int id, String defaultValue) {
        try {
            return (params[id] != null) ? params[id] : defaultValue;
        }
        catch (Exception ex) { /*no need to care, we use default*/
        }
        return defaultValue;
    }

    /**
     * Returns the header id; -1 when the exception was built from a bare id.
     */
    public int getMessId() {
    	return mess_headerId;
    }
    public int getDetailsId() {
    	return mess_detailsId;
    }
    public int getAdviceId() {
    	return mess_adviceId;
    }
    public boolean hasHelpTopic() {
    	return helpTopicId != null;
    }
    public String getHelpTopicId() {
    	return helpTopicId;
    }
    /**
     * Final so the message always stays the numeric id, which fromStackTrace parses back.
     */
    @Override
    final public String getMessage() {
        return Integer.toString(m_Id);
    }

    /** 
     * Compact string representation: id, header id and params, each followed by '|'.
     * @return WimnetException as a String
     */
    public String toCompactString()
    {
        StringBuffer result = new StringBuffer();
        result.append(m_Id);
        result.append('|');
        result.append(mess_headerId);
        result.append('|');
        if (params != null)
        for (int i = 0; i < params.length; i++)
        {
            String p = params[i];
            if (p == null)
                p = "";
            else
                p = p.replace('|', ':'); // avoid conflict with separator            
            result.append(p);
            result.append('|');
        }
        return result.toString();
    }

    /** 
     * Returns {@link #toCompactString()}
     * @return WimnetException as a String
     */
    @Override
    public String toString()
    {
        return toCompactString();
    }
}
