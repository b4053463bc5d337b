/*
 * Name and value pair stored as text; the int and double constructors convert the value first, so
 * 2.0 becomes "2.0".
 */
package com.wellalin.traffic.common;

public class WimnetProperty extends NameDescriptionInterfaceImpl {

	public WimnetProperty(String aName, String aValue) {
		super(aName, aValue);
	}
	public WimnetProperty(String aName, int aValue) {
		super(aName, Integer.toString(aValue));
	}
	public WimnetProperty(String aName, double aValue) {
		super(aName, Double.toString(aValue));
	}

}
