/*
 * Holds a list of form data rows in insertion order and returns filtered or sorted views of it.
 * Filtering builds a new list that shares the same row objects. Sorting reorders this list in
 * place and returns it, so calls can be chained.
 */
package solvedex.domod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class DynamicFormDataList implements Iterable<DynamicFormData>
{
	private final ArrayList<DynamicFormData> recs = new ArrayList<>();
	public DynamicFormDataList()
	{
	}
	
	public void add(DynamicFormData rec)
	{
		recs.add(rec);
	}
	public DynamicFormData get(int index)
	{
		return recs.get(index);
	}
	public int size()
	{
		return recs.size();
	}
	public void clear()
	{
		recs.clear();
	}
	/**
	 * Station IDs match without regard to case. A null argument gives an empty list, and a row
	 * whose station ID is null never matches.
	 */
	public DynamicFormDataList selectByStationID(String stationID)
	{
		DynamicFormDataList result = new DynamicFormDataList();
		if (stationID == null) {
			return result;
		}
		
		for (DynamicFormData rec : recs) {
			if (stationID.equalsIgnoreCase(rec.getStationID())) {
				result.add(rec);
			}
		}
		return result;
	}
	
	
	/**
	 * Sorts in place; Collections.sort is stable, so rows with equal lastUpdated keep their
	 * current relative order.
	 */
	public DynamicFormDataList sortByLastUpdated(boolean oldestToYoungest)
	{
		Collections.sort(recs, new SortFormByLastUpdated(oldestToYoungest));
		return this;
	}
	class SortFormByLastUpdated implements Comparator<DynamicFormData>
	{
		private final boolean oldestToYoungest;
		private SortFormByLastUpdated(boolean oldestToYoungest)
		{
			this.oldestToYoungest = oldestToYoungest;
		}
		
		@Override
		public int compare(DynamicFormData o1, DynamicFormData o2)
		{
			if (o1.lastUpdated == o2.lastUpdated) {
				return 0;
			}
			// With true the order is ascending, for example lastUpdated 100 and 200 give -1, so
			// 100 comes first; with false it is reversed.
			if (oldestToYoungest) {
				return o1.lastUpdated > o2.lastUpdated ? 1 : -1;
			}
			return o1.lastUpdated < o2.lastUpdated ? 1 : -1;
		}
	}
	
	public DynamicFormDataList sortByStationID()
	{
		Collections.sort(recs, new SortFormByStationID());
		return this;
	}
	class SortFormByStationID implements Comparator<DynamicFormData>
	{
		@Override
		public int compare(DynamicFormData o1, DynamicFormData o2)
		{
			// A null station ID counts as "", so such rows sort first, and lower-casing makes the
			// order ignore case.
			String so1 = o1.getStationID();
			if (so1 == null) {
				so1 = "";
			}else {
				so1 = so1.toLowerCase();
			}
			String so2 = o2.getStationID();
			if (so2 == null) {
				so2 = "";
			}else {
				so2 = so2.toLowerCase();
			}
			return so1.compareTo(so2);
		}
	}
	@Override
	public Iterator<DynamicFormData> iterator()
	{
		return recs.iterator();
	}
}
