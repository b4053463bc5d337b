/*
 * Keeps ImageObjectInfo items and sorts them in place by date, by data type, by description, or by
 * date with description as a tie-break. Each sort method returns the list itself, so calls can be
 * chained. Every comparator derives from _ImageObjectInfoSortBy, which handles the direction in
 * one place and leaves only the field comparison to each subclass.
 */
package com.wellalin.traffic.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ImageObjectInfoList extends ArrayList<ImageObjectInfo>
{
	private static final long serialVersionUID = 1L;

	//------------------------------------------------------------

	public ImageObjectInfoList sortByDate(boolean asc)
	{
		// Collections.sort is stable, so items that compare equal keep their current relative
		// order. Sorting by one key after another therefore keeps the earlier order among ties.
		Collections.sort(this, new _SortByDate(asc));
		return this;
	}

	//------------------------------------------------------------

	public ImageObjectInfoList sortByDateAndDescription(boolean asc)
	{
		Collections.sort(this, new _SortByDateDescription(asc));
		return this;
	}
	
	//------------------------------------------------------------

	public ImageObjectInfoList sortByDataType(boolean asc)
	{
		Collections.sort(this, new _SortByDataType(asc));
		return this;
	}
	
	//------------------------------------------------------------

	public ImageObjectInfoList sortByDescription(boolean asc)
	{
		Collections.sort(this, new _SortByDescription(asc));
		return this;
	}

	//------------------------------------------------------------

	abstract static class _ImageObjectInfoSortBy implements Comparator<ImageObjectInfo>
	{
		private boolean ascending;

		public _ImageObjectInfoSortBy(boolean asc)
		{
			ascending=asc;
		}

		@Override
		public boolean equals(Object obj)
		{
			// Two comparators count as equal only when they are the same instance, even if their
			// direction is the same.
			return obj==this;
		}

		@Override
		public final int compare(ImageObjectInfo o1, ImageObjectInfo o2)
		{
			// Descending order is produced by swapping the operands rather than negating the
			// result.
			try {
				if (ascending)
					return doCompare(o1, o2);
				return doCompare(o2, o1);
			} catch (Exception ex) {
				// If a comparison throws, for example on an item with a null date, the pair is
				// treated as equal.
				return 0;
			}
		}

		protected int compareByDataType(ImageObjectInfo oo1, ImageObjectInfo oo2)
		{
			String dt1 = oo1.getDatatype();
			// A null data type counts as "", so in ascending order it sorts before every non-empty
			// data type.
			if (dt1==null) dt1="";
			String dt2 = oo2.getDatatype();
			if (dt2==null) dt2="";
			return dt1.compareTo(dt2);
		}

		protected int compareByDescription(ImageObjectInfo oo1, ImageObjectInfo oo2)
		{
			// Null descriptions count as "", so they group at the start in ascending order.
			String dt1 = oo1.getDescription();
			if (dt1==null) dt1="";
			String dt2 = oo2.getDescription();
			if (dt2==null) dt2="";
			return dt1.compareTo(dt2);
		}

		protected int compareByDate(ImageObjectInfo oo1, ImageObjectInfo oo2)
		{
			// Compares the long millisecond values directly and returns -1, 0 or 1 instead of
			// casting their difference to int.
			if (oo1.getDate().getTime() > oo2.getDate().getTime())
				return 1;
			else if (oo2.getDate().getTime() > oo1.getDate().getTime())
				return -1;
			else
				return 0;
		}

		protected abstract int doCompare(ImageObjectInfo oo1, ImageObjectInfo oo2);
	}
	//------------------------------------------------------------

	static class _SortByDate extends _ImageObjectInfoSortBy
	{
		public _SortByDate(boolean asc)
		{
			super(asc);
		}
		@Override
		public int doCompare(ImageObjectInfo oo1, ImageObjectInfo oo2)
		{
			return super.compareByDate(oo1, oo2);
		}
	}
	//------------------------------------------------------------

	static class _SortByDateDescription extends _ImageObjectInfoSortBy
	{
		public _SortByDateDescription(boolean asc)
		{
			super(asc);
		}
		@Override
		public int doCompare(ImageObjectInfo oo1, ImageObjectInfo oo2)
		{
			int result = super.compareByDate(oo1, oo2);
			// The description breaks ties only when both times are equal to the millisecond.
			if (result==0)
				result=super.compareByDescription(oo1, oo2);
			return result;
		}
	}
	//------------------------------------------------------------

	static class _SortByDescription extends _ImageObjectInfoSortBy
	{
		public _SortByDescription(boolean asc)
		{
			super(asc);
		}
		@Override
		public int doCompare(ImageObjectInfo oo1, ImageObjectInfo oo2)
		{
			return super.compareByDescription(oo1, oo2);
		}
	}
	//------------------------------------------------------------

	static class _SortByDataType extends _ImageObjectInfoSortBy
	{
		public _SortByDataType(boolean asc)
		{
			super(asc);
		}
		@Override
		public int doCompare(ImageObjectInfo oo1, ImageObjectInfo oo2)
		{
			return super.compareByDataType(oo1, oo2);
		}
	}

}
