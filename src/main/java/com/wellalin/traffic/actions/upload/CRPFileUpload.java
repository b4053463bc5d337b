/*
 * Imports CRP calibration files, with their CAL companions, as site files for the current station.
 * receive either takes a single CRP and an optional CAL from the upload, or unzips the first
 * upload to the temp directory and pairs every CRP with the CAL under its preferred name. Each CRP
 * is parsed by parseCRP, which checks the name prefix, sets the effective time, and can compute
 * and append group thresholds. store then optionally unloads data the new calibration affects and
 * saves both files.
 */
package com.wellalin.traffic.actions.upload;

import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.caldelin.wim.culway.CRPGroupThresholdCalculator;
import com.caldelin.wim.culway.CulwayLocationLoadFactors;
import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions._DeleteCulwayCalibration;
import com.wellalin.traffic.actions.download.MimeInfo;
import com.wellalin.traffic.common.ContentPurpose;
import com.wellalin.traffic.common.ImageObjectInfo;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.solrinix.cal44.CRPCALUtils;
import org.solrinix.cal44.CRPFile;
import org.solrinix.cal44.CRPFileReader;
import org.solrinix.cal44.CRPRun;

public class CRPFileUpload extends UploadableItem {

	/**
	 * Returns the first non-null file whose name the filter accepts; otherwise parameterNotFound
	 * is called, and receive treats an exception from here as a missing CAL file.
	 */
	private static File findFile ( ArrayList<File> files, FilenameFilter filter ) throws Exception
	{
		for( int i = 0; i< files.size(); i++ )
		{
			File file = files.get( i );
			if( file != null )
				if( filter.accept( null, file.getName() ) )
					return file;
		}
		ThrowWimnetException.parameterNotFound( "File" );
		return null;
	}

	@Override
	public String receive(final ArrayList<File> files, BIASServletRequestWrapper rw, WimnetProgressMeter pm )
			throws Exception {

		TrafficMonitoringStation spn = rw.getLocationContext().getSite();
		User user = rw.getUser();
		boolean isZip = rw.assertBoolean( "iszip" );
		boolean removeAffectedFiles = rw.getParameter( "removefiles", false ); // remove files automatically
		boolean ignoreDBErrors = rw.getParameter( "ignoreerrors", true ); // ignore DB errors, they can be restored manually
		boolean ignoreDatasourceErrors = true; // always ignore
		boolean calculateGroupThresholds = rw.getParameter( "calcgroupthresh", true ); // calculate group thresholds in the crp file
		boolean ifLessThenLegalUseLegal = rw.getParameter( "iflessthanlegaluselegal", true );
		boolean writeGroupThresholds = true; // always write !!

		// CRP + CAL files are loaded as a set
		CRPFileFilter crpFilter = new CRPFileFilter();
		CALFileFilter calFilter = new CALFileFilter();

		if( isZip == false )
		{
			File crpFile = CRPFileUpload.findFile( files, crpFilter );
			File calFile = null;
			boolean createCalFile = false;
			try
			{
				calFile = CRPFileUpload.findFile( files, calFilter );
			}
			catch( Exception ex )
			{
				createCalFile = true; // CAL file is not mandatory
			}

			// parseCRP does not read its cal argument, so parsing can run before any missing CAL
			// file is created.
			CRPFile result = parseCRP( crpFile, calFile, spn, calculateGroupThresholds, ifLessThenLegalUseLegal, writeGroupThresholds );

			if( createCalFile )
			{
				// A missing CAL is replaced by an empty file named from the CRP name, created on a
				// path relative to the working directory, so store always has a CAL stream to
				// open.
				calFile = new File( CRPFile.getPreferredCalFileName( crpFile.getName() ) );
				calFile.createNewFile();
			}

			if( result != null )
				store( result, calFile, spn, user, removeAffectedFiles, ignoreDBErrors, ignoreDatasourceErrors, pm );
		}
		else
		{
			String rootDir = getService().getConfiguration().getTempDir();

			ArrayList<String> zippedDirs = new ArrayList<String>();
			unzip( files.get( 0 ), rootDir, zippedDirs, true );

			ArrayList<File> zippedFiles = new ArrayList<File>();
			for( int i = 0; i < zippedDirs.size(); i++ )
			{
				// Directory names from unzip are resolved against rootDir, and only files directly
				// inside each directory are collected.
				File dir = new File( rootDir, zippedDirs.get( i ) );
				File[] filesInDir = dir.listFiles();
				for( int j = 0; j < filesInDir.length; j++ )
					zippedFiles.add( filesInDir[j] );
			}

			// Both maps are keyed by bare file name, so a name repeated in two unzipped
			// directories keeps only the later file.
			HashMap<String, File> crpFiles = filter( zippedFiles, new CRPFileFilter() );
			HashMap<String, File> calFiles = filter( zippedFiles, new CALFileFilter() );

			storeSet( crpFiles, calFiles, spn, user, calculateGroupThresholds, ifLessThenLegalUseLegal, writeGroupThresholds, removeAffectedFiles,
					ignoreDBErrors, ignoreDatasourceErrors, pm );
		}

		return "ok";
	}

