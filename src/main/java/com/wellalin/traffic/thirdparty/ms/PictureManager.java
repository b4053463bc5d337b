/*
 * Downloads images into a temporary directory and adds them to a workbook as PNG pictures.
 * loadFromWeb saves the file, then wraps it in a PictureData, which reads the bytes into the
 * workbook and keeps the returned picture index. setPicture places that picture on a sheet at a
 * chosen cell. cleanup deletes the downloaded file.
 */
package com.wellalin.traffic.thirdparty.ms;

import com.ixnovia.io.HttpUtils;

import java.io.File;
import java.io.FileInputStream;

import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Picture;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.util.IOUtils;

public abstract class PictureManager {

	protected Workbook wb1;
	protected final File tempDir;
	
	public PictureManager(File tempDir ,Workbook wb){
		wb1=wb;
		this.tempDir=tempDir;
	}
	
	public CreationHelper getCreationHelper () {
		return wb1.getCreationHelper();
	}
	
	/**
	 * A null URL returns null and creates no file. The file is named fileName inside tempDir.
	 */
	protected PictureData loadFromWeb(String url,String fileName) throws Exception{
		if (url==null) return null;
		File saveFile=new File(tempDir,fileName);
		HttpUtils http=new  HttpUtils();
		http.save(url, null, true, saveFile.getAbsolutePath());
		return new PictureData(saveFile, this);
	}
	
	public class PictureData {
		public final int pictureIdx;
		private final PictureManager parent;
		public final File imgFile;
		private PictureData(File img,PictureManager parent) throws Exception {
			this.parent=parent;
			FileInputStream inputStream = new FileInputStream(img);
		    try {
		    	// Add the picture data to the workbook
				byte[] bytes = IOUtils.toByteArray(inputStream);
				// The bytes are always added as PNG, whatever the downloaded file contains.
				pictureIdx = parent.wb1.addPicture(bytes, Workbook.PICTURE_TYPE_PNG);
		    } finally {
			    inputStream.close();
		    }
		    imgFile=img;
		}
		
		public void setPicture(Sheet sheet,int row,int col){
			// Create the drawing patriarch.  This is the top level container for all shapes.
		    Drawing drawing = sheet.createDrawingPatriarch();

			ClientAnchor anchor =  parent.getCreationHelper().createClientAnchor();
		    anchor.setCol1(col);
		    anchor.setRow1(row);
			// Only the top-left cell is set. resize(1.0) works out the bottom-right corner from
			// the image's own size, and DONT_MOVE_AND_RESIZE keeps the picture in place when rows
			// or columns change.
			anchor.setAnchorType( ClientAnchor.AnchorType.DONT_MOVE_AND_RESIZE );
			Picture pict = drawing.createPicture(anchor, pictureIdx);
			
			// Scale the picture to its original size
			pict.resize(1.0);
		}
		
		/**
		 * The workbook got its own byte array at construction, so deleting the file afterwards
		 * leaves the picture in the workbook.
		 */
		public void cleanup (){
			if (imgFile.exists()) imgFile.delete();
		}
		
	}
	
}
