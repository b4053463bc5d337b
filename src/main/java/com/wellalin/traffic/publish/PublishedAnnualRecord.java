/*
 * Holds every published statistic for one station in one year, keyed by statistic name. Each
 * statistic is an AnnualPublicationStationRecord whose lane records are keyed by location, with -1
 * as the station summary. Constructors, the add overloads and the set/add record helpers fill the
 * map, creating a station record for a property on first use, and each add also updates
 * lastRecord. Reads go through getAnnualValueRecord. When a value is not stored, getMonthlyResult
 * and getOverallValue fall back to PublishedRecordCalculator, which is bound to this object.
 * Records order by client ID, then by year.
 */
package com.wellalin.traffic.publish;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.common.AnnualPublicationLaneRecord;
import com.wellalin.traffic.common.AnnualPublicationStationRecord;
import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.PublicationStationRecordList;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * When calculating any statistic for a year, use this class to get results by passing in information that may actually have been avaliable for one or more months.
 * Results will be NaN if you do not have the data to actually calculate it, particularly if you are mixing random months.
 * <br><br>
 * It is IN NO WAY intended for efficient high volume processing.
 * <br><br>
 * By the way, the "ALL" month has month index -1.
 */
public class PublishedAnnualRecord implements Comparable<PublishedAnnualRecord>
{
    /**
     * Optional station. It is set by the station constructor or setSite, or created on demand by
     * setLatLng. getSite throws while it is null, but getStation returns null.
     */
    private TrafficMonitoringStation spn;

    //statistic -- station record --
    private final HashMap<String, AnnualPublicationStationRecord> stationRecords = new HashMap<String, AnnualPublicationStationRecord>();

    /**
     * Most recently added station record, including one that replaced an earlier record for the
     * same property; getLocIds reads its locations, so the result reflects that one statistic
     * only.
     */
    private AnnualPublicationStationRecord lastRecord;
    
    private final String ownersiteid;
    private final int year;

    public PublishedAnnualRecord(String stationId, int year)
    {
        this.ownersiteid = stationId;
        this.year = year;
    }

    public PublishedAnnualRecord(TrafficMonitoringStation spn, int year)
    {
        this(spn.getClientID(), year);
        this.spn = spn;
    }

    /**
     * Client ID and year are taken from the record itself.
     */
    public PublishedAnnualRecord(AnnualPublicationStationRecord stationRecord)
    {
        this(stationRecord.getClientID(), stationRecord.getYear());
        add(stationRecord);
    }

    /**
     * recs must hold at least one element. recs[0] fixes the station ID and year, and later
     * elements are added without checking that they match.
     */
    public PublishedAnnualRecord(AnnualPublicationStationRecord[] recs)
    {
        this(recs[0]);
        for (int i = 1; i < recs.length; i++)
        {
            add(recs[i]);
        }
    }
    
    public boolean matches(String stationId, int yr)
    {
        return ownersiteid.equals(stationId) && year == yr;
    }

    /**
     * As with the array form, element 0 fixes the station ID and year, so the list must not be
     * empty.
     */
    public PublishedAnnualRecord(PublicationStationRecordList value)
    {
        this(value.getAnnualRec(0));
        for (int i = 1; i < value.size(); i++)
        {
            add(value.getAnnualRec(i));
        }
    }

    public void setSite(TrafficMonitoringStation value)
    {
        spn = value;
    }

    /**
     * Without a station, a placeholder TrafficMonitoringStation(0) is created and given this
     * record's client ID before the position is set.
     */
    public void setLatLng(double lat, double lng)
    {
        if (spn == null)
        {
            spn = new TrafficMonitoringStation(0);
            spn.setClientID(ownersiteid);
        }
        spn.setLatLng(lat, lng);
    }
    
    public TrafficMonitoringStation getSite() throws Exception
    {
        if (spn == null)
        {
            ThrowWimnetException.siteNotSet();
        }
        return spn;
    }

    public TrafficMonitoringStation getStation()
    {
        return spn;
    }

