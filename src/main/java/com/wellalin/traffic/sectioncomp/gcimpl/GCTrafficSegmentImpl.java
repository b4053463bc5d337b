/*
 * Presents one SectionAnnualStats record as a traffic segment for the segment computation library.
 * One object implements the segment, referencing, process, volume and class-data interfaces, and
 * each component accessor returns the object itself. Every getter reads the wrapped record when
 * called, so later changes to that record show through. Class percentages come from the record's
 * vehicle summaries. Volume, K, D and peak values come from its data items, and method codes and
 * station lists come from its computation record.
 */
package com.wellalin.traffic.sectioncomp.gcimpl;

import com.wellalin.traffic.sectioncomp.SectionAnnualStats;

import solvedex.gctraffic.segmentcomp.DFactor;
import solvedex.gctraffic.segmentcomp.GCTrafficClassData;
import solvedex.gctraffic.segmentcomp.GCTrafficClassDataScheme;
import solvedex.gctraffic.segmentcomp.GCTrafficSegment;
import solvedex.gctraffic.segmentcomp.GCTrafficSegmentProcessData;
import solvedex.gctraffic.segmentcomp.GCTrafficSegmentReferencing;
import solvedex.gctraffic.segmentcomp.GCTrafficSegmentReferencingGeometry;
import solvedex.gctraffic.segmentcomp.GCTrafficVolumeData;

import java.util.Collection;

