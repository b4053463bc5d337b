/*
 * Counts stations per region, split by a caller-chosen list of station groups (the "cols"
 * parameter) and by monitype, and writes each region as one comma-separated line. report asks the
 * site-group store to stream stations into a RegionGroupCountReceiverImpl, which keeps one RGCRRow
 * per region name. After the stream ends, report fills in each row's description. doReport then
 * maps each region name to that row's text. Descriptions must be filled before rows are sorted or
 * printed, since compareTo and toString read them.
 */
package com.wellalin.traffic.report.impl;

import bias.security.User;

import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.ps.RegionGroupCountReceiver;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.util.MapReportResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class _StationGroupMembershipByRegionReport extends Report {

	@Override
	public ReportInfo getInfo() {
		ReportInfo result = new ReportInfo(
			"stationbyregandgroups",
			"1",
			ReportInfo.ReportParam.createArray("cols"),
			false,
			true,
			false,
			false,
			false,
			true,
			false,
			false,
			false,
			false,
			false,
			false,
			true,
			1,
			1);
		return result;
	}

	@Override
	protected ReportResult doReport(ReportRequest request) throws Exception {
		// The chosen group names become the columns, and their order fixes where each count
		// appears in the output row.
		String[] paramCols = request.getParameters("cols");
		RegionGroupCountReceiverImpl receiver = this.report(request.getUser(), paramCols);
		MapReportResult result = new MapReportResult();
		Iterator<Map.Entry<String, RegionGroupCountReceiverImpl.RGCRRow>> rows = receiver.rows.entrySet().iterator();
		while (rows.hasNext()) {
			Map.Entry<String, RegionGroupCountReceiverImpl.RGCRRow> r = rows.next();
			// Rows come out in hash-map order keyed by region name, not sorted by description.
			result.put(r.getKey(), r.getValue().toString());
		}
		return result;
	}

	public RegionGroupCountReceiverImpl report(User user, String[] paramCols) throws Exception {
		// There are four monitype slots, so a station's moniType must be 0 to 3, or the station
		// lands in the row's error count.
		RegionGroupCountReceiverImpl receiver = new RegionGroupCountReceiverImpl(paramCols, 4);
		getService().getPs().getPsSitegroup().getCountStationsInGroupsByRegion(user, paramCols, receiver);

		// This runs after the stream call has returned, so every region row already exists; a
		// failed group lookup leaves "-" as the description instead of null.
		Iterator<RegionGroupCountReceiverImpl.RGCRRow> it = receiver.unsortedRows();
		while (it.hasNext()) {
			RegionGroupCountReceiverImpl.RGCRRow e = it.next();
			try {
				SiteGroup sg = getService().getPs().getPsSitegroup().getSiteGroup(e.regionGroupName);
				e.regionGroupDescription = sg.getDescription();
			} catch (Exception ex) {
				e.regionGroupDescription = "-";
			}
		}
		return receiver;
	}

	public class RegionGroupCountReceiverImpl implements RegionGroupCountReceiver {

		public final int numberOfMonitypes;
		public final String[] groupCols;
		/**
		 * Maps each column group name to its position in groupCols; a duplicate name keeps its
		 * last position.
		 */
		private HashMap<String, Integer> index = new HashMap<String, Integer>();

		public RegionGroupCountReceiverImpl(String[] groupCols, int numberOfMonitypes) {
			this.groupCols = groupCols;
			this.numberOfMonitypes = numberOfMonitypes;
			for (int i = 0; i < groupCols.length; ++i) {
				index.put(groupCols[i], i);
			}
		}

		private HashMap<String, RGCRRow> rows = new HashMap<String, RGCRRow>();

		@Override
		public boolean receive(StationWithSelectedGroups value) {
			// Stations without a region all share the row keyed by the empty string.
			if (value.regionGroupName == null) {
				value.regionGroupName = "";
			}
			RGCRRow row = rows.get(value.regionGroupName);
			if (row == null) {
				row = new RGCRRow(value.regionGroupName, groupCols.length, numberOfMonitypes);
				rows.put(value.regionGroupName, row);
			}
			try {
				for (String col : value.groupNames) {
					// A group name that is not in groupCols yields null here; unboxing it throws,
					// and the station is counted under errors.
					int indexOfGroupname = index.get(col);
					row.countPerColumnGroup[indexOfGroupname]++;
				}

				if (value.groupNames.size() > 0) {
					row.countStationsWithColGroup++;
				}

				// Example with cols A,B,C: a station in A and B adds 1 to columns 0 and 1, and 1
				// to both the with-group and more-than-one counters.
				if (value.groupNames.size() > 1) {
					row.countStationsWithMoreThan1ColGroup++;
				}
				// The per-monitype sums also serve as the region's station total, which
				// getCountStations adds up.
				row.sumByMonitype[value.moniType]++;

			} catch (Exception ex) {
				row.errors++;
			}

			return true;
		}

		public Iterator<RGCRRow> unsortedRows() {
			return rows.values().iterator();
		}

		/**
		 * Copies the rows into a list and sorts them by description, so report must have filled
		 * the descriptions first.
		 */
		public Iterator<RGCRRow> sortedRows() {
			List<RGCRRow> result = new ArrayList<RGCRRow>();
			Iterator<RGCRRow> unsorted = this.unsortedRows();
			while (unsorted.hasNext()) {
				result.add(unsorted.next());
			}
			Collections.sort(result);
			return result.iterator();
		}

		/**
		 * Adds each column's count over all regions, giving one total per column group.
		 */
		public int[] sumGroupCols() {
			int[] result = new int[groupCols.length];
			Iterator<Map.Entry<String, RGCRRow>> it = rows.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, RGCRRow> e = it.next();
				for (int colGroupId = 0; colGroupId < result.length; ++colGroupId) {
					result[colGroupId] += e.getValue().countPerColumnGroup[colGroupId];
				}
			}
			return result;
		}

		public class RGCRRow implements Comparable<RGCRRow> {
			public final String regionGroupName;
			public String regionGroupDescription;
			public final int[] countPerColumnGroup;
			public int countStationsWithColGroup;
			public int countStationsWithMoreThan1ColGroup;
			public final int[] sumByMonitype;
			public int errors;

			public RGCRRow(String groupName, int groupCols, int monitypeCols) {
				this.regionGroupName = groupName;
				this.countPerColumnGroup = new int[groupCols];
				this.sumByMonitype = new int[monitypeCols];
			}

			/**
			 * Counts the stations in the region that belong to none of the selected column groups.
			 */
			public int countStationsWithNoColGroup() {
				return this.getCountStations() - this.countStationsWithColGroup;
			}

			public int getCountStations() {
				int result = 0;
				for (int c : sumByMonitype) {
					result += c;
				}
				return result;
			}

			@Override
			public String toString() {
				StringBuilder result = new StringBuilder();
				result.append(this.regionGroupDescription);
				result.append(',');
				for (int i = 0; i < this.countPerColumnGroup.length; ++i) {
					result.append(this.countPerColumnGroup[i]);
					result.append(',');
				}
				result.append(this.countStationsWithColGroup);
				result.append(',');
				result.append(this.countStationsWithMoreThan1ColGroup);
				result.append(',');
				for (int i = 0; i < this.sumByMonitype.length; ++i) {
					result.append(this.sumByMonitype[i]);
					result.append(',');
				}
				result.append(getCountStations());
				result.append(',');
				result.append(this.errors);
				return result.toString();

			}

			@Override
			public int compareTo(RGCRRow o) {
				return this.regionGroupDescription.compareTo(o.regionGroupDescription);
			}
		}
	}
}
