/*
 * Formats and parses measurements and dates for one language and one unit system. Subclasses
 * supply the unit conversions through the abstract methods. The base class wraps them with int,
 * String and default-precision overloads, and formats dates with three SimpleDateFormat instances
 * built once in the constructor. The static create methods resolve a User's preferences, or a
 * language and unit id, to a Units constant. That constant's createUnitFormatter builds the
 * matching subclass and stores itself in myUnits, which getUnitType, isUS, isMetric and toString
 * read.
 */
package com.wellalin.traffic;

import bias.security.User;

import com.wellalin.traffic.common.MeasurementUnits;
import com.wellalin.traffic.common.MessageLabel;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.tagext.LanguageLabel;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class UnitFormatter {

    public static final double KILOMETRES_PER_MILE = 1.609344;
    public static final double METRES_PER_INCH = 0.0254;
    public static final double INCHES_PER_FOOT = 12.0;
    public static final double POUNDS_PER_KILOGRAM = 2.205;
    public static final double KIPS_PER_KILONEWTON = 4.4482;
    public static final double LITERS_PER_GALLON = 3.78541178;

    /**
     * Each label getter passes a DerivedUnitType's message id to getUnitLabel, so labels come out
     * in this formatter's language.
     */
    public String UNITS_METRES() { return getUnitLabel(MeasurementUnits.DerivedUnitType.m); }
    public String UNITS_KM() { return getUnitLabel(MeasurementUnits.DerivedUnitType.km); }
    public String UNITS_SQUARE_KM() { return getUnitLabel(MeasurementUnits.DerivedUnitType.sqkm); }
    public String UNITS_MILES() { return getUnitLabel(MeasurementUnits.DerivedUnitType.mi); }
    public String UNITS_SQUARE_MILES() { return getUnitLabel(MeasurementUnits.DerivedUnitType.sqmi); }
    public String UNITS_KG() { return getUnitLabel(MeasurementUnits.DerivedUnitType.kg); }
    public String UNITS_TONNES() { return getUnitLabel(MeasurementUnits.DerivedUnitType.tn); }
    public String UNITS_KPH() { return getUnitLabel(MeasurementUnits.DerivedUnitType.kph); }
    public String UNITS_KN() { return getUnitLabel(MeasurementUnits.DerivedUnitType.kn); }
    public String UNITS_FEET() { return getUnitLabel(MeasurementUnits.DerivedUnitType.ft); }
    public String UNITS_POUNDS() { return getUnitLabel(MeasurementUnits.DerivedUnitType.lbs); }
    public String UNITS_MPH() { return getUnitLabel(MeasurementUnits.DerivedUnitType.mph); }
    public String UNITS_KIPS() { return getUnitLabel(MeasurementUnits.DerivedUnitType.kip); }

    public String UNITS_CELSIUS() { return getUnitLabel(MeasurementUnits.DerivedUnitType.degc); }
    public String UNITS_FARENHEIT() { return getUnitLabel(MeasurementUnits.DerivedUnitType.degf); }

    /**
     * Looks the message up in the language stored by the constructor, so a label's text depends on
     * lang, not on the unit system.
     */
    private String getUnitLabel(MeasurementUnits.DerivedUnitType id){
        
        return LanguageLabel.getMessage(id.getMessageID(),lang,null);
    }

    private SimpleDateFormat sdatef;
    private SimpleDateFormat stimef;
    private SimpleDateFormat sdatetimef;
    /**
     * Shared by every instance; the formatter at index n prints exactly n fraction digits, for n
     * from 0 to 5.
     */
    private static DecimalFormat[] _df = new DecimalFormat[6];

    static {
        // Index 0 drops the fraction, rounding with DecimalFormat's default HALF_EVEN mode, so 2.6
        // prints as "3" and 2.5 as "2".
        _df[0] = new DecimalFormat("0");
        _df[0].setMinimumFractionDigits(0);
        _df[0].setMaximumFractionDigits(0);

        // Each pass adds one zero to the pattern, so i=1 gives "0.0" and i=5 gives "0.00000".
        // Grouping size 0 keeps digits ungrouped, and min equal to max fraction digits keeps
        // trailing zeros: 1.5 at i=3 prints "1.500".
        StringBuilder places = new StringBuilder("0.");
        for ( int i = 1; i < _df.length; i++ ) {
            places.append('0');
            _df[i] = new DecimalFormat(places.toString());
            _df[i].setGroupingSize(0);
            _df[i].setMinimumFractionDigits(i);
            _df[i].setMaximumFractionDigits(i);
        }
    }

    private String lang;
    private String dateFormat;
    private Units myUnits;

    public UnitFormatter(String lang, String dateFormat) {
        this.lang = lang;
        // Uses the same default pattern as create(String, Units, String), so subclasses built
        // directly get the same date layout.
        this.dateFormat = dateFormat != null ? dateFormat : "yyyy/MM/dd";

        // Runs during construction, so a subclass override of getTimeFormat must not depend on the
        // subclass's own fields, which are not yet set at this point.
        sdatef = TimeUtils.simpleDateFormat(getDateFormat());
        stimef = TimeUtils.simpleDateFormat(getTimeFormat());
        sdatetimef = TimeUtils.simpleDateFormat(getDateTimeFormat());
    }

    public final String getDateFormat() { return dateFormat; }
    public Date parseDate( String value ) throws Exception { return sdatef.parse(value); }

    public String getTimeFormat() { return "HH:mm:ss.SSS"; }
    public final Date parseTime( String value ) throws Exception { return stimef.parse(value); }

    /**
     * With the defaults this is "yyyy/MM/dd HH:mm:ss.SSS", so parseDateTime expects that exact
     * layout.
     */
    public final String getDateTimeFormat() { return getDateFormat() + " " + getTimeFormat(); }
    public final Date parseDateTime( String value ) throws Exception { return sdatetimef.parse(value); }

    public abstract String getDistanceUnits();
    public abstract String getMajorDistanceUnits();
    public abstract String getMajorAreaUnits();
    public abstract String getMinorMassUnits();
    public abstract String getMajorMassUnits();
    public abstract String getSpeedUnits();
    public abstract String getForceUnits();
    public abstract String getTemperatureUnits();

    public abstract String formatTemperature( double degrees, int decimalPlaces );
    public abstract String formatDistance( double metres, int decimalPlaces );
    public abstract String formatMajorDistance( double metres, int decimalPlaces );
    public abstract String formatMajorArea( double square_metres, int decimalPlaces );
    public abstract String formatMass( double kg, int decimalPlaces );
    /**
     * The one-argument overloads round to whole units by passing zero decimal places.
     */
    public String formatMass( double kg ) { return formatMass(kg,0); }
    public abstract String formatSpeed( double kph, int decimalPlaces );
    public final String formatSpeed( double kph ) { return formatSpeed(kph,0); }
    public abstract String formatForce( double forceInKN, int decimalPlaces );

    public abstract double parseMass( String value );
    public abstract double parseSpeed( String value );
    public abstract double parseForce( String value );
    public abstract double parseDistance( String value );
    public abstract double parseMajorDistance( String value );

    /**
     * The int overloads widen to double and delegate to the abstract methods, so subclasses
     * implement only the double versions.
     */
    public String formatDistance( int metres, int decimalPlaces ) { return formatDistance((double)metres,decimalPlaces); }
    public String formatMass( int kg, int decimalPlaces ) { return formatMass((double)kg,decimalPlaces); }
    public String formatSpeed( int kph, int decimalPlaces ) { return formatSpeed((double)kph,decimalPlaces); }

    /**
     * The String forms use Double.parseDouble, which throws NumberFormatException on non-numeric
     * text and NullPointerException on null.
     */
    public String convertDistance( double metres, int decimalPlaces ) { return formatDistance(metres,decimalPlaces); }
    public String convertDistance( String metres, int decimalPlaces ) { return convertDistance(Double.parseDouble(metres),decimalPlaces); }

    public String convertMajorArea( double square_metres, int decimalPlaces ) { return formatMajorArea(square_metres,decimalPlaces); }
    public String convertMajorArea( String square_metres, int decimalPlaces ) { return convertMajorArea(Double.parseDouble(square_metres),decimalPlaces); }

    public String convertMass( double kg, int decimalPlaces ) { return formatMass(kg,decimalPlaces); }
    public String convertMass( String kg, int decimalPlaces ) { return convertMass(Double.parseDouble(kg),decimalPlaces); }
    
    /**
     * Round-trips through formatSpeed's text, so the result carries the subclass's conversion and
     * rounding. This needs formatSpeed to return a bare number that Double.parseDouble accepts.
     */
    public final double convertSpeed( double kph, int decimalPlaces ) { return Double.parseDouble(formatSpeed(kph,decimalPlaces)); }
    /**
     * Defaults to three decimal places.
     */
    public double convertSpeed( double kph ) { return convertSpeed(kph,3); }
    
    public String convertTemperature( double degrees, int decimalPlaces ) { return formatTemperature(degrees,decimalPlaces); }

    public String formatDate( Date date ) { return sdatef.format(date); }
    /**
     * A null pattern falls back to the instance date format; any other pattern builds a fresh
     * formatter on each call.
     */
    public String formatDate( Date date, String format ) {
        if( format == null ) return formatDate(date);
        SimpleDateFormat s = TimeUtils.simpleDateFormat(format);
        return s.format(date);
    }

    public String formatDate( long date ) { return sdatef.format(new Date(date)); }
    public String formatTime( Date time ) { return stimef.format(time); }
    public String formatDateTime( Date time ) { return sdatetimef.format(time); }

    public String format( double value, int decimalplaces ) {

        return
            decimalplaces < _df.length ?
                _df[decimalplaces].format(value) : _df[_df.length-1].format(value);
    }

    /**
     * Any exception while reading preferences or building the formatter yields a metric, English
     * formatter with the default date pattern.
     */
    public static UnitFormatter create( User user ) {

        UnitFormatter result = null;

        try {
            UserPreferences up = new UserPreferences(user);
            result = create(up.getLanguage(),up.getUnits(),up.getDateFormat());
        } catch ( Exception ex ) {

            // fall back to metric units in English
            result = create("en",Units.METRIC.getId(),null);
        }
        
        return result;
    }

    public static UnitFormatter create( String lang, String units ) {
        return create(lang,units,null);
    }

    /**
     * Each constant overrides createUnitFormatter to build its own subclass and record itself in
     * myUnits. The constructor argument is the message id that getMessageID returns.
     */
    public enum Units implements MessageLabel {
        METRIC( 191 ) {
            public UnitFormatter createUnitFormatter(String lang, String dateFormat) {
                UnitFormatter result = new MetricUnitFormatter(lang,dateFormat);
                result.myUnits = this;
                return result;
            }
        },
        USA( 192 ) {
            public UnitFormatter createUnitFormatter(String lang, String dateFormat) {
                UnitFormatter result = new USCustomaryUnitFormatter(lang,dateFormat);
                result.myUnits = this;
                return result;
            }
        },
        UK( 193 ) {
            public UnitFormatter createUnitFormatter(String lang, String dateFormat) {

                UnitFormatter result = new BritishImperialUnitFormatter(lang,dateFormat);
                result.myUnits = this;
                return result;
            }
        },
        ROMAN( 194 ) {
            public UnitFormatter createUnitFormatter(String lang, String dateFormat) {
                UnitFormatter result = new RomanNumeralUnitFormatter(lang,dateFormat);
                result.myUnits = this;
                return result;
            }
        };

        private int langID;
        public int getMessageID() { return langID; }

        Units( int langId ) { langID = langId; }
        /**
         * The id is the lower-case constant name, such as "usa". fromId upper-cases its input, so
         * "Metric" and "METRIC" both resolve to METRIC.
         */
        public String getId() { return name().toLowerCase(); }
        public String toString() { return getId(); }
        /**
         * valueOf throws IllegalArgumentException for an unknown name, and a null id throws
         * NullPointerException. The create method catches both.
         */
        private static Units fromId( String id ) throws Exception { return valueOf(id.toUpperCase()); }

        public abstract UnitFormatter createUnitFormatter( String lang, String dateFormat );
    }

    public Units getUnitType() { return myUnits; }
    public boolean isUS() { return getUnitType() == Units.USA; }
    public boolean isMetric() { return getUnitType() == Units.METRIC; }
    public final String toString() { return myUnits.getId(); }

    /**
     * A null or unrecognised unit id falls back to METRIC instead of failing.
     */
    public static final UnitFormatter create( String lang, String units, String dateFormat ) {

        Units u = null;
        try { u = Units.fromId(units); } catch ( Exception e ) { u = Units.METRIC; }

        return create(lang,u,dateFormat);
    }

    public static final UnitFormatter create( String lang, Units u, String dateFormat ) {

        // Defaults here too, so createUnitFormatter never receives a null pattern.
        if ( dateFormat == null ) dateFormat = "yyyy/MM/dd";
        return u.createUnitFormatter(lang,dateFormat);
    }
}
