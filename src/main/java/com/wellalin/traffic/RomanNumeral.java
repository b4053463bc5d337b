/*
 * Holds one numeral symbol, its value and its slot in the formatter's numeral table.
 */
package com.wellalin.traffic;

class RomanNumeral 
{
	public char item;
	public int value;
	public int index;

	public RomanNumeral(char i, int v, int ind) 
	{
		item = i;
		value = v;
		index=ind;
	}
}
