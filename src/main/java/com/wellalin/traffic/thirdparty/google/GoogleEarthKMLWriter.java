/*
 * Writes stations as a Google Earth KML document and offers static helpers for road links and GPS
 * tracks. writeHeader creates the KMLWriter, a Document named after the group, and twenty pushpin
 * styles band_0 to band_19. Each write then adds a placemark to that in-memory Document.
 * writeFooter prints the whole Document and closes the writer, so the order must be header,
 * writes, footer. Separately, RoadLinkKMLWriter streams link placemarks after one shared line
 * style, and convertGPSToKML turns a delimited coordinate file into a single line.
 */
package com.wellalin.traffic.thirdparty.google;

import bias.security.User;

import com.google.kml.Container;
import com.google.kml.Document;
import com.google.kml.Folder;
import com.google.kml.IconStyle;
import com.google.kml.KMLWriter;
import com.google.kml.LineString;
import com.google.kml.LineStyle;
import com.google.kml.Placemark;
import com.google.kml.Point;
import com.google.kml.Style;
import com.wellalin.traffic.actions.download.MimeInfo;
import com.wellalin.traffic.common.PublicationStationRecordList;
import com.wellalin.traffic.common.RoadLink;
import com.wellalin.traffic.common.RoadNode;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.SiteWriter;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.ixnovia.io.DelimitedRecordSet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class GoogleEarthKMLWriter extends SiteWriter {

    /**
     * Strategy that fills each placemark's description; the setStyle methods swap it, and the
     * constructor starts with plain text including publications.
     */
    private StationDescriptionBuilder stationDescription;
    private KMLWriter kmlStationWriter;
	private Container currentStationFolder;
    /**
     * Color overrides indexed by band id from 0 to 19; a null entry falls back to the built-in
     * color, and other ids throw an index error.
     */
    private String[] defaultBandColors = new String[20];

	/**
	 * With this false, stations that have a zero latitude or longitude get no placemark.
	 */
	private boolean includeWithNoGPS = false;

    /**
     * The params field initializer runs before this body, even though it is declared further down,
     * so registering the five parameters here is valid.
     */
    public GoogleEarthKMLWriter() {
        setStyleTXTStationInfo(true);
		
		this.params.add(0,"Roadway layout encoding",null);
		this.params.add(1,"Prepend to station ID",null);
		this.params.addEnum(2,"Create stations as WIM", "false", new String[] {"true","false"});
		this.params.addEnum(3,"Treatment of point's description field", "0", new String[] {"0","1","2","3","4"});
		this.params.addEnum(4,"Which field to use as Station ID", StationInformationFromPlacemark.StationIdField.name, StationInformationFromPlacemark.StationIdField.values());		
		
    }

	
	
	
	@Override
	public final String getId() {
		return "googleearth";
	}
	
	@Override
	public final int getMessageID() {
		return 390;
	}

    public void setStyleTXTStationInfo(boolean addPubsWhenAvailable) {
        this.stationDescription = new SimpleTextStationDescription(addPubsWhenAvailable);
    }

    public void setStylePubs() {
        this.stationDescription = new PublicationsResultsTable();
    }

    public void setStyleHTMLStationInfo(boolean addPubsWhenAvailable) {
        this.stationDescription = new HTMLTextStationDescription(addPubsWhenAvailable);
    }

	/**
	 * Prefixed to the icon name with no separator, so it needs its own trailing slash: "res/"
	 * gives "res/pushpin-red.png".
	 */
	private String resFolder=null;
	
	public void setResFolder(String value) {
		this.resFolder = value;
	}
	
	@Override
	public MimeInfo getMimetype() {
		return MimeInfo.MIME_KML;
	}

	@Override
	public boolean requiresLocations() {
		return false;
	}

	@Override
	public boolean requiresSummariesOrExtendedProperties() {
		return true;
	}

	
	private final SiteWriter.StationWriterParameters params = new SiteWriter.StationWriterParameters(5);
	
	@Override
	public StationWriterParameters getParameters(User user) {
		return params;
	}
	
	
    public void setBandColor(int bandId, String color) {
        // Only named colors are stored; null or a value starting with "#" leaves the built-in
        // color for that band.
        if (color!=null && !color.startsWith("#")) {
	        defaultBandColors[bandId] = color;
        }
    }

    
    
	@Override
	protected void writeHeader(PrintStream pw, SiteGroup group, User user) throws Exception {
  		// Creates the writer and container that write and writeFooter depend on, so this must run
  		// first.
  		kmlStationWriter = new KMLWriter(pw);
        Document doc = new Document();
        currentStationFolder  = doc;
        currentStationFolder.name = group!=null? group.getDescription() : "nogroup";

        // The twenty styles match the size of defaultBandColors; style ids take the form "band_"
        // plus the band number.
        for (int band=0; band<20; band++) {
        	Style s = new Style();
        	s.id = "band_"+band;
        	s.iconStyle = new IconStyle();
        	s.iconStyle.href = bandToIcon(band);
        	doc.addStyle(s);
        }
	}

	private String bandToDefaultColor(int bandId) {
        if (defaultBandColors[bandId]!=null) {
            return defaultBandColors[bandId];
        } else {
            // Example: band 5 with no override gives "red"; band 0 or 7 falls to the default and
            // gives "yellow".
            switch (bandId) {
                case 1: return "lightblue";
                case 2: return "blue";
                case 3: return "green";
                case 4: return "pink";
                case 5: return "red";
                case 6: return "purple";
                default: return "yellow";
            }
        }
    }

    private String bandToIcon(int bandId) {
        // Band 2 with no override and no resFolder gives "pushpin-blue.png".
        String icon = "pushpin-"+bandToDefaultColor(bandId)+".png"; 
        if (this.resFolder!=null) {
            return this.resFolder+icon;
        } else {
            return icon;
        }
    }



	@Override
	protected void writeFooter(OutputStream pw, User user) throws Exception {
		// Placemarks collect in memory during the writes and are printed only here, after which
		// the writer is closed.
		if (currentStationFolder instanceof Folder) {
			kmlStationWriter.printFolder((Folder)currentStationFolder);
		} else if (currentStationFolder instanceof Document) {
			kmlStationWriter.printDocument((Document)currentStationFolder);
		}
        kmlStationWriter.close();
	}
	
	
	
	public static void printRoadLink(File file, RoadLink roadLink, double[] lat, double[] lon) throws Exception {
		// Only the first two entries of lat and lon are used, as the from and to points.
		LineString linestring = convertLineString(lat[0], lat[1], lon[0], lon[1], null);
		FileOutputStream out = new FileOutputStream(file);
		try {
			KMLWriter kmlWriter = new KMLWriter(out);
			if (linestring!=null) {
				kmlWriter.printLineString(linestring);
			}
			kmlWriter.close();
		} finally {
			out.close();
		}
	}

    
    
    
    @Override
    public void write(PrintStream writer, TrafficMonitoringStation station, User user) throws Exception {
        String styleUrl=null;
        int ordinalStateId = station.getValueBand();
        // A band above zero selects "band_" plus the band, so band 3 gives "band_3"; zero or less
        // leaves the placemark without a style.
        if (ordinalStateId>0) {
            styleUrl = "band_"+ordinalStateId;
        }
		convertToPlacemark(station,styleUrl,currentStationFolder);
	}

    /**
     * Builds a two-point line clamped to the ground; the from and to values go into index 0 and
     * index 1.
     */
    public static LineString convertLineString(double latf, double latt, double lngf, double lngt, String icon) throws Exception {
      	LineString result = new LineString();
        result.tessellate = true;  // If false, the line is drawn along a great circle
        result.extrude = true;     // The line is extruded to the ground
        result.altitudeMode = "clampToGround";
        result.lat = new double[2];
        result.lat[0] = latf; result.lat[1] = latt;
        result.lon = new double[2];
        result.lon[0] = lngf; result.lon[1] = lngt;
      	return result;
    }
    
    private Placemark convertToPlacemark(TrafficMonitoringStation station, String styleUrl, Container container) throws Exception {
        double[] latlng = station.getLatLng();
        if (!includeWithNoGPS) {
	        // Either coordinate being exactly zero counts as having no GPS fix, and the station is
	        // skipped with a null result.
	        if (latlng[0]==0 || latlng[1]==0) {
	            return null;
	        }
        }

        // The placemark is attached to the container before its fields are filled, so it appears
        // in the output with whatever is set afterwards.
        Placemark result = container.addPlacemark();

        // The description strategy runs first, and name and styleUrl are then set here.
        this.stationDescription.addToPlacemark(station, result);
        result.name = station.getClientID();
        result.styleUrl = styleUrl;

        Point point = new Point();
        point.id = station.getClientID();
        point.coordinate.setLatLng(latlng);
        result.object = point;
	return result;
    }

    /**
     * Differs from convertToPlacemark: an empty list is skipped, and a position counts as missing
     * only when both coordinates are zero.
     */
    private void convertPlacemark(PublicationStationRecordList pubs, double[] latlng, String styleUrl, boolean excludeIfNoGIS, Container c) {
	        if (pubs.size()==0) {
	            return;
	        }

	        if (excludeIfNoGIS) {
		        if (latlng[0]==0 && latlng[1]==0) {
		            return;
		        }
	        }

	        Placemark result = c.addPlacemark();
	        result.description = pubs.getLastStatistic();
	        result.name = pubs.getClientID();
	        result.styleUrl = styleUrl;

	        Point point = new Point();
	        point.id = pubs.getClientID();
	        point.coordinate.setLatLng(latlng);
	        result.object = point;
    }

    
    /**
     * Callers open once, call writeLink for each link, then close.
     */
    public static interface RoadLinkWriter {
		public void open(File output) throws Exception;
    	public void writeLink(RoadLink roadLink, String roadLinkHTML) throws Exception;
    	public void close();
    }
    
    public static RoadLinkWriter newRoadLinkKMLWriter() {
    	return new RoadLinkKMLWriter();
    }
    
    public static class RoadLinkKMLWriter implements RoadLinkWriter {
    	
    	private KMLWriter kmlWriter;
    	private FileOutputStream out = null;
    	
    	/**
    	 * Reads defaultLinkColor and defaultLinkWidth once to print the shared ls_lnk style, so
    	 * setDefaultLinkStyle must be called before open to take effect.
    	 */
    	@Override
    	public void open(File output) throws Exception {
			out = new FileOutputStream(output);
			kmlWriter = new KMLWriter(out);
	        LineStyle lineStyle = new LineStyle();
	        lineStyle.setColor(defaultLinkColor);
	        lineStyle.width = defaultLinkWidth;
	        lineStyle.id = "ls_lnk";
	        Style style = new Style();
	        style.id = lineStyle.id;
	        style.lineStyle=lineStyle;
			kmlWriter.printStyle(style);
    	}
		
		private String defaultLinkColor = "ff001e82";
		private int defaultLinkWidth = 2;
		public void setDefaultLinkStyle(String color, int width) {
			this.defaultLinkColor = color;
			this.defaultLinkWidth = width;
		}

    	@Override
		public void writeLink(RoadLink roadLink, String roadLinkHTML) throws Exception {
	        // The two nodes of the first direction give the from and to points.
	        RoadNode[] fromTo = roadLink.getNode_dir1();
	        writeLink(fromTo[0].getLatitude(), fromTo[1].getLatitude(), fromTo[0].getLongitude(), fromTo[1].getLongitude(), roadLink.getId(), roadLinkHTML);
    	}
		
    	private void writeLink(double latf, double latt, double lngf, double lngt, int linkid, String roadLinkHTML) throws Exception {
  			LineString linestring = convertLineString(latf, latt, lngf, lngt,null);
  			if (linestring!=null) {
		  		// The Document is used only to create the placemark; only the placemark is
		  		// printed, and it refers to the ls_lnk style printed in open.
		  		Document doc = new Document();
		  		Placemark placemark = doc.addPlacemark();
		  		placemark.id = Integer.toString(linkid);
		  		placemark.styleUrl = "ls_lnk";
		  		placemark.description = roadLinkHTML;
		  		placemark.object = linestring;
		  		kmlWriter.printPlacemark(placemark);
  			}
  		}

    	@Override
    	public void close() {
			// The KML writer is closed first, and the file stream is then closed in the finally
			// block, with errors from closing the stream swallowed.
			try {
				kmlWriter.close();
			} finally {
				try {
					out.close();
				} catch (Exception e) {
					// pass					
				}
			}
    	}
    	
    }
    
    
    
    public static void convertGPSToKML(File csvGPSFile, boolean hasHeaders, int latCol, int lngCol, File kmlOut, String desc) throws Exception {
    	DelimitedRecordSet drs = new DelimitedRecordSet();
    	drs.setColumnheadings(hasHeaders);
    	drs.load(csvGPSFile);
    	
    	List<Double> lats = new ArrayList<Double>();
    	List<Double> lons = new ArrayList<Double>();
    	
    	// Reads rows until next returns -1 or less, collecting the latitude and longitude columns
    	// in step.
    	while (drs.next()>-1) {
    		lats.add(drs.getDouble(latCol));
    		lons.add(drs.getDouble(lngCol));
    	}
    	LineString linestring = new LineString();
    	linestring.lat = new double[lats.size()];
    	linestring.lon = new double[lons.size()];
    	// The height array is sized to match but left at zero.
    	linestring.height = new double[lons.size()];
    	
    	for (int i=0; i<lats.size(); i++) {
    		linestring.lat[i] = lats.get(i);
    		linestring.lon[i] = lons.get(i);
    	}
    	
  		Document kml = new Document();
	  	Placemark result = kml.addPlacemark();
	  	result.description = desc;
	  	// The placemark takes the output file's name; an input with no rows yields a line with no
	  	// points.
	  	result.name = kmlOut.getName();
	  	result.object = linestring;
	  	
	  	 PrintWriter pw = new PrintWriter(kmlOut);
	  	 KMLWriter writer = new KMLWriter(pw);
	  		try {
			writer.printPlacemark(result);
			writer.close();
		} finally {
			pw.close();
		
		}
    	
    }
    

}
