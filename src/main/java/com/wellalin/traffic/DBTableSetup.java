/*
 * Creates and drops the eight SQL Server tables kept for one location id: axles, comments, system
 * parameters, tallies, tally properties, vehicle files, vehicle file properties and vehicles.
 * setup stores the JDBC alias that newVBV and resetVBV pass to DataSourceManager to borrow a
 * pooled connection, so setup has to run before either of them. Each create method builds one
 * T-SQL batch as a string, naming its table through the matching get*TableName method, and exec
 * runs each batch on the shared connection. resetVBV drops the same tables through the same name
 * methods and can then call newVBV to rebuild them, while moving tables is not offered.
 */
package com.wellalin.traffic;

import com.ixnovia.apputils.jdbc.DataSourceManager;
import com.ixnovia.apputils.jdbc.PooledConnection;

import java.sql.Statement;

public class DBTableSetup implements DBSetup {

	private WimnetServiceImpl service;
	/**
	 * Alias handed to DataSourceManager.get; it stays null until setup has run.
	 */
	private String jdbcAlias;
	private String templateScript;
	
	@Override
	public void setup(WimnetServiceImpl service, String jdbcAlias, String templateFolder, String templateScript) {
		this.service = service;
		this.jdbcAlias = jdbcAlias;
		this.templateScript = templateScript;
		
		
	}

	/**
	 * Runs one batch on a new Statement and closes that Statement in the finally block even when
	 * execute throws, so a failing batch leaves no open statement on the pooled connection; the
	 * connection itself stays open for the caller.
	 */
	private void exec(PooledConnection pc, String sql) throws Exception {
		Statement stmt = pc.createStatement();
		try {
			stmt.execute(sql);
		}
		finally {
			stmt.close();
		}
	}
	
	/**
	 * Creates all eight tables for locid on one borrowed connection, in the order below. Nothing
	 * here rolls back, so if a batch fails the exception propagates, the remaining tables are not
	 * created and those already made stay in place; the finally block still returns the
	 * connection.
	 */
	@Override
	public void newVBV(int locid) throws Exception {
		
		PooledConnection pc = DataSourceManager.get(this, jdbcAlias);
		try {
			exec(pc, createAxles(locid));
			exec(pc, createComments(locid));
			exec(pc, createSystemPrams(locid));
			exec(pc, createTallies(locid));
			exec(pc, createTallyProps(locid));
			// The per-location files table is created first because the properties table's
			// foreign key references it.
			exec(pc, createVehFilesTable(locid));
			exec(pc, createVehFileProps(locid));
			exec(pc, createVehiclesTable(locid));
		}
		finally {
			DataSourceManager.release(pc, null, null);
		}
	}

    /**
     * With locid 7 this creates VBV_7_AXLES with key AXLES_PK_7 over (VEH_ID, AXLE_ID), so a
     * vehicle can have many axle rows but each axle number only once. The SET options and the
     * CREATE are sent as one string and run as one batch.
     */
    public String createAxles(int locid) {
        StringBuilder sb = new StringBuilder();
        sb.append("SET ANSI_NULLS ON ");
        sb.append("SET QUOTED_IDENTIFIER ON ");
        sb.append("CREATE TABLE [dbo].["+ getAxleTableName(locid) + "]( "); 
        sb.append("[VEH_ID] [int] NOT NULL, ");
        sb.append("[VEH_DATE] [date] NULL, ");
        sb.append("[AXLE_ID] [smallint] NOT NULL, ");
        sb.append("[AXLE_MASS] [int] NULL, ");
        sb.append("[AXLE_DISTRIB] [float] NULL, ");
        sb.append("[AXLE_SPACE] [int] NULL, ");
        sb.append("CONSTRAINT [AXLES_PK_" + locid + "] PRIMARY KEY CLUSTERED ");
        sb.append("( ");
        sb.append("[VEH_ID] ASC, ");
        sb.append("[AXLE_ID] ASC ");
        sb.append(")WITH (PAD_INDEX  = OFF, STATISTICS_NORECOMPUTE  = OFF, IGNORE_DUP_KEY = OFF, ALLOW_ROW_LOCKS  = ON, ALLOW_PAGE_LOCKS  = ON) ON [PRIMARY] ");
        sb.append(") ON [PRIMARY] ");
        return sb.toString();
    }

