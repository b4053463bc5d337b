/*
 * Serves publication downloads by turning the request's "datatype" into a DownloadPublicationEnum
 * constant, which both describes the download and writes it, with "_format" passed through.
 */
package com.wellalin.traffic.actions.download.publications;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions.download.DownloadableItem;
import com.wellalin.traffic.actions.download.DownloadableItemInfo;

import java.io.File;

public class PublicationsDownload
	extends DownloadableItem
{

	/**
	 * Defined symbols for the download format
	 */
	public static enum PublicationsDownloadFormatEnum {
		wimnetxml,	// traditional WimNet Xml format
		wimnetcsv,	// WimNet CSV format
		shapefile	// GIS formatted shp zip archive
	}

	protected DownloadableItemInfo getInfo() throws Exception {
		
		// An unknown datatype makes valueOf throw. Whether a user is required is then set from the
		// constant after its getInfo has run.
		DownloadPublicationEnum datatype = DownloadPublicationEnum.valueOf(this.getRequest().assertString("datatype"));
		String format = this.getRequest().assertString("_format");
		DownloadableItemInfo result = datatype.getInfo(format, getRequest(), getService());
		result.setRequiresUser(datatype.needsUser());
		return result;
	}

	protected File getFile(DownloadableItemInfo downloadInfo,
			WimnetProgressMeter meter) throws Exception {
		DownloadPublicationEnum downloadType = DownloadPublicationEnum.valueOf(this.getRequest().assertString("datatype"));
		String format = this.getRequest().assertString("_format");
		
		// The temp file is created from the info and then filled by the constant's export.
		File result = super.createTempFile(downloadInfo);
		
		downloadType.export(format, this.getRequest(), result, this.getService(), meter);

		return result;
	}

}
