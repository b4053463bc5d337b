package com.wellalin.traffic.actions.download.json;

import com.wellalin.traffic.common.NameDescriptionInterfaceImpl;

import java.util.ArrayList;

/** Describes the supported input, output, and description of a JSON Service */
public class JSONInputParamDescription
{
	public enum InputQueryType {

		/** Input station IDs */
		stations,

		/** Input segment IDs */
		segments,

		/** Input survey IDs */
		surveys,

		/** Input raw traffic IDs */
		rawtraffic,

		/** Input referencing data */
		referencing,

		/** GCFM records or other GCFM specific data */
		gcfm,

		/** Input is some system configuration*/
		system
		}

	public enum JSONOutputDataType {

		/** If there is one object */
		isobject,

		/** If there's an array of objects */
		isobjectarray,

		/** Results is a map, with string IDs */
		ismap
		}

	/** Setup values before query is bound to a particular query */
	protected void setInfo(String description, InputQueryType inputQuery, boolean isProtected, boolean outputIsArray, String outputObjectID)
	{
		// Output is a single object or an array. outputObjects always holds exactly one entry,
		// even when outputObjectID is null, as HelpJSON passes.
		this.description = description;
		this.inputQueryType = inputQuery;
		this.isProtected = isProtected;
		this.outputDataType = outputIsArray ? JSONOutputDataType.isobjectarray : JSONOutputDataType.isobject;
		this.outputObjects = new String[]{outputObjectID};
	}
	/**
	 * This overload is chosen when the fourth argument is a string rather than a boolean. Output
	 * is always a map keyed by the given IDs, and passing no IDs gives an empty array. Neither
	 * overload touches downloadAsFile, so it stays false.
	 */
	protected void setInfo(String description, InputQueryType inputQuery, boolean isProtected, String... outputObjects)
	{
		this.description = description;
		this.inputQueryType = inputQuery;
		this.isProtected = isProtected;
		this.outputDataType = JSONOutputDataType.ismap;
		this.outputObjects = outputObjects;
	}

	/**
	 * Parameters keep the order of these calls, which is the order the help listing shows.
	 */
	protected void addInputParam(String id, String desc, Object defaultValue)
	{
		params.add(new JSONInputParam(id, desc, defaultValue));
	}

	/** A description of a JSON query */
	public String description;
	
	/** Whether the query is protected */
	public boolean isProtected = false;
	
	/**
	 * Query will download as a file
	 */
	public boolean downloadAsFile = false;

	/**
	 * The IDs for the objects that will be downloaded
	 */
	public String[] outputObjects;

	/** What kind of data is output */
	public JSONOutputDataType outputDataType;

	/**
	 * The type of IDs required for input
	 */
	public InputQueryType inputQueryType;

	/** An input parameter */
	public class JSONInputParam extends NameDescriptionInterfaceImpl
	{
		/**
		 * Private, so parameters are only created through addInputParam on an enclosing
		 * description.
		 */
		private JSONInputParam(String id, String desc, Object defaultValue)
		{
			super(id, desc);
			this.defaultValue = defaultValue;
		}

		public final Object defaultValue;
		public boolean isRequired()
		{
			return defaultValue != null;
		}
	}

	/** A list of all parameters including meaning of input */
	public final  ArrayList<JSONInputParam> params = new ArrayList<JSONInputParam>();
}
