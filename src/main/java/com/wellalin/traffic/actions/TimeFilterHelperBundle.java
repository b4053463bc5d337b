/*
 * Collects checkbox states by id for one time filter and works out which ids were newly checked or
 * unchecked. Callers fill the map through getOrCreate and updateFromPreviousValues and then call
 * setAddsAndRemoves. That call fills tfIdsAdd, tfAddComments and tfIdsRemove, and these arrays
 * stay null until it runs.
 */
package com.wellalin.traffic.actions;

import com.ixnovia.io.StringTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

class TimeFilterHelperBundle	{
	
	public final String tf;
	public TimeFilterHelperBundle(String tf)	{
		this.tf = tf;
	}
	
	public final HashMap<Integer, TFCheckbox> map = new HashMap<Integer, TFCheckbox>();
	public int tfIdsAdd[];
	public String tfAddComments[];
	
	public int tfIdsRemove[];

	public List<Integer> getSiteIDs()	{
		ArrayList<Integer> result = new ArrayList<Integer>(); 
		result.addAll(map.keySet());
		return result;		
	}
	
	public TFCheckbox getOrCreate(int id)	{
		TFCheckbox cb = map.get(id);
		if (cb == null) {
			cb = new TFCheckbox();
			cb.id = id;
			map.put(id, cb);
		}
		return cb;
	}
	
	public void updateFromPreviousValues(String previousIdsAsCSV)	{
		// Every id in the CSV is marked as previously checked, and an entry is created when it is
		// missing; for example "3,7" sets previousValue on ids 3 and 7.
		int[] ids = StringTool.splitInt(previousIdsAsCSV, ",");
		for (int id : ids)	{
			TFCheckbox cb = map.get(id);
			if (cb == null)	{
				cb = new TFCheckbox();
				cb.id = id;
				map.put(id, cb);
			}
			cb.previousValue = true;
		}
	}
	
	public void setAddsAndRemoves()	{
		tfIdsAdd = toIdIntArray(false, true);
		tfIdsRemove = toIdIntArray(true, false);
		// Parallel to tfIdsAdd: index i holds the comment of id tfIdsAdd[i].
		tfAddComments = new String[tfIdsAdd.length];
		for (int i=0; i< tfIdsAdd.length; i++)	{
			TFCheckbox tfcb = map.get(tfIdsAdd[i]);
			tfAddComments[i] = tfcb.tfComment;
		}
	}
	
	/**
	 * Keeps the ids whose previous and current pair matches exactly; boxes that did not change
	 * fall into neither list. The order follows HashMap iteration.
	 */
	private int[] toIdIntArray(boolean matchPrevious, boolean matchCurrent)	{
		List<Integer> ids = new ArrayList<Integer>();
		Iterator<TFCheckbox> it = map.values().iterator();
		while (it.hasNext() ){
			TFCheckbox tfb = it.next();
			if ( (tfb.currentValue == matchCurrent) && 
					(tfb.previousValue == matchPrevious) )	
				ids.add(tfb.id);
		}
		
		int[] result = new int[ids.size()];
		for (int x=0; x< ids.size(); x++)	result[x] = ids.get(x);
		return result;
	}
	
}
