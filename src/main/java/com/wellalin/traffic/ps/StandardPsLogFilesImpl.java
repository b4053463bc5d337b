/*
 * Gives the application access to its logs: it exports the user log, the application log or both
 * to a file through LogIO, records user events through the application's user-log service, and
 * reads rows from the applog table of the "logservice" JDBC source. Filtered reads run makeParams,
 * then buildWhere, then createStatement, and the SQL text and the bound values stay in step
 * because both are derived from the same QryParams. Each query borrows a pooled connection and
 * hands it, the statement and the result set to release in a finally block. init stores the given
 * service on the base class.
 */
package com.wellalin.traffic.ps;

import bias.app.log.ApplicationEvent;
import bias.app.log.ApplogEventReceiver;
import bias.app.log.LogIO;
import bias.security.User;

import com.wellalin.traffic.WimnetServiceImpl;
import com.ixnovia.apputils.jdbc.DataSourceManager;
import com.ixnovia.apputils.jdbc.PooledConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class StandardPsLogFilesImpl extends PsBase implements PsLogFiles{

    
    @Override
    public void init(WimnetServiceImpl svc) throws Exception {
                
        this.service = svc;
        
    }
    
     
    /**
     * Each call borrows a connection from the "logservice" pool, so every caller passes it to
     * release in a finally block, including when the query throws.
     */
    private PooledConnection getConnection() throws Exception {
        return DataSourceManager.getJdbc("logservice").get(this);
    }
    
    
    /**
     * When useXMLorCSV is true, days is passed through to the XML export; the CSV branch passes
     * no days to LogIO. A null userName exports every user's entries.
     */
    @Override
    public void exportUserLog(int days, String userName, boolean useXMLorCSV, File result) throws Exception {
        
        LogIO logio = new LogIO();
        
        if (useXMLorCSV) {
            
            logio.exportUserLogAsXML(result, super.getApplication(), days, userName);
            
        }else {
            
            // The CSV branch opens the stream here, and the finally block flushes and closes it
            // even when the export throws.
            FileOutputStream out = new FileOutputStream(result);
        
            try {

                logio.exportUserLog(out, super.getApplication(), userName);

            }finally {

                out.flush();
                out.close();
            }                                      
            
        }
                
        
    }

    
    @Override
    public void exportAppLog(int days, boolean useXMLorCSV, File result) throws Exception{
        
        LogIO logio = new LogIO();
        
        if (useXMLorCSV) {
                        
            logio.exportAppLogAsXML(result, super.getApplication(), days);
            
        }else {
        
            // As in exportUserLog, the stream is opened here and closed in finally; the days
            // argument is not passed to the CSV export.
            FileOutputStream out = new FileOutputStream(result);

            try {
                logio.exportAppLog(out, super.getApplication());
            }finally {

                out.flush();
                out.close();
            }
        }
        
        
        
    }    
    
    
    @Override
    public void exportBothLogsAsXML(int days, File result) throws Exception {
        
        LogIO logio = new LogIO();
        
        logio.exportBothLogsAsXML(result, super.getApplication(), days);
        
    }

    
    
    /**
     * Appends one "field <> ?" per value, joined with AND, so a row must differ from every value;
     * two exclusions give " AND (category <> ? AND category <> ?)". An empty list appends nothing,
     * which keeps the placeholder count equal to what createStatement binds.
     */
    private void addNotEqualTo(String fieldName, List<String> values, StringBuilder result) {

        if (values.size() == 0) return;

        result.append(" AND (");

        for (int i=0;i<values.size();i++) {

            if (i > 0) result.append(" AND ");

            result.append(fieldName);
            result.append(" <> ?");
        }

        result.append(")");
    }
    
    
    
    /**
     * Joins the comparisons with OR, so a row matches if it equals any value; two users give " AND
     * (user_name = ? OR user_name = ?)".
     */
    private void addEqualTo(String fieldName, List<String> values, StringBuilder result) {

        if (values.size() == 0) return;

        result.append(" AND (");

        for (int i=0;i<values.size();i++) {

            if (i > 0) result.append(" OR ");

            result.append(fieldName);
            result.append(" = ?");
        }

        result.append(")");
    }

    /**
     * Builds the clause with placeholders only, in a fixed order: app name, from time, to time,
     * category, users, category exclusions. createStatement binds in exactly this order, so any
     * condition added here needs a bind at the same position there.
     */
    protected final String buildWhere(QryParams params) throws Exception {

        StringBuilder query = new StringBuilder("WHERE app_name = ?");

        if (params.fromTime != null) query.append(" AND logtime >= ?");

        if (params.toTime != null) query.append(" AND logtime <= ?");

        if (params.category != null) query.append(" AND category = ?");


        if (params.users.size() > 0) addEqualTo("user_name", params.users, query);

        else {

            // if no user is provided, look only for user log
            query.append(" AND user_name IS NOT NULL");
        }

        // makeParams fills the exclusions only when no category was given, so at most one of
        // "category = ?" and the exclusion group appears.
        addNotEqualTo("category", params.categoryExclusions, query);




        return query.toString();
    }
    
     /**
      * Binds from index 1 in the order buildWhere placed the placeholders; for example, with one
      * user and no category or exclusions, the app name, from time, to time and user take indexes
      * 1 to 4. Times are bound as epoch milliseconds, matching convert reading logtime with
      * getLong.
      */
     private PreparedStatement createStatement(PooledConnection pc, String query, QryParams params) throws Exception {

        int id = 1;
        PreparedStatement ps = pc.prepareStatement(query);

        ps.setString(id++, params.app_name);

        if (params.fromTime != null) {

            pc.setLong(ps, id++, params.fromTime.getTime());
        }

        if (params.toTime != null) pc.setLong(ps, id++, params.toTime.getTime());

        if (params.category != null) ps.setString(id++, params.category);

        // bind users and category exclusions in the order buildWhere appends them
        for (String user : params.users) ps.setString(id++, user);

        for (String excl : params.categoryExclusions) ps.setString(id++, excl);

        return ps;
    }
    

    /**
     * Carries the filter values shared by buildWhere and createStatement; a null time or category,
     * or an empty list, leaves that condition out of both.
     */
    private static class QryParams {

        String app_name;
        final ArrayList<String> users = new ArrayList<String>();
        String category;
        final List<String> categoryExclusions = new ArrayList<String>();
        Date fromTime;
        Date toTime;
    }

    /**
     * A non-empty category is lower-cased and the exclusions are then ignored; only a null or
     * empty category lets the exclusions through. A null user leaves users empty, which makes
     * buildWhere require a non-null user_name. Both times are always wrapped in Dates, so both
     * time bounds are always part of the query.
     */
    private QryParams makeParams(String user, String category, String[] categoryExclusions, long fromTime, long toTime) {
        QryParams result = new QryParams();
        result.app_name = getApplication().getName();

        if (category != null
                && category.length() > 0) {

            result.category = category.toLowerCase();

        }else if (categoryExclusions != null) {

            for (String excl:categoryExclusions) {

                result.categoryExclusions.add(excl);
            }
        }
        
        if (user != null) result.users.add(user);
        
        result.fromTime = new Date(fromTime);
        result.toTime = new Date(toTime);
        
        return result;
    }

    
    /**
     * Streams matching rows in logtime order to the receiver one at a time while the result set is
     * still open; if the receiver throws, the loop stops and the finally block still releases the
     * resources.
     */
    @Override
    public void getEvents(String userName, String category, long from, long to, String[] excludeCategories, ApplogEventReceiver receiver) throws Exception {
        
        PooledConnection pc = getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        
        try {
            
            QryParams params = makeParams(userName, category, excludeCategories, from, to);
            
            String sql = "SELECT user_name, logtime, info, category FROM applog "
                    + buildWhere(params)
                    + " ORDER BY logtime";

            ps = createStatement(pc, sql, params);
            rs = ps.executeQuery();
            
            while (rs.next()) {
                
                receiver.receive(convert(rs));
            }
            
        }finally {
            
            
            release(pc, ps, rs);
            
        }

       
        
        
    }
    
    
    /**
     * Matches the category exactly and info with LIKE, using the pattern built by
     * QueryStringResource.createStartsWithParam.
     */
    private static final String QRY = "SELECT user_name, logtime, info, category FROM applog WHERE category = ? AND info LIKE ? ORDER BY logtime";
    
    /**
     * Unlike the receiver variant, this gathers every matching row into a list before returning,
     * so the whole result is held in memory.
     */
    @Override
    public Collection<ApplicationEvent> getEvents(String category, String infoStartingWith) throws Exception {
        
        ArrayList<ApplicationEvent> result = new ArrayList<ApplicationEvent>();
        PooledConnection conn = getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        
        try {
            
            ps = conn.prepareStatement(QRY);
            ps.setString(1, category);
         
            ps.setString(2, QueryStringResource.createStartsWithParam(infoStartingWith));
            
            rs = ps.executeQuery();
            
            while (rs.next()) {
                
                result.add(convert(rs));
            }
            
        }finally {
            
            release(conn, ps, rs);
        }
        
        return result;
        
        
    }

    
    /**
     * Reads columns by position 1 to 4, so it depends on both SELECT statements listing user_name,
     * logtime, info, category in that order; logtime is read as a long and turned into a Date.
     */
    private ApplicationEvent convert(ResultSet rs) throws Exception{
        
        int i = 1;
        ApplicationEvent event = new ApplicationEvent();
        
        event.setSender(rs.getString(i++));
        event.setTime(new Date(rs.getLong(i++)));
        event.setMessage(rs.getString(i++));
        event.setCategory(rs.getString(i++));
        
        return event;
        
    }
    
    
    /**
     * Delegates to the application's user-log service and does not use the "logservice"
     * connection.
     */
    @Override
    public void userLog(User user, String event, Object params) throws Exception {
        
        this.getApplication().getServices().getUserLogService().log(user, event, params);
        
    }

}
