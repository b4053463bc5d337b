package com.wellalin.traffic.common;

import bias.security.Resource;
import bias.security.ResourceList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes time filters, and the list of time filter groups (the prototypes), as XML that
 * {@link TimeFilterXMLReader} reads back:
 * 
 * <pre>
 * &lt;timefilter level="s" objectid="123" type="0" prototype="holidays"&gt;
 *   &lt;rule from="1561939200000" to="1562025600000" desc="Public holiday"/&gt;
 * &lt;/timefilter&gt;
 *
 * &lt;timefiltergroups&gt;
 *   &lt;timefiltergroup name="holidays" desc="Public holidays" level="w" purpose="text" owner="admin" inputs=""/&gt;
 * &lt;/timefiltergroups&gt;
 * </pre>
 * 
 * Times are in milliseconds since 1970. A file holding several time filters has them inside a
 * &lt;timefilters&gt; element.
 */
public class TimeFilterXMLWriter {

	/**
	 * The reader uses these same names, so changing one leaves files already written unreadable.
	 */
	static final String TAG_FILTERS = "timefilters";
	static final String TAG_FILTER = "timefilter";
	static final String TAG_RULE = "rule";
	static final String TAG_GROUPS = "timefiltergroups";
	static final String TAG_GROUP = "timefiltergroup";

	static final String ATT_LEVEL = "level";
	static final String ATT_OBJECTID = "objectid";
	static final String ATT_TYPE = "type";
	static final String ATT_PROTOTYPE = "prototype";
	static final String ATT_FROM = "from";
	static final String ATT_TO = "to";
	static final String ATT_DESC = "desc";
	static final String ATT_NAME = "name";
	static final String ATT_PURPOSE = "purpose";
	static final String ATT_OWNER = "owner";
	static final String ATT_INPUTS = "inputs";

	/**
	 * Receives the rules of time filters one at a time, e.g. while they are exported or decoded.
	 */
	public interface ReceiveFilterData {
		/**
		 * @return true to go on receiving rules, false to stop
		 */
		public boolean receive(TimeFilterRule rule) throws Exception;
	}

	/**
	 * Writes the rules it receives to a file, until closed.
	 */
	public interface ReceiveRules extends ReceiveFilterData {
		public void close() throws Exception;
	}

	private final OutputStream out;
	/**
	 * True only when this object opened the stream itself from a file.
	 */
	private final boolean closeWhenDone;

	public TimeFilterXMLWriter(File file) throws Exception {
		this(new FileOutputStream(file), true);
	}

	/**
	 * The stream is flushed but left open after writing.
	 */
	public TimeFilterXMLWriter(OutputStream out) {
		this(out, false);
	}

	private TimeFilterXMLWriter(OutputStream out, boolean closeWhenDone) {
		this.out = out;
		this.closeWhenDone = closeWhenDone;
	}

	/**
	 * Writes one time filter with its rules.
	 */
	public void write(TimeFilter filter) throws Exception {
		// Each call writes one whole document with its own prolog. With a file, the stream is
		// closed after the first write, so one instance writes one document. With a given stream,
		// each call adds another document after the last.
		Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(w);
		try {
			xml.writeStartDocument("UTF-8", "1.0");
			writeFilter(xml, filter);
			xml.writeEndDocument();
			xml.flush();
		} finally {
			// Closing the XMLStreamWriter leaves the underlying writer open; finish decides
			// whether to close it or flush it.
			xml.close();
			finish(w);
		}
	}

	/**
	 * Writes a list of time filter groups; resources that are not time filter groups are left
	 * out.
	 */
	public void write(ResourceList groups) throws Exception {
		Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(w);
		try {
			xml.writeStartDocument("UTF-8", "1.0");
			xml.writeStartElement(TAG_GROUPS);
			for (Resource r : groups.resourceIterable()) {
				// Other resources are skipped without error, so the file can hold fewer entries
				// than the list.
				if (r instanceof TimeFilterGroup) {
					writeGroup(xml, (TimeFilterGroup) r);
				}
			}
			xml.writeEndElement();
			xml.writeEndDocument();
			xml.flush();
		} finally {
			xml.close();
			finish(w);
		}
	}

