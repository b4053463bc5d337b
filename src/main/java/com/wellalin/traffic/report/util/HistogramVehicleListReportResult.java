/*
 * Holds a histogram and a list of vehicle lists as one report result, and merges two such results
 * into a new one. Merging wraps each histogram in a HistogramReportResult and adds them. It adds
 * the vehicle lists pair by pair, by index, through VehicleListResult. Reading and writing go
 * through ReportResultIO, and reading copies the fields of the freshly read result into this
 * instance.
 */
package com.wellalin.traffic.report.util;

import com.wellalin.traffic.common.VehicleList;
import com.wellalin.traffic.report.CannotMergeResultException;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.ReportResultIO;
import com.ixnovia.math.Histogram;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.w3c.dom.Node;

public class HistogramVehicleListReportResult extends ReportResult {

	private Histogram theHist;
	private ArrayList<VehicleList> theVehLists;

	public HistogramVehicleListReportResult() {
		this(new Histogram(), new ArrayList<VehicleList>());
	}

	public HistogramVehicleListReportResult(Histogram aHist, ArrayList<VehicleList> aVehList) {
		theHist = aHist;
		theVehLists = aVehList;
	}

	/**
	 * Only another HistogramVehicleListReportResult can be merged; any other type raises
	 * CannotMergeResultException with code 100. The merged histogram and lists go into a newly
	 * constructed result.
	 */
	public ReportResult doAdd(ReportResult other) throws CannotMergeResultException {
		if (!(other instanceof HistogramVehicleListReportResult)) {
			throw new CannotMergeResultException(other, 100);
		} else {
			HistogramVehicleListReportResult anotherRes;
			anotherRes = (HistogramVehicleListReportResult) other;

			HistogramReportResult otherHist = new HistogramReportResult(anotherRes.getHistogram());
			ArrayList<VehicleList> otherVehLists = anotherRes.getVehicleLists();
			
			HistogramReportResult thisHist = new HistogramReportResult(getHistogram());
            ArrayList<VehicleList> thisVehLists = getVehicleLists();
			
			HistogramReportResult mergedHistogram = (HistogramReportResult) thisHist.add(otherHist);

			ArrayList<VehicleList> mergedVehicleLists = new ArrayList<VehicleList>();

			// The loop runs over this result's list count and pairs lists by position. If the
			// other result has fewer lists, get(i) throws IndexOutOfBoundsException, and any extra
			// lists it has are left out of the merge.
			for (int i = 0; i < thisVehLists.size(); i++) {
				VehicleList thisList = thisVehLists.get(i);
				VehicleList otherList = otherVehLists.get(i);

				VehicleListResult aResult = new VehicleListResult();
				aResult.setData(thisList);
				VehicleListResult bResult = new VehicleListResult();
				bResult.setData(otherList);
				aResult = (VehicleListResult) aResult.add(bResult);
				mergedVehicleLists.add(aResult.getVehicleList());
			}

			return new HistogramVehicleListReportResult(mergedHistogram.getHistogram(), mergedVehicleLists);

		}
	}

	public Histogram getHistogram() {
		return theHist;
	}

	public ArrayList<VehicleList> getVehicleLists() {
		return theVehLists;
	}

	@Override
	public void readStream(InputStream in) throws Exception {
		
		// The stream must decode to a HistogramVehicleListReportResult, otherwise the cast throws
		// ClassCastException.
		HistogramVehicleListReportResult readResult = (HistogramVehicleListReportResult) ReportResultIO.read(in, false);
		theVehLists = readResult.theVehLists;
		theHist = readResult.theHist;
	}

	private void parseHistogramVehicleListReport(Node node) throws Exception {

	}

	@Override
	public void writeStream(OutputStream os, String EOL) throws Exception {
		ReportResultIO.write(this, os, false, EOL);
	}

}
