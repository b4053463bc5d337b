/*
 * Collects PublishedAnnualRecords handed to it as a VehicleFilter and, depending on the screening
 * mode, keeps only those sharing the first accepted record's year or station. The collected
 * records can be read back as a list, flattened into station records, turned into per-record
 * statistics or a growth fit, and sorted in natural order. Screening state is set by the first
 * accepted record and is never reset.
 */
package com.wellalin.traffic.publish;

import com.wellalin.traffic.common.AnnualPublicationStationRecord;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMath;
import com.wellalin.traffic.filters.VehicleFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Works as a filter that collects the published annual records passed through it.
 * 
 */
public class PublishedAnnualRecordSet extends VehicleFilter implements Iterable<PublishedAnnualRecord>
{
    /**
     * Records are kept in the order they were accepted until sort is called.
     */
    private List<PublishedAnnualRecord> data = new ArrayList();
    // 0 accepts all, 1 only the first record's year, 2 only the first record's station
    private int mode = 0;
    /**
     * Zero means no year is locked yet, so in mode 1 a record whose year is 0 does not lock the
     * year.
     */
    private int currentYear = 0;
    private String currentStation = null;

    public PublishedAnnualRecordSet()
    {
        this(0);
    }

    public PublishedAnnualRecordSet(int screeningMode)
    {
        mode = screeningMode;
    }

    public void add(PublishedAnnualRecord rec)
    {
        if (canAdd(rec))
        {
            data.add(rec);
        }
    }

    /**
     * In mode 1, the first non-null record locks the year; if it is 2019, a later record for 2020
     * is rejected. Mode 2 does the same with the client ID. Any mode other than 1 or 2 has no
     * screening branch and accepts every non-null record.
     */
    private boolean canAdd(PublishedAnnualRecord rec)
    {
        if (rec == null)
        {
            return false;
        }
        switch (mode)
        {
            case 0: return true;
            case 1:
                if (currentYear != 0)
                {
                    if (rec.getYear() != currentYear)
                    {
                        return false;
                    }
                } else
                {
                    currentYear = rec.getYear();
                }
                break;
            case 2:
                if (currentStation != null)
                {
                    if (!rec.getClientID().equals(currentStation))
                    {
                        return false;
                    }
                } else
                {
                    currentStation = rec.getClientID();
                }
        }
        return true;
    }

    public Iterator<PublishedAnnualRecord> iterator()
    {
        return data.iterator();
    }
    
    public int size()
    {
        return data.size();
    }

    public List<PublishedAnnualRecord> asList()
    {
        ArrayList<PublishedAnnualRecord> result = new ArrayList();
        result.addAll(data);
        return result;
    }

    public int getScreeningMode()
    {
        return mode;
    }

    public PublishedAnnualRecord get(int index)
    {
        return data.get(index);
    }

    /**
     * Returns false only when the object is not a PublishedAnnualRecord. A record that screening
     * rejects, or a null, still returns true without being stored.
     */
    public boolean doFilterOther(Object obj) throws Exception
    {
        try
        {
            PublishedAnnualRecord r = (PublishedAnnualRecord) obj;
            add(r);
            return true;
        } catch (ClassCastException e)
        {
            return false;
        }
    }
    
    /**
     * Flattens in record order, each record contributing its station records in HashMap order.
     */
    public AnnualPublicationStationRecord[] toStationRecords()
    {
        List<AnnualPublicationStationRecord> stationRecords = new ArrayList();
        for (Iterator<PublishedAnnualRecord> it = iterator(); it.hasNext();)
        {
            PublishedAnnualRecord rec = it.next();
            AnnualPublicationStationRecord[] sr = rec.toStationRecords();
            for (int i = 0; i < sr.length; i++)
            {
                stationRecords.add(sr[i]);
            }
        }
        AnnualPublicationStationRecord[] result = new AnnualPublicationStationRecord[stationRecords.size()];
        for (int i = 0; i < stationRecords.size(); i++)
        {
            AnnualPublicationStationRecord sr = stationRecords.get(i);
            result[i] = sr;
        }
        return result;
    }
    
    public int[] getYears()
    {
        int[] result = new int[data.size()];
        for(int i = 0; i < result.length; i++)
        {
            result[i] = get(i).getYear();
        }
        return result;
    }

    /**
     * Each value is computed by getAnnualResult, so one record lacking a computable value makes
     * the whole call throw.
     */
    public double[] getStats(String property) throws Exception
    {
        if (mode == 1)
        {
            throw new Exception("Mode is 1");
        }
        double[] result = new double[data.size()];
        for(int i = 0; i < result.length; i++)
        {
            result[i] = get(i).getAnnualResult(property);
        }
        return result;
    }
    
    
    /**
     * Uses getOverallValue, which prefers stored station values, and passes the current year to
     * TrafficMath.calculateGrowth along with each record's year and value.
     */
    public TrafficMath.ForecastInfo getLineOfBestFit(String property) throws Exception 
    {
        int[] years = new int[data.size()];
        double[] values = new double[data.size()];
        for(int i = 0; i < years.length; i++)
        {
            PublishedAnnualRecord r = get(i);
            years[i] = r.getYear();
            values[i] = r.getOverallValue(property);
        }
        return TrafficMath.calculateGrowth(new TrafficMath.YearAndValueInputs(years,values), TimeUtils.currentYear());
    }
    
    /**
     * When dir is true, doCompare sees its arguments in the given order; when false they are
     * swapped, which reverses the order without a second comparator.
     */
    abstract private static class PublishedAnnualRecordSortKey implements Comparator<PublishedAnnualRecord> 
    {
        private boolean dir;
        
        public void setDir(boolean value)
        {
            dir = value;
        }
        
        public final int compare(PublishedAnnualRecord o1, PublishedAnnualRecord o2)
        {
            if (dir) 
            {
                return doCompare(o1, o2);
            } else 
            {
                return doCompare(o2,o1);
            }
        }
        
        abstract protected int doCompare(PublishedAnnualRecord o1, PublishedAnnualRecord o2);
    }
    
    private static class PublishedAnnualRecordSortByNatural extends PublishedAnnualRecordSortKey
    {
        protected int doCompare(PublishedAnnualRecord o1, PublishedAnnualRecord o2)
        {
            return o1.compareTo(o2);
        }
    }

    /**
     * Natural order is client ID then year, ascending when dir is true and descending otherwise.
     */
    public void sort(boolean dir)
    {
        PublishedAnnualRecordSortByNatural compare = new PublishedAnnualRecordSortByNatural();
        compare.setDir(dir);
        Collections.sort(data, compare);
    }
}
