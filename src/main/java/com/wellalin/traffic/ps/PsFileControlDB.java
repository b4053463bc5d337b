/*
 * Stores traffic data files in database tables and reads them back. Each file is one summary row
 * with location id 0, one row per channel file, and name/type/value property rows. Reads run a
 * numbered query, and buildList groups the rows into TrafficDataFile objects; property rows are
 * then applied through getDetails. addFile writes the summary row, the site properties, then each
 * channel's row and properties, and deletes the file again if any step fails. Most methods borrow
 * a pooled connection and release it in a finally block, and the useVersion14 flag must match the
 * column layout on both the read and write side.
 */
package com.wellalin.traffic.ps;

import bias.security.User;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.ImportFile;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficDataFile;
import com.wellalin.traffic.common.TrafficDataFile.EnumLoadStatus;
import com.wellalin.traffic.common.TrafficDataFile.TDFSummaryRec;
import com.wellalin.traffic.common.TrafficDataFileList;
import com.ixnovia.apputils.jdbc.PooledConnection;

import solvedex.traffic.formats.operators.DelimitedLineBuilder;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.BiPredicate;

/**
 * Database version
 */
public class PsFileControlDB  extends PsBase implements PsFileControl
{
	/**
	 * Location id that marks the summary row; every other location id is a channel row. Used when
	 * writing, when classifying rows read back, and as a bound parameter in the summary-only
	 * queries.
	 */
	private int SUMMARY_RECID = 0;
	/**
	 * Property type codes stored with each property row; getDetails treats any type other than 1
	 * as a result.
	 */
	private int PROPTYPE_OBSERVATION = 1;
	private int PROPTYPE_RESULT = 2;
	/**
	 * Property names longer than this are cut to their first 32 characters before insertion.
	 */
	private int PROPNAME_LENGTH = 32;
	private String PROP_LANE = "lane"; // stored as a property
	private String PROP_DIRTO = "dirto"; // stored as a property
	/**
	 * Observation keys starting with this prefix are saved alongside those starting with
	 * "qa.obs.".
	 */
	private String PROP_AADT = "aadt"; // stored as a property
	
	/**
	 * When true, the public datasource query with lane records switches to query 193, and
	 * convertSummary reads one extra trailing route id column.
	 */
	private boolean useSiteInfoInDatasourceQuery;
	/**
	 * When true, five class-count columns follow the trucks column in every read and write.
	 * Readers and writers must agree with the query column layout, or every later column shifts.
	 */
	private boolean useVersion14 = false;
	
	/**
	 * Both flags are reset to false here, whatever the field initializers hold.
	 */
	@Override
	public void init(WimnetServiceImpl _service) throws Exception
	{
		this.service = _service;
		useSiteInfoInDatasourceQuery = false;
		useVersion14 = false;
	}

	@Override
	public TrafficDataFile getImportFileFromVehicle(int locid, long vehid) throws Exception
	{
		return getImportFileFromVehicleOrTally(null, locid, vehid, QueryStringResource.getQuery(129));
	}

	@Override
	public TrafficDataFile getImportFileFromTally(int locid, long tallyid) throws Exception
	{
		return getImportFileFromVehicleOrTally(null, locid, tallyid, QueryStringResource.getQuery(61));		
	}
	
	/**
	 * Looks up the owning file id on its own connection, then loads the whole file with
	 * getImportFile on a new connection. The id is narrowed to int and bound twice, at parameters
	 * 2 and 3; an id of 2147483648 would wrap to -2147483648. If no row matches, a
	 * location-not-found error is raised through ThrowWimnetException.
	 */
	private TrafficDataFile getImportFileFromVehicleOrTally(User user, int locid, long id, String sql) throws Exception
	{
		int fileId = 0;
		PooledConnection m_Connection = getTalliesDB(user);
		PreparedStatement stmt_List = null;
		ResultSet rs1 = null;
		try
		{
			stmt_List = m_Connection.prepareStatement(sql);
			int _id = (int) id;
			stmt_List.setInt(1, locid);
			stmt_List.setInt(2, _id);
			stmt_List.setInt(3, _id);
			rs1 = stmt_List.executeQuery();
			if (rs1.next())
			{
				fileId = rs1.getInt(1);
			}
			else
			{
				ThrowWimnetException.locationFileNotFoundInDB(locid, id);
				return null;
			}
		}
		finally
		{
			// The lookup connection is returned here, before getImportFile borrows its own.
			release(m_Connection, stmt_List, rs1);
		}
		
		return getImportFile(fileId);
	}
	
	/**
	 * Runs two statements on one connection: query 58 yields the file rows, grouped by buildList,
	 * and query 182 yields that file's property rows. The properties are applied with channel
	 * files enabled, so lane-level rows update the loaded channel files.
	 */
	@Override
	public TrafficDataFile getImportFile(long fileid) throws Exception
	{
		TrafficDataFile result = null;
		PooledConnection m_Connection = getTalliesDB(null);
		try
		{
			{
				PreparedStatement stmt_List = null;
				ResultSet rs1 = null;
				try
				{
					String sql = QueryStringResource.getQuery(58);
					stmt_List = m_Connection.prepareStatement(sql);
					stmt_List.setInt(1, (int) fileid);
					rs1 = stmt_List.executeQuery();
					TrafficDataFileList list = new TrafficDataFileList();
					buildList(list, rs1, false);
					
					if (list.size() == 0)
					{
						ThrowWimnetException.recordNotFound("file", Long.toString(fileid));
					}
					
					result = list.getFile(0);
				}
				finally
				{
					// Only the statement is closed, so the connection stays open for the property
					// query; the outer finally returns it.
					release(null, stmt_List, rs1);
				}
			}
			
			{
				PreparedStatement stmt_Props = null;
				ResultSet rs2 = null;
				try
				{
					String sql2 = QueryStringResource.getQuery(182);
					stmt_Props = m_Connection.prepareStatement(sql2);
					stmt_Props.setInt(1, (int) fileid);
					rs2 = stmt_Props.executeQuery();
					while(rs2.next())
					{
						// Columns 2 to 5 hold location id, name, type and value. Column 1 (file
						// id) is not read because the query is bound to a single file.
						int locid = rs2.getInt(2);
						String propName = rs2.getString(3);
						int propType = rs2.getInt(4);
						double propValue = rs2.getDouble(5);
						getDetails(locid, propType, propName, propValue, result, true);
					}
				}
				finally
				{
					release(null, stmt_Props, rs2);
				}
			}
		}
		finally
		{
			release(m_Connection, null, null);
		}
		
		return result;
	}
	
