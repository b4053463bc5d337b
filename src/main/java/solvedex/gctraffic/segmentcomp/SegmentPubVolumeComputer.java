/*
 * Derives annual AADT growth and K30/D30 factors for traffic segments and can write the results
 * through a change-data object. setVolumeChangeFactors pairs each segment that has completed
 * direct volume with its most recent history to measure that segment's growth. The accepted growth
 * values are averaged systemwide and by region/route, region/RFC, RFC and region. Segments known
 * only from history then get a projected AADT from the first average in a fixed fallback order
 * that qualifies. setSegmentGrowthForRFCAndRegion applies one given growth to the non-direct
 * segments of a region and RFC that have a history, and fills missing K and D. Both paths use one
 * holder type whose flags mark what was adjusted, so only those segments are written.
 */
package solvedex.gctraffic.segmentcomp;

import solvedex.traffic.formats.RawFmtUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no state of its own. The receivers and the holder are inner classes, so each instance of
 * them is tied to an instance of this computer.
 */
public class SegmentPubVolumeComputer {

	public SegmentPubVolumeComputer() {
	}
	
	/**
	 * Result shared by both entry points. allSegmentValues is filled only by
	 * setSegmentGrowthForRFCAndRegion, and the growth figures only by setVolumeChangeFactors.
	 * Anything not reached before an early return keeps its initial value.
	 */
	public class ProcessVolumeResultInformation {
		/**
		 * Size of the list returned by the direct-volume select, counted before any history is
		 * read.
		 */
		public int segmentsWithCompletedDirectVolume;
		/**
		 * Number of distinct client segment IDs seen in history that had no current direct-volume
		 * segment. A repeated ID overwrites its map entry, so it is counted once.
		 */
		public int segmentsWithRecentHistory;
		public int segmentsUsedForAveraging;
		public final List<GCTrafficSegment> allSegmentValues
			= new ArrayList<GCTrafficSegment>();
		
		public int changesMade = 0;
		/**
		 * Count of direct segments whose measured growth exceeded maxIndividualGrowthFraction in
		 * magnitude and was therefore kept out of the averages.
		 */
		public int segmentsWithInvalidChange = 0;
		
		/**
		 * Receives the systemwide total and the per-grouping averages that computeGrowthKD
		 * publishes.
		 */
		public final ComputeGrowthResult growthResult = new ComputeGrowthResult();

