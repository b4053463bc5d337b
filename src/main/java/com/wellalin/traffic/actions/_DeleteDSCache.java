/*
 * Reconciles a datasource's completed file entries with the file-control records for that
 * datasource, removing completed entries that have no matching file record, and then reloads the
 * datasource's statistics summary.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.TrafficDataFileList;
import com.wellalin.traffic.processor.DataSource;

import java.util.Set;

public class _DeleteDSCache extends WIMNetAction
{

	@Override
	public String doProcess( Application application, BIASServletRequestWrapper req, WimnetProgressMeter meter ) throws Exception
	{
		DataSource ds = super.getWimnetService().getDataloader().getDataSource( req.assertString( "datasource_name" ) );
		
		synchDidFiles( ds, meter );
		
		
		ds.reloadStatsSummary();
		
		return "ok";
	}
	
	private int[] synchDidFiles( DataSource ds, WimnetProgressMeter meter ) throws Exception
	{
		// The array holds four counts: completed entries, file-control files, completed entries
		// left after matching, and the value removeCompletedDidFiles returns.
		int[] result = new int[4];
		
			 //get Completed Dids
			Set<String> completedFilesFromDids = ds.getCompletedDidFiles();
			result[0] = completedFilesFromDids.size();
			
			 //get Files from TMGs
			TrafficDataFileList tdfl = super.getWimnetService().getPs().getPsFileControl().getFilesByDatasource( ds.getName(), false, false, meter );
			result[1] = tdfl.size();
			
			// Offsets found among the file records are dropped from the completed set, so only
			// unmatched entries remain, e.g. completed {a, b, c} with files {a, c} leaves {b}.
			for ( int i = 0; i < tdfl.size(); i++ )
			{
				String offset = tdfl.getFile( i ).getOffsetAddress();
				if ( completedFilesFromDids.contains( offset ) )
					completedFilesFromDids.remove( offset );
			}
			result[2] = completedFilesFromDids.size();
			
			 //remove remaining from completed files
			 result[3] = ds.removeCompletedDidFiles( completedFilesFromDids, false );
			 
			 return result;
	}

}
