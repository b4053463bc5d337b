/*
 * Produces traffic-input files in the format named by the _format parameter. When a templateid is
 * given they come from a cached template result; otherwise the MEPDG service looks them up by
 * year, site and location. getInfo picks the MIME type and base name per format, and getFile
 * routes to getFileFromTemplate or getFileFromMEPDGService. On the template path, loadTFF loads a
 * TrafficFactorsFile and the writer for the chosen format writes it. Outputs made of several files
 * are written to a temporary directory and then zipped into the single result file.
 */
package com.wellalin.traffic.actions.download;

import bias.security.User;

import com.wellalin.traffic.CoBranding;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.SiteDelimitedParser;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.mepdg.StoredFilesEnum;
import com.wellalin.traffic.report.cache.ReportCacheItem;
import com.wellalin.traffic.templates.Template;
import com.wellalin.traffic.templates.TemplateResult;
import com.ixnovia.apputils.TreeCopy;

import java.io.File;
import java.util.Iterator;

import org.selvovan.dg2002.AxleLoadFileIO;
import org.selvovan.dg2002.DarwinMEIO;
import org.selvovan.dg2002.MEPDGFormat;
import org.selvovan.dg2002.TrafficInputsIO;
import org.selvovan.trafload.TrafficFactorsFile;
import org.selvovan.trafload.TrafficFactorsFilesWriter;

/*
                        D G 2 0 0 2   T R A F F I C   I N P U T S
*/
public class DG2002TrafficInputs extends DownloadableItem {


    @Override
    protected DownloadableItemInfo getInfo() throws Exception {
        // _format must name an MEPDGFormat constant. Enum.valueOf throws IllegalArgumentException
        // for any other text, so an unknown format fails here before any file work starts.
        String fmt = getRequest().assertString("_format");
        MEPDGFormat format = MEPDGFormat.valueOf(fmt);        
        String templateId = getRequest().getParameter("templateid");
        // The third constructor argument is true only when a non-empty templateid is present,
        // except for darwinmexml and ltppplug, which pass true in every case.
        boolean deleteAfterDownload = false;
        if(templateId!=null && templateId.length()>0) {
            deleteAfterDownload = true;
        }
        switch(format) {
            case dgtxt:
                return new DownloadableItemInfo(MimeInfo.MIME_ZIP, "trafficserver_dg", deleteAfterDownload);
            case dgp:
                return new DownloadableItemInfo(MimeInfo.MIME_DG2K, "trafficserver_mepdg", deleteAfterDownload);
            case dgtraffic:
                return new DownloadableItemInfo(MimeInfo.MIME_UNKNOWN,"Traffic", deleteAfterDownload);
            case trafload:
                return new DownloadableItemInfo(MimeInfo.MIME_ZIP, "trafficserver_trafload", deleteAfterDownload);     
            case twrgbuilder:
                return new DownloadableItemInfo(MimeInfo.MIME_ZIP, "twrg_builder", deleteAfterDownload);     
            case darwinmexml:
                return new DownloadableItemInfo(MimeInfo.MIME_ZIP, "trafficserver_darwinme",true);
            case ltppplug:
                return new DownloadableItemInfo(MimeInfo.MIME_ACC, "trafficserver_ltpp_plug",true);
            default:    return null;
            
        }

    }

    @Override
    protected File getFile(DownloadableItemInfo downloadInfo, 
            WimnetProgressMeter meter) throws Exception {
        
        // getFile re-reads the same _format and templateid parameters that getInfo used, so both
        // calls must see the same request.
        String formatStr = getRequest().assertString("_format");
        MEPDGFormat format = MEPDGFormat.valueOf(formatStr);
        String templateId = getRequest().getParameter("templateid");
        // A non-empty templateid selects the cached template path. An empty or missing one uses
        // the service lookup.
        if(templateId!=null&&templateId.length()>0) {
            return getFileFromTemplate(downloadInfo, format, templateId, super.getRequest().getUser());
        }else {
            return getFileFromMEPDGService(downloadInfo, super.getRequest().getUser(), format, meter);
        }
    }
    