		public String toString() {
			return 	"system Average = "+growthResult.systemwide.getAverageGKD() 
						+ " changesMade = "+changesMade;
		}
	}
	
	
	/**
	 * Sorts by volume method code ascending, then by client segment ID ignoring case, so listed
	 * segments are grouped by how their volume was obtained.
	 */
	class SortBy_VolumeMethod_ClientSegmentID implements Comparator<GCTrafficSegment> {
		@Override
		public int compare(GCTrafficSegment o1, GCTrafficSegment o2) {
			int result
				= o1.getProcessData().getVolumeMethod() 
					- o2.getProcessData().getVolumeMethod();
			if (result != 0) {
				return result;
			}
			return o1.getReferencing().getClientSegmentID().compareToIgnoreCase(o2.getReferencing().getClientSegmentID());
		}

	}
	
	
	/**
	 * Pipeline order matters: direct segments seed the receiver, histories are classified against
	 * them, averages are computed, and only then are projected values read back and written.
	 */
	public ProcessVolumeResultInformation setVolumeChangeFactors(
								GCSegmentComputationServiceInputs inputs,
								SegmentPubComputerSelectData select, 
								SegmentPubComputerChangeData change,
								MathAndCodes mathAndCodes, ComputationalContext context) throws Exception {
		ProcessVolumeResultInformation result = new ProcessVolumeResultInformation();	
		
		
		context.meter.action("Get segments with completed direct volume");
		List<GCTrafficSegment> segmentsWithDirectVolume
			= select.getSegmentsWithDirectVolume(false);
		
		result.segmentsWithCompletedDirectVolume = segmentsWithDirectVolume.size();
		// The receiver must be built from the direct segments before any history is fed in.
		// receiveHistory decides by map lookup whether a history belongs to a direct segment or to
		// a history-only one.
		SegAverageGrowthReceiver receiver = new SegAverageGrowthReceiver(mathAndCodes, 
				inputs.computationYear,
				inputs.volumeData.maxAvgGrowthFraction, 
				inputs.volumeData.maxIndividualGrowthFraction,
				inputs.volumeData.defaultGrowthByRFC,
				segmentsWithDirectVolume);
		
		context.meter.action("Get most recent segment history");
		Collection<? extends GCTrafficSegment> histories 
				= select.getMostRecentSegmentHistory(true);
		for (GCTrafficSegment segment : histories) {
			receiver.receiveHistory(segment);
		}

		// Both counts are read before computeGrowthKD runs; it does not add to either map.
		result.segmentsWithRecentHistory = receiver.segmentsWithOnlyHistory.size();
		result.segmentsWithInvalidChange = receiver.segmentsWithInvalidChange.size();
		
		receiver.computeGrowthKD(inputs.volumeData.minGrowthObservations, result.growthResult);
		// computeGrowthKD stops before assigning any history-only growth when the systemwide count
		// is below the minimum. Returning here avoids writing results that were never computed.
		if (result.growthResult.systemwide.countGK < inputs.volumeData.minGrowthObservations) {
			return result;
		}
		ComputeGrowthResult.GKD gkd 
			= result.growthResult.systemwide.getAverageGKD();
		
		context.meter.action("Overall average is "+gkd.growth);

		// Passing true drops history-only segments that ended up with no AADT volume data, for
		// example when no average could be applied to them.
		Collection<ValuesForGrowthKDComputation> otherSegmentAADTGValues
			= receiver.getOtherSegmentValues(true);
		// Only history-only segments whose K and D were set through adjustKD are returned, and
		// again those without AADT are dropped.
		Collection<ValuesForGrowthKDComputation> otherSegmentAADTKDValues
			= receiver.getKD(true);
		
		// With a null change object nothing is written, but the result still carries the counts
		// and averages, so the call works as a dry run.
		if (change != null) {
			context.meter.action("Writing Changes");
			change.updateSegmentGrowth(gkd.growth, new GCAnalysisCode[0], new GCAnalysisCode[] {GCAnalysisCode.Direct}, context.meter);
			result.changesMade = change.updateSegmentAADT_Growth(otherSegmentAADTGValues, context.meter);
			change.updateSegmentKD(otherSegmentAADTKDValues, context.meter);
		}
		return result;
	}

	
	/**
	 * Applies growthToApply to segments of one RFC and region, using history as the base year.
	 * Unlike setVolumeChangeFactors, it takes no minimum-observation or growth limits into
	 * account.
	 */
	public ProcessVolumeResultInformation setSegmentGrowthForRFCAndRegion(
			int year,
			int rfc, String regionID, double growthToApply,
			SegmentPubComputerSelectData select, 
			SegmentPubComputerChangeData change,
			MathAndCodes mathAndCodes, 
			ComputationalContext context) throws Exception {

		ProcessVolumeResultInformation result
			= new ProcessVolumeResultInformation();
		
		context.meter.action("Get segments in region and RFC");
		SegmentPubComputerSelectDataFilter filter
			= new SegmentPubComputerSelectDataFilter();
		filter.rfc = rfc;
		filter.regionID = regionID;
		List<GCTrafficSegment> segments = select.getSegments(filter);
		// With no matching segments the history query is skipped entirely and an empty result is
		// returned.
		if (segments.size() == 0) {
			return result;
		}
		SegmentGrowthForRFCAndRegionReceiver receiver
			= new SegmentGrowthForRFCAndRegionReceiver(
					mathAndCodes, year, growthToApply);
		
		// Current segments must be registered before histories arrive, because receiveHistory
		// ignores any history whose client segment ID is not already in one of the two maps.
		receiver.addCurrentSegments(segments);
		
		
		context.meter.action("Get most recent segment history");
		Collection<? extends GCTrafficSegment> mostRecentSegmentHistory 
				= select.getMostRecentSegmentHistory(false);
		receiver.receiveHistories(mostRecentSegmentHistory);
		
		
		// The list is filled from both maps and sorted for reporting, whether or not a change
		// object is supplied.
		result.allSegmentValues.clear();
		result.allSegmentValues.addAll(receiver.withAADT.values());
		result.allSegmentValues.addAll(receiver.withoutAADT.values());
		Collections.sort(result.allSegmentValues, new SortBy_VolumeMethod_ClientSegmentID());

		if (change != null) {
			// updateSegmentGrowth and updateSegmentAADT both take only the AADT-adjusted segments.
			// changesMade holds the count returned by updateSegmentAADT.
			change.updateSegmentGrowth(receiver.getAdjustedAADT(), context.meter);
			result.changesMade = change.updateSegmentAADT(receiver.getAdjustedAADT(), context.meter);
			change.updateSegmentKD(receiver.getAdjustedKD(), context.meter);
		}
		
		return result;
	}
	
	
	
