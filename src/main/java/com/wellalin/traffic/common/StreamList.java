/*
 * Builds Stream objects on demand from the logging positions of one TrafficMonitoringStation. It
 * also keeps a separate map of streams keyed by id. getStream dispatches on the stream type, and
 * lookup failures go through ThrowWimnetException.streamNotFound. size, _addStream and _addAll act
 * only on the map, never on the streams built on demand.
 */
package com.wellalin.traffic.common;

import com.wellalin.traffic.ThrowWimnetException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Set;

public class StreamList
implements Serializable
{
	private static final long serialVersionUID = 1L;

	private HashMap<Integer, Stream>_userData = new HashMap<Integer, Stream>();
	private TrafficMonitoringStation _site;

	public StreamList(TrafficMonitoringStation site)
	{
		_site = site;
	}

	public Stream getStream(Stream.STREAM_TYPE streamType, String streamId) throws Exception
	{
		// SITE uses the direction lookup, which returns the whole-site stream only when streamId
		// is null; a non-null id is treated as a "to" direction.
		if (streamType == Stream.STREAM_TYPE.SITE)
		{
			return this.getDirectionStream(streamId, true);
		}
		else if (streamType == Stream.STREAM_TYPE.DIRECTION_TO)
		{
			return this.getDirectionStream(streamId, true);
		}
		else if (streamType == Stream.STREAM_TYPE.DIRECTION_FROM)
		{
			return this.getDirectionStream(streamId, false);
		}
		else if (streamType == Stream.STREAM_TYPE.LOCATION)
		{
			return this.getLocationStream(Integer.parseInt(streamId));
		}

		ThrowWimnetException.streamNotFound(_site, streamType, streamId);
		return null;
	}

	public Stream getLocationStream(int locid) throws Exception
	{
		LoggingPosition lp = _site.getPositionById(locid);

		if (lp == null)
		{
			ThrowWimnetException.streamNotFound(_site, Stream.STREAM_TYPE.LOCATION, Integer.toString(locid));
		}

		return new Stream(lp);
	}

	public Set<Integer> destinationDirections()
	{
		return _site.getLoggingPositions().destinationDirectionsAsSet();
	}

	public Set<Integer> originDirections()
	{
		return _site.getLoggingPositions().originDirectionsAsSet();
	}

	public Stream getSiteStream() throws Exception
	{
		// The site stream uses direction -1 and takes the site's client id as its name.
		return new Stream(_site.getLoggingPositions(), -1, true, _site.getClientID());
	}

	public Stream getDirectionStream(String dir, boolean toOrFrom) throws Exception
	{
		if (dir == null)
		{
			return getSiteStream();
		}
		else
		{
			// A non-numeric id leaves _dir at -1 and still looks that value up. The stream's name
			// stays the original string, and an empty position list falls through to
			// streamNotFound.
			int _dir = -1;

			try
			{
				_dir = Integer.parseInt(dir);
			}
			catch (Exception e)
			{
				// Ignore
			}

			LoggingPositionList list = _site.getLoggingPositions().getDirection(_dir, toOrFrom);

			if (list.size() != 0)
			{
				return new Stream(list, _dir, toOrFrom, dir);
			}
		}

		ThrowWimnetException.streamNotFound(_site,
			toOrFrom ? Stream.STREAM_TYPE.DIRECTION_TO : Stream.STREAM_TYPE.DIRECTION_FROM,
			dir);

		return null;
	}
	
	public int size()
	{
		return _userData.size();
	}

	public void _addStream(Stream value)
	{
		// Streams are keyed by getId, so a later stream with the same id replaces the earlier one.
		_userData.put(value.getId(), value);
	}

	public void _addAll(StreamList list)
	{
		_userData.putAll(list._userData);
	}
}
