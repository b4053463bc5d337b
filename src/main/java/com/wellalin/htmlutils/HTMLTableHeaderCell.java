/*
 * Header-cell variant of HTMLTableCell that adds an abbreviation and a scope flag. The scope flag
 * is true for column scope and false for row scope, and it starts false.
 */
package com.wellalin.htmlutils;

/**
 * A HTMLTableHeaderCell represents an HTML table header cell (th)
 *
 */
public class HTMLTableHeaderCell
extends HTMLTableCell
{
    private String abbr;
    
    public final void setAbbr(String value)
    {
        abbr = value;
    }
    
    public final String getAbbr()
    {
        return abbr;
    }

    private boolean scope;
    
    public final void setScopeAsRow()
    {
        scope = false;
    }
    
    public final void setScopeAsCol()
    {
        scope = true;
    }

    public boolean getScope() { return scope; }
}
