/*
 * Shared base for the segment table builders, providing an inner options type that carries the
 * FormatMagic and its user.
 */
package com.wellalin.traffic.sectioncomp.laf;

import com.wellalin.traffic.sectioncomp.FormatMagic;
import com.wellalin.traffic.tagext.laf.WidgetOptions;

public abstract class HTMLSegmentsTableBase {

	public class SegmentsTableOptions extends WidgetOptions {
		public final FormatMagic format;
		public SegmentsTableOptions(FormatMagic fm) {
			super(fm.user);
			this.format = fm;
		}
	}
}
