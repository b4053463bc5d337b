/*
 * Scans a file or stream byte by byte for every occurrence of a byte key and returns the start
 * offsets in the order they are found.
 */
package org.selvovan.dg2002;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

class StreamSearch
{
    public StreamSearch()
    {
    }

    public int[] search(String fileName, String searchKey) throws Exception
    {
        // Converts the key with the platform default charset.
        return search(fileName, searchKey.getBytes());
    }

    public int[] search(String fileName, byte[] searchKey) throws Exception
    {
        FileInputStream fis = new FileInputStream(fileName);
        try
        {
            return search(fis, searchKey, 0);
        }
        finally
        {
            fis.close();
        }
    }

    /**
     * Offsets count from startFrom, not from the start of the stream; reading stops once
     * available() reports no bytes.
     */
    public int[] search(InputStream stream, byte[] searchKey, long startFrom) throws Exception
    {
        int position = 0;
        ArrayList<Integer> matches = new ArrayList<Integer>();
        ByteSequenceSearch newSearch = new ByteSequenceSearch(searchKey);
        byte[] buffer = new byte[4096];
        stream.skip(startFrom);
        while (stream.available() > 0)
        {
            int nextAmount = stream.read(buffer);
            for (int i = 0; i < nextAmount; i++)
            {
                if (newSearch.found(buffer[i]))
                {
                    // The match ends at the current byte, so it starts key length minus one bytes
                    // earlier; a 3-byte key ending at offset 10 starts at 8.
                    matches.add(position - searchKey.length + 1);
                }
                position++;
            }
        }

        int[] result = new int[matches.size()];
        for (int i = 0; i < matches.size(); i++)
        {
            result[i] = matches.get(i).intValue();
        }

        return result;
    }
}