    public String getClientID()
    {
        return ownersiteid;
    }

    public int getYear()
    {
        return year;
    }

    /**
     * Returns the live key set of the HashMap, so iteration order is unspecified and later adds or
     * removes show through.
     */
    public Iterable<String> getStatistics()
    {
        return stationRecords.keySet();
    }

    /**
     * Copies the keys and sorts them alphabetically, so callers get a stable order that the
     * HashMap itself does not give.
     */
    public Iterator<String> getStatisticsSorted()
    {
        List<String> result = new ArrayList<String>();
        for (String s : stationRecords.keySet())
        {
            result.add(s);
        }
        Collections.sort(result);
        return result.iterator();
    }

    public String[] getStatisticsAsArray()
    {
        String[] result = new String[stationRecords.size()];
        int i = 0;
        for (String s : stationRecords.keySet())
        {
            result[i] = s;
            i++;
        }
        return result;
    }
    
    public Iterator<AnnualPublicationStationRecord> getStationRecords()
    {
        return stationRecords.values().iterator();
    }

    /**
     * A missing property is reported through ThrowWimnetException.resultNotPublished with -1 as
     * the month index, the ALL month.
     */
    public AnnualPublicationStationRecord getStationRecord(String property) throws ResultNotPublishedException
    {
        AnnualPublicationStationRecord result = stationRecords.get(property);
        if (result == null)
        {
            ThrowWimnetException.resultNotPublished(getYear(), -1, property);
        }
        return result;
    }

    /**
     * Builds up the path as needed: a station record for the property, then its summary lane
     * record at location -1, then sets the month value. Repeated calls for other months fill the
     * same summary lane.
     */
    public AnnualPublicationLaneRecord setSummaryMonth(String property, int month, double valueAll)
    {
        AnnualPublicationStationRecord stationRec = stationRecords.get(property);
        if (stationRec == null)
        {
            stationRec = new AnnualPublicationStationRecord(year, ownersiteid, property);
            add(stationRec);
        }
        AnnualPublicationLaneRecord laneRec = stationRec.getSummaryRecord();
        if (laneRec == null)
        {
            laneRec = stationRec.addRecord(-1);
        }
        laneRec.setMonthValue(month, valueAll);
        return laneRec;
    }

    /**
     * Prefers the stored station record's overall value. Only when the property has no station
     * record does it compute the value through getAnnualResult, which throws if the calculator
     * yields NaN.
     */
    public double getOverallValue(String statistic) throws ResultNotPublishedException
    {
        AnnualPublicationStationRecord s = null;
        try
        {
            s = getStationRecord(statistic);
        } catch (ResultNotPublishedException rnpe)
        {
            return getAnnualResult(statistic);
        }
        return s.getOverallValue();
    }


    public AnnualPublicationStationRecord[] toStationRecords()
    {
        int i = 0;
        AnnualPublicationStationRecord[] result = new AnnualPublicationStationRecord[stationRecords.size()];
        for (Iterator<AnnualPublicationStationRecord> it = getStationRecords(); it.hasNext(); /*increment done at end of loop*/)
        {
            AnnualPublicationStationRecord sr = it.next();
            result[i] = sr;
            i++;
        }
        return result;
    }

    /**
     * One entry per statistic, in HashMap order, each holding that statistic's lane record at
     * locid; the array length always equals the number of statistics.
     */
    public AnnualPublicationLaneRecord[] getAnnualResults(int locid) throws Exception
    {
        AnnualPublicationLaneRecord[] result = new AnnualPublicationLaneRecord[stationRecords.size()];
        int index = 0;
        for (Iterator<AnnualPublicationStationRecord> it = stationRecords.values().iterator(); it.hasNext();)
        {
            AnnualPublicationStationRecord r = it.next();
            result[index] = r.getLaneRecordAtLocation(locid);
            index++;
        }
        return result;
    }
    
    public void remove(String property)
    {
        stationRecords.remove(property);
    }
    