	/**
	 * Splits the selected segments into those with direct volume data and the rest, then uses
	 * their histories to project AADT for the rest and to fill missing K and D for all.
	 */
	public class SegmentGrowthForRFCAndRegionReceiver {

		/**
		 * Keyed by client segment ID. A duplicate ID in the input keeps only the last segment
		 * added.
		 */
		private final Map<String, ValuesForGrowthKDComputation> withAADT
			= new HashMap<>();
		
		private final Map<String, ValuesForGrowthKDComputation> withoutAADT
			= new HashMap<>();
		
		public final int year;
		public final double growthValue;
		
		private final MathAndCodes mathAndCodes;

		private SegmentGrowthForRFCAndRegionReceiver(MathAndCodes mathAndCodes,
											int year, double growth) {
			this.mathAndCodes = mathAndCodes;
			this.year = year;
			this.growthValue = growth;
		}
		
		public void addCurrentSegments(List<GCTrafficSegment> allsegments) {
			for (GCTrafficSegment s : allsegments) {
				_addCurrentSegment(s);
			}
		}
		
		/**
		 * Every holder gets growthValue as its AADT change, including direct ones. Only holders in
		 * withoutAADT are later turned into a projected AADT.
		 */
		private void _addCurrentSegment(GCTrafficSegment s) {
			ValuesForGrowthKDComputation c
				= new ValuesForGrowthKDComputation(s.getReferencing(), year);
			c.getVolumeDataImpl().setAADTKD(s.getVolumeData());
			c.getVolumeDataImpl().aadtChange = this.growthValue;
			c.getProcessDataImpl().setVMethod(s.getProcessData().getVolumeMethod());
			// A segment counts as having AADT only when its method is Direct and it actually has
			// volume data. A Direct segment without data is treated like any other segment needing
			// projection.
			if ((s.getProcessData().getVolumeMethod() == GCAnalysisCode.Direct.code)
					&& s.getVolumeData().hasVolumeData()) {
				withAADT.put(s.getReferencing().getClientSegmentID(),c);
			} else {
				withoutAADT.put(s.getReferencing().getClientSegmentID(),c);
			}
		}

		/**
		 * adjustKD runs once, after all histories are in, so that previous-year K and D are
		 * available to every segment before fallbacks are chosen.
		 */
		public void receiveHistories(Collection<? extends GCTrafficSegment> histories) {
			for (GCTrafficSegment segment : histories) {
				this.receiveHistory(segment);
			}
			adjustKD();
		}
		
		private void receiveHistory(GCTrafficSegment history) {
			ValuesForGrowthKDComputation c
				= withoutAADT.get(history.getReferencing().getClientSegmentID());
			if (c != null) {
				c.previousYear = history.getYear();
				c.previousVolume.setAADTKD(history.getVolumeData());
				// setCurrentAADT grows the history AADT by the aadtChange set in
				// _addCurrentSegment over the gap between year and the history year. A history
				// three years older than year uses an interval of 3.
				c.setCurrentAADT(this.mathAndCodes);
				// The segment is marked as computed by the RegionRFC method, so methodIsUnassigned
				// becomes false and the sort places it by that code.
				c.processing.setVMethod(mathAndCodes.getCodeValue(GCAnalysisCode.RegionRFC));

				return;
			} else {
				// Direct segments keep their own AADT. Only the history volume is recorded, so
				// adjustKD can reuse its K and D if the current values lack them.
				c = withAADT.get(history.getReferencing().getClientSegmentID());
				if (c != null) {
					c.previousYear = history.getYear();
					c.previousVolume.setAADTKD(history.getVolumeData());
				}				
			}
		}
		
