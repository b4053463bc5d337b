/*
 * Table cell holding an arbitrary value that may be text, a number or a nested HTMLObject. It
 * orders cells by value for row sorting, and creates its style only when first requested.
 */
package com.wellalin.htmlutils;

/**
 * A HTMLTableCell represents an HTML table cell;
 */
public class HTMLTableCell
extends HTMLObject
implements Comparable<HTMLTableCell>
{
    public Object cellValue;
    
    /**
     * The long and double overloads store the value boxed as Long or Double, so numeric comparison
     * applies to it.
     */
    public void setValue(long v)
    {
        cellValue = v;
    }
    
    public void setValue(double v)
    {
        cellValue = v;
    }    
        
    public final void setValue(Object obj)
    {
        cellValue = obj;
    }

    public Object getValue()
    {
        return cellValue;
    }    
    
    public String getValueAsString() {
        if (cellValue == null) return null;
        return cellValue.toString();
    }
    
    /**
     * Throws ClassCastException unless containsHTMLObject is true; a null value returns null.
     */
    public HTMLObject getValueObject() {
        return (HTMLObject)cellValue;
    }
    
    public boolean containsHTMLObject()
    {
        return cellValue instanceof HTMLObject;
    }
    
    private HTMLTableStyle style = null;
    
    @Override
    public Object getStyle()
    {
        return getCellStyle();
    }
    
    public HTMLTableStyle getCellStyle()
    {
        if (style == null)
            style = new HTMLTableStyle();
        return style;
    }
    
    /**
     * False until getCellStyle has been called, because that call creates the style.
     */
    @Override
    public boolean hasStyle()
    {
        return style != null;
    }

    private int colspan = 1;
        
    public int colSpan()
    {
        return colspan;
    }
    
    public void setColSpan(int value)
    {
        colspan = value;
    }
    
    /**
     * Defaults to 0, whereas the colspan field defaults to 1.
     */
    private int rowSpan;

    public void setRowSpan(int cells) {
        rowSpan = cells;
    }

    public int rowSpan() {
        return rowSpan;
    }

    private ScriptActions actions = new ScriptActions();

    @Override
    public ScriptActions getActions()
    {
        return actions;
    }

    @Override
    public int compareTo(final HTMLTableCell cell) 
    {
        return compareBoth(cellValue, cell.cellValue);
    }
    
    /**
     * Nulls sort first, and the same object or two nulls are equal. When both values are Numbers
     * they are compared as doubles: 2 against 10 gives -1. Any other pair is compared by toString
     * text, so "2" against "10" gives a positive result, and a number against a string also
     * compares as text.
     */
    private int compareBoth(Object mine, Object other)
    {
        if (mine == other) return 0;
        else if (other == null) return 1;
        else if (mine == null) return -1;
        else if (mine instanceof Number && other instanceof Number)
        {
            Number me = (Number)mine;
            Number you = (Number)other;
            double v = me.doubleValue() - you.doubleValue();
            if (v > 0)
                return 1;
            else if (v < 0)
                return -1;
            else
                return 0;
        }
        else
        {
            String me = mine.toString();
            if (me == null) me = "";
            String you = other.toString();
            if (you == null) you = "";
            return me.compareTo(you);
        }
    }

    @Override
    public String toString()
    {
        return cellValue != null ? cellValue.toString() : super.toString();
    }
}
