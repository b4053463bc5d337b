package com.wellalin.traffic.dao;

import com.wellalin.traffic.common.WimnetComment;
import com.wellalin.traffic.common.WimnetObject;
import com.wellalin.traffic.filters.VehicleFilter;

/**
 * A file of comments (events) of a station.
 * <p>
 * The body of a record is a flag (boolean) telling whether there is a comment, then the
 * comment (modified UTF-8) if there is one.
 */
public class DayCommentFile extends DayDBFile {

	public DayCommentFile(String filename, int siteid, int locid, boolean readOnly) throws Exception {
		super(filename, siteid, locid, readOnly);
	}

	@Override
	protected boolean canWrite(WimnetObject obj) throws Exception {
		return obj instanceof WimnetComment;
	}

	@Override
	protected WimnetObject doRead(int version) throws Exception {
		// The flag is read first and a false flag gives a null comment, so a null comment is read
		// back as null and not as any written text.
		return new WimnetComment(file.readBoolean() ? file.readUTF() : null);
	}

	@Override
	protected void doWrite(WimnetObject obj) throws Exception {
		String comment = ((WimnetComment) obj).getComment();
		// writeUTF limits the encoded comment to 65535 bytes and throws on a longer one.
		file.writeBoolean(comment != null);
		if (comment != null) {
			file.writeUTF(comment);
		}
	}

	@Override
	protected void sendToConsumer(WimnetObject obj, VehicleFilter consumer) throws Exception {
		consumer.consume((WimnetComment) obj);
	}
}
