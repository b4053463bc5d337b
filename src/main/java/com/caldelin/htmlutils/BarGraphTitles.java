package com.caldelin.htmlutils;

/**
 * The titles of a bar graph, handed with its data and style to the renderer. No renderer in use
 * reads any title yet, so it holds none.
 */
public class BarGraphTitles {
}