		/**
		 * For each segment missing K and D, the preferred source is its own history values.
		 * Failing that, the average over direct segments is used when that average K is positive.
		 */
		private void adjustKD() {
			ArrayList<ValuesForGrowthKDComputation> allSegs
				= new ArrayList<ValuesForGrowthKDComputation>();
			allSegs.addAll(withAADT.values());
			allSegs.addAll(withoutAADT.values());
			
			// The average is taken over direct segments only, so segments that were projected do
			// not feed back into it.
			ComputeGrowthResult.GKD avgkd
				= ComputeGrowthResult.ComputeGrowthResultItem.getAverageGKD(withAADT.values());
			
			for (ValuesForGrowthKDComputation c : allSegs) {
				if (!c.volumeData.hasKD()) {
					if (c.previousVolume.hasKD()) {
						c.adjustKD(c.previousVolume.getK30(), c.previousVolume.getD30());
					} else {
						if (avgkd.K > 0) {
							// One-way segments with no history K and D are left without K and D,
							// because a two-direction D average does not apply to them.
							if (c.getReferencing().isOneWay()) {
							} else {
								c.adjustKD(avgkd.K, avgkd.D);
							}
						}
						
					}
				}
			}
		}
		
		/**
		 * Only non-direct segments that matched a history have AADT_Was_Adjusted set. Segments
		 * without history are not returned.
		 */
		public List<GCTrafficSegmentImplDefault> getAdjustedAADT() {
			List<GCTrafficSegmentImplDefault> result
				= new ArrayList<GCTrafficSegmentImplDefault>();
			for (ValuesForGrowthKDComputation c : withoutAADT.values()) {
				if (c.AADT_Was_Adjusted) {
					result.add(c);
				}
			}
			return result;
		}
		
		/**
		 * Includes direct segments as well, since adjustKD may fill K and D for them too.
		 */
		public List<GCTrafficSegmentImplDefault> getAdjustedKD() {
			List<GCTrafficSegmentImplDefault> result
				= new ArrayList<GCTrafficSegmentImplDefault>();
			for (ValuesForGrowthKDComputation c : withAADT.values()) {
				if (c.KD_Was_Adjusted) {
					result.add(c);
				}
			}
			for (ValuesForGrowthKDComputation c : withoutAADT.values()) {
				if (c.KD_Was_Adjusted) {
					result.add(c);
				}
			}
			
			return result;
		}
		

	}
	
	
	
	/**
	 * Collects measured growth from direct segments, builds grouped averages, and projects AADT
	 * for segments known only from history. Construct it, feed every history, then call
	 * computeGrowthKD once.
	 */
	class SegAverageGrowthReceiver {
		
		private final HashMap<String,ValuesForGrowthKDComputation>  currentSegmentsForAveraging
			= new HashMap<String,ValuesForGrowthKDComputation> ();
		
		private final HashMap<String,ValuesForGrowthKDComputation>  segmentsWithOnlyHistory
			= new HashMap<String,ValuesForGrowthKDComputation> ();
		
		/**
		 * Growth values rejected by the individual limit, keyed by client segment ID, kept for
		 * counting.
		 */
		private final HashMap<String,Double>  segmentsWithInvalidChange
			= new HashMap<String,Double> ();
		
		/**
		 * Limits both the systemwide average, which is clipped to it, and any average
		 * applyGrowthKD is asked to apply, which is refused when its magnitude exceeds it.
		 */
		private final double maxAvgGrowthFraction;
		private final double maxIndividualGrowthFraction;
		private final int year;
		/**
		 * Default growth indexed directly by road functional class. It is consulted only when the
		 * array is non-null and the class is below its length.
		 */
		private final double[] defaultGrowthByRFC;
		
		private final MathAndCodes  mathAndCodes;

		public SegAverageGrowthReceiver(MathAndCodes  mathAndCodes,
												int year,
												double maxAvgGrowthFraction, 
												double maxIndividualGrowthFraction,
												double[] defaultGrowthByRFC, 
												List<GCTrafficSegment> currentSegsWithDirectVol) {
			this.mathAndCodes = mathAndCodes;
			this.year = year;
			this.maxAvgGrowthFraction = maxAvgGrowthFraction;
			this.maxIndividualGrowthFraction = maxIndividualGrowthFraction;
			this.defaultGrowthByRFC = defaultGrowthByRFC;
			
			for (GCTrafficSegment s : currentSegsWithDirectVol) {
				ValuesForGrowthKDComputation c 
					= new ValuesForGrowthKDComputation(s.getReferencing(), year);

				applyRFCRegionRoute(s.getReferencing(), c.referencing);
				c.volumeData.setAADTKD(s.getVolumeData());
				currentSegmentsForAveraging.put(s.getReferencing().getClientSegmentID(), c);
			}
		}