    /*
        Download file stored in MEPDG db service
    */
    private File getFileFromMEPDGService(DownloadableItemInfo downloadInfo,
            User user,
            MEPDGFormat format,
            WimnetProgressMeter meter) throws Exception {
        // Both DARWIN tags share one export. The service writes Project.xml and AxleLoadFile.xml
        // into a per-user temporary folder, which is zipped into the result file and then removed
        // along with its contents.
        if(format.newFormatTag==StoredFilesEnum.DARWIN_PROJ
            || format.newFormatTag==StoredFilesEnum.DARWIN_XML) {
           File outputDir = createTempDir(downloadInfo, user);
           File result = createTempFile(downloadInfo);
           File tempAlf = new File(outputDir,"AxleLoadFile.xml");
           File tempProj= new File(outputDir,"Project.xml");
                   getService().getMEPDG().readDARWIN(getRequest().assertInt("year"),
                            getRequest().assertInt("siteid"), 
                            getRequest().assertInt("_locid"),
                                tempProj, tempAlf);
           // Zipping must happen before deleteTree, because the folder holds the only copies of
           // the two XML files written just above.
           zipDir(outputDir.getAbsolutePath(), result.getAbsolutePath(), false);
           TreeCopy.deleteTree(outputDir);
           return result;  
        }else if(format.newFormatTag==StoredFilesEnum.LTPPPLUG_MDB) {
             File temp = super.createTempFile(downloadInfo);
             // The PLUG file depends only on the year parameter, and siteid and _locid are not
             // read for this format. The meter is passed through so the service can report
             // progress.
             getService().getMEPDG().createPLUGFile(temp, getRequest().assertInt("year"), meter);
             return temp;

        }
        // Every other tag returns the file the service hands back for that year, site, location
        // and format tag. No temporary file is created here.
        return getService().getMEPDG().getStationFile(getRequest().assertInt("year"),
                         getRequest().assertInt("siteid"), 
                         getRequest().assertInt("_locid"),
                         format.newFormatTag);  
    }
    
    private File getFileFromTemplate(DownloadableItemInfo downloadInfo, 
            MEPDGFormat format,
            String templateId,
            User user) throws Exception {
        // TWRG_Builder output is built from all results of the template
        if(format==MEPDGFormat.twrgbuilder) {
           // This format is handled before result and _locid are read, so those two parameters are
           // required only for the other template formats.
           File result = createTempFile(downloadInfo);
           File outputDir = createTempDir(downloadInfo, user);
           buildTWRG_Builder(templateId, outputDir, result);
           return result;
        }
        // have to get file from old template
        String resultId = getRequest().assertString("result");
        int streamId = getRequest().assertInt("_locid");
        
        // Looks up the cached template result by templateid and then the single item named by the
        // result parameter. _locid chooses which stream's data file within that item is read.
        ReportCacheItem cacheItem = getService().getMEPDG().getOldTemplate().getResult(templateId).getItem(resultId);
        File result = createTempFile(downloadInfo);
        switch(format) {
            // dgtxt writes the dg2002 text files into a temporary folder and zips that folder into
            // the result file.
            case dgtxt: 
                {
                   File singleResultFileName = new File(cacheItem.getReportDir(),
                           cacheItem.getResultDataFileName(streamId));                       
                    TrafficFactorsFile tff = loadTFF(singleResultFileName,cacheItem);
                    File outputDir = createTempDir(downloadInfo, user);
                    TrafficInputsIO.writeDG2002Text(outputDir.getAbsolutePath(), "dg2002", tff);
                    zipDir(outputDir.getAbsolutePath(), result.getAbsolutePath(), false);
                    
                    outputDir.delete();
                }
                break;
            // dgp, like dgtraffic below, writes straight into the result file with no intermediate
            // folder.
            case dgp:
                {
                   File singleResultFileName = new File(cacheItem.getReportDir(),
                           cacheItem.getResultDataFileName(streamId));    
                    TrafficFactorsFile tff = loadTFF(singleResultFileName,cacheItem);
                    TrafficInputsIO.writeDGP(result, tff);
                }
                break;
            case dgtraffic:
                {
                   File singleResultFileName = new File(cacheItem.getReportDir(),
                           cacheItem.getResultDataFileName(streamId));   
                    TrafficFactorsFile tff = loadTFF(singleResultFileName,cacheItem);
                    TrafficInputsIO.writeDG2002TrafficDefaults(result, tff);                   
                }
                break;
            // trafload writes the files with the writer supplied by TrafficInputsIO under the base
            // name trafload, then zips the folder in the same way as dgtxt.
            case trafload:
                {
                    
                   File singleResultFileName = new File(cacheItem.getReportDir(),
                           cacheItem.getResultDataFileName(streamId));                       
                     TrafficFactorsFile tff = loadTFF(singleResultFileName,cacheItem);
                    TrafficFactorsFilesWriter writer = TrafficInputsIO.createTrafloadWriter();
                    File outputDir = createTempDir(downloadInfo, user);
                    writer.writeFiles(outputDir, "trafload", tff);
                    zipDir(outputDir.getAbsolutePath(), result.getAbsolutePath(), false);
                    
                    outputDir.delete();
                }
                break;
            case twrgbuilder:
                {
                    File outputDir = createTempDir(downloadInfo, user);
                    buildTWRG_Builder(templateId, outputDir, result);
                }
                break;
            case darwinmexml: {
                File singleResultFileName = new File(cacheItem.getReportDir(),
                           cacheItem.getResultDataFileName(streamId));   
                    TrafficFactorsFile tff = loadTFF(singleResultFileName,cacheItem);
                    File outputDir = createTempDir(downloadInfo, user);       
                    // darwinmexml also needs the organization for the current branding and the
                    // state code from the regional hierarchy. Both are handed to DarwinMEIO
                    // together with the user before it writes the darwin_me files.
                    CoBranding coBrand = getService().getPs().getPsOrganizations().getOrganization(
                            getService().getConfiguration().getProgramOptions().getCurrentBranding(), true);
                    // state code is taken from the application's regional hierarchy
                    TrafficFactorsFilesWriter dmeio = new DarwinMEIO(user, coBrand,
                            getService().getApplicationCustomizationFactory().getRegionalHierarchy().getStateCode());
                    dmeio.writeFiles(outputDir, "darwin_me", tff);
                    zipDir(outputDir.getAbsolutePath(), result.getAbsolutePath(), false);  
                }
                break;
            default:
                break;
        }
        return result;        
    }
    

