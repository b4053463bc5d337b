/*
 * Writes a plain-text description of the schema of every table reachable through the registered
 * data sources. The output goes to the user's report folder as dbschema.txt. getAllTables gathers
 * and sorts the table definitions across all aliases, then printTables writes each one in turn.
 */
package com.wellalin.traffic.actions.download;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.ixnovia.apputils.jdbc.DataSourceManager;
import com.ixnovia.apputils.jdbc.JdbcManager;
import com.ixnovia.apputils.jdbc.PooledConnection;
import com.ixnovia.apputils.jdbc.PrintSchema;
import com.ixnovia.apputils.jdbc.RDBMS_Idiosyncrasy;
import com.ixnovia.apputils.jdbc.SQLTable;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class DataBaseSchemaDownload extends DownloadableItem {
    
    /**
     * The same base name is used for the download name, for the report folder and for the output
     * file name.
     */
    private String fileName = "dbschema";
    
    @Override
    protected DownloadableItemInfo getInfo() throws Exception {
        return new DownloadableItemInfo(MimeInfo.MIME_TXT, fileName, false);
    }

    @Override
    protected File getFile(DownloadableItemInfo downloadInfo,
         WimnetProgressMeter wpm) throws Exception {
        
        
         List<SQLTable> tables = getAllTables();
         
         User user = super.getRequest().getUser();
         // The output goes into a report folder made for the user under the dbschema name, not
         // into a temporary file.
         File result = new File(getService().getConfiguration().makeUserReportFolder(user, fileName, false).reportToFolder,
                 fileName+".txt");
         printTables(tables, result);
         return result;
    }

    
    private List<SQLTable> getAllTables() throws Exception { 
        HashMap<String,SQLTable> tables = new HashMap<String,SQLTable>();
        Iterator<String> it = DataSourceManager.getNames();
        while(it.hasNext()) {
            String m_DBAlias = it.next();
            JdbcManager jdbc = DataSourceManager.getJdbc(m_DBAlias);
            RDBMS_Idiosyncrasy rdbms = jdbc.getRDBMS();
            // The connection is released in the finally block, even when reading a table name or
            // definition throws.
            PooledConnection conn = jdbc.get(this); 
            try {                
                for (Iterator<String> names = rdbms.getTableNames(conn).iterator(); names.hasNext();) {
                  String tableName = names.next();
                  // Tables are keyed by name only. When two aliases expose the same name, the
                  // alias that getNames returns first is kept and later ones are not read.
                  if(tables.get(tableName)==null) {
                      SQLTable table = rdbms.getTable(conn, tableName);
                      tables.put(tableName, table);
                  }
                }                
            }finally {
              jdbc.release(conn);
            }            
        }
        ArrayList<SQLTable> result = new ArrayList<SQLTable>();
        for (Iterator<SQLTable> it2 = tables.values().iterator(); it2.hasNext();) {
            result.add(it2.next());
        }
        // Sorting uses SQLTable's natural ordering, so the printed order does not depend on
        // HashMap iteration order.
        Collections.sort(result);
        return result;
    }
    // print the schema of each table as simple text
    private void printTables(List<SQLTable> tables, File f) throws Exception {
        Iterator<SQLTable> it = tables.iterator();
        // PrintWriter creates or truncates the file. It is closed in finally so that a print
        // failure does not leave it open.
        PrintWriter pw = new PrintWriter(f);
        PrintSchema printer = new PrintSchema(pw ,false, null);
        try {
            while(it.hasNext()) {
               SQLTable table = it.next();
               table.sort();
               printer.print_SimpleText(table);
            }            
        }finally {
            pw.close();
        }
    }

}
