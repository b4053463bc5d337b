/*
 * Keeps a list of extension class names, each with an optional comment, in a plain text file. load
 * parses the file into ExtensionClass entries; add and remove each reload the whole file, change
 * the list in memory and rewrite it through save, so every change is a full read-modify-write.
 * Each line holds a class name, optionally followed by a space and a comment.
 */
package com.wellalin.traffic;

import com.wellalin.traffic.common.NameDescriptionInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class ExtensionClassConfigurationFile
{
    public ExtensionClassConfigurationFile(File f)
    {
        this.f = f;
    }

    private File f;

    @Override public String toString()
    {
        return f.getName();
    }

    /**
     * A file of two bytes or fewer counts as absent, so load returns an empty list for it.
     */
    public boolean exists()
    {
        return f.exists() && f.length()>2;
    }

    public List<ExtensionClass> load() throws Exception
    {
        List<ExtensionClass> result = new ArrayList<>();

        if (!this.exists())
            return result;

        BufferedReader fr = new BufferedReader(new FileReader(this.f));
        try
        {
            while (fr.ready())
            {
                String className = fr.readLine();
                // Lines of length 0 or 1 and lines starting with '#' are skipped.
                if (className.length() > 1 && className.charAt(0) != '#')
                {
                    // Split at the first space: "com.x.Foo my note" gives className "com.x.Foo"
                    // and comment "my note"; later spaces stay in the comment.
                    int posOfComment = className.indexOf(' ');
                    ExtensionClass r = new ExtensionClass();
                    if (posOfComment > -1)
                    {
                        r.comment = className.substring(posOfComment+1);
                        r.className = className.substring(0, posOfComment);
                    }
                    else
                    {
                        r.className = className;
                    }
                    result.add(r);
                }
            }
        }
        finally
        {
            fr.close();
        }

        return result;
    }

    /**
     * Overwrites the file with each entry followed by a blank line, which load skips; '#' lines
     * are not kept by load, so any add or remove that saves drops them.
     */
    private void save(List<ExtensionClass> data) throws Exception
    {
        PrintWriter out = new PrintWriter(this.f);
        try
        {
            for (ExtensionClass ec: data)
            {
                out.print(ec.className);
                if (ec.comment != null && ec.comment.length() > 0)
                    out.print(' '+ec.comment);
                out.println();
                out.println();
                out.flush();
            }
        }
        finally
        {
            out.close();
        }

    }

    /**
     * A null name is ignored, and a name already present (exact, case-sensitive match) leaves the
     * file untouched.
     */
    public void add(String className, String comment) throws Exception
    {
        if (className == null)
            return;

        List<ExtensionClass> data = this.load();

        if (this.hasClass(className, data))
            return;

        ExtensionClass newEc = new ExtensionClass();
        newEc.className = className;
        newEc.comment = comment;
        data.add(newEc);
        this.save(data);
    }

    /**
     * Drops every entry with that name and rewrites the file only when at least one matched.
     */
    public void remove(String className) throws Exception
    {
        if (className == null)
            return;

        boolean foundClass = false;
        List<ExtensionClass> data = this.load();
        List<ExtensionClass> newList = new ArrayList<>();
        for (ExtensionClass ec : data)
        {
            if (ec.className.equals(className))
            {
                foundClass = true;
                // don't add to new list
            }
            else
            {
                newList.add(ec);
            }
        }
        if (foundClass)
            this.save(newList);
    }

    private boolean hasClass(String className, List<ExtensionClass> data)  throws Exception
    {
        for (ExtensionClass ec : data)
        {
            if (ec.className.equals(className))
            {
                return true;
            }
        }
        return false;
    }


    /**
     * Exposes className as the id and comment as the description; comment is null when the line
     * had no space.
     */
    public class ExtensionClass implements NameDescriptionInterface
    {
        public String className;
        public String comment;

        @Override public String toString()
        {
            return this.className;
        }

        public String getId() {
            return this.className;
        }

        public String getDescription() {
            return this.comment;
        }
    }

}
