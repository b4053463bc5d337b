package com.wellalin.traffic.thirdparty.gcfm;

import java.util.function.Supplier;

/** Generate a version identifier for the traffic server */
public class GCFMTrafficServerVersionSupplier implements Supplier<String>{
	@Override
	public String get() {
		// Fixed text that printTitleAndComment appends to the script comment.
		return "Traffic Server Build 176900";
	}
}
