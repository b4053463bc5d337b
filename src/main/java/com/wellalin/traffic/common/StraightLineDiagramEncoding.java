/*
 * Parses a string of name=value pairs separated by '&' into a fixed-length array of segment
 * records and a set of display options for a straight-line diagram. decode splits each pair at its
 * first '=' and passes it to addParameter. addParameter sends the comma lists for "id", "len",
 * "wid" and "brk" to their setters and stores "onclick" in options. The first list to arrive fixes
 * the segment count through makeSize, and each later list must match that count. Unknown parameter
 * names are ignored.
 */
package com.wellalin.traffic.common;

import com.ixnovia.io.StringTool;

public class StraightLineDiagramEncoding
{
	/**
	 * Thrown by makeSize with both fields null; only decode fills in param and value before
	 * rethrowing, so a direct addParameter call reports "null=null".
	 */
	public class InvalidSLDParamException extends Exception
	{
		private static final long serialVersionUID = 1L;

		public String param;
		public String value;

		@Override
		public String getMessage()
		{
			return this.param + "=" + this.value;
		}
	}

	private SegmentData[] segments;

	public int size()
	{
		return this.segments != null ?
			this.segments.length : 0;
	}

	public void setSize(int numberOfSegments)
	{
		this.segments = new SegmentData[numberOfSegments];

		for (int i = 0; i < numberOfSegments; i++)
		{
			this.segments[i] = new SegmentData();
		}
	}

	public SegmentData get(int index)
	{
		return this.segments[index];
	}

	/**
	 * A pair with no '=' makes indexOf return -1, so substring throws. Example: "id=a,b&len=1.5,2"
	 * creates two segments and then gives them lengths.
	 */
	public void decode(String str) throws Exception
	{
		for (String nameValues: StringTool.split(str, '&'))
		{
			int eq;

			eq = nameValues.indexOf('=');

			String paramName, values;

			paramName = nameValues.substring(0, eq);
			values    = nameValues.substring(eq+1);

			try
			{
				this.addParameter(paramName, values);
			}
			catch (InvalidSLDParamException e)
			{
				e.param = paramName;
				e.value = values;
				throw e;
			}
		}
	}

	public void addParameter(String paramName, String values) throws Exception
	{
		if (paramName.equals("id"))
		{
			String[] parts = StringTool.split(values, ',');
			this.setIds(parts);
		}
		else if (paramName.equals("len"))
		{
			String[] parts = StringTool.split(values, ',');
			this.setLengthsKm(parts);
		}
		else if (paramName.equals("wid"))
		{
			String[] parts = StringTool.split(values, ',');
			this.setWidthsPx(parts);
		}
		else if (paramName.equals("brk"))
		{
			String[] parts = StringTool.split(values, ',');
			this.setBreaks(parts);
		}
		else if (paramName.equals("onclick"))
		{
			options.onClickSegment = values;
		}
	}

	/**
	 * The first call allocates segments of this length. A later call with a different length
	 * throws, which keeps every parallel list aligned with the same segments.
	 */
	private void makeSize(int length) throws Exception
	{
		if (this.segments == null)
		{
			this.setSize(length);
		}
		else if (length != this.segments.length)
		{
			throw (new InvalidSLDParamException());
		}
	}

	public void setIds(String[] values) throws Exception
	{
		this.makeSize(values.length);

		for (int i = 0; i < values.length; i++)
		{
			this.segments[i].setClientSegmentID(values[i]);
		}
	}

	public void setLengthsKm(String[] values) throws Exception
	{
		this.makeSize(values.length);

		// Lengths accumulate into positions along the line. Example: "1.5,2" gives segment 0 the
		// range 0 to 1.5 and segment 1 the range 1.5 to 3.5.
		double totalLength = 0;

		for (int i = 0; i < values.length; i++)
		{
			double nextLegth = Double.parseDouble(values[i]);
			this.segments[i].StartKm = totalLength;
			this.segments[i].EndKm   = totalLength + nextLegth;

			totalLength += nextLegth;
		}
	}

	public void setWidthsPx(String[] values) throws Exception
	{
		this.makeSize(values.length);

		for (int i = 0; i < values.length; i++)
		{
			this.segments[i].widthPx = Integer.parseInt(values[i]);
		}
	}

	public void setBreaks(String[] values) throws Exception
	{
		// The break list has one more entry than there are segments, and its last entry is
		// dropped. Example: "x,y,z" sizes the array to two segments and stores x and y.
		this.makeSize(values.length - 1);

		for (int i = 0; i < (values.length-1); i++)
		{
			this.segments[i].breakData = values[i];
		}
	}

	public class StraightLineDiagramOptions
	{
		public boolean horizontalOrVertical = true;
		public double  totalLengthPx        = 600;
		public String  title                = null;
		public String  titleStyleId         = null;
		public boolean showLabels           = true;
		public boolean showTotal            = true;
		public String  lineColor            = "grey";
		public int     segmentBorderWidthPx = 2;
		public int     segmentDefaultThickness = 5;
		public boolean showSectionsWithZeroLength = true;
		public String  segmentBreakColor       = "navy";
		public String  onClickSegment          = null;
	}

	/**
	 * Shared by every segment; addParameter writes onClickSegment here.
	 */
	public final StraightLineDiagramOptions options = new StraightLineDiagramOptions();

	public class SegmentData extends HomogeneousTrafficSegment
	{
		private static final long serialVersionUID = 1L;

		public int siteId;

		private String lrsID2;

		public void setLRSID2(String value)
		{
			this.lrsID2 = value;
		}

		public String stationId;
		/**
		 * Set from the "wid" list; breakData comes from "brk".
		 */
		public int widthPx;
		public String breakData;
	}
}
