package com.wellalin.traffic.report.util;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleList;
import com.wellalin.traffic.common.VehicleXMLParser;
import com.wellalin.traffic.filters.VehicleXMLWriter;
import com.wellalin.traffic.report.CannotMergeResultException;
import com.wellalin.traffic.report.ReportResult;
import com.ixnovia.io.XMLWriter;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * A list of vehicles. As the end of a filter chain it collects every vehicle it is given; it is
 * written as an XML vehicle list.
 */
public class VehicleListResult extends ReportResult {

	/**
	 * Replaced whole by setData and readStream; add and doFilter append to whichever list is
	 * current.
	 */
	private VehicleList data;

	public VehicleListResult() {
		this(new VehicleList());
	}

	public VehicleListResult(VehicleList list) {
		data = list;
	}

	public void setData(VehicleList list) {
		data = list;
	}

	public VehicleList getVehicleList() {
		return data;
	}

	public void add(Vehicle vehicle) {
		data.add(vehicle);
	}

	@Override
	protected boolean doFilter(Vehicle vehicle) throws Exception {
		// Every vehicle given is collected; none is turned away here.
		add(vehicle);
		return true;
	}

	/**
	 * A new result holding the vehicles of this list followed by those of the other.
	 */
	@Override
	protected ReportResult doAdd(ReportResult other) throws CannotMergeResultException {
		if (!(other instanceof VehicleListResult))
			throw new CannotMergeResultException(this, CannotMergeResultException.CODE_INCOMPATIBLE_CLASS);
		// A fresh list, so the merged result does not share either source's list object; this
		// list's vehicles come first.
		VehicleList merged = new VehicleList();
		merged.add(data);
		merged.add(((VehicleListResult) other).data);
		VehicleListResult result = new VehicleListResult(merged);
		// Args and time range come from this result only; the other's are not consulted.
		result.setArgs(getArgs());
		result.setFromTime(getFromTime());
		result.setToTime(getToTime());
		return result;
	}

	@Override
	public void writeStream(OutputStream os, String EOL) throws Exception {
		PrintWriter pw = new PrintWriter(os);
		XMLWriter xml = new XMLWriter(pw);
		new VehicleXMLWriter(xml, null).printVehicles(data);
		// The writer buffers, so it is flushed; the stream is left open for the caller.
		pw.flush();
	}

	@Override
	public void readStream(InputStream in) throws Exception {
		// Replaces the current list instead of appending to it.
		data = new VehicleXMLParser().parseVehicles(in);
	}
}
