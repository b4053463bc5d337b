/*
 * Holds a station's time, order, selection state and label, and toString writes them
 * pipe-delimited. For example, time 5, order 2, state 1 and label "A" give "|5|2|1|A", while a
 * null label leaves a trailing pipe.
 */
package com.wellalin.traffic.tagext.laf;

class StationInGroupRelationshipLabel {
	public long time;
	public int order;
	public int selectionState;		// 0 - deselected, greater than 0 - selected
	public String label;
	
	public boolean isSelected() {
		return selectionState > 0;
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		
		result.append('|');
		result.append(time);
		result.append('|');
		result.append(order);
		result.append('|');
		result.append(selectionState);
		result.append('|');
		
		if (label!=null)
			result.append(label);
		
		return result.toString();
	}
}