		/**
		 * Region and route are copied only when non-null and non-empty, so a blank value never
		 * becomes a grouping key.
		 */
		private void applyRFCRegionRoute(GCTrafficSegmentReferencing from, 
				GCTrafficSegmentImplDefault.GCTrafficSegmentReferencingDataImplDefault to) {
			to.rfc = from.getRoadFC();
			if ((from.getRegionID() != null) && from.getRegionID().length() > 0) {
				to.regionID = from.getRegionID();
			}
			if ((from.getRouteID() != null) && from.getRouteID().length() > 0) {
				to.routeID = from.getRouteID();
			}
		}
		
		public void receiveHistory(GCTrafficSegment recenthistory) {
			ValuesForGrowthKDComputation c	= currentSegmentsForAveraging.get(recenthistory.getReferencing().getClientSegmentID());
			if (c != null) {
				// A segment that already has an AADT change keeps it. This also means a second
				// history for the same segment is ignored once the first produced an accepted
				// value.
				if (c.volumeData.hasAADTChange()) {
					return;
				}
				c.previousYear = recenthistory.getYear();
				c.previousVolume.setAADTKD(recenthistory.getVolumeData());
				
				double changeFactor = mathAndCodes.calculateGrowth(c.currentAADT(), c.getYear(), 
						c.previousVolume.getAADT(), c.previousYear);
				double absGrowth = Math.abs(changeFactor);
				// With a limit of 0.2, a measured change of -0.35 has magnitude 0.35 and is
				// recorded as invalid. aadtChange stays unset, so computeGrowthKD leaves the
				// segment out of all totals.
				if (absGrowth > this.maxIndividualGrowthFraction) {
					segmentsWithInvalidChange.put(recenthistory.getReferencing().getClientSegmentID(), changeFactor);
				} else {
					c.volumeData.aadtChange = changeFactor;
				}
				
			} else {
				// A history with no current direct segment gets a fresh holder for the computation
				// year. Its current AADT is filled only if some average is later applied to it.
				c = new ValuesForGrowthKDComputation(recenthistory.getReferencing(), year);
				applyRFCRegionRoute(recenthistory.getReferencing(), c.referencing);
				c.previousYear = recenthistory.getYear();
				c.previousVolume.set(recenthistory.getVolumeData().getAADT(), 
									recenthistory.getVolumeData().getK30(), 
									recenthistory.getVolumeData().getD30(), 
									recenthistory.getVolumeData().getAADTFuture20());
				segmentsWithOnlyHistory.put(recenthistory.getReferencing().getClientSegmentID(), c);
			}
		}
		
		
		/**
		 * Averages the accepted growth values, publishes only groupings with at least
		 * minObservations members, then assigns growth to history-only segments, from most
		 * specific grouping to least.
		 */
		public void computeGrowthKD(int minObservations, ComputeGrowthResult result)  throws Exception {
			
			// With no direct segments there is nothing to average, and history-only segments keep
			// no growth.
			if (currentSegmentsForAveraging.size() == 0) {
				return;
			}
			
			HashMap<String,ComputeGrowthResult.ComputeGrowthResultItem> totals_regionid_route = new HashMap<String,ComputeGrowthResult.ComputeGrowthResultItem>();
			
			HashMap<String,ComputeGrowthResult.ComputeGrowthResultItem>  totals_regionid_rfc = new HashMap<String,ComputeGrowthResult.ComputeGrowthResultItem> ();

			HashMap<Integer,ComputeGrowthResult.ComputeGrowthResultItem>  totals_rfc = new HashMap<Integer,ComputeGrowthResult.ComputeGrowthResultItem> ();
			HashMap<String,ComputeGrowthResult.ComputeGrowthResultItem>  totals_regionid = new HashMap<String,ComputeGrowthResult.ComputeGrowthResultItem> ();
			
			
			for (ValuesForGrowthKDComputation c : currentSegmentsForAveraging.values()) {
				
				// Only segments with an accepted growth contribute. Rejected or unmatched ones are
				// skipped for every grouping alike.
				if (c.volumeData.hasAADTChange()) {
					// accumulate totals systemwide, by region and route, by region and RFC, by RFC and by region
					result.systemwide.addGKD(c.getVolumeData());
					
					if (c.getReferencing().getRouteID() != null && c.getReferencing().getRegionID() != null) {
						String regionid_route = c.referencing.getRegionIDRouteKey();
						
						ComputeGrowthResult.ComputeGrowthResultItem total_regionid_route_count = totals_regionid_route.get(regionid_route);
						if (total_regionid_route_count == null) {
							// The first segment in a group seeds the item with its growth. Later
							// segments are added with addGKD.
							total_regionid_route_count = new ComputeGrowthResult.ComputeGrowthResultItem(c.getVolumeData().getAADTChange());
							totals_regionid_route.put(regionid_route, total_regionid_route_count);
						} else {
							total_regionid_route_count.addGKD(c.getVolumeData());
						}
					}
					
					// An RFC of zero or below is excluded from the RFC-based groupings.
					if (c.getReferencing().getRoadFC() > 0 && c.getReferencing().getRegionID() != null) {
						String regionid_rfc = c.referencing.getRegionIDRFCKey();
						ComputeGrowthResult.ComputeGrowthResultItem total_regionid_rfc_count = totals_regionid_rfc.get(regionid_rfc);
						if (total_regionid_rfc_count == null) {
							total_regionid_rfc_count = new ComputeGrowthResult.ComputeGrowthResultItem(c.getVolumeData().getAADTChange());
							totals_regionid_rfc.put(regionid_rfc, total_regionid_rfc_count);
						} else {
							total_regionid_rfc_count.addGKD(c.getVolumeData());
						}
					}
					
					if (c.getReferencing().getRoadFC() > 0) {
						ComputeGrowthResult.ComputeGrowthResultItem total_rfc_count = totals_rfc.get(c.referencing.rfc);
						if (total_rfc_count == null) {
							total_rfc_count = new ComputeGrowthResult.ComputeGrowthResultItem(c.getVolumeData().getAADTChange());
							totals_rfc.put(c.getReferencing().getRoadFC(), total_rfc_count);
						} else {
							total_rfc_count.addGKD(c.getVolumeData());
						}
					}
					
					if (c.referencing.regionID != null) {
						// Region totals are keyed in upper case, and the lookup below upper-cases
						// too, so regions that differ only in case share one average.
						String regionID_UpperCase = c.referencing.regionID.toUpperCase();
						
						ComputeGrowthResult.ComputeGrowthResultItem total_regionid_count = totals_regionid.get(regionID_UpperCase);
						
						if (total_regionid_count == null) {
							total_regionid_count = new ComputeGrowthResult.ComputeGrowthResultItem(c.getVolumeData().getAADTChange());
							totals_regionid.put(regionID_UpperCase, total_regionid_count);
						} else {
							total_regionid_count.addGKD(c.getVolumeData());
						}
					}
					
				}
				
			}
			
			
			// Below the systemwide minimum no grouping is published and no history-only segment
			// gets growth.
			if (result.systemwide.countGK < minObservations) {
				// not enough records to process further
				return;
			}
			
			// A grouping with fewer than minObservations members is dropped. With a minimum of 3,
			// a region/route with 2 direct segments publishes nothing, and its segments fall
			// through to the next level.
			for (Map.Entry<String, ComputeGrowthResult.ComputeGrowthResultItem> tc : totals_regionid_route.entrySet()) {
				if (tc.getValue().countGK >= minObservations) {
					result._regionid_route.put(tc.getKey(), tc.getValue().getAverageGKD());
				}
			}
			
			for (Map.Entry<String, ComputeGrowthResult.ComputeGrowthResultItem> tc : totals_regionid_rfc.entrySet()) {
				if (tc.getValue().countGK >= minObservations) {
					result._regionid_rfc.put(tc.getKey(), tc.getValue().getAverageGKD());
				}
			}
			


			for (Map.Entry<Integer, ComputeGrowthResult.ComputeGrowthResultItem> tc : totals_rfc.entrySet()) {
				if (tc.getValue().countGK >= minObservations) {
					result._rfc.put(tc.getKey(), tc.getValue().getAverageGKD());
				}
			}
			
			for (Map.Entry<String, ComputeGrowthResult.ComputeGrowthResultItem> tc : totals_regionid.entrySet()) {
				if (tc.getValue().countGK >= minObservations) {
					result._regionid.put(tc.getKey(), tc.getValue().getAverageGKD());
				}
			}
			
			ComputeGrowthResult.GKD systemwide_gkd = result.systemwide.getAverageGKD();
			
			// Only positive overflow is clipped. A systemwide average below the negative limit
			// stays as is.
			if (systemwide_gkd.growth > this.maxAvgGrowthFraction) {
				systemwide_gkd.growth = this.maxAvgGrowthFraction;
			}
			
			// Fallback order for each history-only segment: region/RFC, region, default growth by
			// RFC, systemwide. methodIsUnassigned guards every step, so the first successful apply
			// wins.
			for (ValuesForGrowthKDComputation c : segmentsWithOnlyHistory.values()) {
				
				ComputeGrowthResult.GKD growth = null;
				if (c.methodIsUnassigned() && c.referencing.getRegionID() != null && c.referencing.getRouteID() != null) {
					// is there value in this key
					String key = c.referencing.getRegionIDRouteKey();
					growth = result._regionid_route.get(key);
				}
				
				
				if (c.methodIsUnassigned() && c.referencing.getRoadFC() > 0 && c.referencing.getRegionID() != null) {
					// is there value in this key
					String key = c.referencing.getRegionIDRFCKey();
					growth = result._regionid_rfc.get(key);
					if (growth != null) {
						// applyGrowthKD may refuse an average whose magnitude exceeds
						// maxAvgGrowthFraction. The method then stays unassigned and the next
						// level is tried.
						applyGrowthKD(mathAndCodes, growth, c, GCAnalysisCode.RegionRFC);
					}
				}
				
				if (c.methodIsUnassigned() && c.referencing.getRegionID() != null) {
					// is there value in this key 
					String regionID_UpperCase = c.referencing.getRegionID().toUpperCase();
					ComputeGrowthResult.GKD gkd = result._regionid.get(regionID_UpperCase);
					if (gkd != null) {
						applyGrowthKD(mathAndCodes, gkd, c, GCAnalysisCode.Region);
					}
				}
				
				if (c.methodIsUnassigned() && this.defaultGrowthByRFC != null && c.referencing.getRoadFC() < this.defaultGrowthByRFC.length) {
					ComputeGrowthResult.GKD gkd_from_stations = new ComputeGrowthResult.GKD();
					// Growth comes from the defaults table, while K and D come from the RFC
					// average of direct segments when one was published.
					gkd_from_stations.growth = defaultGrowthByRFC[c.referencing.getRoadFC()];
					// take K and D from the average of segments with the same RFC, when available
					ComputeGrowthResult.GKD gkd_from_segments = result._rfc.get(c.referencing.getRoadFC());
					if (gkd_from_segments != null) {
						gkd_from_stations.K = gkd_from_segments.K;
						gkd_from_stations.D = gkd_from_segments.D;
					}
					applyGrowthKD(mathAndCodes, gkd_from_stations, c, GCAnalysisCode.RFCAverageStations);
				}
				
				
				if (c.methodIsUnassigned() && c.referencing.getRoadFC() > 0) {
					growth = result._rfc.get(c.referencing.getRoadFC());
				}
				
				if (c.methodIsUnassigned()) {
					// should be something by this point
					boolean res = applyGrowthKD(mathAndCodes, systemwide_gkd, c, GCAnalysisCode.Systemwide);
					if (!res) {
						throw new Exception("Cant apply growth to "+c.getReferencing().getClientSegmentID());
					}
				}
				
			}
			
		}
		
		
		