	/**
	 * Parses every pairable CRP before storing any, so a parse failure, rethrown with the CRP name
	 * in brackets, aborts the set before anything is saved. A CRP with no CAL under its preferred
	 * name is skipped without error.
	 */
	private void storeSet ( HashMap<String, File> files, HashMap<String, File> calFiles, TrafficMonitoringStation spn, User user,
			boolean calculateGroupThresholds, boolean ifLessThenLegalUseLegal, boolean writeGroupThresholds, boolean removeAffectedFiles,
			boolean ignoreDBErrors, boolean ignoreDatasourceErrors, WimnetProgressMeter pm ) throws Exception
	{

		HashMap<String, CRPFile> crpFiles = new HashMap<String, CRPFile>();

		Iterator<String> iter = files.keySet().iterator();

		while( iter.hasNext() )
		{
			String crpFileName = iter.next();
			String calFileName = CRPFile.getPreferredCalFileName( crpFileName ); // by preference
			File cal = calFiles.get( calFileName );
			if( cal != null )
			{
				try
				{
					CRPFile file = parseCRP( files.get( crpFileName ), cal,
							spn, calculateGroupThresholds, ifLessThenLegalUseLegal, writeGroupThresholds );
					if( file != null )
						crpFiles.put( crpFileName, file );
				}
				catch( Exception ex )
				{
					throw new Exception( "[" + crpFileName + "] ", ex );
				}
			}
		}

		iter = crpFiles.keySet().iterator();
		while( iter.hasNext() )
		{
			String crpFileName = iter.next();
			String calFileName = CRPFile.getPreferredCalFileName( crpFileName ); // by preference

			CRPFile file = crpFiles.get( crpFileName );
			File cal = calFiles.get( calFileName );
			store( file, cal, spn, user, removeAffectedFiles, ignoreDBErrors, ignoreDatasourceErrors, pm );
		}
	}

	private _DeleteCulwayCalibration dcc = new _DeleteCulwayCalibration();

	public void store ( CRPFile crpFile, File calFile, TrafficMonitoringStation spn, User user, boolean deleteAffectedFiles, boolean ignoreDBErrors,
			boolean ignoreDatasourceErrors, WimnetProgressMeter pm )
			throws Exception
	{

		// Unloads data from the new file's effective time up to the next time that getNextTime
		// finds among the station's loaded CRP files, before the new pair is added.
		if( deleteAffectedFiles )
		{
			CRPCALUtils crputils = new CRPCALUtils( getService() );
			List<ImageObjectInfo> loaded = crputils.getCRPFiles( spn.getId() );
			long next = crputils.getNextTime( crpFile.getEffective(), loaded );
			dcc.unloadAffectedFiles( user, spn, crpFile.getEffective(), next, ignoreDBErrors, ignoreDatasourceErrors, pm );
		}

		FileInputStream fisCRP = new FileInputStream( crpFile.getRawFile() );
		FileInputStream fisCAL = new FileInputStream( calFile );
		try
		{
			// The CRP is stored under its lower-cased raw name and the CAL under the preferred
			// name derived from that raw name; both use the CRP's site ID and effective time.
			super.getService().getPs().getPsSite().getFiles().addFile( user, crpFile.getSiteId(), "CRP calibration file", "crp",
					crpFile.getRawFile().getName().toLowerCase(), fisCRP, MimeInfo.MIME_TXT.toString(), crpFile.getEffective() );
			super.getService().getPs().getPsSite().getFiles().addFile( user, crpFile.getSiteId(), "CAL file", ContentPurpose.cal.getId(),
					CRPFile.getPreferredCalFileName( crpFile.getRawFile().getName() ), fisCAL, MimeInfo.MIME_TXT.toString(), crpFile.getEffective() );
		}
		finally
		{
			fisCRP.close();
			fisCAL.close();
		}
	}

