package com.wellalin.traffic.actions.download;

/** Static attributes of a basic Wimnet web page. (and similar server-built HTML pages, like printer summaries or roadmap pages) */
class PageCommonElements {
	/**
	 * Package-private fields with no accessors, set and read directly within this package.
	 */
	String linkHome;
	String stylesheet;
	String title, heading, printedBy;
}
