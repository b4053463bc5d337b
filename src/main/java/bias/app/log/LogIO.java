package bias.app.log;

import bias.app.Application;

import com.caldelin.bias.impl.SQL;
import com.ixnovia.apputils.jdbc.DataSourceManager;
import com.ixnovia.apputils.jdbc.PooledConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

/**
 * Exports the log of an application: the user log (events with a user), the application log
 * (events without one) or both, as XML or as CSV.
 */
public class LogIO {
	private static final long DAY = 24L * 3600 * 1000;

	public LogIO() {
	}

	/**
	 * The user log of one user, or of every user when user is null.
	 */
	public void exportUserLogAsXML(File result, Application app, int days, String user) throws Exception {
		exportXML(result, app, SQL.SQL_GET_USERLOG, days, user);
	}

	public void exportAppLogAsXML(File result, Application app, int days) throws Exception {
		exportXML(result, app, SQL.SQL_GET_APPLOG, days, null);
	}

	public void exportBothLogsAsXML(File result, Application app, int days) throws Exception {
		exportXML(result, app, SQL.SQL_GET_BOTHLOGS, days, null);
	}

	/**
	 * The whole user log as CSV, of one user or of every user when user is null; the stream is
	 * flushed, not closed.
	 */
	public void exportUserLog(OutputStream out, Application app, String user) throws Exception {
		exportCSV(out, app, SQL.SQL_GET_USERLOG, user);
	}

	/**
	 * The whole application log as CSV; the stream is flushed, not closed.
	 */
	public void exportAppLog(OutputStream out, Application app) throws Exception {
		exportCSV(out, app, SQL.SQL_GET_APPLOG, null);
	}

	/**
	 * The start of the export: the last given number of days, everything for 0 or less.
	 */
	private static long from(int days) {
		return days > 0 ? System.currentTimeMillis() - days * DAY : 0L;
	}

	private void exportXML(File result, Application app, String sql, int days, String user) throws Exception {
		final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		OutputStream out = new FileOutputStream(result);
		try {
			Writer writer = new OutputStreamWriter(out, "UTF-8");
			final XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(writer);
			w.writeStartDocument("UTF-8", "1.0");
			w.writeStartElement("log");
			w.writeAttribute("application", app.getName());
			query(app, sql, from(days), user, new ApplogEventReceiver() {
				public void receive(ApplicationEvent event) throws Exception {
					w.writeStartElement("event");
					w.writeAttribute("time", fmt.format(event.getTime()));
					if (event.getSender() != null)
						w.writeAttribute("user", event.getSender());
					if (event.getCategory() != null)
						w.writeAttribute("category", event.getCategory());
					if (event.getMessage() != null)
						w.writeCharacters(event.getMessage());
					w.writeEndElement();
				}
			});
			w.writeEndElement();
			w.writeEndDocument();
			w.flush();
			writer.flush();
		} finally {
			out.close();
		}
	}

	private void exportCSV(OutputStream out, Application app, String sql, String user) throws Exception {
		final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		final Writer w = new OutputStreamWriter(out, "UTF-8");
		w.write("time,user,category,info\r\n");
		query(app, sql, 0L, user, new ApplogEventReceiver() {
			public void receive(ApplicationEvent event) throws Exception {
				w.write(fmt.format(event.getTime()));
				w.write(',');
				w.write(csv(event.getSender()));
				w.write(',');
				w.write(csv(event.getCategory()));
				w.write(',');
				w.write(csv(event.getMessage()));
				w.write("\r\n");
			}
		});
		w.flush();
	}

	/**
	 * A CSV field: quoted, with quotes doubled, when it holds a comma, quote or line break.
	 */
	static String csv(String value) {
		if (value == null)
			return "";
		if (value.indexOf(',') < 0 && value.indexOf('"') < 0 && value.indexOf('\n') < 0 && value.indexOf('\r') < 0)
			return value;
		return '"' + value.replace("\"", "\"\"") + '"';
	}

	private void query(Application app, String sql, long from, String user, ApplogEventReceiver receiver) throws Exception {
		PooledConnection pc = SQL.connect(this, ApplicationLogger.DATASOURCE);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = pc.prepareStatement(sql);
			ps.setString(1, app.getName());
			pc.setLong(ps, 2, from);
			rs = ps.executeQuery();
			while (rs.next()) {
				if (user != null && !user.equals(rs.getString(1)))
					continue;
				ApplicationEvent event = new ApplicationEvent();
				event.setSender(rs.getString(1));
				event.setTime(new Date(rs.getLong(2)));
				event.setMessage(rs.getString(3));
				event.setCategory(rs.getString(4));
				receiver.receive(event);
			}
		} finally {
			DataSourceManager.release(pc, ps, rs);
		}
	}
}
