/*
 * Predicate for checkbox-style form values. It is true for "true" or "on" in any case, false for
 * any other text, and the constructor's default for null; the no-argument constructor uses false
 * as that default.
 */
package com.wellalin.traffic.actions;

import java.util.function.Predicate;

public class IsChecked implements Predicate<String>
{
	private final boolean deflt;
	public IsChecked()
	{
		this(false);
	}
	public IsChecked(boolean deflt)
	{
		this.deflt = deflt;
	}
	@Override
	public boolean test(String v)
	{
		if(v == null) return deflt;
		return v.equalsIgnoreCase("true") || v.equalsIgnoreCase("on");
	}	        		
}
