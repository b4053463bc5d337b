/*
 * Chart kinds a BarGraphStyle can name through its type field.
 */
package com.caldelin.htmlutils;

public enum JFreeChartType
{
  BAR, 
  LINE, 
  LINE3D, 
  AREA, 
  STATISTICALBAR, 
  BAR3D, 
  LEVEL, 
  GANTT, 
  DEFAULTCATEGORYITEM, 
  STACKEDAREA;

  private JFreeChartType() {
  }
}