    /**
     * Calculator bound to this record. It serves the recompute fallback of getMonthlyResult, the
     * two-argument getMonthlyResult, and both accuracy methods.
     */
    private PublishedRecordCalculator calc = new PublishedRecordCalculator(this);

    /**
     * 
     * @param locid lane location id, -1 for the station summary
     * @throws ResultNotPublishedException if the property or the location has no record
     */
    private AnnualPublicationLaneRecord getAnnualValueRecord(int locid, String property) throws ResultNotPublishedException
    {
        // A missing property and a missing location raise the same exception, so callers cannot
        // tell the two cases apart.
        AnnualPublicationStationRecord r = stationRecords.get(property);
        if (r == null)
        {
            throw ResultNotPublishedException.propertyYear(year, locid, property);
        }
        AnnualPublicationLaneRecord ln = r.getLaneRecordAtLocation(locid);
        if (ln == null)
        {
            throw ResultNotPublishedException.propertyYear(year, locid, property);
        }
        return ln;
    }

    public double getAnnualValue(String property) throws ResultNotPublishedException
    {
        return getAnnualValue(property, false);
    }

    private double getAnnualValue(String property, boolean normalOrAll) throws ResultNotPublishedException
    {
        return getAnnualValue(-1, property, normalOrAll);
    }

    /**
     * 
     * @param locid lane location id, -1 for the station summary
     * @param normalOrAll true for the normal value, false for the value over all
     */
    public double getAnnualValue(int locid, String property, boolean normalOrAll) throws ResultNotPublishedException
    {
        // true reads the lane record's valuenormal field and false reads value; the
        // single-argument overload passes false for the station summary.
        if (normalOrAll)
        {
            return getAnnualValueRecord(locid, property).valuenormal;
        } else
        {
            return getAnnualValueRecord(locid, property).value;
        }
    }
    
    
    public double getAnnualValue(int locid, String property) throws ResultNotPublishedException
    {
        return getAnnualValue(locid, property, false);
    }
    public double getMonthlyResult(int locid, int month, String property) throws ResultNotPublishedException
    {
        return getMonthlyResult(locid, month, property, true);
    }

    /**
     * 
     * @param locid    lane location id, -1 for the station summary
     * @param month    negative for the annual value
     * @param reCompute set to false if you would prefer to throw an exeception
     */
    public double getMonthlyResult(int locid, int month, String property, boolean reCompute) throws ResultNotPublishedException
    {
        try
        {
            // A negative month selects the annual value field instead of a month slot, so -1 here
            // means the whole year.
            if (month < 0)
            {
                return getAnnualValueRecord(locid, property).value;
            } else
            {
                return getAnnualValueRecord(locid, property).getMonthValue(month);
            }
        }
        catch(ResultNotPublishedException ex)
        {
            // Any stored-lookup failure ends up here. With reCompute true, the calculator's result
            // is returned as is, which may be NaN, and no exception reaches the caller.
            if (!reCompute)
            {
                throw ex;
            }
            else
            {
                return calc.calculate(locid, month, property);
            }
        }
    }

    /**
     * Calls the two-argument getMonthlyResult with month -1, not the lane overload, so the value
     * is always computed by the calculator and a stored summary value is not read first.
     */
    public double getAnnualResult(String property) throws ResultNotPublishedException //special treatment of values which must be calculated for every lane e.g. AADT, just because ALL has not been explictly set
    {
        return getMonthlyResult(-1, property);
    }

    public double getMonthlyResult(int month, String property) throws ResultNotPublishedException //special treatment of values which must be calculated for every lane e.g. AADT, just because ALL has not been explictly set
    {
        // The calculator's result is accepted only when it is a number. NaN becomes an exception
        // that reports location 0.
        double result = calc.calculate(month, property);
        if (!Double.isNaN(result))
        {
            return result;
        }
        throw ResultNotPublishedException.propertyYear(year, 0, property);
    }

    public int getAnnualAccuracy(String property) throws ResultNotPublishedException
    {
        return calc.accuracy(-1, property);
    }

    public int getMonthlyAccuracy(int month, String property)
    {
        return calc.accuracy(month, property);
    }
    
