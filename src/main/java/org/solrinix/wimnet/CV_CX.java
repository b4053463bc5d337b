package org.solrinix.wimnet;

import solvedex.traffic.formats.AxleRec;
import solvedex.traffic.formats.VehicleRec;

/**
 * Encode a {@link VehicleRec} as either a CV string or a CX string.
 * 
 * CV String:  (Classified Vehicle) 
 * CX String:  (Classified Vehicle with quality codes)
 * 
 */
public class CV_CX  {
  
    static QTDFEncoder.ToVehConfig toVehConfig = new QTDFEncoder.ToVehConfig();

    public static String toCVString(VehicleRec vehicle, QTDFEncoder enc) {
        return toString( QTDF_DATA.CV, vehicle, enc).toString();
    }

    public static String toCXString(VehicleRec vehicle, QTDFEncoder enc) {

        StringBuilder result = toString( QTDF_DATA.CX, vehicle, enc);
        result.append(',');
        // CX adds the quality code as one extra trailing field after the common CV fields.
        result.append( vehicle.otherClassifications.qc );
        return result.toString();

    }


    /**
     * Create the base of the string common to both CV and CX strings.
     * @param parent
     * @param vehicle
     * @param enc
     * @return
     */
    private static StringBuilder toString(QTDF_DATA parent, VehicleRec vehicle, QTDFEncoder enc) {

        if (vehicle.axleGroups == null ) {
        }

        StringBuilder result = new StringBuilder(parent.name());
        result.append(',');
        result.append( enc.sdf_yyyyMMdd.format(vehicle.getTime() ) );  // Date
        result.append(',');
        result.append( enc.sdf_HHmmssSSS.format(vehicle.getTime() ) );   // Time
        result.append(',');
        result.append( enc.padZero( vehicle.channelID, 2));  // Chan
        result.append(',');
        result.append( enc.padZero( vehicle.getTCValue(), 2));  // Class
        result.append(',');
        result.append( toVehConfig.apply(vehicle) );
        result.append(',');
        result.append( enc.padZero( (int) vehicle.getSpeedKph(), 3));
        result.append(',');

        // One field per axle spacing, starting at the second axle, since the first axle has no
        // spacing. The output is capped at WM_MAX_AXLES-1 fields.
        for (int i=1; i<vehicle.naxles(); i++) {

            // If naxles() is more than the axles actually held, the field is left empty but still
            // gets its comma.
            if ((i) < vehicle.axles.size()) {
                result.append( enc.df2_2.format(vehicle.axles.get(i).aspaceMeters) );
            }

            result.append(',');

            if ((i)==(enc.options.WM_MAX_AXLES-1)) break;
        }

        // Pads with empty fields up to WM_MAX_AXLES-1 spacings, so every record has the same
        // number of fields.
        for (int i=Math.max(vehicle.naxles(),1); i<=enc.options.WM_MAX_AXLES-1; i++) {
            result.append(',');  // no string is still valid
        }

        return result;
    }

 

}
