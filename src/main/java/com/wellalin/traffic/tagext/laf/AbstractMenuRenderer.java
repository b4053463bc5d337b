/*
 * Declares the single hook that writes one menu entry for a screen to a PrintWriter.
 */
package com.wellalin.traffic.tagext.laf;

import com.wellalin.productsupport.ScreenStructure;

import java.io.PrintWriter;

abstract class AbstractMenuRenderer
{
  public abstract void render( PrintWriter out, boolean selected, boolean main, String name,
                               ScreenStructure screen );
}
