package com.wellalin.traffic.qa;

/**
 * Defines the importance of an error identified by a QC process
 * {@link EnumQCErrorLevel} is structured so to have the red labeled error shown with higher
 * priority.<br>So e.g.
 * <br><code>EnumQCErrorLevel.unknown.ordinal()</code> has a lower value than
 * <br><code>EnumQCErrorLevel.ok.ordinal()</code> which also is lower than
 * <br><code>EnumQCErrorLevel.error.ordinal()</code>
 * 
 *
 */
public enum EnumQCErrorLevel{
    /**
     * Constant order sets priority, since getID returns the ordinal; reordering changes stored ids
     * and comparisons.
     */
    unknown,
    ok,
    warning,
    error;
	 
	/**
	 * Returns the Id of this error level ({@link #ordinal()})
	 * @return the Id of this error level ({@link #ordinal()})
	 */
	public int getID(){
		return ordinal();
	}
}
