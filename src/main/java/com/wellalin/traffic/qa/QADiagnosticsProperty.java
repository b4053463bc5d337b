package com.wellalin.traffic.qa;

import com.wellalin.traffic.common.NameDescriptionInterfaceImpl;

import java.text.DecimalFormat;

public final class QADiagnosticsProperty extends NameDescriptionInterfaceImpl{
	protected DecimalFormat df;

	public QADiagnosticsProperty(String id, String title, DecimalFormat df){
		super(id,title);
		// A null formatter is allowed and falls back to Double.toString.
		setFormatter(df);
	}

	public QADiagnosticsProperty(String id, String title){
		super(id,title);
	}

	public final void setFormatter(DecimalFormat formatter){
		this.df = formatter;
	}
	
	/**
	 * Return the <code>String</code> representation of input <code>value</code>
	 * using the <code>DecimalFormat</code> set by {@link #setFormatter(DecimalFormat)}, if any.
	 * @param value the input number to format and convert into text
	 * @return the <code>String</code> representation of input <code>value</code>,
	 * or an empty string for NaN
	 */
	public String toString(double value){
		// NaN marks no value and prints as empty text rather than "NaN".
		if (Double.isNaN(value))
			return "";
		String result;
		if (df != null)
			result = df.format(value);
		else
			result = Double.toString(value);
		return result;
	}
}
