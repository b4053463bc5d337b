/*
 * Abstract record of a data file's identity, name, size and date. copyFrom overwrites all four
 * fields from another file, and date also serves as the TimedInterface time.
 */
package sytator.domod;

public abstract class CountDataFile implements TimedInterface
    {
    public long uniqueID;
    public String fileName;
    public long size;
    public long date;
    
    public long length() 
        { return size; }
    
    public void copyFrom(CountDataFile other) 
        { this.uniqueID = other.uniqueID;
          this.fileName = other.fileName;
          this.size = other.size;
          this.date = other.date;
        }
    
    @Override public long getTime() 
        { return date; }
    
    @Override public String toString() 
        { return fileName; }
    }