	/**
	 * Reads columns positionally with a running counter, in the order addSummary writes them.
	 * Without version 14 and without the join, the layout is: 1 id, 2 status, 3 entered by, 4
	 * entry time, 5 location id, 6 message, 7–8 record counts, 9–10 time span, 11–12 start ids, 13
	 * datasource, 14 offset, 15 survey, 16 site, 17 station, 18 hours, 19 vehicles, 20 trucks, 21
	 * longitude, 22 latitude. The route id, when joined, is column 23.
	 */
	private void convertSummary(TDFSummaryRec result, ResultSet rs1, boolean joinStationProps) throws Exception
	{
		int field = 1;
		
		result.wellalinFileId = rs1.getInt(field++);
		result.Status = EnumLoadStatus.fromDBId(rs1.getInt(field++));
		result.EnteredBy = rs1.getString(field++);
		result.EntryTime = rs1.getLong(field++);
		// Column 5 is the location id, which the caller has already checked equals SUMMARY_RECID.
		rs1.getInt(field++); // ignore this
		result.Message = rs1.getString(field++);
		
		result.RecordsInDatabase[0] = rs1.getInt(field++);
		result.RecordsInDatabase[1] = rs1.getInt(field++);
		
		result.TimeSpan[0] = rs1.getLong(field++);
		result.TimeSpan[1] = rs1.getLong(field++);
		
		rs1.getLong(field++); // ignore this because it is different per lane
		rs1.getLong(field++); // ignore this because it is different per lane
		
		result.DatasourceName = rs1.getString(field++);
		result.OffsetAddress = rs1.getString(field++);
		result.SurveyId = rs1.getInt(field++);
		result.SiteId = rs1.getInt(field++);
		result.StationId = rs1.getString(field++);
		// The table has no logger column, so the value is cleared.
		result.LoggerId = null;
		
		result.HoursInFile = rs1.getInt(field++);

		result.VehiclesInFile = rs1.getInt(field++);
		result.TrucksInFile = rs1.getInt(field++);
		
		// These five columns push the coordinates from columns 21–22 to columns 26–27.
		if (useVersion14)
		{
			result.ClassesInFile[0] = rs1.getInt(field++);
			result.ClassesInFile[1] = rs1.getInt(field++);
			result.ClassesInFile[2] = rs1.getInt(field++);
			result.ClassesInFile[3] = rs1.getInt(field++);
			result.ClassesInFile[4] = rs1.getInt(field++);
		}
		// Longitude precedes latitude, matching the write order in addSummary.
		result.LatLng.setLongitude(rs1.getDouble(field++));
		result.LatLng.latitude = rs1.getDouble(field++);
		
		if (joinStationProps)
		{
			result.RouteId = rs1.getString(field++);
		}
	}
	
	/**
	 * Column 5 alone decides the row kind; buildList tells the two returned types apart with
	 * instanceof.
	 */
	private Object convertSummaryOrLane(ResultSet rs1, boolean joinStationProps) throws Exception
	{
		int locid = rs1.getInt(5); // this always comes as the fifth field
		if (locid == SUMMARY_RECID)
		{
			//summary file
			TrafficDataFile.TDFSummaryRec summary = TrafficDataFile.createSummaryRec();
			convertSummary(summary, rs1, joinStationProps);
			return summary;
		}
		else
		{
			// detail record
			ImportFile impfile = new ImportFile();
			convertLane(impfile, rs1);
			return impfile;
		}
	}
	
	/**
	 * Uses the same column layout as convertSummary. Columns 11–12 carry this channel's start
	 * vehicle and tally ids, while summary-level columns such as datasource and station are read
	 * past because they come from the summary row.
	 */
	private void convertLane(ImportFile impfile, ResultSet rs1) throws Exception
	{
		int field = 1;
		
		impfile.setId(rs1.getInt(field++));
		impfile._setStatus(EnumLoadStatus.fromDBId(rs1.getInt(field++)));
		rs1.getString(field++); // entered by
		impfile.setTime(rs1.getLong(field++));
		impfile.setLocId(rs1.getInt(field++));
		
		rs1.getString(field++); // comments
		
		// Java evaluates arguments left to right, so column 7 goes to vehicles and column 8 to
		// tallies.
		impfile.setRecordsInDatabase(rs1.getInt(field++), rs1.getInt(field++));
		long fromTime = rs1.getLong(field++);
		long toTime = rs1.getLong(field++);
		impfile.setStartVehId(rs1.getLong(field++));
		impfile.setStartTallyId(rs1.getLong(field++));
		
		rs1.getString(field++); // data source
		rs1.getString(field++); // offset
		rs1.getInt(field++); // survey id
		rs1.getInt(field++); // site id
		rs1.getString(field++); // station id
		int hoursInFile = rs1.getInt(field++);
		
		impfile.setTimeSpan(hoursInFile, fromTime, toTime);
		
		int volumes = rs1.getInt(field++);
		int trucks = rs1.getInt(field++);
		
		int su = 0, mu = 0, uncls = 0, ped = 0, bike = 0;
		// Min and max tally values are not stored in the table and are passed as zero.
		int minTallyValue = 0, maxTallyValue = 0;
		if (useVersion14)
		{
			su = rs1.getInt(field++);
			mu = rs1.getInt(field++);
			uncls = rs1.getInt(field++);
			ped = rs1.getInt(field++);
			bike = rs1.getInt(field++);
		}
		
		impfile.setVehiclesInFile(volumes, trucks, su, mu, uncls, ped, bike, minTallyValue, maxTallyValue);
		// Index 1 takes the first coordinate column and index 0 the second, mirroring addLoc,
		// which writes index 1 then index 0.
		impfile.getCoordinate()[1] = rs1.getDouble(field++);
		impfile.getCoordinate()[0] = rs1.getDouble(field++);
	}
	
