/*
 * Stores and finds JPEG images for vehicles and for hourly tallies under a "vimages" folder in the
 * variable data directory. Imaging counts as enabled only if that folder already exists when init
 * runs, and init must run before any other method because every path is built from imageDir.
 * Vehicle images live at imageDir/location/vehid_index.jpg and tally images at
 * imageDir/siteID/yyyyMMdd_HHmm_index.jpg. Counting, storing and removing all probe indices from 0
 * upward, so images form a gap-free run starting at index 0.
 */
package com.wellalin.traffic.ps;

import bias.security.User;

import com.wellalin.traffic.ApplicationCustomizationFactory;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.common.TimeUtils;
import com.ixnovia.apputils.TreeCopy;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PsVehicleImages 
	implements PsInitializable {

	/**
	 * Highest number of images per vehicle; probes cover indices 0 to 9.
	 */
	private int MAX_IMAGES_PER_VEH = 10;
	/**
	 * Highest number of images per tally hour; probes cover indices 0 to 5.
	 */
	private int MAX_IMAGES_PER_TLY = 6;
	
	private File imageDir;
	
	private boolean usesImaging = false;
	
	/**
	 * Turns a tally hour into the file-name stem, so an hour at 14:00 gives a stem ending in _1400
	 * and image 2 of that hour is named stem_1400_2.jpg.
	 */
	private SimpleDateFormat tallyImageFormat = 
		TimeUtils.simpleDateFormat("yyyyMMdd_HHmm");
	
	@Override
	public void programOptionsSet(ApplicationCustomizationFactory custom) throws Exception {
		// ..nothing to do
	}
	
	@Override
	public void init(WimnetServiceImpl pcntx) throws Exception {
		// the presence of this folder indicates that vehicle images are in use
		this.imageDir = new File(pcntx.getConfiguration().getVariableDataDir(), "vimages");
		// Existence is checked only here, so a folder created afterwards has no effect until init
		// runs again.
		this.usesImaging = this.imageDir.exists();
	}

	@Override
	public void start() throws Exception {
		// ..nothing to do
	}
	
	public boolean available() {
		return this.usesImaging;
	}
	
	/**
	 * Reports the size that TreeCopy gives for the whole image tree, or 0 when imaging is off.
	 */
	public long cacheSize() throws Exception {
		if(!this.usesImaging) {
			return 0;
		}
		TreeCopy tc = new TreeCopy();
		return tc.getSize(this.imageDir.getAbsolutePath());
	}
	
	/**
	 * For example, if files _0 and _1 exist but _2 does not, the result is 2; the count is capped
	 * at 10.
	 */
	public int numberOfVehicleImages(int locid, long time) throws Exception {
		if(!this.usesImaging) {
			return 0;
		}
		int result = 0;
		for(int i = 0; i < this.MAX_IMAGES_PER_VEH; i++) {
			File f = this.createAddressForVehicle(locid, time, i, false);
			if(!f.exists()) {
				// images are numbered consecutively, so the first gap ends the count
				return result;
			}
			result++;
		}
		return result;
		
	}
	
	public int numberOfTallyImages(String station, long hour) throws Exception {
		if(!this.usesImaging) {
			return 0;
		}
		int result = 0;
		for(int i = 0; i < this.MAX_IMAGES_PER_TLY; i++) {
			File f = this.createAddressForTally(station, hour, i, false);
			if(!f.exists()) {
				// images are numbered consecutively, so the first gap ends the count
				return result;
			}
			result++;
		}
		return result;
	}

	
	/**
	 * Returns the path without checking imaging or whether the file exists, so callers must test
	 * exists() themselves.
	 */
	public File getVehicleImage(int location, long vehid, int imageIndex) 
		throws Exception {
		return this.createAddressForVehicle(location,
											vehid,
											imageIndex,
											false);
		
	}

	public File getTallyImage(String siteID, long hour, int imageIndex)
		throws Exception {
		return this.createAddressForTally(siteID,
										  hour,
										  imageIndex,
										  false);
	}
		
	/**
	 * Moves img into the first unused index and returns that index; if _0 and _1 exist, the file
	 * becomes _2 and 2 is returned. Throws when imaging is off or all ten slots are taken.
	 */
	public int storeVehicleImage(User usr, int locid, long vehid, File img)
		throws Exception {
		if(!this.usesImaging) {
			throwImageException(locid, vehid, "no imaging");
		}
		for(int imgid = 0; imgid < this.MAX_IMAGES_PER_VEH; imgid++) {
			File freeAddress = createAddressForVehicle(locid, vehid, imgid, true);
			if(!freeAddress.exists()) {
				img.renameTo(freeAddress);
				return imgid;
			}
		}
		throwImageException(locid, vehid, "image cache full");
		return 0;
	}

	public void removeVehicleImages(User usr, int locid)
		throws Exception{
		if(!this.usesImaging) {
			return;
		}
		// TODO implement this
	}

	/**
	 * Deletes images from index 0 upward and stops at the first missing one.
	 */
	public void removeVehicleImages(User usr, int locid, long vehid)
		throws Exception{
		if(!this.usesImaging) {
			return;
		}
		for(int imgid = 0; imgid < this.MAX_IMAGES_PER_VEH; imgid++) {
			File freeAddress = getVehicleImage(locid, vehid, imgid);
			if(!freeAddress.exists()) {
				return;
			}
			freeAddress.delete();
		}
	}

	public void removeTallyImages(User usr, String sites) 
		throws Exception {
		if(!this.usesImaging) {
			return;
		}
		
		// The site folder is found by building a tally path for hour 0 and taking its parent, so
		// the folder is the same whatever hour is used.
		File folder_Old = this.createAddressForTally(sites, 0, 0, false).getParentFile();
		File[] files = folder_Old.listFiles();
		if(files != null) {
			// Each file directly inside the site folder is deleted before the folder, because a
			// folder that still holds files cannot be deleted.
			for(File f : files) {
				f.delete();
			}
		}
		folder_Old.delete();
	}

	/**
	 * Moves the site's whole folder, so every tally image of the old ID appears under the new ID.
	 */
	public void changeStationId(User usr, String sites_Old, String sites_New)
		throws Exception {
		if(!this.usesImaging) {
			return;
		}
		final File folder_Old = this.createAddressForTally(sites_Old, 0, 0, false).getParentFile();
		final File folder_New = this.createAddressForTally(sites_New, 0, 0, false).getParentFile();
		folder_Old.renameTo(folder_New);
	}
	
	public void clear(Date vehicleDataPurge)
		throws Exception {
		if(!this.usesImaging) {
			return;
		}
		// TODO: implement this capability
	}
	
	/**
	 * Only the parent folder is created, with a single mkdir; this is enough because imageDir
	 * itself exists whenever imaging is enabled.
	 */
	private File createAddressForVehicle(int location, long vehid, int imageId, boolean createFolders) 
		throws Exception {
		StringBuffer address = new StringBuffer();
		address.append(this.imageDir.getAbsolutePath());
		address.append(File.separatorChar);
		address.append(location);
		address.append(File.separatorChar);
		address.append(vehid);
		address.append('_');
		address.append(imageId);
		address.append(".jpg"); // .. images are stored as jpegs 
		File result = new File(address.toString());
		if(!result.getParentFile().exists()) {
			if(createFolders) {
				result.getParentFile().mkdir();
			}
		}
		return result;
	}

	private File createAddressForTally(String siteID, long hour, int imageId, boolean createFolders) 
		throws Exception {
		StringBuffer address = new StringBuffer();
		address.append(this.imageDir.getAbsolutePath());
		address.append(File.separatorChar);
		address.append(siteID);
		address.append(File.separatorChar);
		address.append(this.tallyImageFormat.format(new Date(hour)));
		address.append('_');
		address.append(imageId);
		address.append(".jpg"); // .. images are stored as jpegs 
		File result = new File(address.toString());
		if(!result.getParentFile().exists()) {
			if(createFolders) {
				result.getParentFile().mkdir();
			}
		}
		return result;
	}
	
	/**
	 * The message takes the form "locid:vehid message", for example "12:345 image cache full".
	 */
	private void throwImageException(int locid, long vehid, String message)
		throws Exception {
		throw new Exception(locid + ":" + vehid + " " + message);
	}

}
