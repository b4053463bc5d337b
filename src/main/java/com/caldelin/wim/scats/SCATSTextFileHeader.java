/*
 * Plain holder for the header of a per-intersection text file; toString lists the id, the date and
 * each channel number followed by a comma.
 */
package com.caldelin.wim.scats;

import java.util.Date;

public class SCATSTextFileHeader
{

	public String fileName;
	public Date date;
	public String processDate;
	public int approach;
	public int intersectionid;
	public int[] channels;

	@Override
	public String toString()
	{
		StringBuffer result=new StringBuffer("intersectionid=");
		result.append(this.intersectionid);
		result.append(":date=");
		result.append(this.date);
		result.append(":det=");

		for (int i=0;i<this.channels.length;i++)
		{
			result.append(this.channels[i]);
			result.append(',');
		}
		return result.toString();

	}
}
