package com.sun.glf;

/**
 * Where each line of a text block stands within the block's width, as the fraction of the free
 * space put before it.
 */
public enum TextAlignment {
	/**
	 * A fraction of 0 puts all free space after the line, so lines start at the left edge.
	 */
	LEFT(0);

	final float fraction;

	TextAlignment(float fraction) {
		this.fraction = fraction;
	}
}
