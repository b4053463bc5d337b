/*
 * Typed view over a ResourceList of SiteGroup entries that adds filters by category, year and
 * description, a keep-mask selection and a sort by description. Every filter and sort builds and
 * returns a new SiteGroupList holding the same group objects, leaving this list unchanged. Lookups
 * go through getGroup, which casts the inherited entries to SiteGroup, and the iterator walks the
 * list by index.
 */
package com.wellalin.traffic.common;

import bias.security.ResourceList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SiteGroupList extends ResourceList implements Iterable<SiteGroup>
{
	private static final long serialVersionUID = 1L;
	
	public String toString() {
		// Prints only the entry count, for example 5 for five groups.
		return Integer.toString(size());}
	
	// ###############
	
	public SiteGroupList getCategory(StationGroupCategory category) {
		SiteGroupList result=new SiteGroupList();
		SiteGroup sg;

		for (int i=0; i < size(); i++)
		{
			sg=this.getGroup(i);
			// Categories compare by reference. A null category argument selects the groups that
			// have no category, and groups without one never match a non-null argument.
			if (sg.getCategory()!=null) {
				if (sg.getCategory()==category)
					result.add(sg);
			}
			else if (category==null)
				result.add(sg);
		}

		return result;
	}

	public int countInCategory(StationGroupCategory category) {
		int result=0;
		SiteGroup sg;

		for (int i=0; i < size(); i++)
		{
			sg=this.getGroup(i);
			if (sg.getCategory()!=null) {
				// Same matching rule as getCategory, counting instead of collecting.
				if (sg.getCategory()==category)
					result++;
			}
			else if (category==null)
				result++;
		}

		return result;
	}

	
	public SiteGroup getGroup(int index) {
		return (SiteGroup)super.get(index);}
	public SiteGroup getGroup(String name) {
		return (SiteGroup)super.get(name);}
	public SiteGroup getFromDescription(String desc) {
		for (SiteGroup sg : this) {
			// Groups without a description are skipped; the first case-insensitive match wins, and
			// null comes back when none match.
			if (sg.getDescription()!=null) {
				if (sg.getDescription().equalsIgnoreCase(desc))
					return sg;
			}
		}
		return null;
	}

	public String[] toResourceArray() {
		String[] result=new String[size()];
		for (int i=0; i < result.length; i++)
			result[i]=getGroup(i).getResourcename();
		return result;
	}
	
	public SiteGroupList select(boolean[] keepRemove) {
		SiteGroupList result=new SiteGroupList();
		for (int i=0; i < size(); i++)
		{
			// keepRemove is read in step with the list and must hold at least size() entries, or
			// this throws ArrayIndexOutOfBoundsException; true keeps the group.
			if (keepRemove[i])
				result.add(getGroup(i));
		}
		return result;
	}

	public SiteGroupList getByYear(int year) {
		SiteGroupList result=new SiteGroupList();
		for (SiteGroup sg : this) { 
			if (sg.getYear()==year)
				result.add(sg);}
		return result;
	}
	
	public List<Integer> getYears() {
		ArrayList<Integer> result=new ArrayList<>();
		for (SiteGroup sg : this) {
			// Collects distinct years in first-seen order, so groups from 2019, 2020 and 2019 give
			// [2019, 2020].
			if (!result.contains(sg.getYear()))
				result.add(sg.getYear());
		}
		return result;
	}
	
	public SiteGroupList getAtLeastYear(int year) {
		SiteGroupList result=new SiteGroupList();
		for (SiteGroup sg : this) { 
			if (sg.getYear()>=year)
				result.add(sg);
		}
		return result;
	}
	
	public SiteGroupList sortByDescription(boolean asc) {
		List<SiteGroup> list=new ArrayList<>();
		for (int index=0; index < size(); index++)
			list.add(getGroup(index));
		
		DescComparator comp=new DescComparator(asc);
		// Sorting a copy keeps this list's order intact; the ordering comes from DescComparator
		// with the given direction.
		Collections.sort(list, comp);
		SiteGroupList result=new SiteGroupList();
		for (int index=0; index < list.size(); index++)
			result.add(list.get(index));
		return result;
	}
	
	@Override
	public Iterator<SiteGroup> iterator() {
		return new SiteGroupIterator(this);}
	class SiteGroupIterator implements Iterator<SiteGroup>
	{	
		private int index=0;
		private SiteGroupList l;
		
		private SiteGroupIterator(SiteGroupList l) {
			this.l=l;
		}
		
		@Override
		public boolean hasNext() {
			return index<l.size();}

		@Override
		public SiteGroup next() {
			// Reads by position against the live list, so entries added during iteration are also
			// visited.
			index++;
			return l.getGroup(index-1);}

		@Override
		public void remove() throws UnsupportedOperationException {
			throw new UnsupportedOperationException("SiteGroupIterator.remove()");}
	}
}
