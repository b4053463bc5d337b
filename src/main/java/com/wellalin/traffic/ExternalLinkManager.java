/*
 * Stores and finds external links as files under homeDir, laid out as homeDir/<type
 * name>/<position>/<link id>. Lookups list the folders and load each file, skipping files that
 * fail to load. store and deleteLink resolve the same path through getLinkStorageFile, then clear
 * the reporter's cached menus for menu and arcgisonline links. Paths are normalized and compared
 * with the type folder, and those resolving outside it are rejected or return nothing.
 */
package com.wellalin.traffic;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class ExternalLinkManager
{
    private File homeDir;
    private WimnetServiceImpl service;
    
    public ExternalLinkManager(File homeDir, WimnetServiceImpl service)
    {
        this.homeDir = homeDir;
        this.service = service;
    }
    
    /**
     * A position such as "../menu" resolves outside the type folder and yields an empty list; a
     * missing folder does too, since listFiles returns null.
     */
    public List<ExternalLink> getLinks(ExternalLinkLocationType type, String position)
    {
        ArrayList<ExternalLink> result = new ArrayList<ExternalLink>();
        File typeHome = this.getLinkStorageHome(type);
        File home = new File(typeHome, position);
        if (!isWithin(typeHome, home))
            return result;
        File[] files = home.listFiles();
        if (files == null)
            return result;
        for (File f : files)
        {
            try
            {
                ExternalLink link = ExternalLink.load(f);
                result.add(link);
            }
            catch (Exception e)
            {
            }
        }
        return result;
    }

    /**
     * Gathers links from each position subfolder; plain files directly in the type folder are not
     * read.
     */
    public List<ExternalLink> getLinks(ExternalLinkLocationType type)
    {
        List<ExternalLink> result = new ArrayList<ExternalLink>();
        File home = this.getLinkStorageHome(type);
        if (home == null)
            return result;
        File[] positions = home.listFiles();
        if (positions == null)
            return result;
        for (File pos : positions)
        {
            if (pos.isDirectory())
            {
                List<ExternalLink> x = this.getLinks(type, pos.getName());
                result.addAll(x);
            }
        }
        return result;
    }

    /**
     * Returns the first link whose URL matches ignoring case, scanning position folders in
     * listFiles order; links without a URL are skipped.
     */
    public ExternalLink getLinkFromURL(ExternalLinkLocationType type, String url)
    {
        File home = this.getLinkStorageHome(type);
        if (home == null)
            return null;
        File[] files = home.listFiles();
        if ( files == null || files.length == 0 )
        {
            return null;
        }
        for (File f : files)
        {
            List<ExternalLink> x = this.getLinks(type, f.getName());
            for (ExternalLink el : x)
            {
                if (el.getURL() == null)
                    continue;
                if (el.getURL().equalsIgnoreCase(url))
                    return el;
            }
        }
        return null;
    }
    
    /**
     * Searches the types in declaration order and deletes the first link with this id, clearing
     * menus before the delete; returns the result of File.delete, or false when no link matched.
     * The position folder is left in place.
     */
    public boolean deleteLink(String linkid) throws Exception
    {
        for (ExternalLinkLocationType lt : ExternalLinkLocationType.values())
        {
            List<ExternalLink> links = this.getLinks(lt);
            for (ExternalLink el : links)
            {
                if (el.getId().equals(linkid))
                {
                    File f = this.getLinkStorageFile(el);
                    shouldDeleteMenus(el.getLocationType());
                    return f.delete();
                }
            }
        }
        return false;
    }
    
    /**
     * Creates missing folders, overwrites any link stored with the same type, position and id, and
     * returns the position folder.
     */
    public File store(ExternalLink link) throws Exception
    {
        File f = this.getLinkStorageFile(link);
        f.getParentFile().mkdirs();
        link.store(f);
        shouldDeleteMenus(link.getLocationType());
        return f.getParentFile();
    }

    private void shouldDeleteMenus(ExternalLinkLocationType lt) throws Exception
    {
        if (lt == ExternalLinkLocationType.menu || lt == ExternalLinkLocationType.arcgisonline)
        {
            this.service.getReporter().getCache().deleteAllMenus();
        }

    }
    
    private File getLinkStorageHome(ExternalLinkLocationType type)
    {
        return new File(this.homeDir, type.name());
    }
    
    /**
     * An empty or null position falls back to the id, so link "abc" is stored at <type>/abc/abc;
     * position "." with id "." normalizes to the type folder itself and is rejected, as is any
     * path outside it.
     */
    private File getLinkStorageFile(ExternalLink link)
    {
        String pos = link.getPosition();
        if (pos == null || pos.length() == 0)
            pos = link.getId();
        File typeHome = this.getLinkStorageHome(link.getLocationType());
        File f = new File(new File(typeHome, pos), link.getId());
        if (!isWithin(typeHome, f) || normalized(typeHome).equals(normalized(f)))
            throw new IllegalArgumentException("Invalid link position or id");
        return f;
    }

    private static Path normalized(File f)
    {
        return f.toPath().toAbsolutePath().normalize();
    }

    /**
     * Compares normalized absolute paths element by element, so a sibling folder named "menuX" is
     * not counted as inside "menu".
     */
    private static boolean isWithin(File base, File f)
    {
        return normalized(f).startsWith(normalized(base));
    }
}
