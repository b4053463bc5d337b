/*
 * Represents a traffic stream as an ordered list of logging positions, each marked as added or
 * subtracted. The nested STREAM_TYPE enum resolves a type and id to location ids through a
 * StreamList. The constructors, add and subtract all append entries through one private add. That
 * method keeps lane and direction values only while the stream holds a single entry.
 * getLocationIds and hasLocationId read the entries in insertion order and do not check whether an
 * entry was added or subtracted.
 */
package com.wellalin.traffic.common;

import java.io.Serializable;
import java.util.ArrayList;

public class Stream implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * getLocIDs resolves through StreamList, and SITE ignores its streamId. getStreamId gives "0"
	 * for SITE, the context id with a ">" or "<" prefix for the two directions, and the bare id
	 * for LOCATION; for example, id "3" becomes ">3" for DIRECTION_TO.
	 */
	public enum STREAM_TYPE
	{
		SITE
		{
			@Override
			public int[] getLocIDs(StreamList streams, String streamId) throws Exception
			{
				return streams.getSiteStream().getLocationIds();
			}

			public String getStreamId(LocationContext lc)
			{
				return "0";
			}
		},
		DIRECTION_TO
		{
			@Override
			public int[] getLocIDs(StreamList streams, String streamId) throws Exception
			{
				return streams.getDirectionStream(streamId, true).getLocationIds();
			}

			public String getStreamId(LocationContext lc)
			{
				return ">" + lc.getStreamId();
			}
		},
		DIRECTION_FROM
		{
			@Override
			public int[] getLocIDs(StreamList streams, String streamId) throws Exception
			{
				return streams.getDirectionStream(streamId, false).getLocationIds();
			}

			public String getStreamId(LocationContext lc)
			{
				return "<" + lc.getStreamId();
			}
		},
		LOCATION
		{
			@Override
			public int[] getLocIDs(StreamList streams, String streamId) throws Exception
			{
				return streams.getLocationStream(Integer.parseInt(streamId)).getLocationIds();
			}

			public String getStreamId(LocationContext lc)
			{
				return lc.getStreamId();
			}
		};

		public abstract int[] getLocIDs(StreamList streams, String streamId) throws Exception;
		public abstract String getStreamId(LocationContext lc);
	}

    private ArrayList<StreamObject>m_streamObjects = new ArrayList<StreamObject>();
    private int m_id;
    private String m_name;
    private int m_dirTo;
    private int m_dirFrom;
    private String m_lane;

    public Stream()
    {
    }

    public Stream(LoggingPosition lp)
    {
    	this();
        add(lp);
        setName(lp.getDirectionTo() + ", " + lp.getLane());
    }

    /**
     * dir is set after add, because add resets both directions to -1 once there is more than one
     * position. Example: three positions with toOrFrom true end with dirTo=dir and dirFrom=-1.
     */
    public Stream(LoggingPositionList positions, int dir, boolean toOrFrom, String name)
    {
    	this();
        add(positions);

        if (toOrFrom)
        {
        	m_dirTo = dir;
        }
        else
        {
        	m_dirFrom = dir;
        }

        setName(name);
    }

    public void setName(String value)
    {
    	m_name = value;
    }

    public String getName()
    {
        return m_name;
    }

    public void setId(int id)
    {
        m_id = id;
    }

    public int getId()
    {
        return m_id;
    }

    public void add(LoggingPositionList positions)
    {
        for(int i = 0; i < positions.size(); i++)
            add(positions.getPosition(i));
    }

    public void add(LoggingPosition lp)
    {
        add(lp, StreamObject.ADD);
    }

    /**
     * Linear scan over a freshly built array; it builds a new array on each call.
     */
    public boolean hasLocationId(int locid)
    {
    	int[] locids = this.getLocationIds();

    	for (int i = 0; i < locids.length; i++)
    	{
    		if(locids[i] == locid)
    		{
    			return true;
    		}
    	}
    	return false;
    }

    public void subtract(LoggingPositionList positions)
    {
        for(int i = 0; i < positions.size(); i++)
            subtract(positions.getPosition(i));
    }

    public int size()
    {
    	return m_streamObjects.size();
    }

    public void subtract(LoggingPosition lp)
    {
        add(lp, StreamObject.SUBTRACT);
    }

    public int [] getLocationIds()
    {
        // One id per entry, including subtracted entries and duplicates.
        int result[] = new int[m_streamObjects.size()];
        for(int  i = 0; i < result.length; i++)
        {
            result[i] = m_streamObjects.get(i).getLoggingPosition().getId();
        }
        return result;
    }

    /**
     * A null position is ignored. The first entry copies its lane and directions. A second or
     * later entry clears them to null and -1, so these values describe only single-position
     * streams.
     */
    private void add(LoggingPosition lp, int operation)
    {
        if(lp == null)
            return;
        
        StreamObject obj = new StreamObject();
        obj.setLoggingPosition(lp);
        obj.setOperation(operation);
        m_streamObjects.add(obj);
        if(m_streamObjects.size() > 1)
        {
            m_lane = null;
            m_dirTo = -1;
            m_dirFrom = -1;
        } 
        else
        {
            m_lane = lp.getLane();
            m_dirTo = lp.getDirection(true);
            m_dirFrom = lp.getDirection(false);
        }
    }

	public int getDirectionTo()
	{
		return m_dirTo;
	}

	public int getDirectionFrom()
	{
		return m_dirFrom;
	}

	public String getLane()
	{
		return m_lane;
	}
}
