/*
 * Table-body element whose style object is created with it and returned by both getStyle and
 * getTableBodyStyle.
 */
package com.wellalin.htmlutils;

public class HTMLTableBody 
extends HTMLObject.HTMLObjectNoActions
{
    @Override
    public final Object getStyle() { return getTableBodyStyle(); }

    private HTMLTableStyle bodyStyle = new HTMLTableStyle();
    
    public HTMLTableStyle getTableBodyStyle()
    {
        return bodyStyle;
    }

    /**
     * Sets the body style's height in pixels and its display to block.
     */
    public void setHeightAndOverflow(int heightPx, String overflow_y)
    {
        this.bodyStyle.boxStyle.setHeightPx(heightPx);
        this.bodyStyle.generalStyle.setDisplay("block");              
    }
    
}
