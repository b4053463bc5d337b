/*
 * Writes a realm as one XML document inside a root realm element, in the fixed order users,
 * groups, resources, permissions. Users, groups and resources come through the realm's element
 * manager. Permissions are read straight from the realm's data source with SQL_GET_PERMISSIONS.
 * Optional string values go through attribute, which leaves out a null instead of writing it.
 */
package bias.security;

import com.caldelin.bias.impl.SQL;
import com.ixnovia.apputils.jdbc.DataSourceManager;
import com.ixnovia.apputils.jdbc.PooledConnection;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes the contents of a realm as XML.
 */
public class SecurityIO {

	public SecurityIO() {
	}

	/**
	 * Writes one realm document with the users (and the groups each belongs to), the groups and
	 * the resources with the permissions granted on them. Passwords are not written. The stream is
	 * flushed, not closed, so it can be an entry of a zip file.
	 */
	public void writeUsersGroups(OutputStream out, Realm realm) throws Exception {
		ElementManager em = realm.getElementManager();
		// The writer encodes in UTF-8 to match the declaration written next, which only states the
		// encoding and does not apply it.
		OutputStreamWriter writer = new OutputStreamWriter(out, "UTF-8");
		XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(writer);
		w.writeStartDocument("UTF-8", "1.0");
		w.writeStartElement("realm");
		w.writeAttribute("name", realm.getName());

		w.writeStartElement("users");
		for (User u : em.getUsers(false)) {
			w.writeStartElement("user");
			w.writeAttribute("id", Integer.toString(u.getId()));
			w.writeAttribute("name", u.getName());
			w.writeAttribute("active", Boolean.toString(u.isActive()));
			attribute(w, "firstname", u.getFirstname());
			attribute(w, "lastname", u.getLastname());
			attribute(w, "email", u.getEmail());
			attribute(w, "phone", u.getPhone());
			attribute(w, "role", u.getRole());
			// A membership is written as an empty member element holding only the group name; the
			// group's id and description appear once, in the groups section.
			for (Group g : em.getGroupsForUser(u.getName())) {
				w.writeEmptyElement("member");
				w.writeAttribute("group", g.getName());
			}
			w.writeEndElement();
		}
		w.writeEndElement();

		w.writeStartElement("groups");
		for (Group g : em.getGroups()) {
			w.writeEmptyElement("group");
			w.writeAttribute("id", Integer.toString(g.getId()));
			w.writeAttribute("name", g.getName());
			attribute(w, "description", g.getDescription());
		}
		w.writeEndElement();

		w.writeStartElement("resources");
		// ResourceList is not Iterable, so resourceIterable gives the loop its plain resources;
		// the name written is getName, not getResourcename.
		for (Resource r : em.getResources().resourceIterable()) {
			w.writeEmptyElement("resource");
			w.writeAttribute("id", Integer.toString(r.getId()));
			w.writeAttribute("name", r.getName());
			attribute(w, "description", r.getDescription());
		}
		w.writeEndElement();

		w.writeStartElement("permissions");
		PooledConnection pc = SQL.connect(this, Realm.DATASOURCE);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = pc.prepareStatement(SQL.SQL_GET_PERMISSIONS);
			rs = ps.executeQuery();
			while (rs.next()) {
				w.writeEmptyElement("permission");
				w.writeAttribute("resource", rs.getString(1));
				w.writeAttribute("group", rs.getString(2));
				// Flags are stored as integers and any nonzero value means granted, so 1 gives
				// "true" and 0 gives "false"; a SQL NULL reads as 0 through getInt and gives
				// "false".
				w.writeAttribute("read", Boolean.toString(rs.getInt(3) != 0));
				w.writeAttribute("write", Boolean.toString(rs.getInt(4) != 0));
			}
		} finally {
			// Runs whether the query or a write fails, so connection, statement and result set are
			// always handed back.
			DataSourceManager.release(pc, ps, rs);
		}
		w.writeEndElement();

		w.writeEndElement();
		w.writeEndDocument();
		w.flush();
		// The XML writer is flushed first, then the character writer, so its buffered bytes reach
		// out; nothing is closed, so out stays open for the caller.
		writer.flush();
	}

	/**
	 * A null value leaves the attribute out, while an empty string is still written as an empty
	 * attribute.
	 */
	private static void attribute(XMLStreamWriter w, String name, String value) throws Exception {
		if (value != null)
			w.writeAttribute(name, value);
	}
}
