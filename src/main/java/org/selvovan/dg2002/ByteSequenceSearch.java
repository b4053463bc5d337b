package org.selvovan.dg2002;

/**
 * Detects a sequence of bytes in a stream that is fed to it one byte at a time.
 */
class ByteSequenceSearch
{
    /**
     * A non-empty pattern, as enforced by the constructor.
     */
    private byte[] search;
    /**
     * Index of the next pattern byte expected; it goes back to 0 after a full match or any
     * mismatch.
     */
    private int matchPos = 0;

    /**
     * @param newSearch the string of bytes to search for.
     * @throws ArrayIndexOutOfBoundsException if either: newSearch is null or has a zero 
     * length.
     */
    public ByteSequenceSearch(byte[] newSearch) throws Exception
    {
        if (newSearch == null)
            throw new ArrayIndexOutOfBoundsException();
        
        if (newSearch.length == 0)
            throw new ArrayIndexOutOfBoundsException();

        search = newSearch;
    }

    /**Returns true if the sequence is found, false otherwise.
     */
    public boolean found(int next)
    {
        // On a mismatch the current byte is not re-tested as a new start, so a pattern whose start
        // repeats can be missed. For example, "aab" is not found in the stream "aaab".
        if (search[matchPos] == next)
        {
            matchPos++;
            //see if a match was found
            if (matchPos == search.length)
            {
                matchPos = 0;
                return true;
            }
            return false;
        }
        else
        {
            matchPos = 0;
            return false;
        }
    }
}
