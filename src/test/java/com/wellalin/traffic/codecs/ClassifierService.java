package com.wellalin.traffic.codecs;

import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.filters.VehicleClassifier;
import com.wellalin.traffic.queries.UDVCQuery;

/**
 * Test support: the service as a decoder reaches it through WimnetWebHelper to get its site's
 * vehicle classifier, built behind the licence (init is never called), handing out one classifier.
 */
public class ClassifierService extends WimnetServiceImpl {

	private final UDVCQuery classifiers;

	private ClassifierService(final VehicleClassifier classifier) {
		classifiers = new UDVCQuery() {
			@Override
			public VehicleClassifier getClassifier(String nameOrGCID) {
				return classifier;
			}
		};
	}

	@Override
	public UDVCQuery getUDVCQuery() {
		return classifiers;
	}

	/** Makes this the service that WimnetWebHelper hands out. */
	public static void install(VehicleClassifier classifier) {
		WimnetWebHelper.setWimnetService(new ClassifierService(classifier));
	}
}
