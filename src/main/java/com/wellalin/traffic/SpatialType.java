/*
 * Turns a configured spatial database option into a strategy object that builds SQL text for
 * reading and writing a point as longitude and latitude. It supplies column expressions with or
 * without a table alias, insert and update placeholders, an SRID, and the class name of a query
 * resource created by reflection. valueOf maps an option name to one of seven private subclasses
 * and falls back to the plain-column variant. The three column names live in the base class and
 * are read each time a fragment is built, so setGeom_Lat_Lng must run before fragments are
 * generated when non-default names are needed. The plain variant uses separate latitude and
 * longitude columns, while the others build their aliased coordinate expressions from the geometry
 * column.
 */
package com.wellalin.traffic;

import com.wellalin.traffic.common.NameDescriptionInterface;
import com.ixnovia.apputils.jdbc.SpatialQueryResource;

public abstract class SpatialType implements NameDescriptionInterface {

    /**
     * These are the default column names. normal reads _lat and _lng directly, while the other
     * variants read _lrs_geom through lrs_geom().
     */
    private String _lrs_geom = "lrs_geom";
    private String _lat = "lrs_lat";
    private String _lng = "lrs_lng";

    /**
     * Replaces all three names at once with no null check, so a null name ends up as the text null
     * in the built SQL.
     */
    public void setGeom_Lat_Lng(String geom, String lat, String lng) {
        _lrs_geom = geom;
        _lat = lat;
        _lng = lng;
    }

    protected String lrs_geom() {
        return _lrs_geom;
    }

    /**
     * Must return the same text as the matching SpatialTypeOptions constant so that
     * valueOf(toString()) gives back the same subclass; every subclass here does.
     */
    public abstract String name();

    /**
     * Constant names are the exact, case-sensitive strings that valueOf compares against.
     */
    public enum SpatialTypeOptions {

        normal,
        oracle,
        arcsde,
        msgeography,
        msgeometry,
        mysqlgeometry,
        postgis
    };

    /**
     * getId and toString are final and both return name(), so an instance is identified only by
     * its option name.
     */
    @Override
    public final String getId() {
        return this.name();
    }

    @Override
    public final String toString() {
        return this.name();
    }

    /**
     * Only the normal variant overrides this to return false.
     */
    public boolean usesSpatialTechnology() {
        return true;
    }

    /**
     * Only the arcsde variant answers true.
     */
    public boolean isArcSDE() {
        return false;
    }

    /**
     * @return the concatenated field name, e.g. "lng, lat"
     */
    public abstract String getLngLatField();

    /**
     * The base versions return the configured column names; most spatial variants override them to
     * wrap the geometry column.
     */
    public String getLatField() {
        return _lat;
    }

    public String getLngField() {
        return _lng;
    }

    /**
     * Example for normal with alias t: t.lrs_lat, t.lrs_lng; getLngLatField_WithAlias gives the
     * reverse order.
     */
    public final String getLatLngField_WithAlias(char alias) {
        return this.getLatField_WithAlias(alias) + ", " + this.getLngField_WithAlias(alias);
    }

    public final String getLngLatField_WithAlias(char alias) {
        return this.getLngField_WithAlias(alias) + ", " + this.getLatField_WithAlias(alias);
    }

    public abstract String getLatField_WithAlias(char alias);

    public abstract String getLngField_WithAlias(char alias);

    /**
     * @return the casting for ?, ? value
     */
    public abstract String getInsertLngLat();

    /**
     * @return the casting for field=?, ?
     */
    public abstract String getUpdateLngLat();

    public abstract int getSRID();

    /**
     * Does nothing here; only arcsde stores a new SRID, so the other variants keep their fixed
     * getSRID value.
     */
    public void setSRID(int value) {
    }

    protected abstract String getSQRClassname();

    /**
     * Loads the class named by getSQRClassname and calls its no-argument constructor; a class that
     * is absent from the classpath or is not a SpatialQueryResource surfaces as an exception from
     * this call.
     */
    public final SpatialQueryResource createQueryResource() throws Exception {
        return (SpatialQueryResource) Class.forName(this.getSQRClassname()).newInstance();
    }

