/*
 * Mutable holder for a map symbol's colour, shape, pixel size and opacity percentage, with
 * copyFrom copying all four values from another symbol.
 */
package com.wellalin.traffic.common;

/**
 * Class to indicate symbol size, color, shape and opacity.
 * Used for representing location symbols on a map.
 */
public class Symbol
{
	private String color;

	public String getSymbolColor()
	{
		return this.color;
	}

	public void setSymbolColor(String value)
	{
		this.color = value;
	}

	public enum SymbolShape {
		square,
		diamond,
		circle,
		triangle,
		balloon,
		pushpin,
		star,
		flag,
		cross
	}

	private SymbolShape symbol;

	public SymbolShape getSymbolShape()
	{
		return this.symbol;
	}

	public void setSymbolShape(SymbolShape value)
	{
		this.symbol = value;
	}

	public void setSymbolShape(String value) throws Exception
	{
		// valueOf matches the constant name exactly and is case-sensitive, so "Square" throws
		// IllegalArgumentException and null throws NullPointerException.
		this.symbol = SymbolShape.valueOf(value);
	}

	private int size; // In pixels

	public int getSymbolSize()
	{
		return this.size;
	}

	public void setSymbolSize(int value)
	{
		this.size = value;
	}

    /**
     * Opacity starts at 100, while colour and shape stay null and size stays 0 until they are set.
     */
    private int alphaPct = 100;

    public int getSymbolOpacity()
    {
    	return this.alphaPct;
    }

    public void setSymbolOpacity(int value)
    {
    	this.alphaPct = value;
    }

	public void copyFrom(Symbol anotherSymbol)
	{
		this.color = anotherSymbol.color;
		this.symbol = anotherSymbol.symbol;
		this.size = anotherSymbol.size;
        this.alphaPct = anotherSymbol.alphaPct;
	}
}
