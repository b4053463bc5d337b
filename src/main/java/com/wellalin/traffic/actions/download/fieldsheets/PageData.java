/*
 * Tracks paging state: the first page is derived from currentPageCount being 1, while the last
 * page is a flag that callers set.
 */
package com.wellalin.traffic.actions.download.fieldsheets;

public class PageData {
	public int currentPageCount;
	public int currentTotalRecordCount, currentPageRecordCount;

	public boolean isFirstPage() { return currentPageCount == 1; }
	
	private boolean isLastPage = false;
	public void setLastPage(boolean value) { this.isLastPage = value; }
	public boolean isLastPage() { return isLastPage; }
	

}
