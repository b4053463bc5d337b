/*
 * Holds a scheme's classifications in order and adds lookups by index or by name and a list of
 * their descriptions.
 */
package com.wellalin.traffic.common;

import java.util.ArrayList;

public class VehicleClassificationList extends ArrayList<VehicleClassification>
{
  private static final long serialVersionUID = 1L;

	public void addClassification(VehicleClassification aVehicleClassification)
	{
		add(aVehicleClassification);
	}

	public VehicleClassification getClassification(int index)
	{
		return get(index);
	}

	public VehicleClassification getClassification(String value)
	{
		for (int i = 0; i < this.size(); i++)
		{
			// Compares the element's fully qualified Java class name, ignoring case, not the
			// classification's own name, and returns the first match or null.
			if (get(i).getClass().getName()
					.equalsIgnoreCase(value))
				return getClassification(i);
		}
		return null;
	}

	public String[] getSummary()
	{
		String vResult[] = new String[this.size()];
		for (int i = 0; i < this.size(); i++)
			vResult[i] = getClassification(i).getDescription();
		return vResult;
	}
}