	/**
	 * Searches a window centred on firstRecord, with lane records included; firstRecord 1000 and
	 * range 100 query 900 to 1100.
	 */
	@Override
	public TrafficDataFileList getImportFiles(int siteId,long firstRecord,long range) throws Exception
	{
		TrafficDataFileList result = new TrafficDataFileList();
		result = getBySite(siteId, firstRecord - range, firstRecord + range, true);
		return result;
	}
	
	@Override
	public TrafficDataFileList getBySite(int siteId, boolean addLaneRecords) throws Exception
	{
		// The bounds come from calendars for years 0 and 3000, so in practice the date filter does
		// not restrict by date.
		return getBySite(siteId, TimeUtils.newCalendar(0,0,1).getTimeInMillis(), TimeUtils.newCalendar(3000,0,1).getTimeInMillis(), addLaneRecords);		
	}
	
	/**
	 * Query 230 is bound with SUMMARY_RECID, so only summary rows come back and each file gets an
	 * empty channel list.
	 */
	@Override
	public TrafficDataFileList getBySiteAndDatasource(int siteId, String datasource) throws Exception
	{
		PooledConnection conn = getTalliesDB(null);
		PreparedStatement stmt_List = null;
		ResultSet rs1 = null;
		try
		{
			String sql = QueryStringResource.getQuery(230);
			stmt_List = conn.prepareStatement(sql);
			stmt_List.setInt(1, siteId);
			stmt_List.setString(2, datasource);
			stmt_List.setInt(3, SUMMARY_RECID);
			rs1 = stmt_List.executeQuery();
			TrafficDataFileList result = new TrafficDataFileList();
			buildList(result, rs1, false);
			return result;
		}
		finally
		{
			release(conn, stmt_List, rs1);
		}
	}
	
	@Override
	public TrafficDataFileList getBySite(int siteid, long fromdate, long todate, boolean addLaneRecords) throws Exception
	{
		PooledConnection conn = getTalliesDB(null);
		PreparedStatement stmt_List = null;
		ResultSet rs1 = null;
		try
		{
			// Query 62 returns lane rows as well; query 227 takes a fourth parameter limiting it
			// to summary rows.
			String sql = QueryStringResource.getQuery(addLaneRecords ? 62 : 227);
			stmt_List = conn.prepareStatement(sql);
			stmt_List.setInt(1,siteid);
			conn.setLong(stmt_List, 2, fromdate);
			conn.setLong(stmt_List, 3, todate);
			if (!addLaneRecords)
			{
				stmt_List.setInt(4, SUMMARY_RECID);
			}
			rs1 = stmt_List.executeQuery();
			TrafficDataFileList result = new TrafficDataFileList();
			buildList(result, rs1, false);
			return result;
		}
		finally
		{
			release(conn, stmt_List, rs1);
		}		
	}
	
	/**
	 * Needs rows ordered so that each summary row is followed by its channel rows. Each new
	 * summary row closes the previous group, and the last group is closed after the loop. For
	 * example, rows S1, L1, L2, S2, L3 yield file(S1, [L1, L2]) and file(S2, [L3]). With no
	 * summary rows the list stays empty.
	 */
	private void buildList(TrafficDataFileList result, ResultSet rs1, boolean joinStationProps) throws Exception
	{
		List<ImportFile> laneFiles = new ArrayList<>();
		TDFSummaryRec lastSummary = null;
		while(rs1.next())
		{
			Object o = convertSummaryOrLane(rs1, joinStationProps);
			if (o instanceof TrafficDataFile.TDFSummaryRec s)
			{
				if (lastSummary != null)
				{
					TrafficDataFile tdf = TrafficDataFile.createAsLoaded(lastSummary, laneFiles);
					result.addFile(tdf);
					laneFiles.clear();
				}
				lastSummary = s;
			}
			else
			{
				ImportFile impfile = (ImportFile)o;
				laneFiles.add(impfile);
			}
		}
		// Flushes the final group, which no following summary row closes.
		if (lastSummary != null)
		{
			TrafficDataFile tdf = TrafficDataFile.createAsLoaded(lastSummary, laneFiles);
			result.addFile(tdf);
		}
	}
	
	/**
	 * Generates the file id first and sets it on the file. If generation fails, only the
	 * connection is released and the exception is rethrown. Two connections are then used:
	 * tally_Conn for the file and property rows, and tallies_Conn for the vehicle and tally id
	 * generators in addLoc. Query 64 is one prepared insert reused for the summary row and every
	 * channel row. Any later failure deletes everything stored under the new id, then rethrows.
	 */
	@Override
	public long addFile(User user, TrafficDataFile file) throws Exception
	{
		PooledConnection tally_Conn = getTalliesDB(user);
		try
		{
			long fileId = generateInt_KLUDGE(tally_Conn,"gen_file_id",1);
			file.setId(fileId);
		}
		catch(Exception ex)
		{
			release(tally_Conn,null,null);
			throw ex;
		}
		
		PooledConnection tallies_Conn = getTalliesDB(user);
		PreparedStatement stmt1 = null;
		try
		{
			try
			{
				stmt1 = tally_Conn.prepareStatement(QueryStringResource.getQuery(64));
				addSummary(tally_Conn,stmt1,user,file);
				
				// add the site-level factor properties
				addDetails(tally_Conn,file.getId(),file.getSiteId(), SUMMARY_RECID, file.getDBSummary().getFactorPropsAsMap(), null/*result*/, -1/*lane*/,-1/*dirto*/);
				
				ImportFile[] channelFiles = file.getChannelFiles();
				for(int i=0;i<channelFiles.length;i++)
				{
					// Each channel gets its row and its id ranges first, then its test
					// observations and diagnosis results under its own location id.
					addLoc(tally_Conn,tallies_Conn,stmt1,user,file.getDBSummary(),channelFiles[i]);
					
					addDetails(tally_Conn, file.getId(), file.getSiteId(), channelFiles[i].getLocId(), 
							channelFiles[i]._getTest(), channelFiles[i]._getDiagnosis(), channelFiles[i].getLane(), channelFiles[i].getDirTo());
				}
				
			}
			finally
			{
				// Both connections are returned before the catch block runs, and _deleteFile
				// borrows a fresh one.
				release(tally_Conn,stmt1,null);
				release(tallies_Conn,null,null);
			}
		}
		catch(Exception ex)
		{
			_deleteFile(user,file.getId());
			throw ex;
		}
		
		return file.getId();
	}
	
