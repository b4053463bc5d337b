package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.CoreDataTypeEnum;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TruthInDataIssue;
import com.wellalin.traffic.tagext.LanguageLabel;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Per-request state for one screen: warnings, a fatal error, chart methods, truth-in-data prompts
 * and helper blocks, all tied to a single user.
 */
public class CentralScreenController
{
    // ---- Fields
    // ----- -----
    /** User name set for audit trails - identical to User.getName() */
    private String userName;

    /** Each generic object can add zero or more records which will PROMPT the user to
     *  fill in the truth in data form. */
    private final ArrayList<TruthInDataIssue> tidRecords = new ArrayList<>();

    /** Warning messages shown to the analyst */
    private ArrayList<String> reportWarningMessages = new ArrayList<>();

    /** Optional subtitle shown on each screen */
    private String headingSubtitle;

    /** Current user */
    private User user;

    /** To allow a JavaScript event (OnClick) to be used by the menu. */
    private String menuClickHandler;

    /** When an internal error occurs loading the screen, the error can be trapped. */
    private Exception fatalScreenError;

    /** Flag - to say map is available */
    private boolean mapIsAvailable;

    // ---- Sub-Objects
    // ----- -----------
    public final AjaxConnAPI ajax;
    public final DownloadLink dl;
    private ReportResultSummaryBlock reportResultSummaryBlock;
    private ReportInputParams reportInputParams;
    private HintPopup hintPopup;

    // ---- Constructor
    // ----- -----------
    public CentralScreenController( User user ) throws NullPointerException
    {
        // Fails with NullPointerException when user is null, as the throws clause declares.
        this.userName = user.getName();
        this.user = user;
        dl = new DownloadLink( user );
        reportResultSummaryBlock = new ReportResultSummaryBlock( user );
        reportInputParams  = new ReportInputParams(user);
        ajax = new AjaxConnAPI( WimnetWebHelper.getWimnetService().uniqueId());
        hintPopup = new HintPopup( user, ajax );
    }

    // ---- Methods
    // ----- -------
    public User getUser()
    {
        return user;
    }

    /** Returns object exposed by the user interface for downloading stuff */
    public DownloadLink getDownloadLinks()
    {
        return dl;
    }

    public void setScreenSubtitle( String value )
    {
        headingSubtitle = value;
    }

    public String getScreenSubtitle()
    {
        return headingSubtitle;
    }

    public void setInvalidClassEntryFoundWarning()
    {
        addWarningMessage( LanguageLabel.getMessage( 1173, user ));
    }

    public void setStorageTypeIsNotWIMWarning()
    {
        addWarningMessage( LanguageLabel.getMessage( 2056, user ));
    }

    public void setReportWarningMessage( String value )
    {
        // Replaces every warning gathered so far, not only the last one.
        reportWarningMessages.clear();
        addWarningMessage( value );
    }

    public void setReportHadNoDataMessage()
    {
        addWarningMessage( LanguageLabel.getMessage( 2059, user ));
    }

    public void setReportHadNoDataMessage( String otherMessage )
    {
        addWarningMessage( LanguageLabel.getMessage( 2059, user ) + ": " + otherMessage);
    }

    public void setReportHadNoDataForYearMessage( int year )
    {
        addWarningMessage( LanguageLabel.getMessage( 888, user, new String[]{ "", Integer.toString(year)}));
    }

    public void addWarningMessage( String value )
    {
        // Null values are ignored. Single quotes become '*' so the text can sit inside a quoted
        // script string.
        if( value != null )
            reportWarningMessages.add( value.replace( '\'', '*' ));
    }

    public void addWarningMessage( int labelID )
    {
        addWarningMessage( LanguageLabel.getMessage( labelID, user ));
    }

    public void addWarningMessage( int labelID, String param )
    {
        addWarningMessage( LanguageLabel.getMessage( labelID, user, param ));
    }

    public String getWarningMessage( int index )
    {
        return reportWarningMessages.get( index );
    }

    public int numberOfWarningMessages()
    {
        return reportWarningMessages.size();
    }

    public void setScreenIsHiddenMessage()
    {
        setFatalScreenError( 1997 );
    }

    public void setMenuClickHandler( String value )
    {
        this.menuClickHandler = value;
    }

    public String getMenuClickHandler()
    {
        return this.menuClickHandler;
    }

    public void setFatalScreenError( Exception ex )
    {
        fatalScreenError = ex;
    }

    public void setFatalScreenError( int labelId )
    {
        setFatalScreenError( new Exception( LanguageLabel.getMessage( labelId, user )));
    }

    public boolean hasFatalScreenError()
    {
        return fatalScreenError != null;
    }

    public Exception getFatalScreenError()
    {
        return this.fatalScreenError;
    }


    /**
     * Equivalent to googleCharting.add.
     */
    public void addGoogleChart( String methodName )
    {
        googleCharting.add( methodName );
    }

    /** Chart methods rendered with Google Charts */
    public final ChartingSystem googleCharting = new ChartingSystem();

    /** Chart methods rendered with Plotly */
    public final ChartingSystem plotlyCharting = new ChartingSystem();

    public class ChartingSystem
    {
        private ArrayList<String> chartMethods = new ArrayList<String>();

        public void add( String methodName )
        {
            chartMethods.add( methodName );
        }

        public boolean active()
        {
            return chartMethods.size() > 0;
        }

        public Iterable<String> getMethodNames()
        {
            return chartMethods;
        }

    }

    /** Returns a new unique notification ID */
    public long addTruthInDataPrompt( CoreDataTypeEnum recType, Object id, int year )
    {
        TruthInDataIssue issue = new TruthInDataIssue();
        issue.RecordId = id != null ? id.toString() : null;
        issue.YearFrom = year;
        issue.Status = TruthInDataIssue.TIDRecordStatus.Unresolved;
        issue.DateLogged = TimeUtils.now(true);
        issue.Analyst = userName;
        tidRecords.add( issue );
        // The record type argument is not stored on the issue.
        return WimnetWebHelper.getWimnetService().uniqueId();
    }

    public boolean hasTruthInDataRecord()
    {
        return tidRecords.size() > 0;
    }

    public Iterator<TruthInDataIssue> getTruthInDataPrompts()
    {
        return this.tidRecords.iterator();
    }

    public void setMapIsAvailable()
    {
        mapIsAvailable = true;
    }

    public boolean getMapIsAvailable()
    {
        return mapIsAvailable;
    }


    /** Each report has a 'Result Summary' panel. */
    public ReportResultSummaryBlock getReportResultSummaryBlock()
    {
        return reportResultSummaryBlock;
    }

    /** Provides an class for accumulating the search properties used in an Ajax function */
    public ReportInputParams getReportInputParams()
    {
        return reportInputParams;
    }

    /** Returns object which will allow message blocks be added to the popup */
    public HintPopup getHintPopup()
    {
        return hintPopup;
    }


}
