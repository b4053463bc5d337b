/*
 * Builds an HTML status table of the JDBC pools registered with DataSourceManager. For each
 * manager it adds a title row with name and URL, then a row with free and used counts. Next comes
 * a block of rows for each connection, free ones first, and finally a blank spacer row.
 */
package com.wellalin.traffic.tagext.laf;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.common.TimeUtils;
import com.ixnovia.apputils.jdbc.DataSourceManager;
import com.ixnovia.apputils.jdbc.JdbcManager;
import com.ixnovia.apputils.jdbc.PooledConnection;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * bean to familiarise with database connections
 *
 */
public class DatabaseConnectionTable {

	private SimpleDateFormat sdf = TimeUtils.simpleDateFormat("yyyy/MM/dd HH:mm:ss");
	
    /**
     * The first cell is always set; a null second value leaves that cell as it was.
     */
    private void setRow(HTMLTableRow row, String cell1, Object cell2)
    {
		row.getCell(0).setValue(cell1);
        if (cell2 != null)
        	row.getCell(1).setValue(cell2);
    }
	
	private void addConnectionRows(HTMLTable result, PooledConnection conn) {
	    HTMLTableRow row = result.addBodyRow();
	    String owner = conn.getOwner();
		// With no current owner, the last owner is shown instead.
		if (owner == null)
	    	owner = conn.getLastOwner();
	    setRow(row, "Connection: "+conn.getId()
	    		, (conn.isDead() ? "DEAD" : "ALIVE") + " "+(conn.isEngaged() ? "IN USE" : "FREE"));
        row.setStyleClass("tdsubtitle");
	    // A connection that is both dead and engaged gets a pink background on its status cell.
	    if (conn.isDead() && conn.isEngaged())
	    	row.getCell(1).getCellStyle().backgroundStyle.setBackgroundColor("#FFE0E0");
	    
	    setRow(result.addBodyRow(), "Connection Created", sdf.format(new Date(conn.getCreated())));
	    setRow(result.addBodyRow(), "Last SQL", conn.getLastSQL());
	    // The value is the time since the connection was last released, in whole seconds by
	    // integer division: 2500 ms shows as 2.
	    setRow(result.addBodyRow(), "Last SQL time (sec)", conn.getTimeSinceLastReleased() / 1000L);

	    setRow(result.addBodyRow(), "Owner", owner);
	    setRow(result.addBodyRow(), "Statements Created", conn.getNumberOfStatements());
		
	}

	private void addJDBCManRows(HTMLTable result, JdbcManager jdbc) {
	    HTMLTableRow row = null;
	    
	    
		row = result.addBodyRow();
		row.setStyleClass("tdtitle");
		setRow(row, jdbc.getName(), jdbc.getUrl());
	    row.getCell(0).setTitle(jdbc.getDescription());
	    
	    row = result.addBodyRow();
	    int count = jdbc.getFree() + jdbc.getUsed();
	    
	    // With no connections at all, one spanning highlighted row replaces the counts and the
	    // per-connection blocks.
	    if (count > 0)
	    {
	    	setRow(row, "Free: " + jdbc.getFree(), "Used: " + jdbc.getUsed());
	    	row.getCell(0).getCellStyle().fontStyle.setBold();
	    	row.getCell(0).getCellStyle().fontStyle.setFontSizePx(14);
	    	row.getCell(0).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
	    	row.getCell(1).getCellStyle().fontStyle.setBold();
	    	row.getCell(1).getCellStyle().fontStyle.setFontSizePx(14);
	    	
	    	List<PooledConnection> conns = jdbc.getFreeConnections();
			for (PooledConnection c : conns)
				addConnectionRows(result, c);

	    	conns = jdbc.getUsedConnections();
			for (PooledConnection c : conns)
				addConnectionRows(result, c);
			
	    }
	    else
	    {
	    	row.setColSpan("No connections in use");
	    	row.getCell(0).getCellStyle().backgroundStyle.setBackgroundColor("#FFFF99");
	    	row.getCell(0).getCellStyle().textStyle.setTextAlign(CSS_Constants.center);
	    }
	    // The blank row separates this manager from the next.
	    row = result.addBodyRow();
	    row.getCell(0).setValue("&nbsp;");
	}

	public HTMLTable toTable() {
	
	    HashSet<String> namesUsed = new HashSet<String>(); 
		Iterator<String> names = DataSourceManager.getNames();
	    HTMLTable conntable = new HTMLTable(0, 0, 0, 2);
	    conntable.setStyleClass("tablelist");

		while (names.hasNext())
		{
			String name = names.next();
			JdbcManager jdbc = DataSourceManager.getJdbc(name);
			// Keyed on the manager's own name rather than the registered name, so a manager
			// reached under several registered names is written only once.
			if (!namesUsed.contains(jdbc.getName()))
			{
				addJDBCManRows(conntable, jdbc);
				namesUsed.add(jdbc.getName());
			}
		}
		conntable.columnOperations(0).setBodyStyleClass("tablelistcol");
		return conntable;
	}
	
}