		/**
		 * Returns false without touching the segment when the growth magnitude is over the average
		 * limit or the method is Direct. Callers rely on this to move on to the next fallback.
		 */
		private boolean applyGrowthKD(MathAndCodes mathAndCodes, ComputeGrowthResult.GKD gkd, ValuesForGrowthKDComputation c, 
				GCAnalysisCode usedmethod) {
			double absGrowth = Math.abs(gkd.growth);
			if (absGrowth > this.maxAvgGrowthFraction) {
				return false;
			}
			if (usedmethod == GCAnalysisCode.Direct) {
				//already have aadt value
				return false;
			}
			
			c.volumeData.aadtChange = gkd.growth;
			
			// The projected AADT is the history AADT grown by the chosen rate over year minus the
			// history year.
			double aadt = mathAndCodes.calculateFutureValue(c.previousVolume.getAADT(), this.year - c.previousYear, 
										c.getVolumeData().getAADTChange());
			c.volumeData.setAADT(aadt);

			// One-way segments get D of 1.0 regardless of the average D.
			if (c.getReferencing().isOneWay()) {
				c.adjustKD(gkd.K, 1.0);
			} else {
				c.adjustKD(gkd.K, gkd.D);
			}
			
			// Recording the method code makes methodIsUnassigned false, which ends the fallback
			// chain for this segment.
			int v_code = mathAndCodes.getCodeValue(usedmethod);
			
			c.processing.setVMethod(v_code);
			return true;
		}

		
		/**
		 * Passing false returns the live map view rather than a copy.
		 */
		public Collection<ValuesForGrowthKDComputation> getOtherSegmentValues(boolean excludeAADTOfZero) {
			if (excludeAADTOfZero) {
				ArrayList<ValuesForGrowthKDComputation> result
					= new ArrayList<ValuesForGrowthKDComputation>();
				for (ValuesForGrowthKDComputation c : segmentsWithOnlyHistory.values()) {
					if (c.hasAADT()) {
						result.add(c);
					}
				}
				return result;
			} else
				return segmentsWithOnlyHistory.values();
		}
		