	/**
	 * Writes the columns in the order convertSummary reads them. The location is SUMMARY_RECID and
	 * the status is DB_REGISTERED. Text fields pass through noNull.
	 */
	private void addSummary(PooledConnection tally_Conn, PreparedStatement stmt1, User user, TrafficDataFile file)
			throws Exception
	{
		int field = 1;
		tally_Conn.setLong(stmt1, field++, file.getId());
		stmt1.setInt(field++, EnumLoadStatus.DB_REGISTERED.getDBStatusId());
		stmt1.setString(field++, noNull(file.getEnteredBy()));
		tally_Conn.setLong(stmt1, field++, file.getTime());
		stmt1.setInt(field++, SUMMARY_RECID);
		stmt1.setString(field++, noNull(file.fieldTechComments()));
		tally_Conn.setLong(stmt1, field++, file.getVehiclesInDatabase());
		tally_Conn.setLong(stmt1, field++, file.getTalliesInDatabase());
		tally_Conn.setLong(stmt1, field++, file.getFirstTime());
		tally_Conn.setLong(stmt1, field++, file.getLastTime());
		// Start vehicle and tally ids belong to channel rows, so the summary row stores zero in
		// both.
		tally_Conn.setLong(stmt1, field++, 0);
		tally_Conn.setLong(stmt1, field++, 0);
		stmt1.setString(field++, noNull(file.getDatasourceName()));
		stmt1.setString(field++, noNull(file.getOffsetAddress()));
		stmt1.setInt(field++, file.getSurveyId());
		stmt1.setInt(field++, file.getSiteId());
		stmt1.setString(field++, noNull(file.getStationId()));
		stmt1.setInt(field++, file.getHoursInFile());
		stmt1.setInt(field++, file.getVehiclesInFile());
		stmt1.setInt(field++, file.getTrucksInFile());
		if (useVersion14)
		{
			stmt1.setInt(field++, file.getTrucks_SU());
			stmt1.setInt(field++, file.getTrucks_MU());
			stmt1.setInt(field++, file.getUnclassified());
			stmt1.setInt(field++, file.getPeds());
			stmt1.setInt(field++, file.getBikes());
		}
		stmt1.setDouble(field++, file.getCoordinate().getLongitude());
		stmt1.setDouble(field++, file.getCoordinate().latitude);
		stmt1.executeUpdate();
	}
	
	/**
	 * Reserves a contiguous id block for this channel's vehicles and tallies, then inserts its row
	 * under the summary's file id. The generator returns the end of the block, so start = end −
	 * count; if it returns 5000 after reserving 200, the start is 4800. A count of zero skips the
	 * reservation, leaving the start id unchanged.
	 */
	private void addLoc(PooledConnection file_Conn, PooledConnection tallies_Conn, PreparedStatement stmt1, User user,
			TDFSummaryRec summary, ImportFile file) throws Exception
	{
		if (file.getVehiclesInDatabase() > 0)
		{
			long vehendid = tallies_Conn.GEN_ID("gen_veh_id",file.getVehiclesInDatabase());
			file.setStartVehId(vehendid - file.getVehiclesInDatabase());
		}
		
		if (file.getTalliesInDatabase() > 0)
		{
			long tlyendid = super.getPs().getPsVehicleTallies().generateNumber(tallies_Conn/*do not use the file db*/,"gen_tally_id", file.getTalliesInDatabase());
			file.setStartTallyId(tlyendid - file.getTalliesInDatabase());
		}
		
		int field = 1;
		// The file id, entered-by, entry time, comments and site fields come from the summary, so
		// every channel row repeats them.
		file_Conn.setLong(stmt1, field++, summary.wellalinFileId);
		stmt1.setInt(field++, file._getStatus().getDBStatusId());
		stmt1.setString(field++, summary.EnteredBy);
		file_Conn.setLong(stmt1, field++, summary.EntryTime);
		stmt1.setInt(field++, file.getLocId());
		stmt1.setString(field++, noNull(summary.fieldTechComments()));
		file_Conn.setLong(stmt1, field++, file.getVehiclesInDatabase());
		file_Conn.setLong(stmt1, field++, file.getTalliesInDatabase());
		file_Conn.setLong(stmt1, field++, file.getFirstTime());
		file_Conn.setLong(stmt1, field++, file.getLastTime());
		file_Conn.setLong(stmt1, field++, file.getStartVehId());
		file_Conn.setLong(stmt1, field++, file.getStartTallyId());
		stmt1.setString(field++, noNull(summary.DatasourceName));
		stmt1.setString(field++, noNull(summary.OffsetAddress));
		stmt1.setInt(field++, summary.SurveyId);
		stmt1.setInt(field++, summary.SiteId);
		stmt1.setString(field++, noNull(summary.StationId));
		
		stmt1.setInt(field++, file.getHoursInFile());
		stmt1.setInt(field++, file.getVehiclesInFile());
		stmt1.setInt(field++, file.getTrucksInFile());
		if (useVersion14)
		{
			stmt1.setInt(field++, file.getTrucks_SU());
			stmt1.setInt(field++, file.getTrucks_MU());
			stmt1.setInt(field++, file.getUnclassified());
			stmt1.setInt(field++, file.getPeds());
			stmt1.setInt(field++, file.getBikes());
		}
		// Index 1 is written first, into the column convertLane reads back into index 1.
		stmt1.setDouble(field++, file.getCoordinate()[1]);
		stmt1.setDouble(field++, file.getCoordinate()[0]);
		stmt1.executeUpdate();
	}
	/**
	 * Loads the file first, so a missing id fails before any delete, and the caller receives the
	 * content that was removed.
	 */
	@Override
	public TrafficDataFile deleteFile(User user, long fileid) throws Exception
	{
		TrafficDataFile tdf = getImportFile(fileid);
		_deleteFile(user, tdf.getId());
		return tdf;
	}
	
