package bias.app.contman;

import bias.app.BIASConfiguration;

import com.caldelin.bias.impl.SQL;
import com.ixnovia.apputils.jdbc.DataSourceManager;
import com.ixnovia.apputils.jdbc.PooledConnection;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;

/**
 * The content of one application: topics (streams) of content items, each with a key of named
 * parts and optional data. Topics, items and keys are kept in the tables of the "messages" data
 * source; the size, type and file name of an item's data are kept as the key parts "_size",
 * "_type" and "_filename". The data itself is a file named after the item id in the folder
 * {bias.contman.storeblobsinfiles}/{application}/content/ (without that setting, in the working
 * folder's {application}/content/).
 */
public class ContentManagementService {
	/** the data source alias of the content tables */
	public static final String DATASOURCE = "messages";

	/**
	 * Reserved names. The first three are stored from the item's fields and loaded back into them,
	 * so a key part of those names does not come back as a key part. _owner is only matched
	 * against the owner.
	 */
	private static final String SIZE = "_size", TYPE = "_type", FILENAME = "_filename", OWNER = "_owner";

	private final String appName;
	private final File dataDir;

	public ContentManagementService(String appName) throws Exception {
		this.appName = appName;
		String dir = BIASConfiguration.getProperty("bias.contman.storeblobsinfiles");
		// For example, "/var/bias" and app "shop" give /var/bias/shop/content. An empty setting
		// counts as unset.
		this.dataDir = (dir != null && dir.length() > 0) ? new File(dir, appName + "/content") : new File(appName, "content");
		SQL.createTables(this, DATASOURCE, SQL.CONTENT_TABLES);
	}

	// ------------------------------------------------------------------ topics

