/*
 * Holds cache items in an array list that callers fill with add, read by index or iteration, and
 * reorder in place with sort. Sorting picks one of three comparators from the enum. Each
 * comparator shares a base that turns any exception raised while reading an item's stored request
 * into equality, so unreadable items compare as equal instead of aborting the sort.
 */
package com.wellalin.traffic.report.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class ReportCacheItemList implements Iterable<ReportCacheItem> {
	
	private final List<ReportCacheItem> data;
	
	public ReportCacheItemList() {
		data = new ArrayList<ReportCacheItem>();
	}
	
	@Override
	public Iterator<ReportCacheItem> iterator() {
		return data.iterator();
	}
	
	public void add(ReportCacheItem item) {
		data.add(item);
	}
	
	public ReportCacheItem get(int id){
	    return data.get(id);
	}
	
	public int size() {
	    return data.size();
	}
	
	/**
	 * Sorts the backing list in place and returns this same list, so a caller can build, sort and
	 * return it in one expression.
	 */
	public ReportCacheItemList sort(ReportCacheItemList.ReportCacheSortBy sortby) {
		
		switch(sortby) {
		case ORDERBY_OWNER:
			Collections.sort(data, new _SortByOwner());
			break;
		case ORDERBY_RUNTIME:
			Collections.sort(data, new _SortByRuntime());
			break;
		case ORDERBY_EXECUTED:
			Collections.sort(data, new _SortByExecuted());
			break;
		}
		
		return this;
	}
	
	private abstract class ReportCacheItemComparator implements Comparator<ReportCacheItem> {
	    public final int compare(ReportCacheItem repA, ReportCacheItem repB) {
	        try {
                return compareCache(repA,repB);
            } catch(Exception ex) {
                // Returning 0 on failure keeps Collections.sort running instead of propagating the
                // exception out of compare.
                return 0;
            }
	    }
	    public abstract int compareCache(ReportCacheItem repA, ReportCacheItem repB) throws Exception ;
	}
	
	private class _SortByOwner extends ReportCacheItemComparator {

	    public int compareCache(ReportCacheItem a, ReportCacheItem b) throws Exception {
            return a.getOwner().compareTo(b.getOwner());
	    }
	}

	private class _SortByRuntime  extends ReportCacheItemComparator {
	    public int compareCache(ReportCacheItem a, ReportCacheItem b) throws Exception {
            if( a.getRuntime() == b.getRuntime() ){
                return 0;
            }
            // Longer runtimes sort first: with runtimes 500 and 200 this returns -1, so the 500 ms
            // item comes before the 200 ms one.
            return a.getRuntime() > b.getRuntime() ? -1:1;  
	    }
	}
	
	private class _SortByExecuted extends ReportCacheItemComparator {
	    public int compareCache(ReportCacheItem a, ReportCacheItem b) throws Exception {
	        long aTime;
	        long bTime;
	        try {
                aTime = 0;
                bTime = 0;
                // An item whose request file exists uses its recorded creation time, while one
                // without it falls back to its directory's modification time, so both kinds can be
                // ordered together.
                if( a.exists() ){
                    aTime = a.getRequest().getCreated();
                }
                else {
                    aTime = a.getReportDir().lastModified();
                }
                if( b.exists() ){
                    bTime = b.getRequest().getCreated();
                }
                else {
                    bTime = b.getReportDir().lastModified();
                }
                if( aTime == bTime ){
                    return 0;
                }
	        } catch(Exception ex) {
	            throw ex;
	        }
            return aTime > bTime ? -1:1;  // newer items first
	    }
	}

	protected static enum ReportCacheSortBy {
	    ORDERBY_OWNER, 
	    ORDERBY_RUNTIME,
	    ORDERBY_EXECUTED
	};
}
