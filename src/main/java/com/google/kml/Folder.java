package com.google.kml;

/**
 * A KML &lt;Folder&gt;.
 */
public class Folder extends Container {
}
