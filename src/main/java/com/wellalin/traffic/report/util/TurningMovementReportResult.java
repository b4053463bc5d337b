package com.wellalin.traffic.report.util;

import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TurningMovementIntersection;
import com.wellalin.traffic.report.ReportResult;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Turning movement counts of an intersection: for each kind of count (0 vehicles, 1 trucks, 2
 * bikes, 3 pedestrians) the count from each direction to each direction (directions 0 to 8, as in
 * TurningMovementIntersection), with the number of tallies read.
 * <p>
 * Stream format, tab separated: a line "tallies n", then a line "kind from to count" for each
 * count that is not 0.
 */
public class TurningMovementReportResult extends ReportResult {

	private static final String TAB = "\t";
	private static final int KINDS = 4;
	private static final int DIRECTIONS = 9;

	/**
	 * Indexed [kind][from][to]; a kind outside 0 to 3 or a direction outside 0 to 8 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private final int[][][] counts = new int[KINDS][DIRECTIONS][DIRECTIONS];

	private int tallies;

	public void setCountValue(int kind, int fromDir, int toDir, int value) {
		counts[kind][fromDir][toDir] = value;
	}

	public int getCountValue(int kind, int fromDir, int toDir) {
		return counts[kind][fromDir][toDir];
	}

	public void setTallies(int value) {
		tallies = value;
	}

	/**
	 * The intersection of the station (its roads from its monitored positions) holding these
	 * counts.
	 */
	public TurningMovementIntersection getIntersection(TrafficMonitoringStation station) throws Exception {
		TurningMovementIntersection result = new TurningMovementIntersection(station);
		// Every pair and kind is copied, zeros included, so the intersection holds all 9 by 9
		// movements of each kind.
		for (int from = 0; from < DIRECTIONS; from++)
			for (int to = 0; to < DIRECTIONS; to++)
				for (int kind = 0; kind < KINDS; kind++)
					result.getData(from, to).setValueForClass(kind, counts[kind][from][to]);
		return result;
	}

	@Override
	public void writeStream(OutputStream os, String EOL) throws Exception {
		PrintWriter out = new PrintWriter(os);
		out.print("tallies" + TAB + tallies + EOL);
		for (int kind = 0; kind < KINDS; kind++)
			for (int from = 0; from < DIRECTIONS; from++)
				for (int to = 0; to < DIRECTIONS; to++)
					if (counts[kind][from][to] != 0)
						out.print(kind + TAB + from + TAB + to + TAB + counts[kind][from][to] + EOL);
		out.flush();
	}

	@Override
	public void readStream(InputStream in) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		String line;
		while ((line = reader.readLine()) != null) {
			if (line.length() == 0)
				continue;
			String[] f = line.split(TAB);
			// The tallies line may come anywhere; every other line needs four fields.
			if (f[0].equals("tallies"))
				tallies = Integer.parseInt(f[1]);
			else
				setCountValue(Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]),
						Integer.parseInt(f[3]));
		}
	}
}
