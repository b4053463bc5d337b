/*
 * Lists TIRTL realtime files under the root folder as one entry per station folder per day.
 * getFiles collapses a day's many period files into a single FileInfo whose name has its time set
 * to midnight; TirtlReader2 with the R switch expands such a name back into every period of that
 * day. countFiles tallies counts and byte sizes through the base class's NextFileCounter.
 */
package com.wellalin.traffic.codecs.tirtl;

import com.wellalin.traffic.processor.FileInfo;
import com.wellalin.traffic.processor.SiteFromFileIdentifier;
import com.wellalin.traffic.processor.WholeDirectoryIdentifier;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class TirtlRealtimeFileIdentifier extends WholeDirectoryIdentifier
{

    public TirtlRealtimeFileIdentifier(final TirtlReader2 tirtl)
    {
        super(tirtl, true);
    }

    @Override
    public void getFiles(final SiteFromFileIdentifier.FileInfoReceiver receiver, final boolean returnNotReadyToLoad)
    {
        final List<File> dirs = getDirs(getRootFolder(), false); //addOneDirsWithOneDir = false. could be site or year
        final List<FileInfo> rtfiles = new ArrayList<>();
        for (final File stationDir : dirs)
        {
            // Keyed by each file's toDate, so the first file seen for a day produces that day's
            // entry and later files of the same day are skipped.
            final HashSet<Long> dates = new HashSet<>();
            File[] files = stationDir.listFiles();

            for (File f : files)
            {
                if (allow(f))
                {
                    TirtlRealtimeFilename rtf = new TirtlRealtimeFilename(f);
                    if (!dates.contains(rtf.toDate()))
                    {
                        dates.add(rtf.toDate());
                        // Zeroing the time makes the generated file name point at the start of the
                        // day.
                        rtf.dateTime.hour = 0;
                        rtf.dateTime.minute = 0;
                        rtf.dateTime.second = 0;
                        FileInfo info = new FileInfo(stationDir, rtf.toFileName());
                        info.setLoggerIdDateInFileName(rtf.stationID, rtf.toDate(), null);
                        rtfiles.add(info);
                    }
                }
            }
        }
        for (final FileInfo info : rtfiles)
        { //don't check readyToLoad because already a minimised list of files
            receiver.receive(info);
        }
    }

    /**
     * Only regular files pass; with an empty ready extension any file is accepted, otherwise its
     * name must end with that extension.
     */
    private boolean allow(File f)
    {
        if (!f.isFile())
        {
            return false;
        }
        if (super.getReadyExtension().length() == 0)
        {
            return true;
        } //nothing to check for extension
        return f.getName().endsWith(super.getReadyExtension());
    }

    /**
     * Slot 0 accumulates files found but not loaded, slot 1 files that failed to load, and slot 2
     * byte sizes.
     */
    @Override
    protected void countFiles(final long[] result)
    {
        final List<File> dirs = getDirs(getRootFolder(), false);
        for (final File stationDir : dirs)
        {
            final HashSet<Long> dates = new HashSet<>();
            final SiteFromFileIdentifier.NextFileCounter nfc = super.newNextFileCounter();

            final File[] files = stationDir.listFiles();

            for (File f : files)
            {
                if (allow(f))
                {
                    result[2] += f.length();
                    TirtlRealtimeFilename rtf = new TirtlRealtimeFilename(f);
                    if (!dates.contains(rtf.toDate()))
                    {
                        nfc.accept(f);
                    }
                    result[2] += nfc.sizeOfAllFiles;
                }
            }
            result[0] += nfc.filesFoundNotLoaded;
            result[1] += nfc.filesFoundFailedLoad;
        }
    }

    /**
     * The date comes from the file name alone, through TirtlRealtimeFilename.
     */
    @Override
    public final long getDateFromFile(final FileInfo readyFile) throws Exception
    {
        TirtlRealtimeFilename trdfn = new TirtlRealtimeFilename(readyFile.getAddress());
        return trdfn.toDate();
    }
}
