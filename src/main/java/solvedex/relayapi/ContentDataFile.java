/*
 * Describes one file in a relay delivery as plain public fields, with helpers that read its claim
 * state, file date and media kind; instances sort by file name.
 */
package solvedex.relayapi;

import solvedex.traffic.formats.RawFmtUtils;

public class ContentDataFile implements Comparable<ContentDataFile>
{
	public static final int MAX_CLAIMTAGS = 3;
	public String geo_type;
	public String geo_id;
	public String delivery_ref;
	public Number time_request;
	public Number time_sent;
	/**
	 * One claim time per claim tag, so tags run from 0 to MAX_CLAIMTAGS - 1.
	 */
	public final Number[] time_claim = new Number[MAX_CLAIMTAGS];
	public String file_name;
	public Number file_length;
	public String file_label;
	public String file_type;
	public String file_date;
	public String mime;
	public Number latitude;
	public Number longitude;
	public String state;

	public boolean isClaimed(int claimTag)
	{
		// A file counts as claimed only when a claim time is present and positive; null or 0
		// counts as unclaimed.
		return (time_claim[claimTag] != null) && (time_claim[claimTag].longValue() > 0);
	}

	@Override
	public String toString()
	{
		final StringBuilder result = new StringBuilder();
		if (geo_type != null)
		{
			result.append(geo_type);
		}
		result.append(':');
		if (geo_id != null)
		{
			result.append(geo_id);
		}
		result.append(' ');
		if (file_name != null)
		{
			result.append(file_name);
		}
		if (state != null)
		{
			result.append(' ');
			result.append(state);
		}
		return result.toString();
	}


	public String download_key;
	public Number cents;
	public Number recipient_rating;
	public String recipient_comment;
	public String gcpath;
	public Number send_seq;
	
	public long getFileDate()
	{
		if (file_date == null)
		{
			return 0;
		}
		try
		{
			// Only the first ten characters are read, as a date-only ISO 8601 value. A missing,
			// short or malformed date returns 0.
			return RawFmtUtils.ISO8601_DATEONLY().parse(file_date.substring(0, 10)).getTime();
		}
		catch (Exception ex)
		{
			return 0;
		}
	}
	
	public int getFileYear()
	{
		if (file_date == null)
		{
			return 0;
		}
		try
		{
			return Integer.parseInt(file_date.substring(0, 4));
		}
		catch (Exception ex)
		{
			return 0;
		}
	}

	public boolean isImage()
	{
		// Expects mime to be set. It matches by prefix, so image/jpeg counts.
		return mime.startsWith("image");
	}

	public boolean isVideo()
	{
		return mime.startsWith("video");
	}
	
	public static class ContentDataFileLabel
	{
		public int SC;    
		public int VV;    
		public int TC;    
		public long SR;    
		public int T;  
		public String TD;    
	}

	public final ContentDataFileLabel label = new ContentDataFileLabel();
	
	@Override
	public int compareTo(ContentDataFile o)
	{
		// Orders by file name alone, which must be non-null on both sides.
		return this.file_name.compareTo(o.file_name);
	}

}
