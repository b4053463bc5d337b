/*
 * Mutable set of bar graph display settings: size, colours, legend, orientation, axis font and
 * chart type. Each field except type gets its default at construction. Per-series colours are kept
 * in a map keyed by series index. That map can be read one entry at a time or handed out whole,
 * and the whole map is shared by reference.
 */
package com.caldelin.htmlutils;

import java.awt.Color;
import java.awt.Font;
import java.util.HashMap;

public class BarGraphStyle {
    /**
     * Defaults to 10 until setScale is called.
     */
    private int scale = 10;
    private int barWidth = 20;
    private int columnDataLabelStyle = 1;
    /**
     * Starts empty, so getBarColorForSeries returns null for any series without a colour.
     */
    private HashMap<Integer, Color> barColor = new HashMap<Integer, Color>();
    private boolean showLegend = false;
    private boolean isVertical = true;
    private Color barGraphColor = Color.RED;
    /**
     * True by default, so a single colour applies unless this is switched off.
     */
    private boolean allBarsSameColor = true;
    /**
     * Has no initializer, so it is null until setType is called.
     */
    private JFreeChartType type;
    private Color chartAreaColor = Color.WHITE;
    private Color plotAreaColor = Color.WHITE;
    /**
     * Default axis font is plain style at size 20.
     */
    private Font axisFont = new Font("Aril", Font.PLAIN, 20);
    private Color rangeGridlineColor = Color.BLACK;
    private int width = 600;
    private int height = 330;
    
    public int getColumnDataLabelStyle() {
        return this.columnDataLabelStyle;
    }
    
    public void setColumnDataLabelStyle(int value) {
        this.columnDataLabelStyle = value;
    }
    
    public int getScale() {
        return this.scale;
    }
    
    public void setScale(int scale) {
        this.scale = scale;
    }
    
    public int getBarWidth() {
        return this.barWidth;
    }
    
    public void setBarWidth(int barWidth) {
        this.barWidth = barWidth;
    }
    
    public HashMap<Integer, Color> getBarColor() {
        // Returns the live map, so changes made through it change this style.
        return this.barColor;
    }
    
    public void setBarColor(HashMap<Integer, Color> barColor) {
        // Replaces the map itself; later setColorForSeries calls write into the map the caller
        // passed in.
        this.barColor = barColor;
    }
    
    public Color getBarColorForSeries(int series) {
        // The int index is autoboxed as the map key; an unset series gives null.
        return this.barColor.get(series);
    }
    
    public void setColorForSeries(int series, Color color) {
        this.barColor.put(series, color);
    }
    
    public boolean showLegend() {
        return this.showLegend;
    }
    
    public void setShowLegend(boolean showLegend) {
        this.showLegend = showLegend;
    }
    
    public boolean isVertical() {
        return this.isVertical;
    }
    
    public void setVertical(boolean isVertical) {
        this.isVertical = isVertical;
    }

    public Color getBarGraphColor() {
        return this.barGraphColor;
    }
    
    public void setBarGraphColor(Color barGraphColor) {
        this.barGraphColor = barGraphColor;
    }

    public boolean areAllBarsSameColor() {
      return allBarsSameColor;
    }

    public void setAllBarsSameColor(boolean allBarsSameColor) {
      this.allBarsSameColor = allBarsSameColor;
    }

    public JFreeChartType getType() {
        return type;
    }

    public void setType(JFreeChartType type) {
        this.type = type;
    }

    public Color getChartAreaColor() {
      return chartAreaColor;
    }

    public void setChartAreaColor(Color chartAreaColor) {
      this.chartAreaColor = chartAreaColor;
    }

    public Color getPlotAreaColor() {
      return plotAreaColor;
    }

    public void setPlotAreaColor(Color plotAreaColor) {
      this.plotAreaColor = plotAreaColor;
    }

    public Font getAxisFont() {
      return axisFont;
    }

    public void setAxisFont(Font axisFont) {
      this.axisFont = axisFont;
    }

    public void setAxisFontSize(int size) {
      // Builds a new plain font with the fixed family name, discarding any family or style set
      // through setAxisFont.
      axisFont = new Font("Aril", Font.PLAIN, size);
    }
    
    public Color getRangeGridlineColor() {
      return this.rangeGridlineColor;
    }

    public void setRangeGridlineColor(Color rangeGridlineColor) {
      this.rangeGridlineColor = rangeGridlineColor;
    }    
    
    public int getWidth() {
      return width;
    }

    public void setWidth(int width) {
      this.width = width;
    }

    public int getHeight() {
      return height;
    }

    public void setHeight(int height) {
      this.height = height;
    }
}
