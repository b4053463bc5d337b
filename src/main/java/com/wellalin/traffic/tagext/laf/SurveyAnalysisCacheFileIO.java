/*
 * Saves short-term survey analyses as comma-separated lines and reads such a file back into
 * SurveyAnalysisId records. writeFile writes one line per analysis via toString, and load parses
 * the same sixteen fields by position, so the two field orders must stay in step. Free-text fields
 * are stripped of commas and line breaks before writing, because an extra comma or newline would
 * shift the fields that load reads.
 */
package com.wellalin.traffic.tagext.laf;

import com.wellalin.traffic.common.TrafficSurveyStatus;
import com.wellalin.traffic.processor.ShortTermSurveyAnalysis;
import com.ixnovia.io.StringTool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class SurveyAnalysisCacheFileIO
{
    /**
     * Overwrites toFile. The first field of each line is the list index, which load reads back as
     * the id. The writer is closed even if a line fails.
     */
    public void writeFile(List<ShortTermSurveyAnalysis> data, File toFile) throws Exception
    {
        PrintWriter out = new PrintWriter(toFile);

        try
        {
            for (int i = 0; i < data.size(); i++)
            {
                out.println(toString(i, data.get(i)));

                out.flush();
            }
        }
        finally
        {
            out.close();
        }
    }

    private String toString(int i, ShortTermSurveyAnalysis a)
    {
        StringBuilder sb = new StringBuilder();

        sb.append(i);
        sb.append(',');

        // Written here as the second field and read back by load as siteId.
        sb.append(a.getWellalinId());
        sb.append(',');

        sb.append(a.getStationId());
        sb.append(',');

        sb.append(replaceForCSVFlatFile(a.getComments()));
        sb.append(',');


        sb.append(a.getNumberOfStationDirections());
        sb.append(',');

        // Each file id is followed by '|', including the last one, and the list ends with the
        // field comma; load splits this field on '|'.
        Iterator<Long> fileIds = a.getFileIds();
        while (fileIds.hasNext())
        {
            sb.append(fileIds.next().longValue());
            sb.append('|');
        }
        sb.append(',');

        sb.append(a.latlng.latitude);
        sb.append(',');

        sb.append(a.latlng.getLongitude());
        sb.append(',');

        // Analyses without a survey write the same four fields as placeholders: survey id -1,
        // start 0, an empty device id and the unknown status id.
        if (a.hasSurvey())
        {
            sb.append(a.getSurvey().getSurveyId());
            sb.append(',');

            sb.append(a.getSurvey().field.getActualStart());
            sb.append(',');

            sb.append(notNull(a.getSurvey().field.getDeviceId(0)));
            sb.append(',');

            sb.append(a.getSurvey().getOfficeStatus().getStatusId());
        }
        else
        {
            sb.append("-1,0,,");
            sb.append(TrafficSurveyStatus.STATUS_UNKNOWN.getStatusId());
        }
        sb.append(',');

        sb.append(a.getADT());
        sb.append(',');
        sb.append(a.previousAADT.AADT);
        sb.append(',');
        sb.append(a.previousAADT.AADTYear);
        sb.append(',');

        // Last field, read back by load as the errors text.
        sb.append(a.qcResult.encodeResult());

        return sb.toString();
    }

    private String notNull(String s)
    {
        return (s != null) ? s.replace('\r', ' ').replace('\n', ' ').replace(',', ' ').trim() : "";
    }

    private String replaceForCSVFlatFile(ShortTermSurveyAnalysis.CommentCompiler comm)
    {
        String result = "";

        if (comm.hasComment())
        {
            result = comm.toString().replace(',', ' ');
            result = result.replace('\r', ' ');
            result = result.replace('\n', ' ');
        }
        return result;
    }

    /**
     * Reads each line into a SurveyAnalysisId by consuming fields in the order toString wrote
     * them; the file date is the survey's actual start. A malformed number throws and ends the
     * load, with the reader closed.
     */
    public List<ShortTermSurveyAnalysisTable.SurveyAnalysisId> load(File f) throws Exception
    {
        List<ShortTermSurveyAnalysisTable.SurveyAnalysisId> result = new ArrayList<>();

        FileReader fr = new FileReader(f);
        BufferedReader br = new BufferedReader(fr);

        try
        {
            while (br.ready())
            {
                int index = 0;

                String[] args = StringTool.split(br.readLine(), ',');
                ShortTermSurveyAnalysisTable.SurveyAnalysisId a = new ShortTermSurveyAnalysisTable.SurveyAnalysisId();

                a.id = Integer.parseInt(args[index++]);
                a.siteId = Integer.parseInt(args[index++]);
                a.stationId = args[index++];
                a.comments = args[index++];
                a.numberOfDirectionsInStations = Integer.parseInt(args[index++]);

                String[] fileIds = StringTool.split(args[index++], '|');
                for (String fileId : fileIds)
                {
                    // Null pieces from the split are skipped rather than parsed.
                    if (fileId != null)
                    {
                        a.fileIds.add(Long.parseLong(fileId));
                    }
                }
                a.latlng[0] = Double.parseDouble(args[index++]);
                a.latlng[1] = Double.parseDouble(args[index++]);

                a.surveyId = Integer.parseInt(args[index++]);
                a.fileDate = Long.parseLong(args[index++]);
                a.surveyDeviceId = args[index++];
                a.surveyStatus = TrafficSurveyStatus.fromId(Integer.parseInt(args[index++]));

                a.adt.AADT = Double.parseDouble(args[index++]);
                a.aadt_prev.AADT = Double.parseDouble(args[index++]);
                a.aadt_prev.AADTYear = Integer.parseInt(args[index++]);

                a.errors = args[index++];

                result.add(a);
            }
        }
        finally
        {
            br.close();
        }
        return result;
    }
}