    /**
     * The primary key here has no CONSTRAINT name, so the server generates one. The trailing ALTER
     * gives comm_hour a default of 0, used only when an insert leaves that column out.
     */
    public String createComments(int locid) {
        StringBuilder sb = new StringBuilder();
        sb.append("SET ANSI_NULLS ON ");
        sb.append("SET QUOTED_IDENTIFIER ON ");
        sb.append("SET ANSI_PADDING OFF ");
        sb.append("CREATE TABLE [dbo].["+ getCommentTableName(locid) + "]( ");
        sb.append("[comm_id] [int] NOT NULL, ");
        sb.append("[loc_id] [int] NOT NULL, ");
        sb.append("[comm_date] [datetime] NOT NULL, ");
        sb.append("[comm_hour] [smallint] NULL, ");
        sb.append("[comm_user] [varchar](32) NULL, ");
        sb.append("[comment] [varchar](255) NOT NULL, ");
        sb.append("[details] [varchar](255) NULL, ");
        sb.append("[veh_id] [int] NULL, ");
        sb.append("PRIMARY KEY CLUSTERED ");
        sb.append("( ");
        sb.append("[comm_id] ASC ");
        sb.append(")WITH (PAD_INDEX  = OFF, STATISTICS_NORECOMPUTE  = OFF, IGNORE_DUP_KEY = OFF, ALLOW_ROW_LOCKS  = ON, ALLOW_PAGE_LOCKS  = ON) ON [PRIMARY] ");
        sb.append(") ON [PRIMARY] ");
        sb.append("SET ANSI_PADDING OFF ");
        sb.append("ALTER TABLE [dbo].["+ getCommentTableName(locid) + "] ADD  DEFAULT ((0)) FOR [comm_hour] ");
        return sb.toString();
    }

    /**
     * A plain name/value table with no key or index, so duplicate param_name rows are accepted.
     */
    public String createSystemPrams(int locid) {
        StringBuilder sb = new StringBuilder();
        sb.append("SET ANSI_NULLS ON ");
        sb.append("SET QUOTED_IDENTIFIER ON ");
        sb.append("SET ANSI_PADDING OFF ");
        sb.append("CREATE TABLE [dbo].["+ getSystemPramsTableName(locid) + "]( ");
        sb.append("[param_name] [varchar](32) NOT NULL, ");
        sb.append("[param_value] [varchar](255) NULL ");
        sb.append(") ON [PRIMARY] ");
        sb.append("SET ANSI_PADDING OFF ");
        return sb.toString();
    }

    /**
     * Keyed on TALLY_ID alone; with locid 7 the key is named TALLIES_PK7. The four ALTER
     * statements default TALLY_PERIOD, TALLY_NUM, LOC_ID and TALLY_TAG to 0, while TALLY_DAY and
     * TALLY_HOUR are NOT NULL with no default and must be supplied on insert.
     */
    public String createTallies(int locid) {
        StringBuilder sb = new StringBuilder();
        sb.append("SET ANSI_NULLS ON ");
        sb.append("SET QUOTED_IDENTIFIER ON ");
        sb.append("CREATE TABLE [dbo].[" + getTalliesTableName(locid) + "]( ");
        sb.append("[TALLY_ID] [int] NOT NULL, ");
        sb.append("[TALLY_DAY] [date] NOT NULL, ");
        sb.append("[TALLY_HOUR] [smallint] NOT NULL, ");
        sb.append("[TALLY_PERIOD] [smallint] NULL, ");
        sb.append("[TALLY_NUM] [int] NULL, ");
        sb.append("[LOC_ID] [int] NULL, ");
        sb.append("[VEH_ID] [int] NULL, ");
        sb.append("[TALLY_TAG] [int] NULL, ");
        sb.append("CONSTRAINT [TALLIES_PK"+ locid +"] PRIMARY KEY CLUSTERED  ");
        sb.append("( ");
        sb.append("[TALLY_ID] ASC ");
        sb.append(")WITH (PAD_INDEX  = OFF, STATISTICS_NORECOMPUTE  = OFF, IGNORE_DUP_KEY = OFF, ALLOW_ROW_LOCKS  = ON, ALLOW_PAGE_LOCKS  = ON) ON [PRIMARY] ");
        sb.append(") ON [PRIMARY] ");
        sb.append("ALTER TABLE [dbo].[" + getTalliesTableName(locid) + "] ADD  DEFAULT ((0)) FOR [TALLY_PERIOD] ");
        sb.append("ALTER TABLE [dbo].[" + getTalliesTableName(locid) + "] ADD  DEFAULT ((0)) FOR [TALLY_NUM] ");
        sb.append("ALTER TABLE [dbo].[" + getTalliesTableName(locid) + "] ADD  DEFAULT ((0)) FOR [LOC_ID] ");
        sb.append("ALTER TABLE [dbo].[" + getTalliesTableName(locid) + "] ADD  DEFAULT ((0)) FOR [TALLY_TAG] ");
        return sb.toString();
    }