		/**
		 * Only history-only segments are considered, and only those whose K and D were set through
		 * adjustKD.
		 */
		public Collection<ValuesForGrowthKDComputation> getKD(boolean excludeAADTOfZero) {
			ArrayList<ValuesForGrowthKDComputation> result
				= new ArrayList<ValuesForGrowthKDComputation>();
			for (ValuesForGrowthKDComputation c : segmentsWithOnlyHistory.values()) {
				boolean ignoreDueToAADT = false;
				if (excludeAADTOfZero) {
					if (!c.hasAADT()) {
						ignoreDueToAADT = true;
					}
				}
				if (!ignoreDueToAADT) {
					if (c.KD_Was_Adjusted) {
						result.add(c);
					}
				}
			}
			return result;
		}
	}
	
	/**
	 * Working copy of a segment for the computation year. It carries the matched history year and
	 * volume alongside the current values, plus flags marking which values were adjusted.
	 */
	class ValuesForGrowthKDComputation extends GCTrafficSegmentImplDefault {
		private ValuesForGrowthKDComputation(GCTrafficSegmentReferencing ref, int yr) {
			super(GCTrafficClassDataScheme.NO_SCHEME);
			referencing.copyFrom(ref);
			year = yr;
		}
		
		/**
		 * These flags drive which segments the getters return for writing. Setting values directly
		 * on volumeData bypasses them.
		 */
		protected boolean AADT_Was_Adjusted = false;
		protected boolean KD_Was_Adjusted = false;
		
		
		
