/*
 * Renders a directory tree as nested HTML lists under an embedded style sheet and optional
 * headings. createReportTypeA builds the CSS from the public DisplayStyle options, then walks the
 * folder recursively with addDirectoryTypeA. Each subfolder becomes a nested list labelled with
 * its direct file count and styled as full or empty. Per-extension summaries and per-file entries
 * appear only when enabled; the file entries carry tooltips giving size, modification time and
 * decoder recognition. The options must therefore be set before the document is built, and by
 * default only folders are shown.
 */
package com.wellalin.traffic.tagext.laf;

import com.wellalin.htmlutils.HTMLList;
import com.wellalin.htmlutils.HTMLObjectList;
import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLStyleTag;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.traffic.filters.BasicTrafficFileDecoder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;

public class DatasourceDirectoryListing 
{
	/*---------------------------------------------------------------------
	 * Mutable state
	 *---------------------------------------------------------------------*/
	public final DisplayStyle options = new DisplayStyle();
	
	public void printReportTypeA(File sourceFolder, BasicTrafficFileDecoder bfd, File result) throws Exception
	{

		HTMLObjectList doc = createReportTypeA(sourceFolder, bfd);
		// The whole document is built in memory before being rendered to the result file.
		HTMLRenderer.render(result, doc);
	}
		
	public HTMLObjectList createReportTypeA(File sourceFolder, BasicTrafficFileDecoder bfd) throws Exception
	{
		HTMLStyleTag style = new HTMLStyleTag();
		HTMLStyleTag.CSSFragment all = style.addItem("ul, h1, h2");
		all.addProperty("font-family", "verdana");
		
		HTMLStyleTag.CSSFragment cssUL = style.addItem("ul");
		cssUL.addProperty("font-size", options.fontSizePt+"pt");
		cssUL.addPixelProperty("padding-left", 5);
		cssUL.addPixelProperty("margin-left", options.indentPx);
		

		HTMLStyleTag.CSSFragment cssFiles = style.addItem(".file");
		cssFiles.addProperty("list-style", "disc outside");
		cssFiles.addProperty("color", "black");
		cssFiles.addProperty("font-weight", "normal");

		HTMLStyleTag.CSSFragment cssFoldersFull = style.addItem(".folderfull");
		cssFoldersFull.addProperty("list-style", "square outside");
		cssFoldersFull.addProperty("color", options.folderColor);
		if (options.foldersFullBold)
			cssFoldersFull.addProperty("font-weight", "bold");

		HTMLStyleTag.CSSFragment cssFoldersEmpty = style.addItem(".folderempty");
		cssFoldersEmpty.addProperty("list-style", "square outside");
		cssFoldersEmpty.addProperty("color", options.folderColor);
		
		HTMLList list = new HTMLList();
		addDirectoryTypeA(sourceFolder, bfd, list);
		
		HTMLObjectList doc = new HTMLObjectList();
		doc.addHTML(style);
		if (options.title != null) doc.addHeader(1, options.title);
		if (options.subheader != null) doc.addHeader(2, options.subheader);
		doc.addHTML(list);
		return doc;
	}
	
	
	
	// returns the number of non-directory entries in dir
	private int addDirectoryTypeA(File dir, BasicTrafficFileDecoder bfd, HTMLList result) {
		// listFiles gives null when dir is not a readable directory, which yields no items and a
		// count of 0. Items are added as summaries, then files, then subfolders, each in listFiles
		// order.
		File[] files = dir.listFiles();
		if (files == null) return 0;
		
		if (options.showSummary)
		{
			FileListSummary summary = new FileListSummary(files);
			toSummaryList(summary, result);
		}

		if (options.showFiles)
		{
			for (int i=0; i < files.length; i++)
				if (files[i].isFile())
				{
					// Without a decoder the status is 0, so no recognition text is added.
					int recognizedStatus = (bfd != null) ? bfd.isRecognized(files[i]) : 0;
					String title = toTitle(files[i], recognizedStatus);
					HTMLObjectList item = result.addItemList(files[i].getName(), title, null);
					item.setStyleClass("file");
				}
		}
		
		// Only direct non-directory entries are counted, even when showFiles is off. A folder
		// holding only subfolders shows "0 files" and gets the folderempty style.
		int countFiles = 0;
		for (int i=0; i < files.length; i++)
		{
			if (files[i].isDirectory())
			{
				HTMLList folder = new HTMLList();
				int filesInDir = addDirectoryTypeA(files[i], bfd, folder);
				HTMLObjectList htmlObj = result.addItemList(files[i].getName()
								, filesInDir + " files", folder);
				htmlObj.setStyleClass(filesInDir > 0 ? "folderfull" : "folderempty");
			}
			else
				countFiles++;
		}
		return countFiles;
	}
	
