/*
 * One category of a classification system, with a fixed position index and descriptive fields;
 * toString returns the name, which may be null.
 */
package solvedex.domod;

public class SolveDexClassificationCategory extends GCObject
{
	private String name;
	public final int index;
	public double value;
	public String description;
	public String rule;
	public String color;
	public String reportlb;
	
	public SolveDexClassificationCategory(int index)
	{
		this.index = index;
	}

	public SolveDexClassificationCategory(int index, String nm)
	{
		this(index);
		setName(nm);
	}

	public void setGCID(long value) { uniqueID = value; }
	public long getGCID() { return uniqueID; }
	public void setName(String value) { this.name = value; }

	/**
	 * Copies the base IDs and all the descriptive fields but not index, which is final, so each
	 * object keeps its own position.
	 */
	public void copyFrom(SolveDexClassificationCategory source)
	{
		super.copyFrom(source);
		this.name = source.name;
		this.value = source.value;
		this.description = source.description;
		this.rule = source.rule;
		this.color = source.color;
		this.reportlb = source.reportlb;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
