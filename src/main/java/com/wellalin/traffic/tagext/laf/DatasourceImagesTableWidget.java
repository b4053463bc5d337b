/*
 * Builds HTML tables that list a data source's files: survey images with their GPS metadata, and
 * documents or quarantined files gathered from a whole directory tree. Each file is wrapped in an
 * info object and may get an anchor whose onclick calls a JavaScript function named in the
 * options. The files are then sorted by bare file name and written one per table row. Script calls
 * are built by string concatenation, with names and URLs passed through jsString so they can sit
 * inside single-quoted literals. The public options are read while rows are built, so they must be
 * set before a table method runs.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.actions.download.RawDataDownload.RawDataFileType;
import com.wellalin.traffic.actions.pau.GPSConvert;
import com.wellalin.traffic.common.StationCoordinates;
import com.wellalin.traffic.processor.DataSource;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class DatasourceImagesTableWidget
{
    /**
     * Gives coordinates six decimals in setRow, so a latitude of 51.5 is shown as "51.500000".
     */
    private DecimalFormat df6 = new DecimalFormat("0.000000");

    public DatasourceImagesTableWidget(User user)
    {
        options= new DatasourceImagesTableWidgetOptions(user);
    }

    public final DatasourceImagesTableWidgetOptions options;

    /**
     * Callers can change these public fields after construction; a null onClick field turns off
     * that anchor.
     */
    public static class DatasourceImagesTableWidgetOptions extends WidgetOptions
    {
        private DatasourceImagesTableWidgetOptions(User u)
        {
            super(u);
        }

        /**
         * Called with (file name, view URL, null) when an image name is clicked.
         */
        public String  onClickImg= "clickedImg";
        /**
         * While null, document names link straight to their download URL instead of running a
         * script.
         */
        public String  onClickDoc= null;
        public boolean onLocateOpenStationFinder = true;
        /**
         * A null value hides the Bind column link.
         */
        public String  onClickBindImage=null;//name, size, latitude, longitude

    }

    /**
     * Lists only the top level of the images directory; listFiles may return null, and the
     * overload below treats null as an empty table.
     */
    public HTMLTable toImagesTable(DataSource ds)
    {
        return toImagesTable( ds.getImagesDirectory().listFiles(), ds.getName());
    }
    /**
     * Unlike images, documents are collected from the whole tree by getFiles.
     */
    public HTMLTable toDocsTable(DataSource ds)
    {
        return toDocsTable( ds.getDocumentsDirectory().listFiles(), ds.getName(), RawDataFileType.doc);
    }
    public HTMLTable toQuarantineTable(DataSource ds)
    {
        return toDocsTable( ds.getQuarantineDirectory().listFiles(), ds.getName(), RawDataFileType.qtn);
    }

    public HTMLTable toImagesTable(File[] dirFiles, String dsName)
    {
        ArrayList<ImgFileInfo> files= new ArrayList<>();
            if (dirFiles!=null && dirFiles.length>0)
            {
                for (File f: dirFiles)
                {
                    ImgFileInfo ifi= new ImgFileInfo(f);
                    files.add(ifi);
                    // Any Throwable from reading the metadata is swallowed, so one unreadable file
                    // leaves its coords null instead of aborting the table.
                    try {
                        ifi.coords= GPSConvert.getGPSFromJPEGFile(f);
                    } catch (Throwable e)
                    {
                        //metadata exception
                    }

                    // Without a data source name no download URL can be built, so the name stays
                    // plain text.
                    if (options.onClickImg!=null && dsName!=null)
                    {
                        final String viewUrl= ViewStationHTMLAnchor.downloadRawFileUrl(dsName, f.getName(), RawDataFileType.image);
                        String onClickImg= options.onClickImg+"('"+jsString(f.getName())+"', '"+jsString(viewUrl)+"', null)";
                        ifi.anchor= HTMLAnchor.createAsOnclick( f.getName(), onClickImg);
                    }

                }
            }

        // Sorting uses DocFileInfo.compareTo, which is case-sensitive, so "B.jpg" comes before
        // "a.jpg".
        Collections.sort(files);

        final DecimalFormat df6= new DecimalFormat("0.000000");
        // The two headerless columns hold the Locate and Bind anchors that setRow supplies.
        HTMLTable tbImages= new HTMLTable("Name", "Size (Kb)", "Date Uploaded", "Date Taken", "Coordinate",null, null);
        tbImages.setCaption("Survey Images");
        for (ImgFileInfo f: files)
        {
            SurveyImageDisplayRec rec= convertToSurveyImageRec(f);

            HTMLTableRow row= tbImages.addBodyRow();
            setRow(rec, row);

            StatusIcons.applyTableStyling(tbImages, true);

            tbImages.columnOperations(1).setTextAlign(CSS_Constants.right);

        }
        return tbImages;
    }

    /**
     * Locate appears only when the option is on and the coordinates are nonzero; Bind appears
     * whenever onClickBindImage is set, even without coordinates. Date Taken stays empty unless
     * dateTime is positive.
     */
    private void setRow(SurveyImageDisplayRec rec, HTMLTableRow row)
    {
        HTMLAnchor openStationFinder=null;
        HTMLAnchor openBind=null;
        if (options.onLocateOpenStationFinder && rec.imageCoordinates.notZero())
        {
            String href= StationFinderSelectionForm.getSimpleLinkForSearchByLatLong(rec.imageCoordinates.latitude,rec.imageCoordinates.longitude, 1);
            openStationFinder= HTMLAnchor.createAsOnclick( "Locate", "window.open('"+href+"')" );
        }
        if (options.onClickBindImage!=null)
        {
            // Latitude and longitude go in as raw numbers. For a plain name "a.jpg" of 300 Kb at
            // 51.5, -0.1 the call reads fn('a.jpg', 300, 51.5, -0.1, null).
            String onClickBind= options.onClickBindImage+"('"+jsString(rec.fileName)+"', "+rec.fileSizeKb+", "+rec.imageCoordinates.latitude+", "+rec.imageCoordinates.longitude+", null)";
            openBind= HTMLAnchor.createAsOnclick( "Bind", onClickBind );
        }
        row.setCellValues(rec.fileName, rec.fileSizeKb, options.uf.formatDateTime(new Date(rec.fileDateUploaded)),
                rec.imageCoordinates.dateTime>0? options.uf.formatDateTime(new Date(rec.imageCoordinates.dateTime)):null,
                df6.format(rec.imageCoordinates.latitude)+", "+df6.format(rec.imageCoordinates.longitude),
                openStationFinder, openBind);
    }



    private static String jsString(Object value)
    {
        String s= String.valueOf(value);
        StringBuilder sb= new StringBuilder(s.length());
        for (char c: s.toCharArray())
        {
            if (c=='\\' || c=='\'' || c=='"' || c=='<' || c=='>' || c=='&' || c<0x20 || c==0x2028 || c==0x2029)
                sb.append(String.format("\\u%04x", (int) c));
            else
                sb.append(c);
        }
        return sb.toString();
    }

    private SurveyImageDisplayRec convertToSurveyImageRec(ImgFileInfo f)
    {
        SurveyImageDisplayRec result= new SurveyImageDisplayRec();
        result.fileName= f.getFilename();
        // Integer division truncates, so a 2047-byte file shows as 1 Kb.
        result.fileSizeKb= f.lengthKb();
        // The file's last-modified time stands in as the upload date.
        result.fileDateUploaded= f.file.lastModified();
        // When no GPS data was read, the record keeps its freshly constructed StationCoordinates.
        if (f.coords!=null) result.imageCoordinates.copyFrom(f.coords);
        return result;
    }

    public class SurveyImageDisplayRec
    {
        public Object fileName;//html anchor or string
        public long  fileSizeKb;
        public long  fileDateUploaded;
        public final StationCoordinates imageCoordinates= new StationCoordinates();

    }

    /**
     * Walks the tree depth-first and appends every regular file to result; offsetDir is null at
     * the top level and holds the folder path below it.
     */
    private void getFiles(String offsetDir, File[] children, String dsName, RawDataFileType type, ArrayList<DocFileInfo> result)
    {
        if (children!=null && children.length>0)
            for (File f: children)
            {
                if (f.isFile())
                {
                    DocFileInfo dfi= new DocFileInfo(f);
                    result.add(dfi);

                    if (dsName!=null)
                    {
                        // For offsetDir "a/b" and file "x.pdf" the URL path becomes "a/b/x.pdf".
                        final String relName= offsetDir!=null? offsetDir+"/"+f.getName(): f.getName();
                        final String viewUrl= ViewStationHTMLAnchor.downloadRawFileUrl(dsName, relName, type);

                        if (options.onClickDoc!=null)
                        {
                            String onClickImg= options.onClickDoc+"('"+jsString(f.getName())+"', '"+jsString(viewUrl)+"', null)";
                            dfi.anchor= HTMLAnchor.createAsOnclick( f.getName(), onClickImg);
                        }
                        else
                            dfi.anchor= new HTMLAnchor( viewUrl, f.getName());
                    }
                } else
                {
                    StringBuilder offsetPath= new StringBuilder();
                    if (offsetDir!=null)
                    {
                        offsetPath.append(offsetDir);
                        offsetPath.append('/');
                    }
                    offsetPath.append(f.getName());
                    // Recurses into subdirectories, so every file in the tree is listed flat.
                    // offsetPath builds "a/b" for nested folders; file URLs include it, while the
                    // displayed names use only f.getName().
                    getFiles(offsetPath.toString(), f.listFiles(), dsName, type, result);
                }
            }
    }

    public HTMLTable toDocsTable(File[] dirFiles, String dsName, RawDataFileType type)
    {

        ArrayList<DocFileInfo> files= new ArrayList<>();

        getFiles(null, dirFiles, dsName, type, files);

        // Sorting uses the bare name only, so files from different folders interleave, and files
        // with the same name are both kept.
        Collections.sort(files);

        HTMLTable tbImages= new HTMLTable("Name", "Size (Kb)", "Date Uploaded");
        // The caption text depends on the type, such as doc or qtn.
        tbImages.setCaption(options.getMessage(type));
        for (DocFileInfo dfi: files)
        {

            HTMLTableRow row= tbImages.addBodyRow();
            row.setCellValues(dfi.getFilename(), dfi.lengthKb(), options.uf.formatDateTime(new Date(dfi.file.lastModified())));

            StatusIcons.applyTableStyling(tbImages, true);
            tbImages.columnOperations(1).setTextAlign(CSS_Constants.right);
        }
        return tbImages;
    }


    /**
     * Ordered by file name alone, ignoring the folder.
     */
    class DocFileInfo implements Comparable<DocFileInfo>
    {
        final File file;
        HTMLAnchor anchor;
        protected DocFileInfo(File file)
        {
            this.file= file;
        }

        /**
         * Returns the anchor when one was built, otherwise the plain name; table cells and
         * SurveyImageDisplayRec.fileName accept either.
         */
        Object getFilename(){ return anchor!=null? anchor: file.getName();}
        public long   lengthKb()    {return file.length()/1024;}

        public int compareTo(DocFileInfo o) {
            return file.getName().compareTo(o.file.getName());
        }
    }

    /**
     * coords stays null until the GPS read succeeds.
     */
    class ImgFileInfo extends DocFileInfo
    {
        StationCoordinates  coords;
        protected ImgFileInfo(File file) {
            super(file);
        }
    }

}