	public CRPFile parseCRP ( File crp, File cal, TrafficMonitoringStation spn, boolean calcGroupThresholds, boolean ifLessThenLegalUseLegal, boolean writeGroupThresholds )
			throws Exception
	{

		String ownerid = spn.getClientID();

		// Only a CRP whose name starts with the station's client ID, ignoring case, is read; a
		// client ID of AB12 accepts ab12_site.crp.
		if( crp.getName().toLowerCase().startsWith( ownerid.toLowerCase() ) )
		{
			CRPFileReader reader = new CRPFileReader();
			try
			{
				CRPFile crpFile = reader.read( crp, 0L );
				crpFile.setSiteId( spn.getId() );

				// The effective time is the timestamp of the first run of the first calibration
				// vehicle.
				long vehId = crpFile.getCalibrationVehicles().getVehicle( 0 ).getId();
				CRPRun run = crpFile.getRuns( vehId ).get( 0 );
				crpFile.setEffective( run.dateTime );

				if( calcGroupThresholds )
				{
					calcGroupThresholds( crpFile, spn.getLoadFactors(), ifLessThenLegalUseLegal );

					// Thresholds are appended in place only when the raw file lacks them, so
					// re-uploading the same file does not add a second block.
					if( writeGroupThresholds && !crpFile.rawFileHasGroupThresholds() )
					{
						FileOutputStream fos = new FileOutputStream( crp, true );
						try
						{
							PrintStream pw = new PrintStream( fos );
							appendGroupThresholds( pw, crpFile.getLoadFactors() );
							pw.close();
						}
						finally
						{
							fos.close();
						}
					}
				}
				return crpFile;
			}
			catch( Exception e )
			{
			}
		}
		ThrowWimnetException.formatNotRecognized( crp.getName() );
		return null;
	}

	/**
	 * Writes a Thresholds block with one row per axle count from 1 to 4, giving steer, drive and
	 * trailer thresholds as 00.00; tolerances are scaled to percent, so 0.05 prints as 05.00%.
	 */
	public void appendGroupThresholds ( PrintStream pw, CulwayLocationLoadFactors loadFactors )
			throws Exception
	{

		DecimalFormat df = new DecimalFormat( "00.00" );

		pw.println();
		pw.println( "Thresholds" );
		pw.println( "**********" );
		pw.println( "  Steer Drive Trailer" );

		for( int naxles = 1; naxles < 5; naxles++ )
		{
			pw.print( naxles );
			pw.print( ' ' );
			pw.print( df.format( loadFactors.getSteerGroup().getThreshold( naxles ) ) );
			pw.print( ' ' );
			pw.print( df.format( loadFactors.getDriveGroup().getThreshold( naxles ) ) );
			pw.print( ' ' );
			pw.println( df.format( loadFactors.getTrailerGroup().getThreshold( naxles ) ) );
		}

		pw.println();
		pw.println( "Overload weight tolerance = " + df.format( loadFactors.getGVMOverloadTolerance() * 100 ) + "%" );
		pw.println( "Tare weight tolerance     = " + df.format( loadFactors.getTareTolerance() * 100 ) + "%" );
		pw.println( "Overload weight correction = " + df.format( loadFactors.getGVMOverloadCorrection() ) );
		pw.println();

		pw.flush();
	}

	/**
	 * Main method to call to calculate the thresholds for the groups. This method
	 * assigns group thresholds to the <code>crp</code> file
	 */
	public void calcGroupThresholds ( CRPFile crp, CulwayLocationLoadFactors siteLaadFactors, boolean applyCutoffs )
			throws Exception
	{

		// The calculator class is named in the program options and created by reflection on each
		// call; it needs a public no-argument constructor and must implement
		// CRPGroupThresholdCalculator, or the cast fails.
		String sClass = getService().getConfiguration().getProgramOptions().getGroupThresholdCalculatorClass();

		CRPGroupThresholdCalculator calc = (CRPGroupThresholdCalculator) Class.forName( sClass ).newInstance();
		calc.calculate( crp, siteLaadFactors, applyCutoffs );

	}

	/**
	 * Keys accepted files by name; a later file with the same name replaces an earlier one.
	 */
	private HashMap<String, File> filter ( ArrayList<File> original, FilenameFilter fnf )
	{
		HashMap<String, File> result = new HashMap<String, File>();
		for( int i = 0; i < original.size(); i++ )
		{
			File f = original.get( i );
			if( fnf.accept( f.getParentFile(), f.getName() ) )
			{
				result.put( f.getName(), f );
			}
		}
		return result;
	}
}
