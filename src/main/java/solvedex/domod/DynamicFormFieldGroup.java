/*
 * A field group with a numeric ID and a label; getId returns the ID boxed as an Integer.
 */
package solvedex.domod;

import sytator.domod.IdDescInterface;

public class DynamicFormFieldGroup implements IdDescInterface
{
	public final int fieldGroupID;
	public final String label;

	public DynamicFormFieldGroup(int id, String label)
	{
		fieldGroupID = id;
		this.label = label;
	}
	
	@Override
	public Object getId() {
		return fieldGroupID;
	}

	@Override
	public String getDescription() {
		return label;
	}

}