	/**
	 * Uses one connection per statement. For each id, the property rows (query 68) are deleted
	 * before the file rows (query 65). Ids are narrowed to int.
	 */
	@Override
	public void deleteFiles(User user, long [] fileid) throws Exception
	{
		PooledConnection m_Connection1 = getTalliesDB(user);
		PooledConnection m_Connection2 = getTalliesDB(user);
		PreparedStatement stmtFile = null;
		PreparedStatement stmtProps = null;
		try
		{
			stmtFile = m_Connection1.prepareStatement(QueryStringResource.getQuery(65));
			stmtProps = m_Connection2.prepareStatement(QueryStringResource.getQuery(68));
			for(long i:fileid)
			{
				stmtProps.setInt(1, (int)i);
				stmtFile.setInt(1, (int)i);
				stmtProps.executeUpdate();
				stmtFile.executeUpdate();
			}
		}
		finally
		{
			release(m_Connection1, stmtFile, null);
			release(m_Connection2, stmtProps, null);
		}
	}
	
	/**
	 * Deletes the properties first, then the file rows on the same connection. Returns the update
	 * count of the file-row delete only.
	 */
	private int _deleteFile(User user, long fileId) throws Exception
	{
		int result = 0;
		PooledConnection m_Connection = getTalliesDB(user);
		PreparedStatement stmt = null;
		try
		{
			deleteFileProps(m_Connection,fileId);
			stmt = m_Connection.prepareStatement(QueryStringResource.getQuery(65));
			stmt.setInt(1, (int)fileId);
			result = stmt.executeUpdate();
		}
		finally
		{
			release(m_Connection, stmt, null);
		}
		
		return result;
	}
	
	private void deleteFileProps(PooledConnection m_Connection, long fileId) throws Exception
	{
		PreparedStatement stmt2 = null;
		try
		{
			stmt2 = m_Connection.prepareStatement(QueryStringResource.getQuery(68));
			stmt2.setInt(1, (int)fileId);
			stmt2.executeUpdate();
			// Commits on the shared connection, so the property deletion persists even if the
			// following file-row delete fails.
			m_Connection.commit();
		}
		finally
		{
			release(null, stmt2, null);
		}
	}
	
	/**
	 * Runs query 132, then query 63, both bound to the site id on one connection, and returns only
	 * the second update count.
	 */
	@Override
	public int deleteFilesBySite(User user, int siteId) throws Exception
	{
		PooledConnection m_Connection = getTalliesDB(user);
		try
		{
			{
				PreparedStatement stmt1 = null;
				try
				{
					stmt1 = m_Connection.prepareStatement(QueryStringResource.getQuery(132));
					stmt1.setInt(1, siteId);
					stmt1.executeUpdate();
				}
				finally
				{
					release(null, stmt1, null);
				}
			}
			{
				PreparedStatement stmt2 = null;
				try
				{
					stmt2 = m_Connection.prepareStatement(QueryStringResource.getQuery(63));
					stmt2.setInt(1, siteId);
					int result = stmt2.executeUpdate();
					return result;
				}
				finally
				{
					release(null, stmt2, null);
				}
			}
		}
		finally
		{
			release(m_Connection, null, null);
		}
	}
	
