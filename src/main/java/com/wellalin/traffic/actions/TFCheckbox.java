/*
 * Holds one time-filter checkbox: its id, its previous and current checked state, and a comment.
 */
package com.wellalin.traffic.actions;

class TFCheckbox	{
	public int id;
	public boolean previousValue;
	public boolean currentValue;
	public String tfComment;
	
	public String toString()	{
		return id +"="+tfComment;
	}
}