    /**
     * An empty array is returned until at least one station record has been added.
     */
    public int[] getLocIds()
    {
        if (lastRecord == null)
        {
            return new int[0];
        }
        return lastRecord.getLocIds();
    }

    /**
     * Copies the other record's station records by reference. A property already present here is
     * replaced, and the other object's station ID and year are not checked.
     */
    public void add(PublishedAnnualRecord r)
    {
        for (Iterator<AnnualPublicationStationRecord> it = r.stationRecords.values().iterator(); it.hasNext();)
        {
            AnnualPublicationStationRecord sr = it.next();
            add(sr);
        }
    }

    public void add(AnnualPublicationStationRecord stationRecord)
    {
        // Null records and records without a property are ignored silently, because the property
        // is the map key.
        if (stationRecord == null)
        {
            return;
        }
        if (stationRecord.getProperty() == null)
        {
            return;
        }
        // put replaces any earlier record for the same property, and lastRecord moves to this
        // record either way.
        stationRecords.put(stationRecord.getProperty(), stationRecord);
        lastRecord = stationRecord;
    }

    /**
     * Creates the property's station record if needed, then adds the summary lane at location -1
     * with its value and accuracy.
     */
    public AnnualPublicationLaneRecord addStationSummaryRecord(String property, double valueAll, int accuracy)
    {
        AnnualPublicationStationRecord stationRecord = stationRecords.get(property);
        if (stationRecord == null)
        {
            stationRecord = new AnnualPublicationStationRecord(year, ownersiteid, property);
            add(stationRecord);
        }
        return stationRecord.addRecord(-1, valueAll, accuracy);
    }

    public AnnualPublicationLaneRecord addLaneRecord(int locid, String property, double valueAll, int accuracy)
    {
        AnnualPublicationStationRecord stationRecord = stationRecords.get(property);
        if (stationRecord == null)
        {
            stationRecord = new AnnualPublicationStationRecord(year, ownersiteid, property);
            add(stationRecord);
        }
        AnnualPublicationLaneRecord result = stationRecord.addRecord(locid, valueAll, accuracy);
        return result;
    }

    /**
     * 
     * @param monthJanEq0 month with January equivalent to 0
     */
    public AnnualPublicationLaneRecord setLaneMonth(int locid, String property, int monthJanEq0, double valueAll)
    {
        AnnualPublicationStationRecord stationRecord = stationRecords.get(property);
        if (stationRecord == null)
        {
            stationRecord = new AnnualPublicationStationRecord(year, ownersiteid, property);
            add(stationRecord);
        }
        // ensureLaneRecordAtLocation is used so that filling month after month reuses one lane
        // record for the location instead of adding a new one.
        AnnualPublicationLaneRecord result = stationRecord.ensureLaneRecordAtLocation(locid);
        result.setMonthValue(monthJanEq0, valueAll);
        return result;
    }
    
    public void add(AnnualPublicationLaneRecord[] laneRec)
    {
        for (int i = 0; i < laneRec.length; i++)
        {
            add(laneRec[i]);
        }
    }

    /**
     * The station record is chosen by the lane record's property. A newly created one takes this
     * object's year and client ID, not the lane's.
     */
    public void add(AnnualPublicationLaneRecord laneRec)
    {
        if (laneRec == null)
        {
            return;
        }
        AnnualPublicationStationRecord stationRecord = stationRecords.get(laneRec.property);
        if (stationRecord == null)
        {
            stationRecord = new AnnualPublicationStationRecord(year, ownersiteid, laneRec.property);
            add(stationRecord);
        }
        stationRecord.addRecord(laneRec);
    }



    /**
     * Reads only stored summary data with no calculator fallback, so a missing property or summary
     * lane throws.
     */
    public double getMonthlyValue(int month, String property) throws ResultNotPublishedException
    {
        return getAnnualValueRecord(-1, property).getMonthValue(month);
    }
    
    public double getMonthlyValue(int locid, int month, String property) throws ResultNotPublishedException
    {
        return getAnnualValueRecord(locid, property).getMonthValue(month);
    }
    
