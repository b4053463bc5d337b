/*
 * Wraps an int array, set directly or taken from a Vehicle's group array. It orders arrays shorter
 * first, then by the first element that differs. toString joins the elements with no separator.
 */
package com.wellalin.traffic.actions;

import com.wellalin.traffic.common.Vehicle;

class GroupArray implements Comparable<GroupArray>  
{
	public int [] data;
	
	public GroupArray(){}
	public GroupArray(int [] groups)
	{
		data = groups;
	}
	public void setData(Vehicle value)
	{        		
		setData(value.toGroupArray());
	}
	public void setData(int [] value)
	{
		data = value;
	}
	@Override
	public int compareTo(GroupArray value)
	{	
		return compareTo(value.data);
	} 
	public int compareTo(int [] valuedata)
	{	
		// Length wins first: a 2-element array sorts before any 3-element one, whatever their
		// contents.
		if(data.length != valuedata.length) return data.length-valuedata.length;
		// Equal lengths compare element by element: {2,5} against {2,7} returns -2.
		for(int i=0;i<valuedata.length;i++) if(data[i] != valuedata[i]) return data[i] - valuedata[i];
		return 0;
	} 

	public String toString()
	{
		// With no separator, {1,12} and {11,2} both print "112".
		StringBuffer result = new StringBuffer();
		for(int i=0;i<data.length;i++)
		{
			result.append(data[i]);
		}
		return result.toString();
	}      	
}