	/**
	 * The topic of that name with its profile.
	 *
	 * @throws StreamNotFoundException when the application has no such topic
	 */
	public ContentTopic getTopic(String name) throws Exception {
		PooledConnection pc = SQL.connect(this, DATASOURCE);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = pc.prepareStatement(SQL.SQL_GET_TOPIC_BYNAME);
			// Topic names are looked up within this application only.
			ps.setString(1, appName);
			ps.setString(2, name);
			rs = ps.executeQuery();
			if (!rs.next())
				throw new StreamNotFoundException(name);
			ContentTopic result = new ContentTopic();
			result.setId(rs.getInt(1));
			result.setRealm(appName);
			result.setName(rs.getString(2));
			result.setDescription(rs.getString(3));
			result.setType(rs.getString(4));
			// Any non-zero value means searchable.
			result.setTextSearchable(rs.getInt(5) != 0);
			// Closed before the variables are reused, since finally releases only the last
			// statement and result set.
			rs.close();
			rs = null;
			ps.close();
			ps = pc.prepareStatement(SQL.SQL_GET_TOPICPROFILE);
			ps.setInt(1, result.getId());
			rs = ps.executeQuery();
			while (rs.next())
				result.getProfile().addPart(rs.getString(1), rs.getString(2));
			return result;
		} finally {
			DataSourceManager.release(pc, ps, rs);
		}
	}

	/**
	 * Creates the topic with its profile; a topic of that name that exists is kept.
	 *
	 * @return the id of the topic
	 */
	public synchronized int createTopic(ContentTopic topic) throws Exception {
		try {
			// An existing topic is returned as it is: its description and profile are not updated,
			// and the passed topic's id is not set.
			return getTopic(topic.getName()).getId();
		} catch (StreamNotFoundException ex) {
			// created below
		}
		PooledConnection pc = SQL.connect(this, DATASOURCE);
		PreparedStatement ps = null;
		try {
			// Runs under this object's lock together with the insert.
			int id = SQL.nextId(pc, "bias_topics", "topic_id");
			ps = pc.prepareStatement(SQL.SQL_ADD_TOPIC);
			ps.setInt(1, id);
			ps.setString(2, appName);
			ps.setString(3, topic.getName());
			ps.setString(4, topic.getDescription());
			ps.setString(5, topic.getType());
			ps.setInt(6, topic.isTextSearchable() ? 1 : 0);
			ps.executeUpdate();
			ps.close();
			ps = pc.prepareStatement(SQL.SQL_ADD_TOPICPROFILE);
			for (String part : topic.getProfile().getPartNames()) {
				ps.setInt(1, id);
				ps.setString(2, part);
				ps.setString(3, topic.getProfile().getPart(part));
				ps.executeUpdate();
			}
			topic.setId(id);
			return id;
		} finally {
			DataSourceManager.release(pc, ps, null);
		}
	}

	// ------------------------------------------------------------------ items

	/**
	 * All items of the topic with their keys, by date.
	 */
	public WebContentList search(int topicId) throws Exception {
		return load(topicId, -1);
	}

	/**
	 * The items of the topic with this name.
	 */
	public WebContentList search(int topicId, String name) throws Exception {
		WebContentList result = new WebContentList();
		// Loads the whole topic and filters in memory. name must not be null when the topic has
		// items.
		for (WebContent wc : search(topicId)) {
			if (name.equals(wc.getName()))
				result.add(wc);
		}
		return result;
	}

	/**
	 * At most max items of the topic whose key has every part of the search key with the same
	 * value; the part "_owner" is matched against the item's owner.
	 */
	public WebContentList search(int topicId, ContentKey key, int max) throws Exception {
		WebContentList result = new WebContentList();
		for (WebContent wc : search(topicId)) {
			// Checked before matching, so max <= 0 gives an empty list.
			if (result.size() >= max)
				break;
			if (matches(wc, key))
				result.add(wc);
		}
		return result;
	}

	static boolean matches(WebContent wc, ContentKey key) {
		for (String part : key.getPartNames()) {
			String wanted = key.getPart(part);
			// The owner is no stored key part, so _owner is matched against the item's owner
			// field.
			String value = OWNER.equals(part) ? wc.getOwner() : wc.getKey().getPart(part);
			// A null wanted value matches only items without the part. For example, {color=red,
			// _owner=ann} matches ann's items with color red; other parts of the item are ignored,
			// and an empty key matches all items.
			if (wanted == null ? value != null : !wanted.equals(value))
				return false;
		}
		return true;
	}

	/**
	 * @throws FileNotFoundException when the topic has no item with this id
	 */
	public WebContent getContentItem(int topicId, int id) throws Exception {
		WebContentList list = load(topicId, id);
		if (list.size() == 0)
			throw new FileNotFoundException("Content item " + id + " not found in topic " + topicId);
		return list.getContent(0);
	}

	/**
	 * Adds the item to the topic; an item without a date is dated now.
	 *
	 * @return the id of the new item, also set on the item
	 */
	public synchronized int put(int topicId, WebContent wc) throws Exception {
		// Changes the caller's item: its date here, and its id below.
		if (wc.getDate() == null)
			wc.setDate(new Date());
		PooledConnection pc = SQL.connect(this, DATASOURCE);
		PreparedStatement ps = null;
		try {
			int id = SQL.nextId(pc, "bias_messages", "msg_id");
			ps = pc.prepareStatement(SQL.SQL_ADD_MESSAGE);
			int i = 1;
			ps.setInt(i++, id);
			ps.setString(i++, appName);
			ps.setInt(i++, topicId);
			pc.setLong(ps, i++, wc.getDate().getTime());
			ps.setString(i++, wc.getName());
			ps.setString(i++, wc.getOwner());
			ps.setString(i++, wc.getDescription());
			ps.setInt(i++, wc.getShouldIndex() ? 1 : 0);
			ps.executeUpdate();
			// Set before storeKey, which writes the key rows under the item's id.
			wc.setId(id);
			storeKey(pc, wc);
			return id;
		} finally {
			DataSourceManager.release(pc, ps, null);
		}
	}

	/**
	 * Stores the item's fields and key under its id.
	 *
	 * @throws FileNotFoundException when the topic has no item with this id
	 */
	public synchronized void update(int topicId, WebContent wc) throws Exception {
		PooledConnection pc = SQL.connect(this, DATASOURCE);
		PreparedStatement ps = null;
		try {
			ps = pc.prepareStatement(SQL.SQL_UPDATE_MESSAGE);
			int i = 1;
			// A null date stores the current time but is not set on the item, unlike put.
			pc.setLong(ps, i++, (wc.getDate() == null ? new Date() : wc.getDate()).getTime());
			ps.setString(i++, wc.getName());
			ps.setString(i++, wc.getOwner());
			ps.setString(i++, wc.getDescription());
			ps.setInt(i++, wc.getShouldIndex() ? 1 : 0);
			ps.setString(i++, appName);
			ps.setInt(i++, topicId);
			ps.setInt(i++, wc.getId());
			// Matches application, topic and id, so an item of another topic is untouched. Nothing
			// changes when no row matches.
			if (ps.executeUpdate() == 0)
				throw new FileNotFoundException("Content item " + wc.getId() + " not found in topic " + topicId);
			// The stored key is replaced wholly from wc. The size is always written, while a null
			// type or file name drops it, so wc should carry the loaded fields.
			storeKey(pc, wc);
		} finally {
			DataSourceManager.release(pc, ps, null);
		}
	}

	/**
	 * Removes the item, its key and its data.
	 */
	public synchronized void deleteContentItem(int topicId, int id) throws Exception {
		PooledConnection pc = SQL.connect(this, DATASOURCE);
		PreparedStatement ps = null;
		try {
			ps = pc.prepareStatement(SQL.SQL_DELETE_MESSAGE);
			ps.setString(1, appName);
			ps.setInt(2, topicId);
			ps.setInt(3, id);
			// An unknown item leaves the key rows and the file alone.
			if (ps.executeUpdate() == 0)
				return;
			ps.close();
			ps = pc.prepareStatement(SQL.SQL_DELETE_MESSAGEKEYS);
			ps.setInt(1, id);
			ps.executeUpdate();
		} finally {
			DataSourceManager.release(pc, ps, null);
		}
		// Deleted after the connection is released. A missing file is no failure, since the result
		// of delete is ignored.
		new File(dataDir, Integer.toString(id)).delete();
	}

	// ------------------------------------------------------------------ data

	/**
	 * Stores the data of the item, replacing its data or appending to it, and records its size.
	 */
	public synchronized void addData(int topicId, int id, byte[] data, boolean append) throws Exception {
		// An unknown item throws here, before any file is written.
		WebContent wc = getContentItem(topicId, id);
		dataDir.mkdirs();
		File f = new File(dataDir, Integer.toString(id));
		// Without an existing file, appending is a plain write. Files.write creates or truncates
		// the file.
		if (append && f.exists())
			Files.write(f.toPath(), data, java.nio.file.StandardOpenOption.APPEND);
		else
			Files.write(f.toPath(), data);
		// The cast is exact only for files below 2^31 bytes.
		wc.setSize((int) f.length());
		PooledConnection pc = SQL.connect(this, DATASOURCE);
		try {
			// Rewrites all key rows of the loaded item; only the size changes.
			storeKey(pc, wc);
		} finally {
			DataSourceManager.release(pc, null, null);
		}
	}

	/**
	 * The data of the item, or null when it has none.
	 */
	public byte[] getData(int topicId, int id) throws Exception {
		// Called for its check, so an unknown item throws even when a file exists.
		getContentItem(topicId, id);
		File f = new File(dataDir, Integer.toString(id));
		return f.exists() ? Files.readAllBytes(f.toPath()) : null;
	}

	// ------------------------------------------------------------------ storage

	/**
	 * The items of the topic (all for id -1, else the one item) with their keys.
	 */
	private WebContentList load(int topicId, int id) throws Exception {
		WebContentList result = new WebContentList();
		PooledConnection pc = SQL.connect(this, DATASOURCE);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// Any negative id loads all items of the topic.
			ps = pc.prepareStatement(id < 0 ? SQL.SQL_GET_MESSAGES : SQL.SQL_GET_MESSAGE);
			ps.setString(1, appName);
			ps.setInt(2, topicId);
			if (id >= 0)
				ps.setInt(3, id);
			rs = ps.executeQuery();
			while (rs.next()) {
				WebContent wc = new WebContent();
				wc.setId(rs.getInt(1));
				wc.setDate(new Date(rs.getLong(2)));
				wc.setName(rs.getString(3));
				wc.setOwner(rs.getString(4));
				wc.setDescription(rs.getString(5));
				result.add(wc);
			}
			rs.close();
			rs = null;
			ps.close();
			ps = pc.prepareStatement(SQL.SQL_GET_TOPICMESSAGEKEY);
			for (WebContent wc : result) {
				ps.setInt(1, wc.getId());
				rs = ps.executeQuery();
				while (rs.next()) {
					String name = rs.getString(1);
					String value = rs.getString(2);
					// A _size that is not a whole number makes the whole load fail.
					if (SIZE.equals(name))
						wc.setSize(Integer.parseInt(value));
					else if (TYPE.equals(name))
						wc.setType(value);
					else if (FILENAME.equals(name))
						wc.setContentName(value);
					else
						wc.getKey().addPart(name, value);
				}
				// Each item's result set is closed before the next query; finally releases only
				// the last.
				rs.close();
				rs = null;
			}
		} finally {
			DataSourceManager.release(pc, ps, rs);
		}
		return result;
	}

	private void storeKey(PooledConnection pc, WebContent wc) throws Exception {
		// Delete before add, so parts removed from the key disappear and no part is stored twice.
		PreparedStatement ps = pc.prepareStatement(SQL.SQL_DELETE_MESSAGEKEYS);
		try {
			ps.setInt(1, wc.getId());
			ps.executeUpdate();
		} finally {
			ps.close();
		}
		ps = pc.prepareStatement(SQL.SQL_ADD_MESSAGEKEY);
		try {
			for (String part : wc.getKey().getPartNames())
				addKeyPart(ps, wc.getId(), part, wc.getKey().getPart(part));
			addKeyPart(ps, wc.getId(), SIZE, Integer.toString(wc.getSize()));
			addKeyPart(ps, wc.getId(), TYPE, wc.getType());
			addKeyPart(ps, wc.getId(), FILENAME, wc.getContentName());
		} finally {
			ps.close();
		}
	}

	private static void addKeyPart(PreparedStatement ps, int id, String name, String value) throws Exception {
		// A null value writes no row, so it loads as an absent part.
		if (value == null)
			return;
		ps.setInt(1, id);
		ps.setString(2, name);
		ps.setString(3, value);
		ps.executeUpdate();
	}
}
