/*
 * Writes each vehicle as one space-separated text line. The fields are date and time, lane, class,
 * speed, length, axle count, eleven spacing slots, twelve axle-mass slots, gross mass, group count
 * and five group-mass slots. Unused slots are filled with zeros, so the column count stays fixed
 * for up to twelve axles. The lane printed is the channel found in beforeOpen, and a vehicle whose
 * formatting throws is silently skipped.
 */
package com.caldelin.wim.mikros;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.VehicleConsumer;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class MikrosA05Formatter extends VehicleConsumer {

    private SimpleDateFormat sdf = TimeUtils.simpleDateFormat( "yyMMdd HH:mm:ss");
    private DecimalFormat dfs = new DecimalFormat( "00.00" ); // spacing
    private DecimalFormat dfm = new DecimalFormat( "00.0" );
    private DecimalFormat dfgvm = new DecimalFormat( "000.0" ); // gross vehicle mass

    public MikrosA05Formatter() {
        super( 1, false );
    }

    public void beforeOpen() throws Exception {
        // A single-position site uses that position's channel; otherwise the position matching
        // getLocId is looked up.
        if ( super.getSite().size() == 1) {
            channel = super.getSite().getPosition( 0 ).getChannel();
        }
        else {
            channel = super.getSite().getLoggingPositions().getPositionById( getLocId() ).getChannel();
        }

    }

    private int channel;

    public boolean doFilter( Vehicle vehicle ) throws Exception {
        try {

            StringBuffer sb = new StringBuffer();
            format( vehicle, channel, sb );
            println( sb.toString() );
        }
        catch( Exception e ) {

        }

        // Returns true even when formatting failed.
        return true;
    }


    public void format( Vehicle vehicle, int lane, StringBuffer sb ) {
        int naxles = vehicle.numberOfAxles();
        if ( naxles > 12 ) naxles = 12; // the format holds 12 axles max

        sb
           .append( sdf.format( vehicle.getDate() ) ).append( ' ' )
           .append( lane ).append( ' ' );

        // Class is written with two digits, so 7 becomes 07.
        if ( vehicle.getVehicleClass() < 10 ) sb.append( '0' );
        sb
           .append( vehicle.getVehicleClass() )
           .append( ' ' );

        // Speed is truncated to an int and padded with zeros to three digits, so 7.9 prints 007
        // and 99.6 prints 099.
        if ( vehicle.getSpeed() < 100 ) sb.append( '0' );
        if ( vehicle.getSpeed() < 10 ) sb.append( '0' );
        sb.append( (int)vehicle.getSpeed() ).append( ' ' );

        sb.append( dfm.format(vehicle.getLength()) ).append( ' ' );

        if (naxles < 10) sb.append( '0' );
        sb.append( naxles )
           .append( ' ' );


        // With no axles the same slot counts are written as zeros: 11 spacings, 12 masses and the
        // gross.
        if ( naxles == 0 ) {
            for(int i = 0; i < 11; i++) {
                sb.append( "00.00 " );
            }

            for(int i = 0; i < 12; i++) {
                sb.append( "00.0 " );
            }

            sb.append( "000.0 " );
        }
        else {
            // Each spacing is read from the rear axle of its gap, so n axles give n-1 values,
            // taken from axles 1 to n-1.
            for(int i = 0; i < naxles - 1; i++) {
                sb
                   .append( dfs.format( vehicle.getAxle( i + 1 ).getSpacing()) )
                   .append( ' ' );
            }


            // Padding starts at naxles rather than naxles-1, because n-1 values plus 12-n zeros
            // always make 11 spacing slots.
            for(int i = naxles; i < 12; i++) {
                sb.append( "00.00 " );
            }

            for(int i = 0; i < naxles; i++) {
                sb.append( dfm.format( vehicle.getAxle( i ).getMass()) )
                   .append( ' ' );
            }
            for(int i = naxles; i < 12; i++) {
                sb.append( "00.0 " );
            }

            sb.append( dfgvm.format( vehicle.grossMass()) )
               .append( ' ' );
        }

        sb.append( vehicle.numberOfGroups() )
               .append( ' ' );


        if( vehicle.numberOfGroups() == 0 ) {
            for(int i = 0; i < 5; i++) {
                sb.append( "00.0 " );
            }

        }
        else {
            // Group masses fill the first slots, and zeros pad up to five.
            for(int i = 0; i < vehicle.numberOfGroups(); i++) {
                sb
                   .append( dfm.format( vehicle.getGroup( i ).getGroupMass()) )
                   .append( ' ' );
            }
            for(int i = vehicle.numberOfGroups(); i < 5; i++) {
                sb.append( "00.0 " );
            }

        }

    }


}
