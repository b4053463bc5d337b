/*
 * A classification system with metadata and an array of categories. Changing the category count
 * rebuilds the whole array with new empty categories, so appendItem and removeItem save the old
 * array first and copy the kept categories back into the new one.
 */
package solvedex.domod;

/**
 * Specifications to be used when referencing index codes.
 * 	Typical specifications for value ranges and precision. E.g. National Land Cover Code, and 21 families
 *
 * @see SolveDexClassificationCategory
 *
 */
public class SolveDexClassificationSystem extends GCObject
{
	// MetaData
	public String name;
	public String description;
	public SolveDexMarkets domain;
	public String organization;
	public String workProduct;
	public String url;
	public int defaultValue;
	
	private SolveDexClassificationCategory[] cats;
	public final ClassificationSystemMeasureScale levelOfMeasurement; // For the system
	public final UnitOfMeasure units; // For the system
	
	public SolveDexClassificationSystem(String nm, ClassificationSystemMeasureScale lom, UnitOfMeasure units, int numberOfCats)
	{
		this.name = nm;
		this.levelOfMeasurement = lom;
		this.units = units == null ? UnitOfMeasure.none : units;
		cats = new SolveDexClassificationCategory[0];
		setNumberOfCategories(numberOfCats);
	}

	public void setSystemID(long value) { uniqueID = value; }
	public long getSystemID() { return uniqueID; }
	
	// Replaces all categories with new empty ones when the count changes
	public void setNumberOfCategories(int numberOfCats)
	{
		if (numberOfCats == numberOfCategories()) {
			return;
		}
		cats = new SolveDexClassificationCategory[numberOfCats];
		for (int i = 0; i < numberOfCats; i++) {
			cats[i] = new SolveDexClassificationCategory(i);
		}
	}

	public int numberOfCategories()
	{
		return cats.length;
	}

	public long getOwnerID() { return ownerID; }
	public void setOwnerID(long value) { this.ownerID = value; }
	public SolveDexClassificationCategory getCategory(int index)
	{
		return cats[index];
	}
	
	// Creates an empty item with one slot per category
	public CountDataItem createItem()
	{
		CountDataItem result = new CountDataItem(numberOfCategories());
		return result;
	}

	public SolveDexClassificationCategory appendItem(String name, String description)
	{
		// The new category's index is the old count, for example 3 when three categories exist,
		// which matches the slot it is stored in.
		SolveDexClassificationCategory newItem = new SolveDexClassificationCategory(numberOfCategories());
		newItem.setName(name);
		newItem.description = description;
		// The old array must be saved first, because setNumberOfCategories replaces cats with new
		// empty categories that the loop then overwrites.
		SolveDexClassificationCategory[] oldCats = cats;
		setNumberOfCategories(oldCats.length + 1);
		for (int index = 0; index < oldCats.length; index++) {
			cats[index] = oldCats[index];
		}
		cats[oldCats.length] = newItem;
		return newItem;
	}
	/**
	 * The index must be between 0 and count-1; otherwise the copy overruns the shorter array.
	 * Calling this with no categories throws NegativeArraySizeException. Kept categories keep
	 * their own index values.
	 */
	public void removeItem(int index)
	{
		SolveDexClassificationCategory[] oldCats = cats;
		setNumberOfCategories(oldCats.length - 1);
		int newi = 0;
		for (int i = 0; i < oldCats.length; i++) {
			if (i != index) {
				cats[newi] = oldCats[i];
				newi++;
			}
		}
	}
	
	public String[] getCategoryNames()
	{
		String result[] = new String[cats.length];
		for (int i = 0; i < cats.length; i++) {
			result[i] = cats[i].toString();
		}
		return result;
	}
	
	/**
	 * Starts from 0, so negative values never count and an empty system gives 0; the result is
	 * truncated, so 3.7 becomes 3.
	 */
	public int getMaxValue()
	{
		double result = 0;
		for (SolveDexClassificationCategory c : cats) {
			if (c.value > result) {
				result = c.value;
			}
		}
		return (int)result;
	}
	
	@Override
	public String toString()
	{
		return name + " - " + description;
	}
}
