/*
 * Wraps an HTML table in a div with a fixed height whose generated CSS makes its content scroll
 * vertically. A second rule tries to keep the thead at the top while scrolling. The constructors
 * and setters all add properties to one CSS rule in a shared style tag. convertTable returns the
 * style plus a div around a given table. getInlineBeforeTag and getInlineAfterTag return the
 * opening and closing markup for content written elsewhere. Make all setter calls before
 * rendering, since the style is rendered only at that point.
 */
package com.wellalin.traffic.tagext.laf;

import com.wellalin.htmlutils.HTMLObject;
import com.wellalin.htmlutils.HTMLObjectList;
import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLStyleTag;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;

public class ScrollingTableContainer
  {
  private String className;
  private String id;
    private HTMLStyleTag style = new HTMLStyleTag ();
      /**
       * The rule for div.className; the constructor and every setter add properties to it.
       */
      private HTMLStyleTag.CSSFragment tag;
  
  /**
   * A width of 0 means no width property is written.
   */
  public ScrollingTableContainer (String className, int heightPx)
    {
    this (className, 0, heightPx);
    }
  
  public ScrollingTableContainer (String className, int widthPx, int heightPx)
    {
    this.className = className;
    tag = style.addItem ("div." + className);
    tag.addProperty ("position", "relative");
    tag.addPixelProperty ("height", heightPx);
    if (widthPx > 0)
      setWidthPx (widthPx, false);
    
    tag.addProperty ("overflow-y", "scroll");
    HTMLStyleTag.CSSFragment tag2 = style.addItem ("div." + className + " thead");
    tag2.addProperty ("position", "relative");
    // CSS expression() is evaluated only by old Internet Explorer versions. There it moves the
    // header down by the container's scrollTop so it stays visible.
    tag2.addProperty ("top", "expression(offsetParent.scrollTop)");    
    }
  
  public void setWidthPx (int widthPx, boolean scroll)
    {
    // Passing scroll as true also adds a horizontal scrollbar.
    tag.addPixelProperty ("width", widthPx);
    if (scroll)
      tag.addProperty ("overflow-x", "scroll");
    }
  
  public void setHeightPct (int heightPct)
    {
    tag.addProperty ("height", heightPct + "%");
    }
  
  /**
   * The id is written only by getInlineBeforeTag; convertTable does not use it.
   */
  public void setId (String value)
    {
    id = value;
    }
  
  public HTMLObjectList convertTable (HTMLObject table)
    {
    HTMLObjectList result = new HTMLObjectList ();
      result.addHTML (style);
      HTMLObjectList div = result.addDIV (null, table);
        div.setStyleClass (className);
    return result;
    }
  
  public String getInlineBeforeTag ()
    {
    StringBuilder result = new StringBuilder ();
    ByteArrayOutputStream baos = new ByteArrayOutputStream (100);
      PrintStream ps = new PrintStream (baos);
      PrintWriter pw = new PrintWriter (ps);
      try
        {
        HTMLRenderer.render (pw, style);
        result.append (baos);
        }
      finally
        {
        pw.close ();
        }
    // The class attribute matches the div.className selector in the rendered style, so the rules
    // apply to this div.
    result.append ("<div class=\"" + className + "\"");
    if (id != null)
      result.append (" id=\"" + id + "\"");
    result.append ('>');
    return result.toString ();
    }
  
  public String getInlineAfterTag ()
    {
    return "</div>";
    }
  }
