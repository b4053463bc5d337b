/*
 * Holds a stored rule definition as plain public fields. Only the two script getters return stored
 * values; the other interface methods do nothing or return 0. create loads and instantiates the
 * generated class named by className.
 */
package com.wellalin.traffic.balancing;

import java.util.List;

public final class TrafficBalancingRuleDefinitionStorageImpl implements TrafficBalancingRuleDefinition {

	public int contentID;
	public String comment;
	public String leftSideRule;
	public String rightSideOriginalScript;
	public String rightSideCompiledScript;
	public String className;
	/**
	 * True selects the hourly volume form and false the AADT form when the rule is compiled.
	 */
	public boolean hourlyOrAnnual; 

	@Override
	public String getScript() {
		return rightSideOriginalScript;
	}

	@Override
	public String getCompiledScript() {
		return rightSideCompiledScript;
	}

	@Override
	public void getInputIDs(List<Object> result) {
	}

	@Override
	public void compute(BalancingInputs input, BalancingOutputs output)	throws Exception {
	}

	@Override
	public int getOutputLocID() {
		return 0;
	}

	public TrafficBalancingRuleDefinition create() throws Exception {
		// className must be set, as compileRule does when it is null; a null name looks up a class
		// called "null" and fails.
		return (TrafficBalancingRuleDefinition) Class.forName("com.wellalin.traffic.balancing.objects." + className).newInstance(); 
	}

}