	/**
	 * Each row is a status and a count. Slot 0 sums COMPLETED and DB_IMPORTED, slot 1 sums
	 * QC_ERROR, and other statuses are ignored. For example, completed 3, imported 2, QC error 1
	 * and registered 4 give [5, 1].
	 */
	@Override
	public int [] getFileCountByDatasource(String datasourceId) throws Exception
	{
		int[] result = new int[2];
		String sql = QueryStringResource.getQuery(66);
		PooledConnection m_Connection = getTalliesDB(null);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = m_Connection.prepareStatement(sql);
			stmt.setString(1, datasourceId);
			
			rs = stmt.executeQuery();
			while(rs.next())
			{
				int status = rs.getInt(1);
				int count = rs.getInt(2);
				if (status == EnumLoadStatus.COMPLETED.getDBStatusId() ||
					status == EnumLoadStatus.DB_IMPORTED.getDBStatusId())
				{
					result[0] += count;
				}
				else if (status == EnumLoadStatus.QC_ERROR.getDBStatusId())
				{
					result[1] += count;
				}
			}
		}
		finally
		{
			release(m_Connection, stmt, rs);
		}
		return result;
	}
	
	@Override
	public Set<Integer> getSiteIdsByDatasource(String datasourceId) throws Exception
	{
		// The HashSet drops duplicate site ids and does not keep query order.
		HashSet<Integer> result = new HashSet<Integer>();
		String sql = QueryStringResource.getQuery(57);
		PooledConnection m_Connection = getTalliesDB(null);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = m_Connection.prepareStatement(sql);
			stmt.setString(1, datasourceId);
			
			rs = stmt.executeQuery();
			while(rs.next())
			{
				result.add(rs.getInt(1));
			}
		}
		finally
		{
			release(m_Connection, stmt, rs);
		}
		
		return result;
	}
	
	@Override
	public Set<String> getStationIdsByDatasource(String datasourceId) throws Exception
	{
		// The HashSet drops duplicate station ids and does not keep query order.
		HashSet<String> result = new HashSet<String>();
		String sql = QueryStringResource.getQuery(173);
		PooledConnection m_Connection = getTalliesDB(null);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = m_Connection.prepareStatement(sql);
			stmt.setString(1, datasourceId);
			
			rs = stmt.executeQuery();
			while(rs.next())
			{
				result.add(rs.getString(1));
			}
		}
		finally
		{
			release(m_Connection, stmt, rs);
		}
		
		return result;
	}
	
	@Override
	public List<Long> getFileDates(int siteID, int fromYear, int toYear) throws Exception
	{	
		ArrayList<Long> result = new ArrayList<Long>();
		String sql = QueryStringResource.getQuery(206);
		PooledConnection m_Connection = getTalliesDB(null);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = m_Connection.prepareStatement(sql);
			stmt.setInt(1, siteID);
			// The date bounds are fixed at 0 and Long.MAX_VALUE / 2; dates are collected in the
			// order the query returns them.
			stmt.setLong(2, 0);
			stmt.setLong(3, Long.MAX_VALUE / 2);
			
			rs = stmt.executeQuery();
			while(rs.next())
			{
				result.add(rs.getLong(1));
			}
		}
		finally
		{
			release(m_Connection, stmt, rs);
		}
		
		return result;
	}
		
	@Override
	public TrafficDataFileList getFilesByDatasource(String datasourceId, boolean includeLaneRecords, 
			boolean includeDetails, WimnetProgressMeter meter) throws Exception
	{
		boolean ignoreDetailsErrors = true; //return the files even when detail properties cannot be attached
		return getFilesByDatasource(datasourceId, includeLaneRecords, includeDetails, ignoreDetailsErrors, useSiteInfoInDatasourceQuery, meter);
	}
		
	/**
	 * Picks the query: lanes with the join give 193, lanes without the join give 59, and no lanes
	 * give 54. For example, includeLaneRecords true with joinStations false runs 59. Details are
	 * attached on the same connection after the list statement is closed.
	 */
	private TrafficDataFileList getFilesByDatasource(String datasourceId, boolean includeLaneRecords, 
			boolean includeDetails, boolean ignoreDetailsErrors, boolean joinStations, 
			WimnetProgressMeter meter) throws Exception
	{
		PooledConnection m_Connection = getTalliesDB(null);
		try
		{
			PreparedStatement stmt_List = null;
			ResultSet rs = null;
			TrafficDataFileList result = new TrafficDataFileList();
			try
			{
				int queryId = includeLaneRecords ? (joinStations ? 193 : 59) : 54; 
				String sql = QueryStringResource.getQuery(queryId);
				stmt_List = m_Connection.prepareStatement(sql);
				stmt_List.setString(1, datasourceId);
				
				rs = stmt_List.executeQuery();
				buildList(result, rs, joinStations);
			}
			finally
			{
				release(null, stmt_List, rs);
			}
			
			if (includeDetails)
			{
				attachDetails(datasourceId, includeLaneRecords, ignoreDetailsErrors, result, m_Connection);
			}
			
			return result;
		}
		finally
		{
			release(m_Connection, null, null);
		}
	}
	
	@Override
	public TrafficDataFileList getFilesBySurveyId(int surveyId) throws Exception
	{
		PooledConnection m_Connection = getTalliesDB(null);
		try
		{
			PreparedStatement stmt_List = null;
			ResultSet rs = null;
			TrafficDataFileList result = new TrafficDataFileList();
			try
			{
				stmt_List = m_Connection.prepareStatement(QueryStringResource.getQuery(184));
				stmt_List.setInt(1, surveyId);
				rs = stmt_List.executeQuery();
				buildList(result, rs, false);
			}
			finally
			{
				release(null, stmt_List, rs);
			}
			
			return result;
		}
		finally
		{
			release(m_Connection, null, null);
		}		
	}
	
	/**
	 * Puts the survey ids in a comma-delimited builder whose text replaces {0} in query 231, so
	 * one query serves all ids. The receiver is then called per id, in iteration order, with that
	 * survey's subset; it returns false to stop. The Iterable is walked twice, so it must be
	 * repeatable.
	 */
	@Override
	public void getFilesBySurveyIds(Iterable<Integer> surveyIDs, BiPredicate<Integer, TrafficDataFileList> receiver) throws Exception
	{
		PooledConnection m_Connection = getTalliesDB(null);
		PreparedStatement stmt_List = null;
		ResultSet rs = null;
		try
		{
			DelimitedLineBuilder.ConsumerWithLength consumer = DelimitedLineBuilder.createCountedFrom(',');
			for (Integer surveyId : surveyIDs)
			{
				consumer.accept(Integer.toString(surveyId));
			}
			stmt_List = m_Connection.prepareStatement(QueryStringResource.getQuery(231).replace("{0}", consumer.toString()));
			rs = stmt_List.executeQuery();
			TrafficDataFileList result = new TrafficDataFileList();
			buildList(result, rs, false);
			
			for (Integer surveyId : surveyIDs)
			{
				if (!receiver.test(surveyId, result.getBySurveyId(surveyId)))
				{
					break;
				}
			}
		}
		finally
		{
			release(m_Connection, stmt_List, rs);
		}
	}
	
	@Override
	public TrafficDataFileList getFilesByImportDates(long fromDate, long toDate) throws Exception
	{
		PooledConnection m_Connection = getTalliesDB(null);
		try
		{
			PreparedStatement stmt_List = null;
			ResultSet rs = null;
			TrafficDataFileList result = new TrafficDataFileList();
			try
			{
				stmt_List = m_Connection.prepareStatement(QueryStringResource.getQuery(220));
				// Both dates go through the statement's own setLong rather than the connection
				// helper used elsewhere.
				stmt_List.setLong(1, fromDate);
				stmt_List.setLong(2, toDate);
				rs = stmt_List.executeQuery();
				buildList(result, rs, false);
			}
			finally
			{
				release(null, stmt_List, rs);
			}
			
			return result;
		}
		finally
		{
			release(m_Connection, null, null);
		}		
	}
	
	/**
	 * Applies every property row for the datasource to the matching file in the list. The current
	 * file is cached, and getFileById is searched only when the file id changes. Rows for files
	 * not in the list are skipped. When ignoreErrors is set, a failing row loses only that
	 * property. An empty list returns early, before getFile(0).
	 */
	private void attachDetails(String datasourceId, boolean addChannelFiles, 
			boolean ignoreErrors, TrafficDataFileList result, PooledConnection conn) throws Exception
	{
		if (result.size() == 0)
		{
			return;
		}
		
		String sql = QueryStringResource.getQuery(addChannelFiles ? 55 : 174);
		PreparedStatement stmt_List = null;
		ResultSet rs = null;
		try
		{
			stmt_List = conn.prepareStatement(sql);
			stmt_List.setString(1, datasourceId);
			rs = stmt_List.executeQuery();
			TrafficDataFile currentFile = result.getFile(0);
			
			while(rs.next())
			{
				int fileId = rs.getInt(1);
				int locid = rs.getInt(2);
				String propName = rs.getString(3);
				int propType = rs.getInt(4);
				double propValue = rs.getDouble(5);
				
				// For rows from files 10, 10, 12, a search happens at the first row if the cached
				// first file is not 10, and again at 12.
				if (currentFile == null || currentFile.getId() != fileId)
				{
					// the file has changed. we have to search for it
					currentFile = result.getFileById(fileId);
				}
				if (currentFile != null)
				{
					try
					{
						getDetails(locid, propType, propName, propValue, currentFile, addChannelFiles);
					}
					catch(Exception ex)
					{
						if (!ignoreErrors)
						{
							throw ex;
						}
					}
				}
			}	
		}
		finally
		{
			release(null, stmt_List, rs);
		}
	}
	
	/**
	 * Location 0 adds factor data to the DB summary, if present. Other locations are handled only
	 * when channel files are wanted. Lane and dirto observations are rounded with Math.rint, so
	 * 2.9999 becomes 3. Other observations are stored as text from Double.toString, so 5 becomes
	 * "5.0". Results get the "wimnet.qa.test." prefix back, which addDetails strips on write. The
	 * channel file for locid must exist; failures propagate to the caller.
	 */
	private void getDetails(int locid, int propType, String propName, double propValue, 
			TrafficDataFile currentFile, boolean addChannelFiles) throws Exception
	{
		if (locid == SUMMARY_RECID)
		{
			// get a site summary-level property setting
			if (currentFile.getDBSummary() != null)
			{
				currentFile.getDBSummary().addFactorData(propName, propValue);
			}
		}
		else if (addChannelFiles)
		{
			String propValueStr = Double.toString(propValue);
			ImportFile channelFile = currentFile.getChannelFile(locid);
			if (propType == PROPTYPE_OBSERVATION)
			{
				if (propName.equals(PROP_LANE))
				{
					channelFile.setLane((int)Math
							.rint(propValue));
				}
				else if (propName.equals(PROP_DIRTO))
				{
					channelFile.setDir((int)Math.rint(propValue));
				}
				else
				{
					channelFile.setTestProperty(propName,propValueStr);													
				}
			}
			else // propType == PROPTYPE_RESULT
			{
				channelFile.setDiagnosisProperty("wimnet.qa.test." + propName, propValueStr);
			}
		}
	}
	
	/**
	 * Reuses one insert statement (query 133) for all rows. Only observation keys starting with
	 * "qa.obs." or "aadt" are stored, and the observation map must be non-null. A lane or
	 * direction of -1 means that row is omitted. Result keys lose the "wimnet.qa.test." prefix, so
	 * "wimnet.qa.test.gap" is stored as "gap" and getDetails reads it back as
	 * "wimnet.qa.test.gap".
	 */
	private void addDetails(PooledConnection conn, long fileId, int site_id, int loc_id, Map<String,String> observation, Map<String,String> results, int lane, int dir) throws Exception
	{
		String sqlToInsert = QueryStringResource.getQuery(133);
		PreparedStatement stmt_Insert = null;
		try
		{
			stmt_Insert = conn.prepareStatement(sqlToInsert);
			
			Iterator<Entry<String,String>> it = observation.entrySet().iterator();
			while(it.hasNext())
			{
				Entry<String,String> e = it.next();
				String name = e.getKey();
				if (name.startsWith("qa.obs.") || name.startsWith(PROP_AADT))
				{
					addDetails(stmt_Insert, fileId, site_id, loc_id, name, PROPTYPE_OBSERVATION, e.getValue());
				}			
			}
			
			if (lane != -1)
			{
				addDetails(stmt_Insert, fileId, site_id, loc_id, PROP_LANE, PROPTYPE_OBSERVATION, Integer.toString(lane));
			}
			
			if (dir != -1)
			{
				addDetails(stmt_Insert, fileId, site_id, loc_id, PROP_DIRTO, PROPTYPE_OBSERVATION, Integer.toString(dir));
			}
			
			
			if (results != null)
			{
				it = results.entrySet().iterator();
				while(it.hasNext())
				{
					Entry<String,String> e = it.next();
					String name = e.getKey();
					if (name.startsWith("wimnet.qa.test."))
					{
						name = name.substring("wimnet.qa.test.".length());
					}
					addDetails(stmt_Insert, fileId, site_id, loc_id, name, PROPTYPE_RESULT, e.getValue());
				}
			}
		}
		finally
		{
			release(null, stmt_Insert, null);
		}
	}
	
	/**
	 * Null values write nothing. Parameters are file, location, site, name, type and value. Values
	 * parse as numbers when possible. Otherwise "ok" and any case of "true" give 1, while "failed"
	 * and any case of "false" give 0; "ok" and "failed" must match exactly. A dirto name is stored
	 * as its Compass code, and any other text stores 0.0.
	 */
	private void addDetails(PreparedStatement stmt, long file_id, int site_id, int loc_id, String prop_name, int prop_type, String prop_value) throws Exception
	{
		if (prop_value == null)
		{
			return;
		}
		// A 40-character name keeps its first 32 characters.
		if (prop_name.length() > PROPNAME_LENGTH)
		{
			prop_name = prop_name.substring(0,PROPNAME_LENGTH);
		}
		stmt.setInt(1,(int)file_id);
		stmt.setInt(2,loc_id);
		stmt.setInt(3,site_id);
		stmt.setString(4,prop_name);
		stmt.setInt(5,prop_type);
		
		double value = 0.0;
		try
		{
			value = Double.parseDouble(prop_value);
		}
		catch (Exception ex)
		{
			if (prop_value.equals("ok"))
			{
				value = 1.0;
			}
			else if (prop_value.equals("failed"))
			{
				value = 0.0;
			}
			else if (prop_value.equalsIgnoreCase("true"))
			{
				value = 1.0;
			}
			else if (prop_value.equalsIgnoreCase("false"))
			{
				value = 0.0;
			}
			else if (prop_name.equals(PROP_DIRTO))
			{
				Compass c = Compass.fromString(prop_value);
				value = c.code();
			}
		}
		
		stmt.setDouble(6,value);
		stmt.executeUpdate();
	}

	@Override
	public List<String> getDatasourceNames() throws Exception
	{
		ArrayList<String> result = new ArrayList<String>();
		return result;
	}
	
	/**
	 * QC_ERROR and DB_IMPORTED are the statuses that getFileCountByDatasource counts as errors and
	 * as loaded.
	 */
	@Override
	public void fileWasImported(User user,TrafficDataFile importedfile) throws Exception
	{
		updateStatus(user, importedfile.getId(), 
				importedfile.hasQAIssue() ? EnumLoadStatus.QC_ERROR : EnumLoadStatus.DB_IMPORTED);
	}
	
	@Override
	public void updateStatus(User user,long fileId,EnumLoadStatus status) throws Exception
	{
		PooledConnection m_Connection = getTalliesDB(user);
		PreparedStatement stmt1 = null;
		try
		{
			stmt1 = m_Connection.prepareStatement(QueryStringResource.getQuery(67));
			// The status's database id is bound first and the file id, narrowed to int, second.
			stmt1.setInt(1, status.getDBStatusId());
			stmt1.setInt(2, (int)fileId);
			
			stmt1.executeUpdate();
		}
		finally
		{
			release(m_Connection, stmt1, null);
		}
	}
	
	@Override
	public void updateComment(User user, long fileId, String comments) throws Exception
	{
		PooledConnection m_Connection = getTalliesDB(user);
		PreparedStatement stmt1 = null;
		try
		{
			stmt1 = m_Connection.prepareStatement(QueryStringResource.getQuery(134));
			// Comments are bound as given, without the noNull substitution used on insert.
			stmt1.setString(1, comments);
			stmt1.setInt(2, (int)fileId);
			stmt1.executeUpdate();
		}
		finally
		{
			release(m_Connection, stmt1, null);
		}
	}
	
	@Override
	public void updateStationId(User user, String fromStationId, String toStationId) throws Exception
	{
		PooledConnection m_Connection = getTalliesDB(user);
		PreparedStatement stmt1 = null;
		try
		{
			stmt1 = m_Connection.prepareStatement(QueryStringResource.getQuery(196));
			// The new station id is bound first and the old one second.
			stmt1.setString(1, toStationId);
			stmt1.setString(2, fromStationId);
			stmt1.executeUpdate();
		}
		finally
		{
			release(m_Connection, stmt1, null);
		}
	}
	
	/**
	 * The returned updater owns the connection, and the caller must close() it to release it. If
	 * preparing the statement fails in the constructor, the connection is released here and the
	 * exception rethrown.
	 */
	@Override
	public SurveyIdUpdate getSurveyIdUpdater(User user) throws Exception
	{
		PooledConnection c = getTalliesDB(user);
		try
		{
			return new _SurveyIdUpdate(this, c);
		}
		catch(Exception ex)
		{
			release(c, null, null);
			throw ex;
		}
	}
	
	/**
	 * Keeps one connection and one prepared statement (query 183) open, so many survey-id updates
	 * reuse them until close.
	 */
	private class _SurveyIdUpdate implements SurveyIdUpdate
	{
		private PooledConnection conn;
		private PsFileControlDB psDB;
		private PreparedStatement stmt1;
		
		public _SurveyIdUpdate(PsFileControlDB psDB, PooledConnection _conn) throws Exception
		{
			this.psDB = psDB;
			this.conn = _conn;			
			stmt1 = _conn.prepareStatement(QueryStringResource.getQuery(183));
		}
		
		@Override
		public void updateSurveyId(long fileId, int surveyId) throws Exception
		{
			// The survey id is bound first and the file id, narrowed to int, second.
			stmt1.setInt(1, surveyId);
			stmt1.setInt(2, (int)fileId);
			stmt1.executeUpdate();
		}
		
		@Override
		public void updateSurveyId(List<Long> fileIds, int surveyId) throws Exception
		{
			// Each id runs its own update, so a failure midway leaves the earlier updates
			// executed.
			for (Long fid : fileIds)
			{
				updateSurveyId(fid, surveyId);
			}
		}
				
		@Override
		public void close()
		{
			// Closes the statement and returns the connection through the outer class's release.
			psDB.release(conn, stmt1, null);
		}
	}
}