	/**
	 * Flushing pushes the bytes the UTF-8 encoder still buffers into the stream that stays open.
	 */
	private void finish(Writer w) throws Exception {
		if (closeWhenDone) {
			w.close();
		} else {
			w.flush();
		}
	}

	/**
	 * @param file the file to write the rules to, as a list of rule elements without a root
	 * element, so that they can be placed inside a timefilter element
	 * @param append true to add to the rules already in the file, false to start a new file
	 */
	public static ReceiveRules newReceiver(File file, boolean append) throws Exception {
		// No prolog or root element is written, so the file is a run of rule elements that read()
		// cannot parse as it is. With append, the new rules follow those already there.
		final Writer w = new OutputStreamWriter(new FileOutputStream(file, append), StandardCharsets.UTF_8);
		final XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(w);
		return new ReceiveRules() {
			@Override
			public boolean receive(TimeFilterRule rule) throws Exception {
				writeRule(xml, rule);
				// One rule per line keeps the rules of separate appending runs apart.
				xml.writeCharacters("\n");
				// Never asks the sender to stop.
				return true;
			}

			@Override
			public void close() throws Exception {
				// Rules may sit in buffers until close is called.
				xml.flush();
				xml.close();
				w.close();
			}
		};
	}

	static void writeFilter(XMLStreamWriter xml, TimeFilter filter) throws XMLStreamException {
		xml.writeStartElement(TAG_FILTER);
		// With no level the attribute is left out, and the reader then gives the filter a null
		// level.
		if (filter.getLevel() != null) {
			xml.writeAttribute(ATT_LEVEL, filter.getLevel().toString());
		}
		writeNotNull(xml, ATT_OBJECTID, filter.getObjectId());
		xml.writeAttribute(ATT_TYPE, "0");
		writeNotNull(xml, ATT_PROTOTYPE, filter.getFilterGroupName());
		for (TimeFilterRule rule : filter) {
			writeRule(xml, rule);
		}
		xml.writeEndElement();
	}

	static void writeRule(XMLStreamWriter xml, TimeFilterRule rule) throws XMLStreamException {
		// Attributes of an empty element must be written directly after it, before anything else.
		xml.writeEmptyElement(TAG_RULE);
		// Times are whole milliseconds, e.g. from="1561939200000".
		xml.writeAttribute(ATT_FROM, Long.toString(rule.getStarting()));
		xml.writeAttribute(ATT_TO, Long.toString(rule.getEnding()));
		writeNotNull(xml, ATT_DESC, rule.getDescription());
	}

	private static void writeGroup(XMLStreamWriter xml, TimeFilterGroup group) throws XMLStreamException {
		xml.writeEmptyElement(TAG_GROUP);
		writeNotNull(xml, ATT_NAME, group.getName());
		writeNotNull(xml, ATT_DESC, group.getDescription());
		if (group.getLevel() != null) {
			xml.writeAttribute(ATT_LEVEL, group.getLevel().toString());
		}
		// The purpose is always written, by constant name, which the reader turns back with
		// valueOf.
		xml.writeAttribute(ATT_PURPOSE, group.getPurpose().name());
		writeNotNull(xml, ATT_OWNER, group.getOwner());
		if (group.getPrimaryinputs() != null) {
			// The inputs are joined into one attribute with the group separator, keeping their
			// order; an empty list gives inputs="".
			xml.writeAttribute(ATT_INPUTS, String.join(Character.toString(TimeFilterGroup.SEPARATOR), group.getPrimaryinputs()));
		}
	}

	/**
	 * Leaving out null values lets the reader tell null (absent) from "" (present but empty).
	 */
	private static void writeNotNull(XMLStreamWriter xml, String name, String value) throws XMLStreamException {
		if (value != null) {
			xml.writeAttribute(name, value);
		}
	}
}
