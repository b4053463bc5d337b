/*
 * Stores and reads yearly traffic figures for roadway sections (aadt and truck percentage) through
 * SQL that init places in an index array, so init must run before any other call. Writing goes
 * through startJob, which returns a consumer holding one pooled connection and a prepared insert.
 * Each insert call binds the batch, the section, the year and the two figures, and close releases
 * the connection. getPublications reads the figures back for a section and year and turns the
 * stored truck percentage back into a truck count.
 */
package com.wellalin.traffic.ps;

import bias.security.User;

import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.AnnualPublicationAccuracy;
import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.ixnovia.apputils.jdbc.PooledConnection;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class StandardPsRoadwaySections extends PsBase implements PsRoadwaySections {

/**
 * Statements are kept by index: 1 is the insert, 2 reads figures for a section and year, and 3
 * reads by route; slot 0 stays empty.
 */
private String[] sql = new String[10];


@Override
public void init(WimnetServiceImpl s) throws Exception {

	this.service = s;
	// The placeholders run batch, section, year, then aadt as parameter 4 and pctruck as parameter
	// 5, matching the 3 + offset binding in insert.
	sql[1] = "INSERT INTO segments_current (batch_id, lrs_id, year, aadt, pctruck) VALUES (?, ?, ?, ?, ?)";
	
	// get current section stats:
	sql[2] = "SELECT aadt, pctruck FROM segments_all WHERE lrs_id = ? AND year = ?";
	
	sql[3] = "SELECT batch_id, lrs_id, year, aadt, pctruck FROM segments_current WHERE route_id = ?";
}

protected String getSQL(int index) {
	return sql[index];
	}


@Override
public int getSections(PsSectionSearchKey key, Object parameter, int maxNumber, SectionConsumer out) throws Exception
	{
	int result = 0;
	// Any key other than BY_CENTROID leaves result at 0.
	switch(key)
		{
		case BY_CENTROID :
			//find list of lrd records where distance of the mid-point of the section lrd and mid-point of reference is less than parameter[2]
			double[] lat_lng_radiuskm = (double[])parameter;
			result = getSectionsInCircle(lat_lng_radiuskm[0], lat_lng_radiuskm[1], lat_lng_radiuskm[2], out);
			break;
		}
	return result;
	}


private int getSectionsInCircle(double lat, double lng, double radiusKm, SectionConsumer out) throws Exception
	{
	int result = 0;
	return result;
	}


@Override
public PsRoadwaySections.SectionPubsConsumer startJob(User user, String jobKey, String jobCategory, String otherJobParam, InsertTreatmentOfExisting treatment ) throws Exception {
	// The connection is handed to the consumer, which keeps it until its close is called.
	PooledConnection conn = super.getHomeConnection(user);
	try	{
		if (jobKey == null)
			jobKey = Long.toString(WimnetWebHelper.getWimnetService().uniqueId());
		return new SectionPubsConsumerImpl(this, jobKey, conn, treatment);
		}
	catch(Exception ex)
		{
		// The connection is released here only when building the consumer fails.
		super.release(conn, null, null);
		throw ex;
		}
	}


@Override
public PublishedAnnualRecord getPublications(int year, String sectionID) throws Exception {
	// gets the current values
	PooledConnection conn = super.getHomeConnection(null);
	PreparedStatement ps = null;
	ResultSet rs = null;
	try	{
		ps = conn.prepareStatement(sql[2]);
		ps.setString(1, sectionID);
		ps.setInt(2, year);
		rs = ps.executeQuery();
		// With no matching rows the record is returned with no lane records.
		PublishedAnnualRecord result = new PublishedAnnualRecord(sectionID, year);
		while (rs.next())
			{
			double aadt = rs.getDouble(1);
			double pcTruck = rs.getDouble(2);
			result.addLaneRecord(-1, "aadt", aadt, AnnualPublicationAccuracy.NOT_RATED.getIndex());
			// The stored percentage becomes a truck count: aadt 2000 with pctruck 15 gives 2000 *
			// 15 / 100 = 300.
			result.addLaneRecord(-1, "aadtt", pcTruck * aadt/100, AnnualPublicationAccuracy.NOT_RATED.getIndex());
			}
		return result;
		}
	finally
		{
		// Runs on success and on failure, so the connection, statement and result set go back to
		// the owner.
		super.release(conn, ps, rs);
		}
	}


protected final SectionDataFields dataFieldPositions = new SectionDataFields();
// maps a stat name to its offset after the year parameter in the insert statement
private static class SectionDataFields 
	{
	public int aadt = 1;
	public int aadtt = 2;
	public int fieldFromName(String stat)
		{
		if (stat.equalsIgnoreCase("aadt"))
			return aadt;
		if (stat.equalsIgnoreCase("aadtt"))
			return aadtt;
		return -1;
		}
	}

public static class SectionPubsConsumerImpl implements SectionPubsConsumer
	{
	private PooledConnection conn;
	private PreparedStatement ps;
	private StandardPsRoadwaySections owner;
	private String batchID;
	private final InsertTreatmentOfExisting treatment;

	private SectionPubsConsumerImpl(StandardPsRoadwaySections owner, String batchID, PooledConnection conn, InsertTreatmentOfExisting treatment) throws Exception
		{
		this.owner = owner;
		this.conn = conn;
		this.batchID = batchID;
		this.treatment = treatment;

		ps = conn.prepareStatement(owner.getSQL(1));
		}

	@Override
	public void close() throws IOException
		{
		owner.release(conn, ps, null);
		}

	@Override
	public void insert(String lrsID, int year, Map<String,Double> dataForYear) throws Exception
		{
		ps.setString(1, batchID);	//the batch that the values are entered into.
		ps.setString(2, lrsID);
		ps.setInt(3, year);
		Iterator<Entry<String, Double>> it = dataForYear.entrySet().iterator();
		// Indexed by field offset, leaving slot 0 unused; a new array on each call keeps figures
		// absent from this call null.
		Double[] values = new Double[3];
		while (it.hasNext())
			{
			Entry<String, Double> e = it.next();
			int pos = owner.dataFieldPositions.fieldFromName(e.getKey());
			// Stats missing from this call are stored as null.
			if (pos > 0)
				values[pos] = e.getValue();
			}
		// The truck count is stored as a percentage of aadt.
		int aadtPos = owner.dataFieldPositions.aadt;
		int aadttPos = owner.dataFieldPositions.aadtt;
		if (values[aadttPos] != null)
			values[aadttPos] = (values[aadtPos] != null && values[aadtPos] != 0) ? values[aadttPos] * 100 / values[aadtPos] : null;
		// Offset 1 binds parameter 4 (aadt) and offset 2 binds parameter 5 (pctruck).
		for (int i = 1; i < values.length; i++)
			{
			if (values[i] == null)
				ps.setNull(3 + i, Types.DOUBLE);
			else
				ps.setDouble(3 + i, values[i]);
			}
		try	{
			// The statement is reused across calls, so each call rebinds every parameter before
			// writing its row.
			ps.executeUpdate();
			}
		catch (Exception ex)
			{
			switch (treatment)
				{
				case explodefirst :
					throw ex;
				default :
					throw ex;
				}
			}
		}
	} //SectionPubsConsumerImpl



} //StandardPsRoadwaySections
