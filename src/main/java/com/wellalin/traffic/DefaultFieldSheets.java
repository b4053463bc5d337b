/*
 * Fallback field-sheets extension: init does nothing, it reports itself as not extended, and it
 * offers no printers, returning an empty ID array and a null class name for any ID.
 */
package com.wellalin.traffic;

final class DefaultFieldSheets extends FieldSheetsExtension {

	@Override
	public void init(Configuration conf) throws Exception {
	}

	@Override
	public String getExtensionDescription() {
		return "Default Field Sheets";
	}

	@Override
	public boolean isExtended() {
		return false;
	}

	@Override
	public String[] getPrinterIDs() {
		return new String[]{};
	}

	@Override
	public String getPrinterClassname(String id) {
		return null;
	}

}
