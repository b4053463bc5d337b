package com.wellalin.traffic.actions.download;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.MessageLabel;
import com.wellalin.traffic.processor.DataSource;

import java.io.File;

/** 
 * Get a copy of an archived *.wim file that's stored on the server, or 
 * one of several other file types saved in the same directory.
 */
public class RawDataDownload extends DownloadableItem {
	/** Set threshold for zipping raw file before download. */
	private long max_size_before_zip = 512*1024;

	@Override
	protected DownloadableItemInfo getInfo() throws Exception
	{
		String dataFile = super.getRequest().assertString("_filename"); 
		RawDataFileType rawFileOrImage = getFileType();
		String[] nameAndExt = null;
		File f = null;
		boolean popupSaveFileDialog = true;
		boolean shouldZip = false;
		switch (rawFileOrImage) {
		case raw:
			// Download raw data file
			f = new File(dataFile);
			// Only the file's own name, without directories, becomes the download name.
			nameAndExt = splitNameAndExt(f.getName());
			break;
		case image:
			// Download image file
			nameAndExt = splitNameAndExt(dataFile);
			// Images are sent without asking the browser to save them.
			popupSaveFileDialog = false;
			break;
		case treat:
			// Download user treatment file
			f = new File(dataFile);
			nameAndExt = splitNameAndExt(f.getName());
			// Treatment and uplink files are always sent with a "txt" extension, so they are typed
			// as text/plain.
			nameAndExt[1] = "txt";
			break;
		case upl:
			// Download uplink file
			f = new File(dataFile);
			nameAndExt = splitNameAndExt(f.getName());
			nameAndExt[1] = "txt";
			break;
		case doc:
			// Download linked document file
			nameAndExt = splitNameAndExt(dataFile);
			popupSaveFileDialog = true;
			break;
		case qtn:
			// Download quarantine file
			f = new File(dataFile);
			// The name is split from the full requested path here, not from f.getName().
			nameAndExt = splitNameAndExt(dataFile);
			break;
		}
		return new DownloadableItemInfo( 
				MimeInfo.fromExtension(nameAndExt[1]),
				nameAndExt[0],
				nameAndExt[1],
				false, shouldZip,
				popupSaveFileDialog);
	}

	@Override
	protected File getFile(DownloadableItemInfo downloadInfo, WimnetProgressMeter meter) throws Exception {
		String dsName = super.getRequest().assertString("datasource_name"); 
		DataSource ds = WimnetWebHelper.getWimnetService().getDataloader().getDataSource(dsName);
		String offsetAddress = super.getRequest().assertString("_filename"); 
		// The check below rejects any ".." segment between / or \ separators, e.g. "a/../b" or
		// "..\x". Image and document paths are also checked after canonical resolution.
		RawDataFileType rawFileOrImage = getFileType();
		
		// Prevent user from slipping "../" directory names into file path
		if (offsetAddress.charAt(1) == '.' || offsetAddress.matches("(.*[/\\\\])?\\.\\.([/\\\\].*)?"))
			super.throwException("Cannot go up directories", offsetAddress);
		
		File result = null;
		switch (rawFileOrImage) {
			case raw: 
				result = ds.getRawFile(offsetAddress); 
				break;
			case image: 
				result = new File(ds.getImagesDirectory(), offsetAddress); 
				assertInside(new File(ds.getImagesDirectory(), "."), result, offsetAddress);
				break;
			case treat: 
				result = ds.getOtherLinkedDataFiles(offsetAddress).getUserTreatmentFile(); 
				break;
			case upl: 
				result = ds.getOtherLinkedDataFiles(offsetAddress).getUplinkFileInfo(); 
				break;
			case doc: 
				result = new File(ds.getDocumentsDirectory(), offsetAddress); 
				assertInside(new File(ds.getDocumentsDirectory(), "."), result, offsetAddress);
				break;
			case qtn: 
				result = ds.getQuarantineFile(offsetAddress); 
				break;
		}
		return result;
	}
	
	/** Make sure the requested file lies within the given directory. */
	private void assertInside(File dir, File file, String name) throws Exception {
		// Canonical paths drop "." and "..", and resolve links, before the comparison.
		String dirPath = dir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// The trailing separator keeps a sibling such as "img2" from passing as inside "img".
		String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
		if (!filePath.equals(dirPath) && !filePath.startsWith(prefix))
			super.throwException("Cannot go up directories", name);
	}

	private RawDataFileType getFileType() {
		// A missing or unrecognized raworimage parameter means a raw data file.
		RawDataFileType result =  RawDataFileType.fromKey(super.getRequest().getParameter("raworimage"), RawDataFileType.raw); 
		return result;
	}

	static public enum RawDataFileType implements MessageLabel {
		raw 	( 0 ), // generic, default to avoid crashing
		image 	( 2185 ),
		treat 	( 0 ), // generic, default to avoid crashing
		upl 	( 0 ), // generic, default to avoid crashing
		doc 	( 2184 ),
		qtn 	( 2183 );
		private final int messid;
		private RawDataFileType(int mid) {
			messid = mid;
		}
		static public RawDataFileType fromKey(String value, RawDataFileType defValue) {
			if (value==null) return defValue;
			for (RawDataFileType rft : RawDataFileType.values()) {
				if (rft.name().equals(value)) return rft;
			}
			// Handle old values
			if (value.equals("true")) return RawDataFileType.raw;
			if (value.equals("false")) return RawDataFileType.image;
			return defValue;
		}
		@Override
		public int getMessageID() {
			return messid;
		}
	}
}
