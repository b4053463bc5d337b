/*
 * Tells the framework which class names to use for station IDs, regional hierarchy, road
 * classification, linear referencing and weather. It also adds one MDOT rounding method. doInit
 * must run before getLinearReferencing, because the flag it sets decides whether linear
 * referencing is offered at all.
 */
package gov.lorderio.traffic;

public class CustomizationDriver extends com.wellalin.traffic.US_CustomizationDriver {

	/** True, if LRS data is enabled. */
	private boolean useLRS = false;
	
	@Override
	public final int getVersion() { return 3; }

	@Override
	protected void doInit( String value ) throws Exception {
		if( value != null ) {
			// A case-sensitive substring test, so "uselrs" anywhere in the init string turns it
			// on; a null string leaves it off.
			if( value.contains( "uselrs" ) ) {
				useLRS = true;
			}
		}
	}

	@Override
	public String getStationIdentification() {
		return COSQ.class.getName();
	}
	
	@Override
	public String getRegionalHierarchy() {
		return MDOTRegionalHierarchy.class.getName();
	}

	@Override
	public java.util.List<com.wellalin.traffic.common.DataFormatting> getCustomDataRoundingMethods() {
		java.util.ArrayList<com.wellalin.traffic.common.DataFormatting> result = new java.util.ArrayList<>();
		result.add( com.wellalin.traffic.common.DataFormatting.RoundingTypes.MDOT_ROUNDING.create() );
		return result;
	}

	@Override
	protected void addRoadClassificationClasses( java.util.List<String> result ) {
		result.add( RoadClassificationSystemImpl.class.getName() );
	}

	@Override
	public String getLinearReferencing() {
		// Null when the flag is off.
		return useLRS ? MDOTLinearReferencing.class.getName() : null;
	}
	
	@Override
	public String getWeatherService() {
		return US_NationalWeatherService_MS.class.getName();
	}
	/**
	 * Weather service with the state id fixed to "MS".
	 */
	public static class US_NationalWeatherService_MS extends com.wellalin.traffic.US_CustomizationDriver.US_NationalWeatherService {
		@Override
		protected String getStateId() { return "MS"; }
	}
	
	
}