    /**
     * Holds named numeric values per tally; the key (TALLY_ID, PROP_NAME) allows each name once
     * per tally, and names are limited to 16 characters. No foreign key ties TALLY_ID to the
     * tallies table.
     */
    public String createTallyProps(int locid) {
        StringBuilder sb = new StringBuilder();
        sb.append("SET ANSI_NULLS ON ");
        sb.append("SET QUOTED_IDENTIFIER ON ");
        sb.append("SET ANSI_PADDING ON ");
        sb.append("CREATE TABLE [dbo].["+ getTalliesPropsTableName(locid) +"]( ");
        sb.append("[TALLY_ID] [int] NOT NULL, ");
        sb.append("[PROP_NAME] [varchar](16) NOT NULL, ");
        sb.append("[PROP_VALUE] [float] NULL, ");
        sb.append("CONSTRAINT [TALLYPROPS_PK_" + locid + "] PRIMARY KEY CLUSTERED  ");
        sb.append("( ");
        sb.append("[TALLY_ID] ASC, ");
        sb.append("[PROP_NAME] ASC ");
        sb.append(")WITH (PAD_INDEX  = OFF, STATISTICS_NORECOMPUTE  = OFF, IGNORE_DUP_KEY = OFF, ALLOW_ROW_LOCKS  = ON, ALLOW_PAGE_LOCKS  = ON) ON [PRIMARY] ");
        sb.append(") ON [PRIMARY] ");
        sb.append("SET ANSI_PADDING OFF ");
        return sb.toString();
    }

    public String createVehFileProps(int locid) {
        StringBuilder sb = new StringBuilder();
        // Constraint names carry locid because SQL Server requires constraint names to be unique
        // within a schema, so several locations can share one database.
        String constraintName = "VEHFILEPROPS_FK1_" + locid;
        sb.append("SET ANSI_NULLS ON ");
        sb.append("SET QUOTED_IDENTIFIER ON ");
        sb.append("SET ANSI_PADDING ON ");
        sb.append("CREATE TABLE [dbo].["+ getVehFilePropsTableName(locid) +"]( ");
        sb.append("[FILE_ID] [int] NOT NULL, ");
        sb.append("[LOC_ID] [int] NOT NULL, ");
        sb.append("[PROP_TYPE] [smallint] NOT NULL, ");
        sb.append("[PROP_NAME] [varchar](32) NOT NULL, ");
        sb.append("[PROP_VALUE] [varchar](255) NOT NULL, ");
        sb.append("CONSTRAINT [VEHFILEPROPS_PK_" + locid + "] PRIMARY KEY CLUSTERED  ");
        sb.append("( ");
        sb.append("[FILE_ID] ASC, ");
        sb.append("[LOC_ID] ASC, ");
        sb.append("[PROP_TYPE] ASC, ");
        sb.append("[PROP_NAME] ASC ");
        sb.append(")WITH (PAD_INDEX  = OFF, STATISTICS_NORECOMPUTE  = OFF, IGNORE_DUP_KEY = OFF, ALLOW_ROW_LOCKS  = ON, ALLOW_PAGE_LOCKS  = ON) ON [PRIMARY] ");
        sb.append(") ON [PRIMARY] ");
        sb.append("SET ANSI_PADDING OFF ");
        // The composite foreign key matches the (FILE_ID, LOC_ID) primary key of the vehicle files
        // table, so each property row must name an existing file at the same location; WITH CHECK
        // validates rows when the key is added and the following CHECK CONSTRAINT keeps it
        // enabled.
        sb.append("ALTER TABLE [dbo].["+ getVehFilePropsTableName(locid) +"]  WITH CHECK ADD  CONSTRAINT ["+ constraintName +"] FOREIGN KEY([FILE_ID], [LOC_ID]) ");
        sb.append("REFERENCES [dbo].["+ getVehiclesFilesTableName(locid) +"] ([FILE_ID], [LOC_ID]) ");
        sb.append("ALTER TABLE [dbo].["+ getVehFilePropsTableName(locid) +"] CHECK CONSTRAINT ["+ constraintName +"] ");
        return sb.toString();
    }