		private HTMLTable toSummaryTable(FileListSummary summary)
		{
			HTMLTable summaryTable = new HTMLTable(new String[] {"Extension", "Number", "Min", "Max"});
			// HashMap iteration gives the extensions in no fixed order.
			for (FileTypeSummary fts : summary.fileTypes.values())				
				summaryTable.addBodyRow().setCellValues(new Object[] {fts.extension, fts.count, fts.minLength, fts.maxLength});
			return summaryTable;
		}

		public void toSummaryList(FileListSummary summary, HTMLList parent)
		{
			for (FileTypeSummary fts : summary.fileTypes.values())
			{
				HTMLList list = new HTMLList();
				list.addItemText("Count = "+fts.count);
				list.addItemText("Min = "+fts.minLength);
				list.addItemText("Max = "+fts.maxLength);
				// The average is rounded to the nearest whole byte; files with no extension are
				// grouped under a null key.
				list.addItemText("Avg = "+(int) Math.rint(fts.getAverageLength()));
				parent.addItemList(fts.extension, null, list);
			}
		}
		
		class FileListSummary
		{
			public FileListSummary(File[] files)
			{
				for (File f : files)
					if (f.isFile())
					{
						String ext = null;
						// The extension is everything after the first dot, upper-cased:
						// "data.tar.gz" gives "TAR.GZ". Names without a dot, or starting with one
						// such as ".cfg", get a null extension, which HashMap accepts as a key.
						int extIndex = f.getName().indexOf('.');
						if (extIndex > 0)
							ext = f.getName().substring(extIndex+1).toUpperCase();
						
						FileTypeSummary summary = fileTypes.get(ext);
						if (summary == null)
						{
							summary = new FileTypeSummary(ext);
							fileTypes.put(ext, summary);
						}
						summary.add(f);
					}
				
			}
			public final HashMap<String, FileTypeSummary> fileTypes = new HashMap<String, FileTypeSummary>();
		}
		
		
		class FileTypeSummary
		{
			public final String extension;
			public FileTypeSummary(String ext)
			{
				this.extension = ext;
			}
			public int count;
			/**
			 * Starts at the largest long so that the first add replaces it. A summary is created
			 * only just before its first file is added, so a stored summary never has a count of
			 * 0.
			 */
			public long minLength = Long.MAX_VALUE;
			public long maxLength;
			public long sumLength;
			public double getAverageLength()
			{
				if (count > 0) return (double) sumLength / (double) count;
				else return 0.0d;
			}
			public void add(File f)
			{
				count++;
				if (f.length() > maxLength) maxLength = f.length();
				if (f.length() < minLength) minLength = f.length();
				sumLength += f.length(); 
			}
			
		}
		
		/**
		 * Non-static inner class, so each instance belongs to its listing; its public fields are
		 * read directly while the document is built.
		 */
		public class DisplayStyle
		{
			public String title;
			public String subheader;
			public SimpleDateFormat dateFormat;
			public boolean showFiles;
			/**
			 * showFiles also defaults to false, through Java's default for booleans.
			 */
			public boolean showSummary = false;
			public String folderColor = "blue";
			public boolean foldersFullBold = true;
			public int fontSizePt = 10;
			public int indentPx = 20;
			}
		
		private String toTitle(File file, int recognizedStatus)
		{
			StringBuilder result = new StringBuilder();
			result.append(file.length());
			result.append(" bytes.");
			if (options.dateFormat != null)
			{
				result.append("modified: ");
				result.append(options.dateFormat.format(file.lastModified()));
			}
			// A positive status appends " Recognized", a negative one " Possibly Recognized", and
			// zero adds nothing.
			if (recognizedStatus > 0) result.append(" Recognized");
			if (recognizedStatus < 0) result.append(" Possibly Recognized");
			return result.toString();
		}

}
