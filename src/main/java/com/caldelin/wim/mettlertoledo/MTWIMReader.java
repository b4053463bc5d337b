/*
 * Decodes Mettler-Toledo comma-separated WIM text, from a plain file or from each non-directory
 * entry in a zip archive. Next splits each line into an MTVehicleRec. A line that fails to parse
 * is passed to forward and skipped, and reading goes on. The records of one stream are buffered
 * and handed over in one batch, bound to sites by channel only. The station ID and the date come
 * from the file name, not the contents: six ID characters, then MMDDYYYY.
 */
package com.caldelin.wim.mettlertoledo;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.wellalin.traffic.processor.FileInfo;
import com.wellalin.traffic.processor.SimpleFileIdentifier;
import com.wellalin.traffic.processor.SiteFromFileIdentifier;
import com.ixnovia.io.StringTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/// <HEADER>
/// Mettler-Toledo WIM
/// Compatible with 'WIMPS-Raw2' format
/// </HEADER>
public class MTWIMReader extends TrafficFileDecoder {


    public MTWIMReader() {
        super.getInfo().dataTypes.setWIMStandardProperties( false );

        super.getInfo().setVendor(EquipmentVendor.MettlerToledo );
        super.getInfo().key = "mtwim";
        super.getInfo().description = "WIM Planning System Raw Format";
        super.getInfo().device = "Mettler-Toledo WIM";
        super.getInfo().version = "Rev 3";
        super.getInfo().setFormatAsText( true );
        super.getInfo().setChannel( 1, 16 );
        // Names the enum whose ordinals match the bits that MTViolationCode.toCode sets in the
        // vendor status.
        super.getInfo().vendorCodeClassname = MTViolationCode.class.getName();
        super.getInfo().canExtractTabularMetaData = false;
        super.getInfo().hasCommentCodes = false;
        super.getInfo().hasGPS = false;

    }

    public void doProduce(String rawFile) throws Exception {

        File f = new File( rawFile );
        // Any name ending in zip, in any letter case, such as DATA.ZIP, is read as an archive, and
        // anything else as one text file.
        if( f.getName().toLowerCase().endsWith( "zip") ) {
            produceFromZip( f );
        }
        else {
            produceFromRegularFile( f );
        }

    }

    private void produceFromRegularFile( File rawFile ) throws Exception {
        FileInputStream fis = new FileInputStream( rawFile );
        try {
            produceFromStream( fis );
        }
        finally {
            // Closed even when parsing throws.
            fis.close();
        }

    }

    private void produceFromStream( InputStream inputStream ) throws Exception {

        // Every record of the stream is kept in memory until the whole stream has been read.
        ArrayList<MTVehicleRec> recs = new ArrayList<MTVehicleRec>();

        LineNumberReader reader = new LineNumberReader( new InputStreamReader( inputStream ) );
        try {
            // Loops while the reader reports that more input is ready, and reads one line per
            // pass.
            while( reader.ready() ) {
                try {
                    MTVehicleRec next = Next( reader.readLine() );
                    recs.add( next );

                }
                catch( Exception ex ) {
                    // A bad line is reported and dropped, and the loop continues with the next
                    // line.
                    super.forward( ex );
                }
            }
        }
        finally {
            reader.close();
        }

        
        // Called once per stream, so each zip entry is forwarded as its own batch.
        super.goForwardVehicleRecordBuilder( recs, LocationBindingMethod.ChannelOnly);

    }


    private void produceFromZip(File infF) throws Exception {
        ZipFile zf = new ZipFile( infF );
        try {
            for( Enumeration<? extends ZipEntry> it = zf.entries(); it.hasMoreElements(); ) {
                ZipEntry ze = it.nextElement();
                if( !ze.isDirectory()) {
                    // Entry streams are not closed here; ZipFile.close in the finally block closes
                    // them along with the archive.
                    produceFromStream( zf.getInputStream( ze ));
                }
            }

        }
        finally {
            zf.close();
            zf = null;
        }

    }

    /**
     * Both lookups parse the whole file name, so a name shorter than 14 characters, or one with
     * non-digits in positions 6 to 13, throws.
     */
    public String getStationId( File f) {
        MTWIMFilename_Format fmt = new MTWIMFilename_Format();
        fmt.fromFilename( f.getName() );
        return fmt.stationID;
    }

