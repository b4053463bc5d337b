/*
 * Removes a CRP calibration file and its matching CAL file from a station. On request, it first
 * unloads the traffic files recorded between the CRP file's date and the time getNextTime returns
 * for the station's loaded CRP files. It deletes each of those files from the database, then
 * resets their raw files grouped by datasource so the data loader handles them again. The web
 * entry loads the station by site id and passes false for unloading, so it only deletes the two
 * files.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.ImageObjectInfo;
import com.wellalin.traffic.common.TrafficDataFile;
import com.wellalin.traffic.common.TrafficDataFileList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.processor.DataLoader;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.solrinix.cal44.CRPCALUtils;
import org.solrinix.cal44.CRPFile;

@SuppressWarnings("unused")
public class _DeleteCulwayCalibration extends WIMNetAction
{
	@Override
	public String doProcess( Application application, bias.jsp.BIASServletRequestWrapper request, WimnetProgressMeter meter ) throws Exception
	{
		final int siteid = request.assertInt(  "siteid" );
		final String filename = request.assertString( "filename" );
		// The ignoreerrors flag defaults to true, but the web entry skips unloading, so it has
		// effect only for callers that request unloading.
		final boolean ignoreDBErrors = request.getParameter( "ignoreerrors", true );
		
		TrafficMonitoringStation spn = WimnetWebHelper.getWimnetService().getPs().getPsSite().getStation( PsSiteSingleStationSearchKey.BY_SITEID, siteid, true );
		doProcess( spn, filename, request.getUser(), false, ignoreDBErrors, true, meter );
		return  "ok";
	}
	

	/** 
	 *  Deletes the CRP and CAL file from the site. If unloadTrafficFiles is true, then unloads associated traffic files and re-loads them (with ignoreDatasourceErrors for dataload errors)
	 */
	public TrafficDataFileList doProcess( TrafficMonitoringStation spn, String crpFilename, User user, boolean unloadTrafficFiles, boolean ignoreDBErrors, boolean ignoreDatasourceErrors, WimnetProgressMeter meter ) throws Exception
	{
		// The CAL file name is derived from the CRP file name by CRPFile, so both deletes below
		// target the same calibration pair.
		String calFile = CRPFile.getPreferredCalFileName( crpFilename );
		ImageObjectInfo file = WimnetWebHelper.getWimnetService().getPs().getPsSite().getFiles().getFileProperties( spn.getId(), crpFilename );
		TrafficDataFileList removed = null;
		if( unloadTrafficFiles )
		{
			super.log( user, "unloadcrp", crpFilename );
			CRPCALUtils crputils = new CRPCALUtils( getWimnetService() );
			List<ImageObjectInfo> loaded = crputils.getCRPFiles( spn.getId() );
			try
			{
				// The unload window starts at this CRP file's date and ends at the time
				// getNextTime picks from the station's loaded CRP list.
				long next = crputils.getNextTime( file.getDate().getTime(), loaded );
				removed = unloadAffectedFiles( user, spn, file.getDate().getTime(), next, ignoreDBErrors, ignoreDatasourceErrors, meter );
			}
			catch( Exception ex )
			{
				super.log( user, "errorunloadcrp", ex.getMessage() );
			}
		}
		// The deletions run whether or not unloading was requested, and the result is null
		// whenever no unload completed.
		WimnetWebHelper.getWimnetService().getPs().getPsSite().getFiles().deleteFile( user, spn.getId(), crpFilename );
		WimnetWebHelper.getWimnetService().getPs().getPsSite().getFiles().deleteFile( user, spn.getId(), calFile );
		return removed;
	}
	
	/** unloads all traffic data from start to end date */
	public TrafficDataFileList unloadAffectedFiles( User user, TrafficMonitoringStation spn, long from, long to, boolean ignoreDBErrors, boolean ignoreDatasourceErrors, WimnetProgressMeter meter ) throws Exception
	{
		final DataLoader dataLoader = WimnetWebHelper.getWimnetService().getDataloader();
		final HashMap<String, ArrayList<String>> rawFilesByDatasource = new HashMap<String, ArrayList<String>>();
		final TrafficDataFileList dbFiles = WimnetWebHelper.getWimnetService().getPs().getPsFileControl().getBySite( spn.getId(), from, to, false );
		for( int i=0; i<dbFiles.size(); i++ )
		{
			TrafficDataFile tdf = dbFiles.getFile( i );
			// Each file is reported to the meter by its offset address before deletion is
			// attempted.
			meter.action("unload", tdf.getOffsetAddress() );
			
			try
			{
				// A failed delete is recorded on the meter and rethrown unless ignoreDBErrors is
				// set, which ends the loop and skips every datasource reset.
				super.getWimnetService().getDeleteFile().doProcess( user, tdf.getId(), true, false, false, meter );
			}
			catch( Exception ex )
			{
				meter.error( tdf.getOffsetAddress(), ex );
				if( !ignoreDBErrors )
				{
					throw ex;
				}
			}
			// The file's raw path is collected even when its delete failed and was ignored, so
			// every listed file is reset.
			ArrayList<String> originalPaths;
			if( ( originalPaths = rawFilesByDatasource.get( tdf.getDatasourceName() ) ) == null )
			{
				rawFilesByDatasource.put( tdf.getDatasourceName(), ( originalPaths = new ArrayList<String>() ) );
			}
			originalPaths.add( tdf.getAddress().getAbsolutePath() );
		}
		final Iterator<Map.Entry<String, ArrayList<String>>> entries = rawFilesByDatasource.entrySet().iterator();
		while( entries.hasNext() )
		{
			final Map.Entry<String, ArrayList<String>> en = entries.next();
			final String dsName = en.getKey();
			final ArrayList<String> fn = en.getValue();
			final String[] fileNames = new String[fn.size()];
			fn.toArray( fileNames );
			// The loop makes one reset call per datasource, and ignoring datasource errors passes
			// false, e.g. two files from datasource A and one from B give two calls, with A
			// getting two paths.
			dataLoader.resetFiles( dsName, fileNames, !ignoreDatasourceErrors, meter );
		}
		// The full fetched list is returned, including files whose delete failed under
		// ignoreDBErrors.
		return dbFiles;
	}

}
