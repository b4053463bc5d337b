package solvedex.gcfuri.protocol;

import solvedex.traffic.formats.GeoType;

/**
 * survey/geotype/id?observations=kind: the data of one survey, optionally with its individual
 * vehicle observations.
 */
public class GCFCountsSurveyUri extends GCFUri {

	public static final String PATH = "survey";
	static final String PARAM_OBSERVATIONS = "observations";

	public GCFCountsSurveyUri(GeoType objectType, String objectID) {
		super(objectType, objectID);
	}

	/**
	 * @param addAll true asks for all observations, false for counts only
	 */
	public void addObservations(boolean addAll) {
		setObservations(addAll ? ResponseObservationsEnum.all : ResponseObservationsEnum.none);
	}

	void setObservations(ResponseObservationsEnum value) {
		// none is sent as no parameter, so an absent observations value means counts only.
		setParam(PARAM_OBSERVATIONS, value == ResponseObservationsEnum.none ? null : value.name());
	}

	@Override
	public String toURIPathString() {
		// No period here; the path ends after the ID, or earlier when the ID is null.
		return toPath(PATH, object_type, object_id);
	}
}