    /**
     * One row per vehicle keyed on VEH_ID; the axles table also holds VEH_ID, but no foreign key
     * links the two.
     */
    public String createVehiclesTable(int locid) {
        StringBuilder sb = new StringBuilder();
        sb.append("SET ANSI_NULLS ON ");
        sb.append("SET QUOTED_IDENTIFIER ON ");
        sb.append("CREATE TABLE [dbo].[" + getVehiclesTableName(locid) + "]( ");
        sb.append("[VEH_ID] [int] NOT NULL, ");
        sb.append("[VEH_DATE] [date] NOT NULL, ");
        // numeric(8, 8) puts all eight digits after the decimal point, so VEH_TIME can only hold
        // values whose absolute value is below 1, such as 0.50000000.
        sb.append("[VEH_TIME] [numeric](8, 8) NOT NULL, ");
        sb.append("[VEH_NUMAXLES] [smallint] NOT NULL, ");
        sb.append("[VEH_NUMGROUPS] [smallint] NOT NULL, ");
        sb.append("[VEH_SPEED] [float] NOT NULL, ");
        sb.append("[VEH_LENGTH] [int] NULL, ");
        sb.append("[VEH_WBASE] [int] NULL, ");
        sb.append("[VEH_GAP] [int] NULL, ");
        sb.append("[VEH_GVM] [int] NULL, ");
        sb.append("[VEH_CLASS] [smallint] NULL, ");
        sb.append("[VEH_CLASS2] [smallint] NULL, ");
        sb.append("[VEH_TARE] [int] NULL, ");
        sb.append("[VEH_STEERMASS] [int] NULL, ");
        sb.append("[VEH_STEERDISTRIB] [float] NULL, ");
        sb.append("[VEH_FLOW] [smallint] NULL, ");
        sb.append("[VEH_TAG] [int] NULL, ");
        sb.append("[VEH_VENDORCODE] [int] NULL, ");
        sb.append("CONSTRAINT [VEHICLES_PK_" + locid + "] PRIMARY KEY CLUSTERED ");
        sb.append("( ");
        sb.append("[VEH_ID] ASC ");
        sb.append(")WITH (PAD_INDEX  = OFF, STATISTICS_NORECOMPUTE  = OFF, IGNORE_DUP_KEY = OFF, ALLOW_ROW_LOCKS  = ON, ALLOW_PAGE_LOCKS  = ON) ON [PRIMARY] ");
        sb.append(") ON [PRIMARY] ");
        return sb.toString();
    }

