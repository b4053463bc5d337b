/*
 * Per-field formatting options, each holding one PADDING character: '0' for enumInt and
 * string_zeropad, a space for every other option.
 */
package com.caldelin.wim.fhwa;

public enum TMG_FieldOptionType {
	enumCharCode(' '), enumCharChar(' '), enumInt('0'), enumInt_padBlank(' '), string(' '), string_zeropad('0');

	public final char PADDING;

	TMG_FieldOptionType(char pd) {
		this.PADDING = pd;
	}
}
