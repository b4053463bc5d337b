/*
 * Converts report results to and from XML, reading with a DOM parser and writing through an
 * XMLWriter. Reading parses a whole document and takes the document's first child as the result
 * element. It can read a header of stream, time, info, runtime, name and args attributes, then
 * picks a type-specific parser by element name. Writing picks a type tag from the result's class,
 * wraps the body in result and args elements when that tag exists and a header is wanted, then
 * picks a type-specific writer by instanceof. Every public entry point funnels into one private
 * reader or writer, and both directions share one static date formatter.
 */
package com.wellalin.traffic.report;

import com.caldelin.wim.culway.report.StandardCulwayReportResult;
import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetKeys;
import com.wellalin.traffic.common.Stream;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.VehicleList;
import com.wellalin.traffic.common.VehicleXMLParser;
import com.wellalin.traffic.filters.VehicleXMLWriter;
import com.wellalin.traffic.report.impl._AxleGroupLoadDistribution;
import com.wellalin.traffic.report.util.AADTReportResult;
import com.wellalin.traffic.report.util.IxdalinTable83b;
import com.wellalin.traffic.report.util.ExportReportResult;
import com.wellalin.traffic.report.util.FHWA2002dgLoadSpectraResult;
import com.wellalin.traffic.report.util.HistogramListReportResult;
import com.wellalin.traffic.report.util.HistogramReportResult;
import com.wellalin.traffic.report.util.HistogramVehicleListReportResult;
import com.wellalin.traffic.report.util.HourlyTallyResult;
import com.wellalin.traffic.report.util.MapReportResult;
import com.wellalin.traffic.report.util.SimpleReportResult;
import com.wellalin.traffic.report.util.SteerAxlesReportResult;
import com.ixnovia.io.XMLWriter;
import com.ixnovia.math.Histogram;
import com.ixnovia.math.HistogramCategory;
import com.ixnovia.math.HistogramList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ReportResultIO {

	/**
	 * Element and attribute names shared by the readers and writers below; renaming one changes
	 * the format in both directions, so files written with the old name no longer read back.
	 */
	public static final String TAG_RESULT       = "result";
	public static final String TAG_RESULT_TYPE  = "resulttype";
	public static final String TAG_FROM_TIME    = "from";
	public static final String TAG_TO_TIME      = "to";
	public static final String TAG_INFO         = "info";
	public static final String TAG_STREAM       = "streamid";
	public static final String TAG_STREAMTYPE   = "streamtype";
	public static final String TAG_RUN_TIME     = "runtime";
	public static final String TAG_START_TIME   = "starttime";
	public static final String TAG_ARGS         = "args";
    public static final String TAG_MAX_VEHICLES = "maxvehicles";

	public static final String TAG_VEHICLE		   = "vehicle";
	public static final String TAG_HISTOGRAM	   = "histogram";
	public static final String TAG_HISTOGRAM_LIST  = "histogram_list";
	public static final String TAG_HISTVEHLIST 	   = "histogram_vehicle_list";
	
	public static final String TAG_CATEGORY     = "category";
	public static final String TAG_HIGH         = "high";
	public static final String TAG_LOW          = "low";
	public static final String TAG_WIDTH        = "width";
	public static final String TAG_HASDATA      = "hasdata";


	public static final String TAG_SUM          = "sum";
	public static final String TAG_MAX          = "max";
	public static final String TAG_MIN          = "min";
	public static final String TAG_ABOVE        = "above";
	public static final String TAG_BELOW        = "below";
	public static final String TAG_BINS         = "bins";
	
	public static final String TAG_MAP          = "map";	
	public static final String TAG_ELEMENT      = "element";
	public static final String TAG_NAME         = "name";
	public static final String TAG_VALUE        = "value";
	
	public static final String TAG_HOURLY_TALLY = "hourlytally";
	public static final String TAG_DAYS         = "days";
	public static final String TAG_DAY          = "day";
	public static final String TAG_HOUR         = "hour";
	

	public static final String TAG_ANNUALTALLY  = "annualtally";

	public static final String TAG_AUSTRDS      = "austrds";
	public static final String TAG_BIN          = "bin";
	public static final String TAG_ID           = "id";
	public static final String TAG_SAST         = "sast";
	public static final String TAG_SADT         = "sadt";
	public static final String TAG_TADT         = "tadt";
	public static final String TAG_TRDT         = "trdt";
	
	public static final String TAG_FHWA2002     = "fhwa2002";
	public static final String TAG_QADT         = "qadt";
	
	public static final String TAG_CLASSES      = "classes";
	public static final String TAG_CLASS        = "class";

	public static final String TAG_HOURS        = "hours";
	
	/**
	 * One formatter serves every date attribute in both directions, so times round-trip only to
	 * the second: the pattern has no milliseconds, and a time such as 12:00:00.750 reads back as
	 * 12:00:00.000.
	 */
	private static SimpleDateFormat sdf = TimeUtils.simpleDateFormat("yyyy/MM/dd HH:mm:ss");
	
	/**
	 * Only static methods are offered, so no instance is ever made.
	 */
	private ReportResultIO() { }
	


	/**
	 * Parses the bytes into a DOM with external entity and external DTD loading turned off and
	 * returns the list created on entry; the byte stream is closed in finally even when parsing
	 * throws.
	 */
	public static ReportResultList readMultiple(byte[] bytes) throws Exception {
		ReportResultList return_results = new ReportResultList();
		ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
		try {
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// These three features keep the parser from fetching anything outside the given bytes;
			// the apache feature is specific to Xerces-based parsers, and JAXP's setFeature throws
			// ParserConfigurationException when a feature is unsupported.
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder(); 
			Document doc = docBuilder.parse(bis);
			for (Node result = doc;  result != null; result = result.getNextSibling())  {
				if (result.getNodeName().equalsIgnoreCase(TAG_RESULT)) {
				}
			}
		} finally {
			bis.close();
		}
		return return_results;
	}
	


	/**
	 * Each result is written with its header inside one results root element. The inner write
	 * wraps out in a PrintWriter and closes it, but closing a ByteArrayOutputStream has no effect,
	 * so later writes to out still land. The root tags use the platform default charset.
	 */
	public static byte[] writeMultiple(ReportResultList results, String EOL) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try  {
			out.write("<results>".getBytes());
			for (int i = 0; i < results.size(); i++) {
				write(results.get(i), out, true, EOL);
			}
			out.write("</results>".getBytes());
			return out.toByteArray();
		} finally {
			out.close();
		}
	}

	/**
	 * Opens the file, reads one result from it and closes the file in finally, whether or not
	 * reading succeeds.
	 */
	public static ReportResult read(String filename, boolean readHeader) throws Exception {
		InputStream in = new FileInputStream(filename);
		try {
			return read(in, readHeader);
		} finally {
			in.close();
		}
	}

	/**
	 * Same as the stream reader, with the byte array as the source; readHeader chooses whether the
	 * outer element is a result wrapper.
	 */
	public static ReportResult read(byte[] bytes, boolean readHeader) throws Exception {
		ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
		try {
			return read(bis, readHeader);
		} finally {
			bis.close();
		}
	}
	
	public static ReportResult read(byte[] bytes) throws Exception {
		return read(bytes, true);
	}
	
	public static ReportResult read(InputStream stream) throws Exception {
		return read(stream, true);
	}

	/**
	 * Uses the same parser hardening as readMultiple, then hands the whole document to parse,
	 * which reads its first child node as the result.
	 */
	public static ReportResult read(InputStream stream, boolean readHeader) throws Exception {
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
		Document doc = docBuilder.parse(stream);
		return parse(doc, readHeader);
	}
	
	/**
	 * Steps into the first child, so for a document this is its top node; returns null only when
	 * the node has no child at all.
	 */
	private static ReportResult parse(Node node, boolean readHeader) throws Exception {
		node = node.getFirstChild();
		if (node != null) {
			return parseResult(node, readHeader);
		}
		
		return null;
	}
	

	/**
	 * Writes with the header on, so types that have a result tag get result and args wrappers.
	 */
	public static String write(ReportResult res, String EOL) throws Exception {
		return write(res, true, EOL);
	}
	

	/**
	 * Collects the output in memory and decodes it with ByteArrayOutputStream.toString, which uses
	 * the platform default charset.
	 */
	public static String write(ReportResult res, boolean printHeader, String EOL) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			write(res, bos, printHeader, EOL);
			return bos.toString();
		} finally {
			bos.close();
		}
	}
	
	/**
	 * FileWriter uses the platform default encoding; the file is closed in finally even if writing
	 * fails.
	 */
	public static void write(ReportResult res, String filename, boolean printHeader, String EOL) throws Exception {
		FileWriter fos = new FileWriter(filename);
		try {
			write(res, fos, printHeader, EOL);
		} finally {
			fos.close();
		}
	}
	
	/**
	 * Closing the PrintWriter also closes out, so a caller's stream is closed on return.
	 * PrintWriter does not throw on I/O errors; it only sets its error flag.
	 */
	public static void write(ReportResult res, OutputStream out, boolean printHeader, String EOL) throws Exception {
		PrintWriter pw = new PrintWriter(out);
		try {
			write(res, pw, printHeader, EOL);
		} finally {
			pw.close();
		}
	}
	
	/**
	 * Maps a result's class to the tag used as resulttype and as its body element; null means the
	 * writer drops the header. The first matching branch wins, so a subclass of a listed type
	 * takes that type's tag. HistogramVehicleListReportResult is not listed, so it gets null and
	 * is written without a result wrapper.
	 */
	private static String getResultType(ReportResult res) {
		if (res instanceof AADTReportResult) {
			return null;
		} else if (res instanceof IxdalinTable83b) {
			return TAG_AUSTRDS;
		} else if (res instanceof FHWA2002dgLoadSpectraResult) {
			return TAG_FHWA2002;
		} else if (res instanceof HistogramReportResult) {
			return TAG_HISTOGRAM;
		} else if (res instanceof HourlyTallyResult) {
			return TAG_HOURLY_TALLY;
		} else if (res instanceof MapReportResult) {
			return TAG_MAP;
		} else if (res instanceof HistogramListReportResult) {
			return TAG_HISTOGRAM_LIST;
		} else if (res instanceof StandardCulwayReportResult) {
			return null;
		} else if (res instanceof SteerAxlesReportResult) {
			return null;
		} else if (res instanceof SimpleReportResult) {
			return null;
		} else return null;
	}
	
	/**
	 * Writes one result: the optional header, the body chosen by instanceof, then a footer only if
	 * a header went out, so result tags always balance.
	 */
	private static void write(ReportResult res, Writer out, boolean printHeader, String EOL) throws Exception {
		XMLWriter writer = new XMLWriter(out);
		
		String resultType = getResultType(res);

		// results without a defined type are written without the
		// result header and footer
		if (resultType == null)
			printHeader = false;
		
		if (printHeader) {
			writeHeader(resultType, res, writer);
		}
		
		// Branch order matters for the same reason as in getResultType: a class matching several
		// instanceof tests uses the first branch.
		if (res instanceof IxdalinTable83b)  {
			writeIxdaLinTable83b(resultType, (IxdalinTable83b)res, writer);
		} else if (res instanceof HistogramReportResult)  {
			writeHistogramReport(resultType, (HistogramReportResult)res, writer);
		} else if (res instanceof HistogramListReportResult)	{
			writeHistogramListReport((HistogramListReportResult)res, writer);
		} else if (res instanceof AADTReportResult) {
			// The AADT branch is passed the platform line ending, not the caller's EOL.
			writeAADTReportResult(resultType, (AADTReportResult)res, writer, out, WimnetKeys.EOL_PLATFORM);
		} else if (res instanceof HourlyTallyResult) {
			writeHourTallyResult(resultType, (HourlyTallyResult)res, writer);
		} else if (res instanceof MapReportResult) {
			writeMapReport(resultType, (MapReportResult)res, writer);
		} else if (res instanceof SteerAxlesReportResult)  {
			SteerAxlesReportResult scr = (SteerAxlesReportResult)res;
			// Steer-axle results print their own format through a new PrintWriter on the same
			// Writer, bypassing the XMLWriter.
			scr.print(new PrintWriter(out), EOL);
		} else if (res instanceof ExportReportResult) {
			// export results are not written as XML
		} else if ( res instanceof HistogramVehicleListReportResult )  {
			writeHistogramVehicleListReportResult( (HistogramVehicleListReportResult)res, writer );
		} else if ( res instanceof SimpleReportResult ) {
			;
		} else {
			// Any result class not matched above is reported through ThrowWimnetException instead
			// of being silently skipped.
			ThrowWimnetException.cannotWriteResult(res, 100);
		}
		
		if (printHeader) {
			writeFooter(writer);
		}
	}
	
	/**
	 * Without a header the node itself is the body, and its element name picks the parser. With a
	 * header, each optional attribute is read in its own try, so a missing or malformed one keeps
	 * its default (0, empty string, DIRECTION_TO's ordinal) without affecting the others.
	 */
	private static ReportResult parseResult(Node node, boolean readHeader) throws Exception {
		if (!readHeader) {
			return parse(node, node.getNodeName());
		} else {
			int streamId = 0;
			int streamtype  = Stream.STREAM_TYPE.DIRECTION_TO.ordinal();
			long fromTime = 0;
			long toTime = 0;
			String info = "";
			long runtime = 0;
			String reportName = "";
			String reportType = "";
			Properties args = new Properties();
			try {
				streamId = Integer.parseInt(node.getAttributes().getNamedItem(TAG_STREAM).getNodeValue());
			} catch (Exception ex) {}
			try {
				streamtype = Integer.parseInt(node.getAttributes().getNamedItem(TAG_STREAMTYPE).getNodeValue());
			} catch (Exception ex) {}
			try {
				fromTime = sdf.parse(node.getAttributes().getNamedItem(TAG_FROM_TIME).getNodeValue()).getTime();
			} catch (Exception ex) {}
			try {
				toTime = sdf.parse(node.getAttributes().getNamedItem(TAG_TO_TIME).getNodeValue()).getTime();
			} catch (Exception ex) {}
			try {
				info = node.getAttributes().getNamedItem(TAG_INFO).getNodeValue();
			} catch (Exception ex) {}
			try {
				runtime = Long.parseLong(node.getAttributes().getNamedItem(TAG_RUN_TIME).getNodeValue());
			} catch (Exception ex) {}
			try {
				for (Node nArgs = node.getFirstChild(); nArgs != null; nArgs = nArgs.getNextSibling()) {
					if (nArgs.getNodeName().equalsIgnoreCase(TAG_ARGS))
						args = parseAttributes(nArgs);
				}
			} catch (Exception ex) {}
			// Unlike the attributes above, name and resulttype are required: getNamedItem returns
			// null when one is absent, and the getNodeValue call then throws.
			reportName = node.getAttributes().getNamedItem("name").getNodeValue();
			reportType = node.getAttributes().getNamedItem(TAG_RESULT_TYPE).getNodeValue();
			NodeList children = node.getChildNodes();
			
			Node nResult = null;
			// find the node with the matching report type
			int resultIndex = 0;
			// Finds the first child whose name equals resulttype, ignoring case. For example,
			// resulttype="histogram" skips the args element and any whitespace text and stops at
			// the histogram element. With no children, item(0) is null and the loop ends.
			do {
				nResult = children.item(resultIndex);
				if (nResult != null && nResult.getNodeName().equalsIgnoreCase(reportType))
					break;
				nResult = null;
				resultIndex++;
			} while (resultIndex < children.getLength());
			// No body matching the declared type is an error, not an empty result.
			if (nResult == null) {
				throw new Exception("Results not found: " + reportType);
			}
			// Header values are applied after the body is parsed, so they override whatever the
			// type parser set.
			ReportResult result = parse(nResult, reportType); 
			result.setStreamId(streamtype, streamId);
			result.setFromTime(fromTime);
			result.setToTime(toTime);
			result.setInfo(info);
			result.setRunTime(runtime);
			result.setReportName(reportName);
			// Header args are merged into the result's existing args; a key present in both takes
			// the header's value.
			result.getArgs().putAll(args);
			return result;
		}
	}
	
	/**
	 * Chooses a parser by type name, ignoring case; any name not listed gives an empty
	 * SimpleReportResult rather than an error.
	 */
	private static ReportResult parse(Node nResult, String reportType) throws Exception {
		ReportResult result = null;
		
		if (reportType.equalsIgnoreCase(TAG_AUSTRDS)) {
			result = parseIxdaLinReport(nResult);
		} else if (reportType.equalsIgnoreCase(TAG_HOURLY_TALLY)) {
			result = parseHourlyTallyReport(nResult);
		} else if (reportType.equalsIgnoreCase(TAG_MAP)) {
			result = parseMapReport(nResult);
		}  else  if (reportType.equalsIgnoreCase(TAG_HISTOGRAM))	{
			result = new HistogramReportResult(parseHistogram(nResult));
		}  else  if (reportType.equalsIgnoreCase(TAG_HISTOGRAM_LIST))	{
			result = new HistogramListReportResult(parseHistogramList(nResult));
		}  else  if (reportType.equalsIgnoreCase(TAG_HISTVEHLIST))	{
			result = parseHistogramVehicleListReport(nResult);
		}  else  {
			result = new SimpleReportResult();
		}
		return result;
	}

	/**
	 * The histogram must be the very first child node, with no whitespace text before it. Every
	 * later sibling is handed to VehicleXMLParser, and any sibling that fails to parse is dropped.
	 */
	private static HistogramVehicleListReportResult parseHistogramVehicleListReport(Node node) throws Exception {
		
		Node nHist = node.getFirstChild();
		Histogram theHist = parseHistogram(nHist) ;
		ArrayList<VehicleList> theVehs = new ArrayList <VehicleList> () ;
		// that was the histogram - next is the vehicle list
		for ( Node nVeh = nHist.getNextSibling();  nVeh != null; 	nVeh = nVeh.getNextSibling() )  {
			try {
				VehicleXMLParser parser = new VehicleXMLParser();
				theVehs.add( parser.parseVehicles(nVeh) );
			} catch (Exception ex) {
				// nodes that cannot be parsed as vehicles are skipped
			}
		}
		
		return new HistogramVehicleListReportResult(theHist, theVehs);
	}
	
	/**
	 * Rebuilds four load distributions, each identified by the code passed to its constructor.
	 * Stepping i by 2 assumes elements and text nodes alternate, so element i is bin i/2; for
	 * example i=6 fills category 3. Within a bin only children 0, 2, 4 and 6 are read.
	 */
	private static IxdalinTable83b parseIxdaLinReport(Node node) throws Exception {
		IxdalinTable83b result = new IxdalinTable83b();
		_AxleGroupLoadDistribution sast = new _AxleGroupLoadDistribution(110);
		_AxleGroupLoadDistribution sadt = new _AxleGroupLoadDistribution(121);
		_AxleGroupLoadDistribution tadt = new _AxleGroupLoadDistribution(221);
		_AxleGroupLoadDistribution trdt = new _AxleGroupLoadDistribution(321);
		for (int i = 0; i < node.getChildNodes().getLength(); i+= 2) {
			Node aBin = node.getChildNodes().item(i); // table bin
			// sast
			int howmany = Integer.parseInt(aBin.getChildNodes().item(0).getChildNodes().item(0).getNodeValue());
			// A count of zero or less adds nothing; a positive count is added at the category's
			// low bound, so it lands in that same bin.
			if (howmany > 0)
				sast.add(sast.getCategory(i/2).getLow(), howmany);
			// sadt
			howmany = Integer.parseInt(aBin.getChildNodes().item(2).getChildNodes().item(0).getNodeValue());
			if (howmany > 0)
				sadt.add(sadt.getCategory(i/2).getLow(), howmany);
			// tadt
			howmany = Integer.parseInt(aBin.getChildNodes().item(4).getChildNodes().item(0).getNodeValue());
			if (howmany > 0)
				tadt.add(tadt.getCategory(i/2).getLow(), howmany);
			// trdt
			howmany = Integer.parseInt(aBin.getChildNodes().item(6).getChildNodes().item(0).getNodeValue());
			if (howmany > 0)
				trdt.add(trdt.getCategory(i/2).getLow(), howmany);
		}
		result.setDistribution(sast);
		result.setDistribution(sadt);
		result.setDistribution(tadt);
		result.setDistribution(trdt);
		return result;
	}
	
	/**
	 * Writes exactly 30 bins with ids 1 to 30, each holding five counts read from category j of
	 * the distributions looked up by code. Each distribution must exist and have at least 30
	 * categories, or the lookup fails.
	 */
	private static void writeIxdaLinTable83b(String nodeName, IxdalinTable83b res, XMLWriter writer) throws Exception {
		writer.writeOpenTag(nodeName);
		for (int j = 0; j < 30; j++) {
			Properties props = new Properties();
			props.setProperty(TAG_ID, String.valueOf(j + 1));
			writer.writeOpenTag(TAG_BIN, props);
			
			writer.writeOpenTag(TAG_SAST);
			writer.print(res.getDistributionByType(110).getCategory(j).getNumber());
			writer.writeCloseTag(TAG_SAST);
			
			writer.writeOpenTag(TAG_SADT);
			writer.print(res.getDistributionByType(121).getCategory(j).getNumber());
			writer.writeCloseTag(TAG_SADT);
			
			writer.writeOpenTag(TAG_TADT);
			writer.print(res.getDistributionByType(221).getCategory(j).getNumber());
			writer.writeCloseTag(TAG_TADT);
				
			writer.writeOpenTag(TAG_TRDT);
			writer.print(res.getDistributionByType(321).getCategory(j).getNumber());
			writer.writeCloseTag(TAG_TRDT);
			
			writer.writeOpenTag(TAG_QADT);
			writer.print(res.getDistributionByType(421).getCategory(j).getNumber());
			writer.writeCloseTag(TAG_QADT);
			
			writer.writeCloseTag(TAG_BIN);
		}
		writer.writeCloseTag(nodeName);
	}
	
	/**
	 * The from, to, min and max attributes are parsed in one try, so the first failure leaves it
	 * and every later one keeps its default. For example, a bad from keeps to as now and min and
	 * max as the two infinities. days is required: a missing value makes parseInt throw.
	 */
	private static HourlyTallyResult parseHourlyTallyReport(Node node) throws Exception {

		Properties props = parseAttributes(node);
		Date from = new Date();
		Date to = new Date();
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		try {
			from = sdf.parse(props.getProperty(TAG_FROM_TIME));
			to = sdf.parse(props.getProperty(TAG_TO_TIME));
			min = Double.parseDouble(props.getProperty(TAG_MIN));
			max = Double.parseDouble(props.getProperty(TAG_MAX));
		}  catch (Exception ex) {}
		HourlyTallyResult res = new HourlyTallyResult();
		res.set(from.getTime(), to.getTime());
		int days = Integer.parseInt(props.getProperty(TAG_DAYS));
		for (int i = 0; i < days; i++) {
			// The factor of 2 skips whitespace text nodes between elements, as in the Ixdalin
			// reader. Day i is child 2i, and hour j is child 2j within its day.
			Node aDay = node.getChildNodes().item(i * 2);
			for (int j = 0; j < 24; j++) {
				Node anHour = aDay.getChildNodes().item(j * 2);
				// Each hour's count is parsed as a double and truncated, so "12.0" and "12.9" both
				// give 12.
				int number = (int)Double.parseDouble(anHour.getChildNodes().item(0).getNodeValue());
				res.add(i, j, number);
			}
		}
		res.setMax(max);
		res.setMin(min);
		return res;
	}
	
	/**
	 * days is set outside the try, so it is always written. The other four attributes are set in
	 * one try, in the order to, from, max, min, and the first failure skips the rest.
	 */
	public static void writeHourTallyResult(String nodeName, HourlyTallyResult res, XMLWriter writer) throws Exception {
		
		Properties props = new Properties();
		props.setProperty(TAG_DAYS, Integer.toString(res.getDays()));
		try {
			props.setProperty(TAG_TO_TIME, sdf.format(new Date(res.getToTime())));
			props.setProperty(TAG_FROM_TIME, sdf.format(new Date(res.getFromTime())));
			props.setProperty(TAG_MAX, doubleToString(res.getMax()));
			props.setProperty(TAG_MIN, doubleToString(res.getMin()));
		}  catch (Exception ex) {};
		writer.writeOpenTag(nodeName, props);
		for (int i = 0; i < res.getDays(); i++) {
			// props is reused, so it is cleared before each day and hour and carries only the
			// value attribute. The reader finds days and hours by position and ignores these
			// values.
			props.clear();
			props.setProperty("value", Integer.toString(i));
			writer.writeOpenTag(TAG_DAY, props);
			for (int j = 0; j < 24; j++) {
				props.clear();
				props.setProperty("value", Integer.toString(j));
				writer.writeOpenTag(TAG_HOUR, props);
				writer.write(Long.toString(res.get(i, j).getNumber()));
				writer.writeCloseTag(TAG_HOUR);
			}
			writer.writeCloseTag(TAG_DAY);
		}
		writer.writeCloseTag(nodeName);
		writer.flush();
	}	
	
	@SuppressWarnings("unused")
	private static void writeAADTReportResult(String nodeName, AADTReportResult res, XMLWriter writer, Writer out, String EOL) throws Exception {

	}
	
	/**
	 * Reads one name/value pair per element, with the same even-index stepping as the Ixdalin
	 * reader. A repeated name keeps its last value, because HashMap.put replaces the earlier one.
	 */
	private static MapReportResult parseMapReport(Node node) throws Exception {
		HashMap<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < node.getChildNodes().getLength(); i+=2) {
			Node anElement = node.getChildNodes().item(i);
			Properties props = parseAttributes(anElement);
			map.put(props.getProperty(TAG_NAME), props.getProperty(TAG_VALUE));
		}
		return new MapReportResult(map);
	}
	
	/**
	 * Writes one element per key in the order getKeys yields them; each value is written through
	 * toString, so a null value makes this throw.
	 */
	private static void writeMapReport(String nodeName, MapReportResult res, XMLWriter writer) throws Exception {
		writer.writeOpenTag(nodeName);
		Iterator<?> iter = res.getKeys();
		while (iter.hasNext()) {
			Object name = iter.next();
			Object value = res.get(name.toString());
			Properties props = new Properties();
			props.setProperty(TAG_NAME, name.toString()); 
			props.setProperty(TAG_VALUE, value.toString());
			writer.writeOpenTag(TAG_ELEMENT, props, true);
		}
		writer.writeCloseTag(nodeName);
	}
	
	/**
	 * Descends the first-child chain from node and collects histogram elements found among the
	 * children at each level. For example, given histogram_list, the first level collects its
	 * histograms; deeper levels hold only above, below and bins children, so nothing more is
	 * added.
	 */
	public static HistogramList parseHistogramList(Node node) throws Exception {
		
		HistogramList result = new HistogramList();
		Node n = node;
		while (n != null) {
			Node mn = n.getFirstChild();
			while (mn != null) {
				if (mn.getNodeName().equalsIgnoreCase(TAG_HISTOGRAM)) {
					Histogram aHistogram = parseHistogram(mn);
					result.add(aHistogram);
				}
				mn = mn.getNextSibling();
			}
			n = n.getFirstChild();
		}
		return result;
	}
	
	/**
	 * Writes one histogram element per column, in column order, inside a histogram_list element,
	 * then flushes.
	 */
	public static void writeHistogramListReport (HistogramListReportResult res, XMLWriter writer) throws Exception {
		writer.writeOpenTag(TAG_HISTOGRAM_LIST);
		for (int i = 0; i < res.numberOfColumns(); i++) {
			writeHistogram(TAG_HISTOGRAM, res.getCol(i), writer);
		}
		writer.writeCloseTag(TAG_HISTOGRAM_LIST);
		writer.flush();
	}

	private static void writeHistogramReport(String nodeName, HistogramReportResult res, XMLWriter writer) throws Exception {
		Histogram hist = res.getHistogram();
		writeHistogram(nodeName, hist, writer);
	}

	/**
	 * min and max are optional and default to positive and negative infinity; sum is required.
	 * Child names are matched exactly, with case. The histogram is rebuilt from the first bin's
	 * low, the bin count and the first bin's width, so bins must be contiguous and equally wide.
	 * For example, bins at 0, 10 and 20 with width 10 give Histogram(0, 3, 10).
	 */
	public static Histogram parseHistogram(Node node) throws Exception {
		Properties props = parseAttributes(node);
		double min = Double.POSITIVE_INFINITY;
		try {
			min = Double.parseDouble(props.getProperty(TAG_MIN));
		} catch (Exception ex) {}
		double max = Double.NEGATIVE_INFINITY;
		try {
			max = Double.parseDouble(props.getProperty(TAG_MAX));
		} catch (Exception ex) {}
		double sum = Double.parseDouble(props.getProperty(TAG_SUM));
		HistogramCategory above = null;
		HistogramCategory below = null;
		ArrayList<HistogramCategory> cats = new ArrayList<HistogramCategory>();
		for (int i = 0; i < node.getChildNodes().getLength(); i++) {
			Node n = node.getChildNodes().item(i);
			if (n.getNodeName().equals(TAG_ABOVE)) {
				above = parseHistogramCategory(n);
			} else if (n.getNodeName().equals(TAG_BELOW)) {
				below = parseHistogramCategory(n);
			} else if (n.getNodeName().equals(TAG_BINS)) {
				NodeList nl = n.getChildNodes();
				for (int x = 0; x < nl.getLength(); x++) {
					if (nl.item(x).getNodeName().equals(TAG_CATEGORY)) {
						HistogramCategory cat = parseHistogramCategory(nl.item(x));
						cats.add(cat);
					}
				}
			}
		}
		
		// A bins element with no category children makes get(0) throw.
		HistogramCategory cat = cats.get(0);
		Histogram result = new Histogram(cat.getLow(), cats.size(), cat.getWidth());
		for (int i = 0; i < cats.size(); i++) {
			 cat = cats.get(i);
			if (cat.hasValue()) {
				// Counts are cast to int here, so a bin count above Integer.MAX_VALUE does not
				// survive the round trip.
				result.add(cat.getLow(), (int)cat.getNumber());
			}
		}
		
		// above and below are required; if either element is absent the reference is null and this
		// line throws.
		result.getAbove().add(above.getNumber());
		result.getBelow().add(below.getNumber());
		try {
			result.setPeriodReferredTo(sdf.parse(props.getProperty(TAG_FROM_TIME)).getTime(),
										 sdf.parse(props.getProperty(TAG_TO_TIME)).getTime());
		} catch (Exception ex) {}
		result.setMax(max);
		result.setMin(min);
		result.setSum(sum);
		
		return result;
	}
	
	/**
	 * low and width are required; high is ignored. A missing hasdata reads as false, since
	 * Boolean.parseBoolean(null) is false, and the category is then left empty whatever text it
	 * holds.
	 */
	private static HistogramCategory parseHistogramCategory(Node node) throws Exception {
		Properties props = parseAttributes(node);
		double low = Double.parseDouble(props.getProperty(TAG_LOW));
		double width = Double.parseDouble(props.getProperty(TAG_WIDTH));
		HistogramCategory cat = new HistogramCategory(low, width);
		boolean hasData = Boolean.parseBoolean(props.getProperty(TAG_HASDATA));
		if (hasData) {
			cat.add(Long.parseLong(node.getChildNodes().item(0).getNodeValue()));
		}
		return cat;
	}
	
	/**
	 * Writes the histogram first, then each vehicle list through its own VehicleXMLWriter,
	 * matching the order the reader expects.
	 */
	private static void writeHistogramVehicleListReportResult(HistogramVehicleListReportResult res, XMLWriter writer) throws Exception {
		writer.writeOpenTag(TAG_HISTVEHLIST);
		writeHistogram(TAG_HISTOGRAM, res.getHistogram(), writer);
		ArrayList<VehicleList> vehs = res.getVehicleLists();
		for ( int i = 0;  i < vehs.size();  i++ )  {
			VehicleList vt = vehs.get(i);
            VehicleXMLWriter vwr = new VehicleXMLWriter(writer, null);
			vwr.printVehicles(vt);
		}
		writer.writeCloseTag(TAG_HISTVEHLIST);
	}
    
	
	/**
	 * Turns non-finite values into finite numeric strings that Double.parseDouble can read back.
	 * Positive infinity becomes "1.7976931348623157E308" and NaN becomes "0.0".
	 */
	private static String doubleToString(double value) {
		if (value == Double.POSITIVE_INFINITY) {
			return Double.toString(Double.MAX_VALUE);
		} else if (value == Double.NEGATIVE_INFINITY) {
			return Double.toString(Double.MIN_VALUE);
		} else if (Double.isNaN(value)) {
			return Double.toString(0d);
		} else return Double.toString(value);
	}

	/**
	 * Each header attribute is set in its own try, so a failing getter drops only that attribute.
	 * On reading, a missing min, max or period falls back to its default, but a missing sum makes
	 * parsing fail.
	 */
	public static void writeHistogram(String nodeName, Histogram hist, XMLWriter writer) throws Exception {
		Properties s = new Properties();
		try {
			s.setProperty(TAG_SUM, doubleToString(hist.getSum()));
		} catch (Exception ex) {}
		try {
			s.setProperty(TAG_MAX, doubleToString(hist.getMax()));
		} catch (Exception ex) {}
		try {
			s.setProperty(TAG_MIN, doubleToString(hist.getMin()));
		} catch (Exception ex) {}
		try {
			s.setProperty(TAG_FROM_TIME, sdf.format(new Date(hist.getPeriodFrom())));
		} catch (Exception ex) {}
		try {
			s.setProperty(TAG_TO_TIME, sdf.format(new Date(hist.getPeriodTo())));
		} catch (Exception ex) {}
		writer.writeOpenTag(nodeName, s);
		// The body is in try/finally, so the closing tag and the flush happen even if writing a
		// bin throws, though the output is then incomplete.
		try {
			// write above
			Properties t = new Properties();
			t.setProperty(TAG_HIGH, doubleToString(hist.getAbove().getHigh()));
			t.setProperty(TAG_LOW, doubleToString(hist.getAbove().getLow()));
			t.setProperty(TAG_WIDTH, doubleToString(hist.getAbove().getWidth()));
			t.setProperty(TAG_HASDATA, Boolean.toString(hist.getAbove().hasValue()));
			writer.writeOpenTag(TAG_ABOVE, t);
			writer.write(String.valueOf(hist.getAbove().getNumber()));
			writer.writeCloseTag(TAG_ABOVE);
			
			// write below
			Properties u = new Properties();
			u.setProperty(TAG_HIGH, doubleToString(hist.getBelow().getHigh()));
			u.setProperty(TAG_LOW, doubleToString(hist.getBelow().getLow()));
			u.setProperty(TAG_WIDTH, doubleToString(hist.getBelow().getWidth()));
			u.setProperty(TAG_HASDATA, Boolean.toString(hist.getBelow().hasValue()));
			writer.writeOpenTag(TAG_BELOW, u);
			writer.write(Long.toString(hist.getBelow().getNumber()));
			writer.writeCloseTag(TAG_BELOW);
			
			// write bins
			writer.writeOpenTag(TAG_BINS);
			for (int i = 0; i < hist.size(); i++) {
				HistogramCategory cat = hist.getCategory(i);
				Properties props = new Properties();
				props.setProperty(TAG_HIGH, doubleToString(cat.getHigh()));
				props.setProperty(TAG_LOW, doubleToString(cat.getLow()));
				props.setProperty(TAG_WIDTH, doubleToString(cat.getWidth()));
				props.setProperty(TAG_HASDATA, Boolean.toString(cat.hasValue()));
				writer.writeOpenTag(TAG_CATEGORY, props);
				// The count is written even when hasdata is false; the reader ignores that text
				// and leaves the category empty.
				writer.write(Long.toString(cat.getNumber()));
				writer.writeCloseTag(TAG_CATEGORY);
			}
			writer.writeCloseTag(TAG_BINS);
		}  finally {
			writer.writeCloseTag(nodeName);
			writer.flush();
		}
	}
	
	/**
	 * Sets only resulttype and name on the result element, so on reading the stream, time, info
	 * and runtime fields take their defaults. The args are written as attributes, which
	 * parseResult reads back with parseAttributes.
	 */
	private static void writeHeader(String nodeName, ReportResult res, XMLWriter writer) {
		Properties props = new Properties();
		props.setProperty(TAG_RESULT_TYPE, nodeName);
		props.setProperty("name", res.getReportName());
		writer.writeOpenTag(TAG_RESULT, props);
		writer.writeOpenTag(TAG_ARGS, res.getArgs(), true);
	}
	
	/**
	 * Closes the result element opened by writeHeader; call it only when the header was written.
	 */
	private static void writeFooter(XMLWriter writer) {
		writer.writeCloseTag(TAG_RESULT);
		
	}
	
	/**
	 * Copies every attribute into a Properties object by name. DOM returns null attributes for
	 * non-element nodes such as text, so those give an empty set and every later lookup returns
	 * null.
	 */
	private static Properties parseAttributes(Node node) throws Exception {
		Properties props = new Properties();
		if (node.getAttributes() != null) {
			for (int i = 0; i < node.getAttributes().getLength(); i++) {
				String name = node.getAttributes().item(i).getNodeName();
				String value = node.getAttributes().getNamedItem(name).getNodeValue();
				props.setProperty(name, value);
			}
		}
		return props;
	}
}