    /**
     * Writes one axle load file per cached item of the template result, named after that item's
     * station id and written with CRLF line endings. Each file is built from the data file of the
     * stream of the item's first result data. It then copies locs.props from the template result's
     * home folder into the output folder, parses it into a station list written out as
     * stations.csv, and zips the whole folder into zipFile.
     */
    private void buildTWRG_Builder(String templateId, File outputDir, File zipFile) throws Exception {
        
                Template template = getService().getMEPDG().getOldTemplate();
                TemplateResult result = template.getResult(templateId);
                Iterator<String> it = result.getItemIds();
                while(it.hasNext()) {
                    String itemId = it.next();
                    ReportCacheItem cacheItem = result.getItem(itemId);
                    String stationId = cacheItem.getRequest().getStationId();
                    int streamid = cacheItem.getFirstResultData().getStreamId();
                    File trafficFile = new File(cacheItem.getReportDir(),
                            cacheItem.getResultDataFileName(streamid));
                   TrafficFactorsFile tff = loadTFF(trafficFile,cacheItem);  
                    AxleLoadFileIO alfio = new AxleLoadFileIO();
                    File alfFile = new File(outputDir, stationId+".alf");
                    alfio.writeALF(alfFile, tff.getAxleLoadDistributionFactors(), "\r\n");
                }
                File LOCS_PROPS_FROM = new File(result.getHomeDir(),"locs.props");
                File LOCS_PROPS_TO = new File(outputDir, "locs.props");
                File STATION_CSV_TO = new File(outputDir, "stations.csv");
                TreeCopy.copyFile(LOCS_PROPS_FROM, LOCS_PROPS_TO);     
                SiteDelimitedParser parser = new SiteDelimitedParser();
                StationList stations = parser.parse(LOCS_PROPS_FROM);
                parser.write(STATION_CSV_TO, stations, null, null);
                zipDir(outputDir.getAbsolutePath(), zipFile.getAbsolutePath(), false);
    }
    
    /**
     * Reads the traffic defaults file into a new TrafficFactorsFile and calls level on it. It then
     * copies the _description parameter and the year from the request that produced the cached
     * report, so every written format carries that project information.
     */
    private TrafficFactorsFile loadTFF(File inputFile,ReportCacheItem cacheItem) throws Exception {
        TrafficFactorsFile tff = new TrafficFactorsFile();
        TrafficInputsIO.readDG2002TrafficDefaults(inputFile.getAbsolutePath(), tff);
        tff.level();
        tff.getProjectInformation().userDescription = cacheItem.getRequest().getParameter("_description");
        tff.getProjectInformation().yearOfAnalysis = cacheItem.getRequest().getYear();
        
        return tff;
    }
    
}