    /**
     * null and any unmatched name, including a different case, fall back to normal, e.g.
     * valueOf("postgis") gives the PostGIS variant but valueOf("PostGIS") gives normal. Each call
     * returns a new instance with default column names.
     */
    public static SpatialType valueOf(String name) {
        if (name == null) {
            return new SpatialType_normal();
        }
        if (name.equals(SpatialTypeOptions.normal.name())) {
            return new SpatialType_normal();
        }
        if (name.equals(SpatialTypeOptions.oracle.name())) {
            return new SpatialType_oracle();
        }
        if (name.equals(SpatialTypeOptions.arcsde.name())) {
            return new SpatialType_arcsde();
        }
        if (name.equals(SpatialTypeOptions.msgeography.name())) {
            return new SpatialType_msgeography();
        }
        if (name.equals(SpatialTypeOptions.msgeometry.name())) {
            return new SpatialType_msgeometry();
        }
        if (name.equals(SpatialTypeOptions.mysqlgeometry.name())) {
            return new SpatialType_mysqlgeometry();
        }
        if (name.equals(SpatialTypeOptions.postgis.name())) {
            return new SpatialType_postgis();
        }
        return new SpatialType_normal();
    }

////////////////////////////////////////////////////////////////////////////////
    /////                        Normal                                    //////
    //////////////////////////////////////////////////////////////////////////////
    private static class SpatialType_normal extends SpatialType {

        /**
         * Uses plain numeric columns, so no spatial functions are involved and the SRID is 0.
         */
        @Override
        public boolean usesSpatialTechnology() {
            return false;
        }

        @Override
        public String name() {
            return "normal";
        }

        @Override
        public String getDescription() {
            return "Normal";
        }

        @Override
        public String getLngLatField() {
            return this.getLngField() + ", " + this.getLatField();
        }

        @Override
        public String getLatField_WithAlias(char alias) {
            return alias + "." + this.getLatField();
        }

        @Override
        public String getLngField_WithAlias(char alias) {
            return alias + "." + this.getLngField();
        }

        @Override
        public String getInsertLngLat() {
            return "?, ?";
        }

        @Override
        public String getUpdateLngLat() {
            // Example with default names: lrs_lng=?, lrs_lat=?, with longitude bound first.
            return this.getLngField() + "=?, " + this.getLatField() + "=?";
        }

        @Override
        public int getSRID() {
            return 0;
        }

        @Override
        protected String getSQRClassname() {
            return "com.ixnovia.apputils.jdbc.NonSpatialQueries";
        }
    }
////////////////////////////////////////////////////////////////////////////////
    /////                       Oracle                                     //////
    //////////////////////////////////////////////////////////////////////////////

    private static class SpatialType_oracle extends SpatialType {

        @Override
        public String name() {
            return "oracle";
        }

        @Override
        public String getDescription() {
            return "Oracle Spatial";
        }

        @Override
        public String getLngLatField() {
            // The geometry column itself is selected, and the point coordinates come from its
            // SDO_POINT X and Y attributes.
            return this.lrs_geom();
        }

        @Override
        public String getLatField() {
            return this.lrs_geom() + ".SDO_POINT.Y";
        }

        @Override
        public String getLngField() {
            return this.lrs_geom() + ".SDO_POINT.X";
        }

        /**
         * Builds from lrs_geom() directly, e.g. alias g gives g.lrs_geom.SDO_POINT.Y.
         */
        @Override
        public String getLatField_WithAlias(char alias) {
            return alias + "." + this.lrs_geom() + ".SDO_POINT.Y";
        }

        @Override
        public String getLngField_WithAlias(char alias) {
            return alias + "." + this.lrs_geom() + ".SDO_POINT.X";
        }

        @Override
        public String getInsertLngLat() {
            // The two placeholders fill the point's X and then Y; the SRID literal here matches
            // getSRID.
            return "MDSYS.SDO_GEOMETRY(2001, 8307, MDSYS.SDO_POINT_TYPE(?, ?, NULL), NULL, NULL)";

        }

