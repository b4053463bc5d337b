/*
 * Holds one external link (id, location type, position, description, URL and creator) and reads or
 * writes it as a six-line text file. The line order is id, position, description, URL, location
 * type name, creator, and load and store must keep that same order.
 */
package com.wellalin.traffic;

import com.wellalin.traffic.common.NameDescriptionInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;

public class ExternalLink implements NameDescriptionInterface
{

    private String id;
    private ExternalLinkLocationType linkLocation;
    private String position;
    private String desc;
    private String url;
    private String creator;

    public String getId()
    {
        return this.id;
    }
    public String getDescription()
    {
        return this.desc;
    }

    public String getPosition()
    {
        return this.position;
    }
    
    public void setPosition(String value)
    {
        this.position = value;
    }
    
    public String getURL()
    {
        return this.url;
    }
    
    public String getCreator()
    {
        return this.creator;
    }
    
    public void setAll(String id, ExternalLinkLocationType linkLocType, String position, String desc, String url, String creator)
    {
        this.id = id;
        this.desc = desc;
        this.position = position;
        this.url = url;
        this.linkLocation = linkLocType;
        this.creator = creator;
    }
    
    public void setURL(String value)
    {
        this.url = value;
    }
    
    public ExternalLinkLocationType getLocationType()
    {
        return this.linkLocation;
    }

    /**
     * Missing lines become null; the fifth line must exactly match a location type constant name,
     * otherwise valueOf throws, with a NullPointerException when that line is absent.
     */
    public static ExternalLink load(File f) throws Exception
    {
        ExternalLink result = new ExternalLink();
        BufferedReader reader = new BufferedReader(new FileReader(f));
        try
        {
            result.id = reader.readLine();
            result.position = reader.readLine();
            result.desc = reader.readLine();
            result.url = reader.readLine();
            result.linkLocation = ExternalLinkLocationType.valueOf(reader.readLine());
            result.creator = reader.readLine();
        }
        finally
        {
            reader.close();
        }
        return result;
    }

    /**
     * A null position is replaced by "" in this object before writing; linkLocation must be set
     * because name() is called on it, and other null fields are written as the text "null", which
     * load reads back as that string.
     */
    public void store(File file) throws Exception
    {
        PrintWriter out = new PrintWriter(file);
        try
        {
            out.println(this.id);
            if (this.position == null)
                this.position = "";
            out.println(this.position);
            out.println(this.desc);
            out.println(this.url);
            out.println(this.linkLocation.name());
            out.println(this.creator);
        }
        finally
        {
            out.flush();
            out.close();
        }
    }
    
}