public class GCTrafficSegmentImpl implements GCTrafficSegment,
        GCTrafficSegmentReferencing, GCTrafficSegmentProcessData,
        GCTrafficVolumeData, GCTrafficClassData  {

    /**
     * Kept as a live reference, not copied field by field.
     */
    private final SectionAnnualStats tsSegment;
    private final GCTrafficSegmentReferencingGeometry geom  = new GCTrafficSegmentReferencingGeometry() ;
    private final GCTrafficClassDataScheme scheme ;

    public GCTrafficSegmentImpl(SectionAnnualStats segment, GCTrafficClassDataScheme classScheme) {
            tsSegment = segment;
            scheme=  classScheme;
    }

    @Override
    public String getLRSID()  {
          return tsSegment.getLRSID();
    }

    @Override
    public int getYear()  {
        return tsSegment.year;
    }

    @Override
    public long getSegmentKey() {
        return tsSegment.getSegmentID();
    }

    @Override
    public String getClientSegmentID() {
           return  tsSegment.getClientSegmentID();
      }

    @Override
    public int getRoadFC() {
           return tsSegment.rfc;
      }

    @Override
    public int getRoadSysID() {
        return tsSegment.getRoadSystemID();
    }

    @Override
    public String getRegionID() {
        return tsSegment.regionDescription;
    }

    @Override
    public String getRouteID() {
           return tsSegment.routeId;
     }

    @Override
    public int getDirection() {
           return tsSegment.s_dir;
      }

    @Override
    public boolean isOneWay() {
        // Only a positive direction counts as one-way. Zero or a negative value is treated as
        // two-way.
        return tsSegment.s_dir > 0;
    }

    @Override
    public double getStartKm() {
        return tsSegment.StartKm;
    }

    @Override
    public double getEndKm() {
        return tsSegment.EndKm;

    }

    @Override
    public double getLengthKm() {
        return tsSegment.getLengthKm();

    }

    @Override
    public String getDescription() {
        return tsSegment.getDescription();
    }

    @Override
    public GCTrafficSegmentReferencingGeometry getGeometry() {
          return geom;
    }

    @Override
    public boolean hasVolumeData() {
        // This tests the truncated integer AADT, so an AADT of 0.6 becomes 0 and reports no volume
        // data.
        return getAADT() > 0;
    }

    @Override
    public int getAADT() {
        // The cast truncates toward zero, for example 1234.9 becomes 1234.
        return (int) tsSegment.data_items.AADT;
    }

    @Override
    public double getAADTChange() {
           return tsSegment.growthFraction;
      }

    @Override
    public int getAADTFuture20() {
          return (int) tsSegment.data_items.Future_AADT;
      }

    @Override
    public double getK30() {
        return tsSegment.data_items.K_Factor;
    }

    @Override
    public double getD30() {
        // The stored D factor is passed through DFactor.adjusted rather than returned raw.
        return DFactor.adjusted(tsSegment.data_items.D_Factor);
    }

    // the GCTrafficSegment methods returning its component classes
    @Override
    public GCTrafficSegmentReferencing getReferencing()  {
          // The class implements each component interface, so this and the next three accessors
          // return this same object.
          return this;
      }

    @Override
    public GCTrafficVolumeData getVolumeData()  {
           return this;
      }

    @Override
    public GCTrafficClassData getClassData()   {
           return this;
      }

    @Override
    public GCTrafficSegmentProcessData getProcessData()   {
           return this;
      }

      // class data
    @Override
    public boolean hasClassData() {
          // True only when the six class percentages add up to more than zero, for example 0 + 60
          // + 30 + 2 + 5 + 3 = 100.
          return  getSum() > 0.00;
      }

    public double getSum() {
        // Only IDs 1 to 6 are summed, because getClassPct returns 0 for any other ID.
        return getClassPct(1) + getClassPct(2) + getClassPct(3) + getClassPct(4) + getClassPct(5) + getClassPct(6);
    }

    @Override
    public GCTrafficClassDataScheme getScheme() {
        return scheme;
    }

    /**
     * get percentage of traffic for a body class within this segment
     *
     * @param classID class code
     * @return percentage of traffic for the class
     */
    @Override
    public double getClassPct(int classID) {
        // IDs 1 to 6 read the motorcycle, car, light truck, bus, single-unit truck and combination
        // truck percentages, in that order. Any other ID falls through and returns 0.
        switch(classID) {
          case  1: return tsSegment.vehicle_summaries.Pct_MC;
          case  2: return tsSegment.vehicle_summaries.Pct_Cars;
          case  3: return tsSegment.vehicle_summaries.Pct_Lgt_Trucks;
          case  4: return tsSegment.vehicle_summaries.Pct_Buses;
          case  5: return tsSegment.vehicle_summaries.Pct_SU_Trucks;
          case  6: return tsSegment.vehicle_summaries.Pct_CU_Trucks;
        }
        return 0.00;
    }

    @Override
    public double getClassPeakPct(int classID) {

        // Peak percentages exist only for class 5 (single-unit) and class 6 (combination). Classes
        // 1 to 4 and unknown IDs return 0.
        switch (classID) {
            case 1:
                return 0.00;
            case 2:
                return 0.00;
            case 3:
                return 0.00;
            case 4:
                return 0.00;
            case 5:
                return tsSegment.data_items.Pct_Peak_Single;
            case 6:
                return tsSegment.data_items.Pct_Peak_Combination;

        }

        return 0.00;
    }


    /**
     * get method for how the volume data was determiend
     * the value is the computation method's code, or 0 if none
     *
     * @return analysis method code
     */
    @Override
    public int getVolumeMethod() {
        // When no volume method was recorded, 0 stands in for "none" instead of a null.
        return tsSegment.computation.v_method != null ? tsSegment.computation.v_method.getCode() : 0;
    }

    @Override
    public Collection<? extends String> getVolumeStationIDs() {
        // This returns the computation record's own collection, so the caller and the record share
        // the same object.
        return tsSegment.computation.v_sids;
    }

    /**
     * get method for how the class data was determiend
     * the value is the computation method's code, or 0 if none
     *
     * @return analysis method code
     */
    @Override
    public int getClassMethod() {
        // When no class method was recorded, this returns 0 as well.
        return tsSegment.computation.c_method != null ? tsSegment.computation.c_method.getCode() : 0;
    }

    @Override
    public Collection<? extends String> getClassStationIDs() {
        return tsSegment.computation.c_sids;
    }


    /**
     * get percentage of all trucks
     *
     * @return percent trucks, from all trucks, in each segment
     */
    @Override
    public double getPctTrucks() {
        return tsSegment.getPctTrucks();
    }

    @Override
    public String getComment() {
        return tsSegment.computation.comment;
    }

    @Override
    public String toString() {
        // Combines the segment's text with its vehicle summary text, separated by one space.
        return tsSegment.toString() + " " + tsSegment.vehicle_summaries.toString();
    }
}