    /**
     * Keyed on (FILE_ID, LOC_ID), the target of the foreign key built in createVehFileProps, so a
     * change to these key columns needs a matching change there.
     */
    public String createVehFilesTable(int locid) {
        StringBuilder sb = new StringBuilder();
        sb.append("SET ANSI_NULLS ON ");
        sb.append("SET QUOTED_IDENTIFIER ON ");
        sb.append("SET ANSI_PADDING ON ");
        sb.append("CREATE TABLE [dbo].[" + getVehiclesFilesTableName(locid) +"]( ");
        sb.append("[FILE_ID] [int] NOT NULL, ");
        sb.append("[LOC_ID] [int] NOT NULL, ");
        sb.append("[FILE_STATUS] [int] NOT NULL, ");
        sb.append("[FILE_ENTRYTIME] [numeric](10, 0) NULL, ");
        sb.append("[FILE_ENTEREDBY] [varchar](64) NULL, ");
        sb.append("[FILE_PROJECTID] [varchar](64) NULL, ");
        sb.append("[FILE_NAME] [varchar](255) NOT NULL, ");
        sb.append("[FILE_VEHCOUNT] [int] NULL, ");
        sb.append("[FILE_VEHID] [int] NULL, ");
        sb.append("[FILE_TLYCOUNT] [int] NULL, ");
        sb.append("[FILE_TLYID] [int] NULL, ");
        sb.append("[FILE_FIRSTTIME] [numeric](10, 0) NULL, ");
        sb.append("[FILE_LASTTIME] [numeric](10, 0) NULL, ");
        sb.append("[FILE_INFO] [varbinary](80) NULL, ");
        sb.append("[FILE_DIAG] [varbinary](80) NULL, ");
        sb.append("[FILE_MESSAGE] [varchar](50) NULL, ");
        sb.append(" CONSTRAINT [VEH_FILES_PK_" + locid + "] PRIMARY KEY CLUSTERED  ");
        sb.append("( ");
        sb.append("[FILE_ID] ASC, ");
        sb.append("[LOC_ID] ASC ");
        sb.append(")WITH (PAD_INDEX  = OFF, STATISTICS_NORECOMPUTE  = OFF, IGNORE_DUP_KEY = OFF, ALLOW_ROW_LOCKS  = ON, ALLOW_PAGE_LOCKS  = ON) ON [PRIMARY] ");
        sb.append(") ON [PRIMARY] ");
        sb.append("SET ANSI_PADDING OFF ");
        return sb.toString();
    }


    /**
     * Every table name has the form VBV_<locid>_<suffix>; locid 12 gives VBV_12_AXLES. Both the
     * create and the drop paths call these methods, so the names always match between them.
     */
    public String getAxleTableName(int locid) {
        return "VBV_" + locid + "_AXLES";
    }

    public String getCommentTableName(int locid) {
        return "VBV_" + locid + "_COMMENTS";
    }

    public String getSystemPramsTableName(int locid) {
        return "VBV_" + locid + "_SYSTEM_PARAMS";
    }

    public String getTalliesTableName(int locid) {
        return "VBV_" + locid + "_TALLIES";
    }

    public String getTalliesPropsTableName(int locid) {
        return  "VBV_" + locid + "_TALLYPROPS";
    }

    public String getVehFilePropsTableName(int locid) {
        // This suffix ends in VBV, unlike the others; locid 3 gives VBV_3_VEHFILEPROPSVBV.
        return  "VBV_" + locid + "_VEHFILEPROPSVBV";
    }

    public String getVehiclesTableName(int locid) {
        return "VBV_" + locid + "_VEHICLES";
    }

    public String getVehiclesFilesTableName(int locid) {
        return "VBV_" + locid + "_VEHICLESFILES";
    }

	/**
	 * Drops the eight tables one DROP at a time and, when createNew is true, rebuilds them through
	 * newVBV. Dropping a table that does not exist throws, which stops the remaining drops and
	 * skips the rebuild. The connection is released before newVBV runs, and newVBV borrows its
	 * own.
	 */
	@Override
	public void resetVBV(int locid, boolean createNew, boolean makeBackup) throws Exception {
		PooledConnection pc = DataSourceManager.get(this, jdbcAlias);
		try {
			
			exec(pc, "DROP TABLE " + getAxleTableName(locid));
			exec(pc, "DROP TABLE " + getCommentTableName(locid));
			exec(pc, "DROP TABLE " + getSystemPramsTableName(locid));
			exec(pc, "DROP TABLE " + getTalliesTableName(locid));
			exec(pc, "DROP TABLE " + getTalliesPropsTableName(locid));
			
			// File properties are dropped before vehicle files because their foreign key
			// references that table, and SQL Server refuses to drop a table that a foreign key
			// still references.
			exec(pc, "DROP TABLE " + getVehFilePropsTableName(locid));
			exec(pc, "DROP TABLE " + getVehiclesTableName(locid));
			exec(pc, "DROP TABLE " + getVehiclesFilesTableName(locid));	
		}
		finally {
			DataSourceManager.release(pc, null, null);
		}		
		if (createNew) {
			newVBV(locid);
		}
	}

	/**
	 * Always throws NoSuchMethodException; supportsMove returns false to report this.
	 */
	@Override
	public void moveVBV(int locid, String directory) throws Exception {
		throw new NoSuchMethodException("moveVBV");
	}

	@Override
	public boolean supportsMove() {
		return false;
	}
}