    public long getDate( File f) throws Exception {
        MTWIMFilename_Format fmt = new MTWIMFilename_Format();
        fmt.fromFilename( f.getName() );
        return fmt.mmddyyyy.getTimeInMillis();
    }

    private MTVehicleRec Next(String FLastLine) throws Exception {
        // Fields in order are sequence, date, time, day of week, station, direction, lane, class,
        // speed, EASL, violation, gross and axle count. Then come left, right and axle weight for
        // each axle, each followed by the spacing to the next axle except on the last axle, so two
        // axles take seven trailing values.
        String[] values = StringTool.split( FLastLine, ',' );

        MTVehicleRec result = new MTVehicleRec();
        int index = 0;
        result.Sequence_No     =  Integer.parseInt( values[ index ++ ]);

        // MSB First: MM/DD/YYYY
        String[] date = StringTool.split( values[ index ++ ], '/' );
        String[] time = StringTool.split( values[ index ++ ], ':' );



        result.Date_MDY[0] = Integer.parseInt( date[ 0 ]);
        result.Date_MDY[1] = Integer.parseInt( date[ 1 ]);
        result.Date_MDY[2] = Integer.parseInt( date[ 2 ]);

        // MSB First: HH:mm:ss:<fraction>
        result.Time_HMSMs[0] = Integer.parseInt( time[ 0 ]);
        result.Time_HMSMs[1] = Integer.parseInt( time[ 1 ]);
        result.Time_HMSMs[2] = Integer.parseInt( time[ 2 ]);
        // Integer division by 10 drops the last digit, so a fourth part of 456 becomes 45
        // milliseconds.
        result.Time_HMSMs[3] = Integer.parseInt( time[ 3 ]) / 10;

        result.DayOfWeek      =  Integer.parseInt( values[ index ++ ]);
        result.StationID      =  values[ index ++ ];
        result.Dir_of_Travel  =  Integer.parseInt( values[ index ++ ]);
        result.Lane           =  Integer.parseInt( values[ index ++ ]);
        result.VehClass       =  Integer.parseInt( values[ index ++ ]);
        result.SpeedMPH       =  Integer.parseInt( values[ index ++ ]);
        
        result.EASL          = Double.parseDouble( values[ index ++ ]);

        result.Violation      =  values[ index ++ ];
        result.Gross          =  Integer.parseInt( values[ index ++ ]);
        // Must not exceed 20, the length of the per-axle arrays; a larger count overruns them and
        // the line is rejected through forward.
        result.NumOfAxles          =  Integer.parseInt( values[ index ++ ]);


        for ( int i = 0; i < result.NumOfAxles; i++){
            result.LeftWgt[i]   = Integer.parseInt( values[ index ++ ]);
            result.RightWgt[i]   = Integer.parseInt( values[ index ++ ]);
            result.AxleWgt[i]   = Integer.parseInt( values[ index ++ ]);

            // Stops before reading a spacing after the last axle, so n axles consume 4n-1 values.
            if( i +1 >= result.NumOfAxles) break;
            result.SpacingBehindFt[i] = Integer.parseInt( values[ index ++ ]);
        }

        return result;
    }


    public SiteFromFileIdentifier getNativeFileIdentifier() throws Exception {
        return new MTWIMFilenameIdentifier( this );
    }

    /* internal */

    class MTWIMFilenameIdentifier extends SimpleFileIdentifier {
        private MTWIMReader parent;

        public MTWIMFilenameIdentifier( MTWIMReader r) {
            super( true,  0, 6);
            parent = r;
        }

        public long getDateFromFile( FileInfo readyFile) throws Exception {
            return parent.getDate( readyFile.getAddress() );
        }

    }

    class MTWIMFilename_Format {
     // Site ID: 6 digit site name
     // Date: MMDDYYYY
     String stationID;
     final TimeUtils.DateTimeElements mmddyyyy = new TimeUtils.DateTimeElements();

     public void fromFilename( String fileName) {
            // Characters 0-5 are the station ID, 6-7 the month, 8-9 the day and 10-13 the year;
            // the month is made 0-based for the calendar.
            stationID = fileName.substring( 0, 6);

            mmddyyyy.month = Integer.parseInt( fileName.substring( 6, 8 ) ) - 1;
            mmddyyyy.day = Integer.parseInt( fileName.substring( 8,10 ) );
            mmddyyyy.year = Integer.parseInt( fileName.substring( 10,14 ) );
            mmddyyyy.reCompute();

     }
        
    }




}
