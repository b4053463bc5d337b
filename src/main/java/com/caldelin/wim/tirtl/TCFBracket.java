/*
 * A node of the tree SystemTCFReader builds from a .tcf file: a bracket name, child brackets and
 * name/value entries in file order, and unquoted text lines. Lookups by name return the first
 * match using case-sensitive equals and throw NoSuchElementException when nothing matches, unlike
 * TCFEntry.keyEquals, which ignores case.
 */
package com.caldelin.wim.tirtl;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

class TCFBracket
{
    public String name;
    private List <TCFBracket> brackets=new ArrayList<TCFBracket>();
    public List<TCFEntry> entries = new ArrayList<TCFEntry>();
    /**
     * The list reference is final, but readBracket and readVehicles add to and copy from its
     * contents.
     */
    public final List<String> textData = new ArrayList<String>();

    public int countBrackets()
    {
        return brackets.size();
    }

    public TCFBracket getBracket(int index)
    {
        return brackets.get(index);
    }

    public TCFBracket getFirstBracket(String bracketName) throws NoSuchElementException
    {
        for (int i=0;i<brackets.size();i++)
        {
            TCFBracket bracket=getBracket(i);
            if (bracket.name.equals(bracketName))
            {
                return bracket;

            }
        }
        throw new NoSuchElementException(bracketName);
    }

    /**
     * Appends the child and returns it so that readBracket can fill it recursively. Duplicate
     * names are allowed, and getFirstBracket then finds only the first of them.
     */
    public TCFBracket addBracket(String bracketName)
    {
        TCFBracket result=new TCFBracket();
        result.name=bracketName;
        brackets.add(result);
        return result;

    }

    public int countEntries()
    {
        return entries.size();
    }

    public TCFEntry getEntry(int index)
    {
        return entries.get(index);
    }

    /**
     * The match is exact, so "Site_ID" would not find an entry stored as "site_id".
     */
    public TCFEntry getFirstEntry(String entryName) throws NoSuchElementException
    {

        for (int i=0;i<entries.size();i++)
        {
            TCFEntry entry=getEntry(i);
            if (entry.getKey().equals(entryName))
            {
                return entry;

            }
        }
        throw new NoSuchElementException(entryName);

    }

    public void addEntry(String name, String value)
    {
        entries.add(new TCFEntry(name,value));

    }

}