        @Override
        public String getUpdateLngLat() {
            return this.lrs_geom() + ".SDO_POINT.X=?, " + this.lrs_geom() + ".SDO_POINT.Y=?";
        }

        @Override
        public int getSRID() {
            return 8307;
        }

        @Override
        protected String getSQRClassname() {
            return "com.oracle.spatial.OracleSpatial";

        }
    }
////////////////////////////////////////////////////////////////////////////////
    /////                       ArcSDE                                     //////
    //////////////////////////////////////////////////////////////////////////////

    private static class SpatialType_arcsde extends SpatialType {

        /**
         * Starts at 3 and is the only SRID that setSRID can change; the insert and update
         * fragments read it on each call.
         */
        private int variableSRID = 3;

        @Override
        public String name() {
            return "arcsde";
        }

        @Override
        public String getDescription() {
            return "Arc SDE";
        }

        @Override
        public boolean isArcSDE() {
            return true;
        }

        @Override
        public String getLngLatField() {
            return this.lrs_geom();
        }

        @Override
        public String getLatField() {
            return "sde.st_y(" + this.lrs_geom() + ")";
        }

        @Override
        public String getLngField() {
            return "sde.st_x(" + this.lrs_geom() + ")";
        }

        @Override
        public String getLatField_WithAlias(char alias) {
            return "sde.st_y(" + alias + "." + this.lrs_geom() + ")";
        }

        @Override
        public String getLngField_WithAlias(char alias) {
            return "sde.st_x(" + alias + "." + this.lrs_geom() + ")";
        }

        @Override
        public String getInsertLngLat() {
            // Example after setSRID(4326): sde.st_point (?, ?, 4326).
            return "sde.st_point (?, ?, " + this.variableSRID + ")";
        }

        @Override
        public String getUpdateLngLat() {
            // The update assigns a whole new point to the geometry column instead of setting X and
            // Y separately.
            return this.lrs_geom() + "=sde.st_point (?, ?, " + this.variableSRID + ")";
        }

        @Override
        public int getSRID() {
            return this.variableSRID;
        }

        @Override
        public void setSRID(int value) {
            this.variableSRID = value;
        }

        @Override
        protected String getSQRClassname() {
            return "com.esri.EsriStGeometry";
        }
    }
////////////////////////////////////////////////////////////////////////////////
    /////                       MS Geography                               //////
    //////////////////////////////////////////////////////////////////////////////

    private static class SpatialType_msgeography extends SpatialType {

        @Override
        public String name() {
            return "msgeography";
        }

        @Override
        public String getDescription() {
            return "MS Geography";
        }

        @Override
        public String getLngLatField() {
            return this.lrs_geom();
        }

        @Override
        public String getLatField() {
            return this.lrs_geom() + ".Lat";
        }

        @Override
        public String getLngField() {
            return this.lrs_geom() + ".Long";
        }

        /**
         * Reuses getLatField, so alias g gives g.lrs_geom.Lat.
         */
        @Override
        public String getLatField_WithAlias(char alias) {
            return alias + "." + this.getLatField();
        }

        @Override
        public String getLngField_WithAlias(char alias) {
            return alias + "." + this.getLngField();
        }

        @Override
        public String getInsertLngLat() {
            // Builds the well-known text POINT(x y) inside SQL by casting each placeholder to a
            // decimal, then to text, and concatenating the parts. The first placeholder is X with
            // 9 decimal places and the second is Y with 8.
            return "geography::STGeomFromText('POINT(' + CAST(CAST(? AS decimal(13, 9)) AS varchar) + ' ' + CAST(CAST(? AS decimal(13, 8)) AS varchar) + ')', 4326)";
        }

        @Override
        public String getUpdateLngLat() {
            // Assigns the same point expression that the insert uses, so both stay in step.
            return this.lrs_geom() + "=" + this.getInsertLngLat();
        }

        @Override
        public int getSRID() {
            return 4326;
        }

        @Override
        protected String getSQRClassname() {
            return "com.microsoft.sqlserver.SQLServerGeographySpatial";
        }
    }
////////////////////////////////////////////////////////////////////////////////
    /////                       MS Geometry                                //////
    //////////////////////////////////////////////////////////////////////////////   

