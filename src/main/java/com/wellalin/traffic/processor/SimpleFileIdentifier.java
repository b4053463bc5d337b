package com.wellalin.traffic.processor;

/**
 * Just extracts a site name
 * @see com.wellalin.traffic.processor.SiteFromFileIdentifier
 */
public class SimpleFileIdentifier extends SiteFromFileIdentifier
{
    /**
     * Keeps the station id as a fixed slice of the file name.
     */
    private final int count;
    private final boolean startsEnds;
    private final int from;

    /**
     * @param startsEnds Whether to look for specified characters from start or end of file name
     * @param from Number of characters from beginning/end of the file name to start from
     * @param count Number of characters to read, starting at the from position
     */    
    public SimpleFileIdentifier(boolean startsEnds,int from, int count)
    {
        this.startsEnds = startsEnds;
        this.from = from;
        this.count = count;
    }
    
    /**
     * @param readyFile Class with info about contents of the file
     * @throws StationIdCannotBeFoundException 
     */
    @Override
    public String getStationIdFromFile(FileInfo readyFile) throws StationIdCannotBeFoundException
    {
        if (this.startsEnds)
        {
            // Counting from the start, the slice is cut short at the end of the name. For
            // "ABC123.csv" with from 3 and count 3 it gives "123". A from past the name length
            // throws.
            int endPos = Math.min(from + count, readyFile.getName().length());
            return readyFile.getName().substring(from,endPos);
        }
        else
        {
            // Counting from the end, from characters are skipped at the end of the name. For
            // "ABC123.csv" with from 4 and count 3 it gives "123". A name too short for from+count
            // is clipped at index 0. If the name is shorter than from, the end falls below the
            // start and substring throws.
            int startPos = readyFile.getName().length()-from-count;
            if (startPos < 0)
                startPos = 0;
            int endPos = startPos + count;
            if (endPos > readyFile.getName().length()-from)
                endPos = readyFile.getName().length()-from;
            return readyFile.getName().substring(startPos,endPos);
        }
    }


    
    @Override
    public void getFiles(FileInfoReceiver receiver, boolean returnNotReadyToLoad)
    {
        // Passes false for the third argument, whatever the superclass uses it for.
        super.getFiles(super.getRootFolder(), receiver, false, returnNotReadyToLoad);
    }
    @Override
    protected void countFiles(long[] result)
    {
        super.countFiles(super.getRootFolder(),result);
    }

    @Override
    public long getDateFromFile(FileInfo readyFile) throws Exception
    {
        // File names give no date, so 0 is always returned.
        return 0;
    }
}
