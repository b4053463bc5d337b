package com.wellalin.traffic.balancing;

import java.util.List;

/**
 * Implemented by the classes that ScriptedRuleClassWriter generates; compute writes its result
 * into output.
 */
public interface TrafficBalancingRuleDefinition {

	/**
	 * Returns the original script.
	 */
	public String getScript();
	
	/**
	 * Returns the compiled java script.
	 */
	public String getCompiledScript();
	
	/** Collects input objects/planes. */
	public void getInputIDs(List<Object> result);
	
	/** Returns the output location ID. */
	public int getOutputLocID();
	
	/**
	 * Computes the output.
	 * @param input traffic volume loader, OD matrix loader, ...
	 * @param output where to collect the result
	 * @throws Exception if data is needed, but not available
	 */
	public void compute(BalancingInputs input, BalancingOutputs output) throws Exception;
	
}
