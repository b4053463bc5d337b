/*
 * Writes annual publication records to the database as they pass through a vehicle filter chain. A
 * published record expands into its station records, and each station record into its lane records
 * followed by its summary record. Every lane record becomes one row, keyed by a fresh generated id
 * and tagged with the job key. When an insert fails, the treatment chosen at construction decides
 * whether to replace the existing row, rethrow, or skip it. Closing releases the insert connection
 * and statement, then the delete statement.
 */
package com.wellalin.traffic.ps;

import bias.security.User;

import com.wellalin.traffic.common.AnnualPublicationAccuracy;
import com.wellalin.traffic.common.AnnualPublicationLaneRecord;
import com.wellalin.traffic.common.AnnualPublicationStationRecord;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.ixnovia.apputils.jdbc.PooledConnection;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

class _PublicationsConsumer extends VehicleFilter implements PsPublications.PsPublicationsConsumer
{
	/**
	 * The number of publication records written to the database.
	 */
	public int count;
	/**
	 * Chosen by the caller and fixed for the life of the consumer; it decides what a failed insert
	 * does.
	 */
	public final InsertTreatmentOfExisting treatExists;
	
	private String jobKey;
	private StandardPsPublications2 pubs;
	private PooledConnection pcInsert;
	private PreparedStatement psInsert;
	private PreparedStatement psDelete;

	public _PublicationsConsumer(User user, String jobKey, InsertTreatmentOfExisting treatExists, StandardPsPublications2 pubs, PooledConnection pc, PreparedStatement ps, PreparedStatement psDelete) throws Exception
	{
		this.jobKey = jobKey;
		this.treatExists = treatExists;
		this.pubs = pubs;						
		this.pcInsert = pc;
		this.psInsert = ps;

		this.psDelete = psDelete;
	}
	
	@Override
	public VehicleFilter getFilter()
	{
		return this;
	}

	@Override
	public String getJobKey()
	{
		return jobKey;
	}
	
	@Override
	public void insert(PublishedAnnualRecord rec) throws Exception
	{
		count += _insert(rec);
	}
	
	@Override
	public void insert(AnnualPublicationStationRecord rec) throws Exception
	{
		count += _insert(rec);
	}	
	
	@Override
	public boolean doFilterOther(Object obj) throws Exception
	{
		if (obj instanceof PublishedAnnualRecord)
		{
			insert((PublishedAnnualRecord)obj);
			return true;
		}
		else if (obj instanceof AnnualPublicationStationRecord)
		{
			insert((AnnualPublicationStationRecord)obj);
			return true;
		}
		return false;
	}
	
	private int delete(int year, String stationId, int locid, String property) throws Exception
	{
		// Parameter order is year, station id, location id, property, the same fields that
		// identify a row on insert.
		psDelete.setInt(1, year);
		psDelete.setString(2, stationId);
		psDelete.setInt(3, locid);
		psDelete.setString(4, property);
		
		return psDelete.executeUpdate();
	}
	
	private int _insert(AnnualPublicationStationRecord stationRec) throws Exception
	{
		int result = 0;
		// Lane records are written first and the summary record last; the returned count is the
		// number of rows attempted, summary included.
		for (AnnualPublicationLaneRecord rec : stationRec)
		{
			_insert(rec);
			result++;
		}
		if (stationRec.hasSummaryRecord())
		{
			// The summary record is marked before insertion so the row written for it is flagged
			// as the station summary.
			stationRec.getSummaryRecord().setAsSummaryRec();			
			_insert(stationRec.getSummaryRecord());
			result++;
		}		
		
		return result;
	}	
	
	private void _insert(AnnualPublicationLaneRecord rec) throws Exception
	{
		// A null record writes nothing and leaves the generator untouched.
		if (rec == null) return;
		
		// Each row draws the next value from the generator before any parameter is bound, so a
		// later failure still consumes an id.
		final long pk_KLUDGE = pcInsert.GEN_ID("gen_pub_id", 1);

		psInsert.setInt(1, (int)pk_KLUDGE);
		psInsert.setInt(2, rec.year);
		psInsert.setString(3, rec.getStationId());
		psInsert.setInt(4, rec.locid);
		psInsert.setString(5, rec.property);
		psInsert.setDouble(6, rec.value);
		psInsert.setDouble(7, rec.valuenormal);
		psInsert.setInt(8, rec.accuracy);
		psInsert.setString(9, notNull(rec.comment));
		psInsert.setString(10, jobKey);

		// Months map onto parameters 11 to 22: month 0 binds parameter 11 and month 11 binds
		// parameter 22; a month without a value is bound as SQL NULL.
		for (int month = 0; month < 12; month++)
		{
			if (rec.hasMonthlyValue(month))
			{
				double monthValue = rec.getMonthValue(month);				
				psInsert.setDouble(11 + month, monthValue);
			}
			else
			{
				psInsert.setNull(11+month, Types.DOUBLE);
			}
		}
		
		try
		{
			psInsert.executeUpdate();
		}
		catch (SQLException ex)
		{
			// Any insert failure lands here. With overwrite, the matching row is deleted and the
			// same bound parameters are executed again, and a second failure propagates. With
			// explodefirst, the original exception is rethrown. Otherwise the row is skipped, yet
			// the caller still counts it.
			switch(this.treatExists)
			{
				case overwrite:
					delete(rec.year, rec.getStationId(), rec.locid, rec.property);
					psInsert.executeUpdate();
					break;
					
				case explodefirst:
					throw ex;
					
				default:
					break;
			}
		}
	}
	
	private int _insert(PublishedAnnualRecord rec) throws Exception
	{
		int result = 0;
		for (Iterator<AnnualPublicationStationRecord> i = rec.getStationRecords(); i.hasNext();)
		{
			AnnualPublicationStationRecord r = i.next();
			result += _insert(r);
		}
		return result;
	}
	
	@Override
	public void doClose()
	{
		// The finally block releases the delete statement even if releasing the insert connection
		// and statement throws.
		try
		{
			pubs.release(this.pcInsert, this.psInsert, null);
		}
		finally
		{
			pubs.release(null, this.psDelete, null);
		}
	}

	private String notNull(String value)
	{
		// Null comments are stored as an empty string.
		if (value != null) return value;
		else return "";
	}

	@Override
	public String getDescription()
	{
		return getJobKey();
	}

	@Override
	public AnnualPublicationStationRecord insertStation(String stationID, int year, String property, double valueAll,
		AnnualPublicationAccuracy accuracy, String comment) throws Exception
	{
		// Builds a station record holding only a summary record, with the overall value, the
		// accuracy's index and the comment, then writes it at once.
		final AnnualPublicationStationRecord stat = new AnnualPublicationStationRecord(year, stationID, property);
		AnnualPublicationLaneRecord summaryRec = stat.addRecord(AnnualPublicationLaneRecord.SUMMARY_REC, valueAll, accuracy.getIndex());
		summaryRec.comment = comment;
		insert(stat);
		return stat;
	}	
}
