/*
 * Renders a traffic camera network as one HTML table, with a block per camera index: a title row
 * with map and index links, a column header row, and one striped row per camera showing its
 * identifiers, a static map thumbnail and either a live view or a placeholder. When a new-record
 * script is configured and the network allows additions, each block also gets an entry form whose
 * Save button calls that script with the form values. print builds the table through toTable and
 * writes it only when there is at least one index. The options object is read by every rendering
 * method and controls image height, click behaviour, alt text and how many live views appear
 * before placeholders take over.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLIFrame;
import com.wellalin.htmlutils.HTMLImage;
import com.wellalin.htmlutils.HTMLInput;
import com.wellalin.htmlutils.HTMLInputButton;
import com.wellalin.htmlutils.HTMLObject;
import com.wellalin.htmlutils.HTMLObjectList;
import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLSelect;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.CustomTrafficCameraNetwork;
import com.wellalin.traffic.TrafficCameraIndex;
import com.wellalin.traffic.TrafficCameraView;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.tagext.LanguageLabel;
import com.wellalin.traffic.thirdparty.google.GoogleMapsURL;
import com.wellalin.traffic.thirdparty.google.GoogleStaticMap;
import com.ixnovia.apputils.LatLngPoint;

import java.io.Writer;
import java.util.Iterator;

public class CameraListTable
{
    /** Various options for customizing output display */
    public final CameraListTableOptions options = new CameraListTableOptions();

    /**
     * Writes nothing at all when toTable returns null, which happens only when the network has no
     * indexes.
     */
    public void print( Writer out, CustomTrafficCameraNetwork camNet, User user ) throws Exception
    {
        HTMLTable table = toTable( camNet, user );
        if( table != null )
            HTMLRenderer.render( out, table );
    }

    /**
     * Fills cells 0 to 6 with localized column titles; the eighth column, which holds the live
     * view, gets no title here.
     */
    private void addHeader( HTMLTableRow row, User user )
    {
        row.setStyleClass( "tdsubtitle" );
        row.getCell( 0 ).setValue( LanguageLabel.getMessage( 1319, user ));
        row.getCell( 1 ).setValue( LanguageLabel.getMessage( 166, user ));
        row.getCell( 2 ).setValue( LanguageLabel.getMessage( 1205, user ));
        row.getCell( 3 ).setValue( LanguageLabel.getMessage( 1797, user ));
        row.getCell( 4 ).setValue( LanguageLabel.getMessage( 217, user ));
        row.getCell( 5 ).setValue( LanguageLabel.getMessage( 1951, user ));
        row.getCell( 6 ).setValue( LanguageLabel.getMessage( 227, user ));
    }

    /**
     * Walks the indexes in order, adding rows for each. Returns null when there are none, so
     * callers must handle a missing table.
     */
    private HTMLTable toTable( CustomTrafficCameraNetwork camNet, User user ) throws Exception
    {
        int urls = camNet.getNumberOfIndexes();
        if( urls == 0 )
            return null;

        HTMLTable result = new HTMLTable( 0,0,0,8 );

        result.setStyleClass( "tablelist" );
        result.setCaption( LanguageLabel.getMessage( 2090, user )).setStyleClass( "tdtitle" );

        for( int indexId=0; indexId<urls; indexId ++ )
        {
            // The credit spans columns 0 to 5, so that the map link in cell 6 and the index link
            // in cell 7 line up beside it.
            final int INDEX_HEADER_COLS = 6;
            TrafficCameraIndex ind = camNet.getCameraIndex( indexId, true );

            HTMLTableRow row = result.addBodyRow();
            row.setStyleClass( "tdsubtitle1" );
            // When the index has no credit, the title falls back to the same label used as the
            // index link text.
            String credit = ind.credit != null ?
                           ind.credit :
                           LanguageLabel.getMessage( 1140, user );

            row.setColSpan( 0, INDEX_HEADER_COLS, credit );

            // The map link identifies the index by its position in the network, passed as a
            // string.
            HTMLAnchor viewAllMap = ViewStationHTMLAnchor.viewTrafficMap( "Cameras", Integer.toString(indexId), null, null );
            viewAllMap.setText( LanguageLabel.getMessage( 1625, user ));
            viewAllMap.setToOpenNewWindow();
            row.getCell( 6 ).setValue( viewAllMap );

            HTMLAnchor viewAll = new HTMLAnchor( ind.indexUrl, LanguageLabel.getMessage( 1140, user ));
            viewAll.setTitle( credit );
            viewAll.setToOpenNewWindow();
            row.getCell( 7 ).setValue( viewAll );

            addHeader( result.addBodyRow(), user );

            if( ind.numberOfCameras() > 0 )
            {
                int countCameras=0;
                // The cap depends on the index-level image flag: image indexes use MAX_IMAGES (100
                // by default) and the others use MAX_FRAMES (20).
                int MAX_VIEWS = ind.urlIsImageOrPage ?
                                    options.MAX_IMAGES :
                                    options.MAX_FRAMES;

                // Flipped before each row is styled, so the first camera row is "tddataon" and
                // later rows alternate.
                boolean toggle=false;
                for( Iterator<TrafficCameraView> it=ind.getCameras(); it.hasNext(); )
                {
                    TrafficCameraView cam = it.next();

                    countCameras ++;

                    toggle = !toggle;
                    row = result.addBodyRow();
                    row.setStyleClass( toggle ? "tddataon" : "tddataoff" );
                    row.getCell(0).getCellStyle().textStyle.setTextAlign( CSS_Constants.right );

                    int i=0;

                    // A viewID of 0 leaves the ID unchanged. Otherwise it adds a cyclical marker,
                    // or the view number; for example camera "A1" with non-cycling view 3 becomes
                    // "A1 [view 3]".
                    StringBuilder cameraId = new StringBuilder( cam.cameraId );
                    if( cam.viewID != 0 )
                    {
                        if( cam.imageCycles() )
                            cameraId.append(" [cyclical]");         // cyclical
                        else
                        {
                            cameraId.append(" [view ");         // 'view'
                            cameraId.append( cam.viewID );
                            cameraId.append( "]" );
                        }
                    }

                    // Cells 0 to 5 are filled in this order, which leaves i at 6 after the facing
                    // cell.
                    row.getCell( i ++ ).setValue( cameraId.toString());
                    row.getCell( i ++ ).setValue( cam.region );
                    row.getCell( i ++ ).setValue( cam.routeId );
                    row.getCell( i ++ ).setValue( cam.exitNo );
                    row.getCell( i ++ ).setValue( cam.description );
                    row.getCell( i++ ).setValue( cam.getFacing());
                    // i has already moved past the facing cell, so i-1 points back at it (cell 5)
                    // to centre it.
                    row.getCell( i -1  ).getCellStyle().textStyle.setTextAlign( CSS_Constants.center );

                    // A zero latitude means there are no coordinates, so cell 6 stays empty. i
                    // still advances below, which keeps the live view in column 7.
                    if( cam.latLng[0] != 0.0 )
                    {
                        GoogleMapsURL url = new GoogleMapsURL( cam.latLng[0], cam.latLng[1] );
                        GoogleStaticMap sm = url.asStaticMap( 13,
                                                              120,
                                                              options.imageHeightPx,
                                                              cam.cameraId,
                                                              true );
                        String src = sm.toString();
                        HTMLImage map = new HTMLImage( src );
                        // Clicking the thumbnail opens the station finder, searching around this
                        // camera's coordinates.
                        map.getActions().setOnClickWindowOpen(
                                StationFinderSelectionForm.getSimpleLinkForSearchByLatLong( cam.latLng[0], cam.latLng[1], 1.0 ));
                        map.setTitle( LanguageLabel.getMessage( 1857, user ));
                        row.getCell( i ).setValue( map );
                    }
                    i ++;

                    // countCameras is incremented before this test, so with a cap of 100 cameras 1
                    // to 99 get live views and the 100th onward get placeholders.
                    if( countCameras < MAX_VIEWS )
                    {
                        row.getCell( i ).setValue( showImage( cam ));
                    }
                    else
                    {
                        row.getCell( i ).setValue( showEmptyImage( cam ));
                    }
                    i ++;
                }
            }

            // The whole entry form, a title, headers, inputs and Save, is repeated for each index
            // when both conditions hold.
            if( options.newRecordEvent != null &&
                camNet.canAddCamera())
            {
                int i = 0;
                row = result.addBodyRow();
                row.setColSpan( 0, INDEX_HEADER_COLS, ind.credit + " - " + LanguageLabel.getMessage( 1950, user ));
                row.setStyleClass( "tdsubtitle1" );

                row = result.addBodyRow();
                row.setStyleClass( "tdsubtitle" );
                // Same titles as addHeader, except that the last column is labelled for coordinate
                // entry.
                row.setCellValues( new Object[]{
                        LanguageLabel.getMessage( 1319, user ),
                        LanguageLabel.getMessage( 166, user   ),
                        LanguageLabel.getMessage( 1205, user  ),
                        LanguageLabel.getMessage( 1797, user  ),
                        LanguageLabel.getMessage( 217, user   ),
                        LanguageLabel.getMessage( 1951, user  ),
                        LanguageLabel.getMessage( 1671, user  ),
                 });

                // Input Row
                // ---------
                row = result.addBodyRow();
                row.setStyleClass( "tddataon" );
                // Every input id ends in the index position, so several forms on one page stay
                // distinct. The Save script and the map button find this index's fields through
                // these ids, while the form field names stay unsuffixed.
                HTMLInput btnCamera = HTMLInput.newEdit( "cameraid", null, 8, -1 );
                btnCamera.setTitle( LanguageLabel.getMessage( 1319, user ));
                btnCamera.setId("cameraid" + indexId);
                // Defaults to "0", the view ID that the listing shows without a view suffix.
                HTMLInput btnViewId = HTMLInput.newEdit( "viewid", "0", 8, -1 );
                btnViewId.setTitle( "View ID" );
                btnViewId.setId("viewid" + indexId);

                // Hidden field carrying the index position; it becomes the first argument of the
                // Save call.
                HTMLInput edIndexid = HTMLInput.newHidden( "indexid", indexId );
                edIndexid.setId("indexid" + indexId);

                HTMLObjectList list = new HTMLObjectList();
                list.addHTML( btnCamera);
                list.addBR();
                list.addHTML( btnViewId);
                list.addHTML( edIndexid );
                row.getCell( i++ ).setValue( list );

                HTMLInput btnRegion = HTMLInput.newEdit( "region", null, 16, -1 );
                btnRegion.setTitle( LanguageLabel.getMessage( 166, user ));
                btnRegion.setId("region" + indexId);
                row.getCell( i ++ ).setValue( btnRegion );

                HTMLInput btnRouteId = HTMLInput.newEdit( "routeid", null, 8, -1 );
                btnRouteId.setTitle( LanguageLabel.getMessage( 1205, user ));
                btnRouteId.setId("routeid" + indexId);
                row.getCell( i ++ ).setValue( btnRouteId );

                HTMLInput btnExit = HTMLInput.newEdit( "exitno", null, 3, -1 );
                btnExit.setTitle( LanguageLabel.getMessage( 1797, user ));
                btnExit.setId("exitno" + indexId);
                row.getCell( i ++ ).setValue( btnExit );

                HTMLInput btnDesc = HTMLInput.newEdit( "description", null, 20, -1 );
                btnDesc.setTitle( LanguageLabel.getMessage( 217, user ));
                btnDesc.setId("description" + indexId);
                row.getCell( i ++ ).setValue( btnDesc );

                HTMLSelect facing = new HTMLSelect("facing");
                facing.setTitle( LanguageLabel.getMessage( 1951, user ));
                facing.setId("facing" + indexId);
                facing.addItem( "N", LanguageLabel.getMessage( 763, user ), false ); // N
                facing.addItem( "E", LanguageLabel.getMessage( 765, user ), false ); // E
                facing.addItem( "S", LanguageLabel.getMessage( 767, user ), false ); // S
                facing.addItem( "W", LanguageLabel.getMessage( 769, user ), false ); // W
                row.getCell( i++ ).setValue( facing );

                // Latitude and longitude inputs stacked in one cell. Their ids "lat"+indexId and
                // "lng"+indexId are what the map button and Save script refer to.
                HTMLObjectList gps = new HTMLObjectList();
                final String LAT_ID = "ref_latitude";
                final String LNG_ID = "ref_longitude";
                HTMLInput btnLat = HTMLInput.newEdit( LAT_ID, null, 20, -1 );
                btnLat.setId("lat" + indexId);
                gps.addHTML( btnLat );
                gps.addBR();
                HTMLInput btnLng = HTMLInput.newEdit( LNG_ID, null, 20, -1 );
                btnLng.setId("lng" + indexId);
                gps.addHTML( btnLng );
                row.getCell( i++ ).setValue( gps );

                // Add Map Button
                // --------------
                LatLngPoint latlng = WimnetWebHelper.getWimnetService().getConfiguration().getProgramOptions().getDefaultLatLng();
                // The map picker starts at the service's configured default location and is given
                // the ids of this index's latitude and longitude fields to fill in.
                HTMLObject mapBtn = SiteSetupWidget.newMapButton( latlng.toLatLngHeight(),
                        LanguageLabel.getMessage( 2089, user ),
                        "Enter Camera Coordinates",
                        "btnMapOnClick" + indexId,
                        "lat" + indexId,
                        "lng" + indexId,
                        null,
                        user );
                row.getCell( i++ ).setValue( mapBtn );

                // Add Save Button
                // ---------------
                StringBuilder onClick = new StringBuilder( options.newRecordEvent );
                onClick.append( '(' );
                appendElementByID( onClick, indexId, "indexid",     ',' );
                appendElementByID( onClick, indexId, "cameraid",    ',' );
                appendElementByID( onClick, indexId, "region",      ',' );
                appendElementByID( onClick, indexId, "routeid",     ',' );
                appendElementByID( onClick, indexId, "exitno",      ',' );
                appendElementByID( onClick, indexId, "description", ',' );
                appendElementByID( onClick, indexId, "facing",      ',' );
                appendElementByID( onClick, indexId, "lat",         ',' );
                appendElementByID( onClick, indexId, "lng", ',' );
                appendElementByID( onClick, indexId, "viewid", ')' );

                // The Save button sits on its own row, spanning the table and right-aligned.
                HTMLInputButton submit = HTMLInput.newButton( "Save", onClick.toString());
                submit.setSize(80);
                row = result.addBodyRow();
                row.setColSpan( submit );
                row.getCell( 0 ).getCellStyle().textStyle.setTextAlign( CSS_Constants.right );
                row.setStyleClass( "tddataon" );

            }

            // A blank spacer row separates index blocks; none is added after the last one.
            if( indexId < (urls-1))
                result.addBodyRow();
        }

        return result;
    }

    /**
     * Appends an expression reading the value of the element whose id is ID followed by indexID,
     * then the given separator; for example "region" and 2 give
     * document.getElementById('region2').value.
     */
    private void appendElementByID( StringBuilder onClick, int indexID, String ID, char afterChar )
    {
        onClick.append( "document.getElementById('" );
        onClick.append( ID );
        onClick.append( indexID );
        onClick.append( "').value" );
        onClick.append( afterChar );
    }

    /**
     * Chooses by the camera's own image flag: image URLs become an img element and anything else
     * an iframe. Also used outside this table because it is public.
     */
    public HTMLObject showImage( TrafficCameraView cam )
    {
        String url = cam.getUrl( null, null );
        HTMLObject image;
        if( cam.urlIsImageOrPage())
        {
            HTMLImage img = new HTMLImage( url );

            img.getImgStyle().noBorder();
            // A true altForImageShortOrLong gives just the camera ID as alt text; false builds the
            // longer text from description, facing and ID.
            if( options.altForImageShortOrLong )
                img.setAlt( cam.cameraId );
            else
                img.setAlt( toImageLongAlt( cam ));

            img.setTitle( cam.cameraId );
            // onClickShowImage takes precedence. When both options are set, the image opens in a
            // new window and imageOnClick is ignored.
            if( options.onClickShowImage )
            {
                img.getActions().setOnClickWindowOpen( url,
                        "trafficservercamview",
                        -1,
                        -1,
                        600,
                        500,
                        true,
                        false,
                        false,
                        null);
            }
            else if( options.imageOnClick != null )
                img.getActions().setOnClick( options.imageOnClick );

            // A non-positive height leaves the image at its natural size.
            if( options.imageHeightPx > 0 )
                img.setHeight( options.imageHeightPx );

            image = img;
        }
        else
        {
            // Page URLs are embedded in a borderless frame sized from the camera's
            // defaultWidthHeight, where index 0 is the width and index 1 the height.
            HTMLIFrame f = new HTMLIFrame( url );
            f.getIFrameStyle().borderStyle.noBorder();
            f.setHeightPx( cam.defaultWidthHeight[ 1 ] );
            f.setWidthPx( cam.defaultWidthHeight[ 0 ] );
            image = f;
        }
        return image;
    }

    /**
     * Mirrors showImage's sizing and labels but sets no source, so rows past the cap do not load
     * the camera URL when the page opens.
     */
    private HTMLObject showEmptyImage( TrafficCameraView cam )
    {
        HTMLObject image;
        if( cam.urlIsImageOrPage() )
        {
            HTMLImage img = new HTMLImage( "" );
            img.getImgStyle().noBorder();
            if( options.altForImageShortOrLong )
                img.setAlt( cam.cameraId );
            else
                img.setAlt( toImageLongAlt( cam ));

            img.setTitle( cam.cameraId );
            // Setting imageOnClick only enables click-to-load here. Its script text is not used;
            // the click instead points this image's src at the camera URL.
            if( options.imageOnClick != null )
                img.getActions().setOnClick( "this.src='" + cam.getUrl( null, null ) + "'" );
            if( options.imageHeightPx > 0 )
                img.setHeight( options.imageHeightPx );

            image = img;
        }
        else
        {
            // A blank frame with a thin white border keeps the row's layout without loading the
            // camera page.
            HTMLIFrame f = new HTMLIFrame("#");
            f.getIFrameStyle().borderStyle.setAll( 0, "thin", "white" );
            f.setHeightPx( cam.defaultWidthHeight[ 1 ] );
            f.setWidthPx( cam.defaultWidthHeight[ 0 ] );
            image = f;
        }
        return image;
    }

    /**
     * Joins only the parts that are present; for example description "Main St", facing "N" and ID
     * "A1" give "Main St Facing: N [A1]".
     */
    private String toImageLongAlt( TrafficCameraView camera )
    {
        StringBuffer alt = new StringBuffer();
        if( camera.description != null )
        {
            alt.append( camera.description );
            alt.append(' ');
        }
        if( camera.getFacing() != null )
        {
            alt.append( "Facing: " + camera.getFacing() );
            alt.append(' ');
        }
        if( camera.cameraId!= null )
        {
            alt.append('[');
            alt.append( camera.cameraId );
            alt.append(']');
        }
        return alt.toString();
    }

    /** Various options for customizing output display */
    public class CameraListTableOptions
    {
        // --- Properties
        // ---------------
        /** How big the image should be */
        public int imageHeightPx = 100;

        /** Opens the image in a new window when clicked on */
        public boolean onClickShowImage = false;

        /** If specified, used as the OnClick script of each image. */
        public String imageOnClick = null;

        /** If specified, used for adding new traffic cameras.
         *  The JavaScript has 10 parameters which come from the HTML
         *  INPUT boxes...
         */
        public String newRecordEvent = null;

        /** If true image alt is a simple camera-ID. Otherwise, it displays a more
         *  encompassing description. */
        public boolean altForImageShortOrLong = true;

        /**
         * Per-index cap on live views for indexes whose URLs are not images; it is compared
         * against the running camera count in toTable.
         */
        public int MAX_FRAMES = 20;

        /**
         * Per-index cap on live views for image indexes; cameras at or beyond it get click-free or
         * click-to-load placeholders.
         */
        public int MAX_IMAGES = 100;

    }
}
