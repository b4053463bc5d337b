/*
 * Describes one stored content item by file name, purpose id, data type and site id, timed by the
 * date inherited from WebContent. The stored file name is split at its last dot: the part before
 * it is the base name and the part after it is the extension, and both feed
 * getDownloadableItemInfo. getKey extends the inherited content key with site id, purpose and data
 * type, so items that differ only in those fields get different keys.
 */
package com.wellalin.traffic.common;

import bias.app.contman.ContentKey;
import bias.app.contman.WebContent;

import com.wellalin.traffic.actions.download.DownloadableItemInfo;
import com.wellalin.traffic.actions.download.MimeInfo;

import solvedex.traffic.formats.TimedObject;

public class ImageObjectInfo extends WebContent implements TimedObject{
	private static final long serialVersionUID = 2L;


	private String filename;
	private String purpose;
	private String period;
	private String datatype;
	private int siteid;
	//------------------------------------------------------------


	@Override
	public long getTime() {
		// Uses the inherited content date as the timestamp, so the date must be set before the
		// item is placed on a time axis.
		return super.getDate().getTime();
	}
	//------------------------------------------------------------
	
	/**
	 * Describes this content as a downloadable item; an unknown extension yields MimeInfo.MIME_UNKNOWN.
	 */
	public DownloadableItemInfo getDownloadableItemInfo(boolean cleanUp, boolean zipBeforeShip)
	{
		MimeInfo mime=null;
		// Any exception from the lookup falls back to the unknown type, not only an unrecognised
		// extension; the empty extension of a null name ends here as well.
		try {
			mime = MimeInfo.fromExtension(this.getExtension());
		} catch (Exception ex) {
			mime = MimeInfo.MIME_UNKNOWN;
		}
		return new DownloadableItemInfo(mime,this.getFilename(),
				this.getExtension(), cleanUp, zipBeforeShip, true);
	}
	
	//------------------------------------------------------------
	
	public String getFilename() 
	{
		try {
			// The base name stops at the last dot, so "report.tar.gz" gives "report.tar"; a name
			// with no dot is returned whole, and a null name fails inside the try and gives "".
			int index=filename.lastIndexOf(".");
			if (index==-1)
				return filename;
			return filename.substring(0, index);
		} catch (Exception ex) {
			return "";
		}
	}


	//------------------------------------------------------------
	@Override
	public final String getHeading()
	{
		// Unlike getFilename, the heading keeps the extension.
		return filename;
	}
	
	//------------------------------------------------------------

	public boolean hasFilename()
	{
		return filename!=null;
	}
	

	//------------------------------------------------------------
	public String getContentName()
	{
		return filename;
	}
	//------------------------------------------------------------

	public String getExtension()
	{
		try {
			// With no dot, lastIndexOf gives -1, so substring(0) returns the whole name; "README"
			// therefore has the extension "README". A null name gives "".
			return filename.substring(filename.lastIndexOf(".")+1);
		} catch (Exception ex) {
			return "";
		}
	}
	//------------------------------------------------------------
	public void setFilename(String value)
	{
		// An empty string is stored as null, so hasFilename reports false for it.
		if ((value!=null) && (value.length()==0)) value=null;
		filename=value;
	}
	
	//------------------------------------------------------------
	public String getPurpose()
	{
		return purpose;
	}
	//------------------------------------------------------------
	public void setPurpose(String value)
	{
		this.purpose=value;
	}
	//------------------------------------------------------------
	public void setPurpose(ContentPurpose contentPurpose)
	{
		// Only the purpose id string is kept, and isImage tests that same string.
		this.purpose=contentPurpose.getId();
	}
	//------------------------------------------------------------
	public boolean isImage()
	{
		return ContentPurpose.isImage(purpose);
	}	
	//------------------------------------------------------------
	public String getDatatype()
	{
		return datatype;
	}
	//------------------------------------------------------------
	public void setDatatype(String value)
	{
		this.datatype=value;
	}
	//------------------------------------------------------------
	public int getSiteid()
	{
		return siteid;
	}
	//------------------------------------------------------------
	public void setSiteid(int value)
	{
		this.siteid=value;
	}
	//------------------------------------------------------------

	@Override
	public ContentKey getKey() {
		ContentKey key = super.getKey();
		// The site id is always added, even when it is still 0; purpose and data type may be null.
		key.addPart("siteid", String.valueOf(getSiteid()));
		key.addPart("_purpose",this.getPurpose());
		key.addPart("_datatype",this.getDatatype());
		return key;
	}
	
}