    /**
     * A missing property or location throws rather than returning false.
     */
    public boolean hasMonthlyValue(int locid, int month, String property) throws Exception
    {
        return getAnnualValueRecord(locid, property).hasMonthlyValue(month);
    }



    
    
    @Override
    public String toString()
    {
        // Builds "clientId:year aadt", for example "S1:2020 1234.0". If aadt cannot be computed,
        // the text ends after the space.
        StringBuilder result = new StringBuilder();
        try
        {
            result.append(getClientID());
        } catch (Exception e)
        {
        }
        result.append(":");
        result.append(year);
        result.append(" ");
        try
        {
            result.append(getMonthlyResult(-1, "aadt"));
        } catch (Exception e)
        {
        }
        return result.toString();
    }

    /**
     * Sorts by client ID as a string, then by ascending year.
     */
    public int compareTo(PublishedAnnualRecord obj)
    {
        int result = ownersiteid.compareTo(obj.ownersiteid);
        if (result != 0)
        {
            return result;
        }
        return year - obj.year;
    }

    /**
     * Sums the chosen month's value of every lane into two buckets by the direction of the lane's
     * logging position, then returns the positive share. A single lane whose location cannot be
     * resolved makes the whole result NaN, as does a missing statistic.
     */
    public double getSplit(String monthlyProperty, TrafficMonitoringStation station, int month, int dayOfWeek)
    {
        double[] volumes = new double[2]; //direction 
        AnnualPublicationStationRecord recs = null;
        try
        {
            recs = getStationRecord(monthlyProperty);
        } catch (Exception e)
        {
        }
        if (recs != null)
        {
            Iterator<AnnualPublicationLaneRecord> it = recs.iterator();
            while (it.hasNext())
            {
                AnnualPublicationLaneRecord ln = it.next();
                int direction = 0;
                try
                {
                    Compass c = station.getLoggingPositions().getPositionById(ln.locid).getDirection();
                    direction = c.positiveDirection() ? 0 : 1; // any other direction is treated as a "negative" to keep the math working
                } catch (Exception ex)
                {
                    return Double.NaN; //because the lane does not match a location
                }
                volumes[direction] += ln.getMonthValue(month);
            }
            return calculateSplit(volumes[0], volumes[1], Double.NaN);
        } else
        {
            return Double.NaN;
        }
    }

    /**
     * For example, pos 600 and neg 400 give 600/1000 = 0.6. Both zero gives an even 0.5, and zero
     * positive with any negative gives 0. NaN in either input returns defaultValue.
     */
    private double calculateSplit(double pos, double neg, double defaultValue)
    {
        if ((Double.isNaN(pos)) || (Double.isNaN(neg)))
        {
            return defaultValue;
        }
        if (pos == 0)
        {
            if (neg == 0)
            {
                return 0.5;
            } else
            {
                return 0;
            }
        } else
        {
            return pos / (pos + neg);
        }
    }

    /**
     * 
     * @param laneRec
     * @return true if year and station ID match
     */
    public boolean matchStationIdYear(AnnualPublicationLaneRecord laneRec)
    {
        return ownersiteid.equals(laneRec.getStationId()) && year == laneRec.year;
    }

    /**
     * Create a copy of this published annual record for another station.
     * The station records are shared and get the new station ID.
     * @param newStationID 
     */
    public PublishedAnnualRecord copyShallow(String newStationID) 
    {
        // setClientID changes the shared station records themselves. After this call, the original
        // object's records also report newStationID, while its own ownersiteid stays as it was.
        PublishedAnnualRecord result = new PublishedAnnualRecord(newStationID, year);
        for(AnnualPublicationStationRecord sr : stationRecords.values())
        {
            sr.setClientID(newStationID);
            result.add(sr);
        }
        return result;
    }
    
    /**
     * 
     * @return the number of statistics held for the station in this year
     */
    public int numberOfStationStatistics()
    {
        return stationRecords.size();
    }
         
            
}