		public void adjustKD(double k, double d) {
			this.volumeData.setKD(k, d);
			KD_Was_Adjusted = true;
		}
		
		public int methodCode() {
			return super.getProcessData().getVolumeMethod();
		}
		
		/**
		 * Any method code of zero or below is treated as not yet assigned.
		 */
		public boolean methodIsUnassigned() {
			return super.getProcessData().getVolumeMethod() <= 0;
		}
		
		public double currentAADT() {
			return super.getVolumeData().getAADT();
		}
		
		/**
		 * Writes the aadt field directly and sets AADT_Was_Adjusted. It requires previousVolume,
		 * previousYear and the AADT change to be set first.
		 */
		public void setCurrentAADT(MathAndCodes mathAndCodes) {
			double aadt = mathAndCodes.calculateFutureValue(this.previousVolume.getAADT(), year - previousYear, 
					this.getVolumeData().getAADTChange());
			this.volumeData.aadt = aadt;
			AADT_Was_Adjusted = true;
		}
		
		public boolean hasAADT() {
			return super.getVolumeData().hasVolumeData();
		}
		
		public final int currentYear() {
			return year;
		}
		
		/**
		 * Volume data from the matched history record, separate from the current volumeData.
		 */
		public VolumeDataImplDefault previousVolume
			= new VolumeDataImplDefault(this);
		
		public int previousYear;

		/**
		 * Formats as the referencing, the history year and AADT, the method code in brackets, then
		 * growth, K30 and D30 as percentages, each value multiplied by 100 before formatting.
		 */
		public String toString() {
			StringBuilder result = new StringBuilder();
			result.append(super.getReferencing().toString());
			result.append(' ');
			result.append(previousYear);
			result.append('=');
			result.append(this.previousVolume.getAADT());
			result.append(" [");
			result.append(methodCode());
			result.append("] G=");
			result.append(RawFmtUtils.df3.format(100.0 * getVolumeData().getAADTChange()));
			result.append("% K30=");
			result.append(RawFmtUtils.df3.format(100.0 * getVolumeData().getK30()));
			result.append("% D30=");
			result.append(RawFmtUtils.df3.format(100.0 * getVolumeData().getD30()));
			result.append('%');
			return result.toString();
		}

	}



}
