/*
 * Base for rules that act on an AnnualTallyGrid and return an int array.
 */
package com.wellalin.traffic.adt;

import com.wellalin.traffic.WimnetException;

/**
 * Base class for rules applied to an AnnualTallyGrid.
 */

public abstract class EstimatorRule {
	
	public final int[] perform(AnnualTallyGrid result) throws WimnetException {
		// The grid is tagged with the rule's name before doPerform runs; perform is final, so
		// subclasses cannot skip this step.
		result.setController(getName());
		return doPerform(result);
	}
	
	public abstract String getName();
	protected abstract int[] doPerform(AnnualTallyGrid result) throws WimnetException ;
	
	
	protected void debug(Object value){
		System.out.print( getClass().getName() );
		System.out.print(':');
		System.out.println( value );
	}

}
