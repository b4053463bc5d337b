package com.wellalin.traffic.qa.atr;

import java.util.ArrayList;

/**
 * Describes an alert's algorithm.
 * The station QC references list only the parameters that are used by that specific alert (implementation class).
 * 
 */
public class AlgorithmInfo {
	
	public final ArrayList<String> lines = new ArrayList<String>();
	private QCBenchmarkParamEnum[] stationQCRef = new QCBenchmarkParamEnum[0];
	
	public String finalTest;

	/**
	 * Each add call replaces any earlier references rather than appending, so the last call
	 * decides the list.
	 */
	public void addSingleQCRef(QCBenchmarkParamEnum key) {
		this.stationQCRef = new QCBenchmarkParamEnum[] {key};
	}

	public void addDoubleQCRef(QCBenchmarkParamEnum key1, QCBenchmarkParamEnum key2) {
		this.stationQCRef = new QCBenchmarkParamEnum[] {key1, key2};
	}

	/**
	 * Returns the internal array itself, and it is empty until an add method is called.
	 */
	public QCBenchmarkParamEnum[] getStationQCRef() {
		return stationQCRef;
	}

}
