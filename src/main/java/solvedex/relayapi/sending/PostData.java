/*
 * Builds and sends uploads to the relay service's post endpoint for one delivery reference. Each
 * send method collects form parameters and adds the delivery reference through addParams when one
 * was given. It then takes fresh headers from the connection and hands the request to the
 * connection's transport, either as a file upload or as a plain post. postContent turns a
 * SupplyChainFile's location, date parts and coordinates into parameters; the newSimpleContentFile
 * helpers and postVideo build such files first. Instances hold only the connection and the
 * reference, so one instance can serve many sends.
 */
package solvedex.relayapi.sending;

import solvedex.formats.io.RawTrafficDataFileTXTEncoder;
import solvedex.relayapi.SupplyChainConnection;
import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.RawTrafficDataFilename;
import solvedex.traffic.formats.WKTimelessFileID;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.net.HttpCookie;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PostData {

	private final SupplyChainConnection conn;
	/**
	 * Sent as deliveryref on every upload that goes out; null leaves that parameter out.
	 */
	public final String deliveryRef;

	protected PostData(SupplyChainConnection conn, String referenceID) {
		this.conn = conn;	
		this.deliveryRef = referenceID;
	}
	
	// Package upload is not implemented; always returns null.
	public SupplyChainResponse postPackage(SupplyChainPackage pck) throws Exception {
		return null;
	}

	public SupplyChainResponse postPackage(File zipWithMeta) throws Exception {
		StringBuilder endpoint = conn.getPostEndpoint();
		
		Map<String, String> headers = conn.newHeaders();
		HashMap<String,Object> params = new HashMap<String,Object>();
		addParams(params);		
		
		Iterable<HttpCookie> inputCookies = new ArrayList<HttpCookie>();
		// The zip goes up under the form field named package.
		return conn.transport.postFile(inputCookies, "package", zipWithMeta, endpoint.toString(), params, headers);		
	}

	public SupplyChainResponse postRealTimeGCF(RawTrafficData rtd) throws Exception {
		// Names the in-memory text with createTimeless and the recentpacket ID, using a value
		// taken from the data's header.
		RawTrafficDataFilename fileName = RawTrafficDataFilename.createTimeless(rtd.header.S.SI.getValue(), WKTimelessFileID.recentpacket);
		
		Map<String, String> headers = conn.newHeaders();
		HashMap<String,Object> params = new HashMap<String,Object>();
		addParams(params);	
		
		ByteArrayOutputStream gcfdata = new ByteArrayOutputStream();
		PrintWriter out = new PrintWriter(gcfdata);
		// Closing the writer flushes its buffered text into the byte stream; reading gcfdata
		// before the close could yield a partial or empty body.
		try {
			RawTrafficDataFileTXTEncoder.writeData(out, fileName, rtd);
		}
		finally {
			out.close();
		}
		
		// The encoded text goes as an ordinary gcfdata form field, converted with the platform
		// default charset, not as a file part.
		params.put("gcfdata", gcfdata.toString());
		
		Iterable<HttpCookie> inputCookies = new ArrayList<HttpCookie>();
		SupplyChainResponse response = conn.transport.post(inputCookies, conn.getPostEndpoint().toString(), params, headers);
		return response;
	}

	public SupplyChainResponse postGCF(File gcf) throws Exception {
		Map<String, String> headers = conn.newHeaders();
		HashMap<String,Object> params = new HashMap<String,Object>();
		addParams(params);
		
		Iterable<HttpCookie> inputCookies = new ArrayList<HttpCookie>();
		// A file on disk goes up under the same gcfdata field name that postRealTimeGCF uses for
		// text.
		SupplyChainResponse response = conn.transport.postFile(inputCookies, "gcfdata", gcf, conn.getPostEndpoint().toString(), params, headers);
		return response;
	}
	
	/**
	 * Only the year is set here, so postContent sends the year but no month or later parts,
	 * because month stays 0.
	 */
	public SupplyChainFile newSimpleContentFile(File f, String geotype, String geoID, int year) {
		SupplyChainFile result = new SupplyChainFile(f, geotype, geoID);
		result.year = year;
		return result;
	}
	
	public SupplyChainFile newSimpleContentFile(File f, String geotype, String geoID, long date) {
		SupplyChainFile result = new SupplyChainFile(f, geotype, geoID);
		
		// The calendar's month is zero-based, hence the +1 below; hour and minute are set too, so
		// postContent can send all five parts.
		GregorianCalendar gc = RawFmtUtils.newGregorianCalendar(date);
		result.year = gc.get(GregorianCalendar.YEAR);
		result.monthJanEq1 = gc.get(GregorianCalendar.MONTH)+1;
		result.day = gc.get(GregorianCalendar.DAY_OF_MONTH);
		result.hour = gc.get(GregorianCalendar.HOUR_OF_DAY);
		result.minute = gc.get(GregorianCalendar.MINUTE);
		return result;
	}
	
	public SupplyChainResponse postVideo(String cameraID, LocalDate startTime, File mp4) throws Exception {
		SupplyChainFile f = new SupplyChainFile(mp4, "station", cameraID);
		f.setDate(startTime);
		return postContent(f, "video");
	}
	
	public SupplyChainResponse postContent(SupplyChainFile f) throws Exception {
		return postContent(f, "file");
	}

	public SupplyChainResponse postContent(SupplyChainFile f, String fileParamName) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		
		params.put("geotype", f.geoType);
		params.put("geoid", f.geoID);
		
		// Date parts are sent as a chain, and each one needs all the coarser ones present. Month
		// and day count when above 0, hour and minute when above -1, so an hour of 0 still goes
		// out. Example: year set, month 0 and hour 10 sends only the year.
		if (f.year>0) {
			params.put("year", f.year);
			if (f.monthJanEq1>0) {
				params.put("month", f.monthJanEq1);
					if (f.day>0) {
						params.put("day", f.day);						
						if (f.hour>-1) {
							params.put("hour", f.hour);
							if (f.minute>-1) {
								params.put("minute", f.minute);
							}
						}
					}
			}
		}
		
		if (f.hasCoordinates()) {
			// Six decimals, e.g. 51.5 becomes "51.500000". The root locale symbols keep the
			// decimal separator a dot whatever the default locale is.
			DecimalFormat df6 = new DecimalFormat("0.000000", DecimalFormatSymbols.getInstance(Locale.ROOT));
			params.put("lat", df6.format(f.lat));
			params.put("lng", df6.format(f.lng));
		}
		
		Map<String, String> headers = conn.newHeaders();
		
		addParams(params);		

		Iterable<HttpCookie> inputCookies = new ArrayList<HttpCookie>();
		SupplyChainResponse response = conn.transport.postFile(inputCookies, fileParamName, f.file, conn.getPostEndpoint().toString(), params, headers);
		return response;
	}

	private void addParams(Map<String, Object> params) {
		if (deliveryRef!=null) {
			params.put("deliveryref", deliveryRef);
		}
	}

	// Not implemented; returns an empty response.
	public SupplyChainResponse postGEOIndex(SupplyChainFile f) {
		return new SupplyChainResponse();
	}
	
}
