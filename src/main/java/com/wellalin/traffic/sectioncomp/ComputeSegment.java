/*
 * Averages a segment's attached published annual station records into a new result segment, one
 * pass per data kind: volume (AADT, K and D factors), vehicle class mix, then flexible and rigid
 * K. computeFromPubs builds a SegmentResult that copies only the input's identity and location,
 * then runs the volume, class and weight passes on it in that order. Each field is read through
 * getValue, which turns read failures into NaN, and the averaging helper skips NaN. SegmentResult
 * also records how many records were available versus actually used, and BatchResult gathers
 * several results.
 */
package com.wellalin.traffic.sectioncomp;

import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.wellalin.traffic.sectioncomp.dbimpl.SectionDBTableStructure;
import com.wellalin.traffic.sectioncomp.dbimpl.TrafficSegmentDBField;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ComputeSegment {


	/**
	 * Volume must be settled first because compute_C scales truck percentages by the result's
	 * AADT; with no usable volume publications the input's own AADT, K and D are carried over.
	 */
	public ComputeSegment.SegmentResult computeFromPubs(SectionAnnualStats input, SectionDBTableStructure db) {
		ComputeSegment.SegmentResult result = new ComputeSegment.SegmentResult(input);

		// pubs is indexed by VCW ordinal, so this selects the volume publications only.
		if (input.pubs[VCW.V.ordinal()].size() > 0) {
			compute_V(input, db, result);
			// compute_V already falls back to the input's values when no record gave a nonzero
			// AADT, so false here also means the volume was carried over.
			result.volumeComputedOrAssigned = result.volumeCountsUsed > 0;
		} else {
			assignTo_V(input, result.segment);
			result.volumeComputedOrAssigned = false;
		}
		compute_C(input, db, result);
		compute_W(input, db, result);

		return result;
	}

	/**
	 * Running sum and count used for averaging; NaN is rejected by both add methods.
	 */
	private static class ComputeAvg {
		public double total;
		public int count;

		/**
		 * Treats zero as a missing value. For example, adding 0, 120 and NaN leaves total 120 and
		 * count 1.
		 */
		public boolean addIfNotZero(double value) {
			if (Double.isNaN(value))
				return false;
			if (value == (double) 0)
				return false;

			total += value;
			count++;
			return true;
		}
		public boolean add(double value) {
			if (Double.isNaN(value))
				return false;
			total += value;
			count++;
			return true;
		}
		/**
		 * Returns 0 when nothing was added, so a real zero cannot be told apart from no data;
		 * callers check count or the usage counters first. For example, a total of 300 from a
		 * count of 2 gives 150.
		 */
		public double average() {
			if (count == 0)
				return (double) 0;
			if (count == 1)
				return total;
			return total / (double) count;
		}

		public String toString() {
			return total + " from " + count;
		}
	}

	private void compute_V(SectionAnnualStats input, SectionDBTableStructure db, ComputeSegment.SegmentResult result) {
		ComputeAvg aadt = new ComputeAvg();
		ComputeAvg KFactor = new ComputeAvg();
		ComputeAvg DFactor = new ComputeAvg();

		// Counts every volume record, including those later skipped for a zero or unreadable AADT.
		result.volumeCounts = input.pubs[VCW.V.ordinal()].size();

		for (PublishedAnnualRecord par : input.pubs[VCW.V.ordinal()]) {
			boolean didAdd = aadt.addIfNotZero(getValue(db.aadt, par));
			// K and D are averaged independently of AADT, so a record with zero AADT can still
			// contribute a K or D value.
			KFactor.addIfNotZero(getValue(db.kfactor, par));
			DFactor.addIfNotZero(getValue(db.dfactor, par));
			// Counts only records that gave a nonzero, readable AADT.
			if (didAdd)
				result.volumeCountsUsed++;
		}

		// When true, all three fields are overwritten, including with 0 where no record gave a
		// nonzero K or D value; otherwise the input's values are carried over.
		if (result.volumeCountsUsed > 0) {
			result.segment.data_items.AADT = aadt.average();
			result.segment.data_items.K_Factor = KFactor.average();
			result.segment.data_items.D_Factor = DFactor.average();
		} else {
			assignTo_V(input, result.segment);
		}
	}

	/**
	 * Copies only AADT, K and D; the other fields of the result are left as the result constructor
	 * set them.
	 */
	private void assignTo_V(SectionAnnualStats input, SectionAnnualStats result) {
		result.data_items.AADT = input.data_items.AADT;
		result.data_items.K_Factor = input.data_items.K_Factor;
		result.data_items.D_Factor = input.data_items.D_Factor;
	}

	private void compute_C(SectionAnnualStats input, SectionDBTableStructure db, ComputeSegment.SegmentResult result) {
		ComputeAvg pctruck = new ComputeAvg();
		ComputeAvg AADT_Single_Unit = new ComputeAvg();
		ComputeAvg Pct_Peak_Single = new ComputeAvg();
		ComputeAvg Pct_Peak_Combination = new ComputeAvg();
		ComputeAvg Pct_MC = new ComputeAvg();
		ComputeAvg Pct_Cars = new ComputeAvg();
		ComputeAvg Pct_Lgt_Trucks = new ComputeAvg();
		ComputeAvg Pct_Buses = new ComputeAvg();
		ComputeAvg Pct_SU_Trucks = new ComputeAvg();
		ComputeAvg Pct_CU_Trucks = new ComputeAvg();

		double AADT = result.getAADT(); // note the volume may have been assigned from other segments or computed from stations.
		// With no positive AADT the class pass stops here, leaving classCounts and classCountsUsed
		// at 0 and all class fields untouched.
		if (AADT <= (double) 0)
			return;

		result.classCounts = input.pubs[VCW.C.ordinal()].size();

		for (PublishedAnnualRecord par : input.pubs[VCW.C.ordinal()]) {
			boolean didAdd = pctruck.addIfNotZero(getValue(db.pctruck, par));
			if (didAdd) { // when you don't know the pct of trucks, then you probably don't know the mix.

				double pctruck_single_ind = getValue(db.pctruck_single_ind, par);
				if (!Double.isNaN(pctruck_single_ind))
					AADT_Single_Unit.add(AADT * pctruck_single_ind / (double) 100);

				// add keeps zeros, unlike the truck percentage, and skips NaN. Each share is
				// therefore averaged over its own count, which can differ from classCountsUsed.
				Pct_Peak_Single.add(getValue(db.pctruck_dhv_single, par));
				Pct_Peak_Combination.add(getValue(db.pctruck_dhv_combo, par));
				Pct_MC.add(getValue(db.pctmcycles, par));
				Pct_Cars.add(getValue(db.pctcars, par));
				Pct_Lgt_Trucks.add(getValue(db.pctlight, par));
				Pct_Buses.add(getValue(db.pctbuses, par));
				Pct_SU_Trucks.add(getValue(db.pctruck_single_summ, par));
				Pct_CU_Trucks.add(getValue(db.pctruck_combo, par));

				result.classCountsUsed++;
			}
		}

		if (result.classCountsUsed > 0) {
			// For example, AADT 20000 with truck percentages 8 and 12 gives an average of 10, so
			// aadtt = 20000 × 10 / 100 = 2000.
			result.segment.aadtt = AADT * pctruck.average() / (double) 100;

			result.segment.data_items.Pct_Peak_Single = Pct_Peak_Single.average();
			result.segment.data_items.Pct_Peak_Combination = Pct_Peak_Combination.average();
			result.segment.vehicle_summaries.Pct_MC = Pct_MC.average();
			result.segment.vehicle_summaries.Pct_Cars = Pct_Cars.average();
			result.segment.vehicle_summaries.Pct_Lgt_Trucks = Pct_Lgt_Trucks.average();
			result.segment.vehicle_summaries.Pct_Buses = Pct_Buses.average();
			result.segment.vehicle_summaries.Pct_SU_Trucks = Pct_SU_Trucks.average();
			result.segment.vehicle_summaries.Pct_CU_Trucks = Pct_CU_Trucks.average();
		}
	}

	private void compute_W(SectionAnnualStats input, SectionDBTableStructure db, ComputeSegment.SegmentResult result) {
		ComputeAvg flexK = new ComputeAvg();
		ComputeAvg rigidK = new ComputeAvg();

		// Runs even when the AADT is zero, because flexible and rigid K do not depend on volume.
		for (PublishedAnnualRecord par : input.pubs[VCW.W.ordinal()]) {
			flexK.addIfNotZero(getValue(db.flexk, par));
			rigidK.addIfNotZero(getValue(db.rigidk, par));
		}

		// A value is written only when at least one record gave a nonzero value; otherwise flexK
		// stays as the result constructor set it and addedFlexK stays 0.
		if (flexK.count > 0) {
			result.segment.flexK = flexK.average();
			result.addedFlexK = flexK.count;
		}
		if (rigidK.count > 0) {
			result.segment.rigidK = rigidK.average();
			result.addedRigidK = rigidK.count;
		}
	}

	/**
	 * Any exception from reading the field becomes NaN, so a missing or malformed field counts as
	 * absent rather than aborting the segment.
	 */
	private double getValue(TrafficSegmentDBField field, PublishedAnnualRecord par) {
		try {
			return field.fromAnnualPubs(par);
		}
		catch (Exception e) {
			return Double.NaN;
		}
	}


	/**
	 * A non-static inner class with a private constructor, created by computeFromPubs. It holds a
	 * new SectionAnnualStats with the input's LRS IDs, km range and segment IDs, whose data the
	 * compute passes fill in.
	 */
	public class SegmentResult {
		public final SectionAnnualStats segment;

		private SegmentResult(SectionAnnualStats input) {
			segment = new SectionAnnualStats(input.getLRSID(), input.getLRSID2(), input.getKm_Start(), input.getKm_End());
			segment.setSegmentID(input.getSegmentID());
			segment.setClientSegmentID(input.getClientSegmentID());
		}

		public String getClientSegmentID() {
			return segment.getClientSegmentID();
		}

		public boolean volumeComputedOrAssigned; // when false, it is assigned.
		public int volumeCounts = 0; // this is the maybe amount
		public int volumeCountsUsed = 0; // this are the actual amount.
		public int classCounts = 0;
		public int classCountsUsed = 0;
		public int addedFlexK;
		public int addedRigidK;

		public double getAADT() {
			return segment.data_items.AADT;
		}

		/**
		 * The cast truncates, so an AADT of 1234.9 gives 1234.
		 */
		public int getAADTInt() {
			return (int) getAADT();
		}

		@Override
		public String toString() {
			// For example, "S12 AADT=1234 computed Vx[3] Cx[2]".
			return getClientSegmentID() + " AADT=" + getAADTInt() + ((volumeComputedOrAssigned) ? " computed " : " assigned ") + "Vx[" + volumeCountsUsed + "] Cx[" + classCountsUsed + "]";
		}
	}
	/**
	 * Keeps results in the order they were added, and iteration follows that order.
	 */
	public static class BatchResult implements Iterable<ComputeSegment.SegmentResult> {
		public final List<ComputeSegment.SegmentResult> segmentResults = new ArrayList<ComputeSegment.SegmentResult>();
		public void add(ComputeSegment.SegmentResult r) {
			segmentResults.add(r);
		}
		public Iterator<ComputeSegment.SegmentResult> iterator() {
			return segmentResults.iterator();
		}
	}
}
