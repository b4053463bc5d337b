package com.wellalin.traffic.common;

public class LicensePlate {
	
	protected final String plateData;

	public LicensePlate(String number) throws Exception 
	{
		this.plateData = number;
		// init runs from the constructor before a subclass's own fields are set, so overrides must
		// not rely on them.
		init(number);
	}

	protected void init(String number) throws Exception  
	{
	}

	//------------------------------------------------------------------------------

	public int getNumberOfSubParts()
	{
		return 0;
	}

	//------------------------------------------------------------------------------

	/** by default, there are none. Derived classes with sub parts would override this method */
	public NameDescriptionInterface getSubPart(int index)
	{
		return null;
	}

	/**
	 * Final so the text is always the plate data passed in, which may be null.
	 */
	@Override
	public final String toString()
	{
		return plateData;

	}

}