    private static class SpatialType_msgeometry extends SpatialType {

        @Override
        public String getDescription() {
            return "MS Geometry";
        }

        @Override
        public String name() {
            return "msgeometry";
        }

        @Override
        public String getLngLatField() {
            return this.lrs_geom();
        }

        /**
         * getLatField and getLngField are not overridden here, so they return the base column
         * names while these aliased forms read the geometry's STY and STX.
         */
        @Override
        public String getLatField_WithAlias(char alias) {
            return alias + "." + this.lrs_geom() + ".STY";
        }

        @Override
        public String getLngField_WithAlias(char alias) {
            return alias + "." + this.lrs_geom() + ".STX";
        }

        @Override
        public String getInsertLngLat() {
            return "geometry::STPointFromText('POINT(? ?)', 4326)";
        }

        @Override
        public String getUpdateLngLat() {
            return null;
        }

        @Override
        public int getSRID() {
            return 0;
        }

        @Override
        protected String getSQRClassname() {
            return null;
        }
    }
////////////////////////////////////////////////////////////////////////////////
    /////                       MySQL Geometry                             //////
    //////////////////////////////////////////////////////////////////////////////   

    private static class SpatialType_mysqlgeometry extends SpatialType {

        @Override
        public String getDescription() {
            return "MySQL Geometry";
        }

        @Override
        public String name() {
            return "mysqlgeometry";
        }

        @Override
        public String getLngLatField() {
            return this.lrs_geom();
        }

        @Override
        public String getLatField() {
            return "ST_Y(" + this.lrs_geom() + ")";
        }

        @Override
        public String getLngField() {
            return "ST_X(" + this.lrs_geom() + ")";
        }

        @Override
        public String getLatField_WithAlias(char alias) {
            return "ST_Y(" + alias + "." + this.lrs_geom() + ")";
        }

        @Override
        public String getLngField_WithAlias(char alias) {
            return "ST_X(" + alias + "." + this.lrs_geom() + ")";
        }

        @Override
        public String getInsertLngLat() {
            // Builds the POINT(x y) text with CONCAT and passes no SRID argument to
            // ST_GeomFromText.
            return "ST_GeomFromText(CONCAT('POINT(', ?, ' ', ?, ')'))";
        }

        @Override
        public String getUpdateLngLat() {
            // The update reuses the insert expression for the geometry column.
            return this.lrs_geom() + "=" + this.getInsertLngLat();
        }

        @Override
        public int getSRID() {
            return 4326;
        }

        @Override
        protected String getSQRClassname() {
            return "com.mysql.MySQLGeometrySpatial";
        }
    }
////////////////////////////////////////////////////////////////////////////////
    /////                       Post GIS                                   //////
    //////////////////////////////////////////////////////////////////////////////   

    private static class SpatialType_postgis extends SpatialType {

        @Override
        public String getDescription() {
            return "Post GIS";
        }

        @Override
        public String name() {
            return "postgis";
        }

        @Override
        public String getLngLatField() {
            return this.lrs_geom();
        }

        @Override
        public String getLatField() {
            return "ST_Y(" + this.lrs_geom() + ")";
        }

        @Override
        public String getLngField() {
            return "ST_X(" + this.lrs_geom() + ")";
        }

        @Override
        public String getLatField_WithAlias(char alias) {
            return "ST_Y(" + alias + "." + this.lrs_geom() + ")";
        }

        @Override
        public String getLngField_WithAlias(char alias) {
            return "ST_X(" + alias + "." + this.lrs_geom() + ")";
        }

        @Override
        public String getInsertLngLat() {
            // The SRID is taken from getSRID at call time, so the fragment ends with , 4326).
            return "ST_GeomFromText(CONCAT('POINT(',?, ' ', ?,')'), " + this.getSRID() + ")";
        }

        @Override
        public String getUpdateLngLat() {
            return this.lrs_geom() + "=" + this.getInsertLngLat();
        }

        @Override
        public int getSRID() {
            return 4326;
        }

        @Override
        protected String getSQRClassname() {
            return "com.postgre.PostGISSpatial";
        }
    }
}
