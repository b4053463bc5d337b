/*
 * Renders vehicle records as HTML in four layouts: a top view of wheel layout, a standard side
 * view, a condensed side view written as raw markup, and a one-row tiny view. The standard side
 * view stacks a header table, a stats table and an axle table, then optionally adds registration
 * details and photos. Drawing reads the shared VehicleImageOptions, which
 * setOptionsForStandardSideView fills with scales, flags and image paths from the service
 * configuration, so it has to run before any view that uses imageDir, wheelGif or greenDotGif. The
 * frame table, date formatter, text graphics and traffic tag are per-instance state that each draw
 * call overwrites, so one renderer should serve one render at a time. Static helpers turn a
 * vehicle's vendor status bits into a sized red dot image or into text, looking up the vehicle's
 * decoder for descriptions.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLImage;
import com.wellalin.htmlutils.HTMLInput;
import com.wellalin.htmlutils.HTMLObject;
import com.wellalin.htmlutils.HTMLObjectList;
import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableCell;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.CustomVehicleRegistrationSystem;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.AxleGroup;
import com.wellalin.traffic.common.LicensePlate;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficDataFile;
import com.wellalin.traffic.common.TrafficTag;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleRegistrationInformation;
import com.wellalin.traffic.common.VehicleStatusRecordEnum;
import com.wellalin.traffic.common.VehicleTextGraphics;
import com.wellalin.traffic.common.WimnetObject;

import java.io.PrintWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

/**
 * Utility functions to render vehicle records in HTML
 */
public class VehicleHTMLRenderer {

    /**
     * The reference is final, but its fields are public and mutable; every drawing method reads
     * them at call time, so a change applies to the next vehicle drawn.
     */
    public final VehicleImageOptions options;

    /**
     * The frame table is built once here, and drawSideView only overwrites its value cells for
     * each vehicle.
     */
    public VehicleHTMLRenderer(User user) {
        options = new VehicleImageOptions(user);
        vtg = new VehicleTextGraphics();
        vtg.setSpacePerDivision(1.6);
        tag = new TrafficTag();
        initFrameTable();
    }

    /**
     * produce a simple image of the top view showing the size and spacing of wheels and axles
     */
    public void drawTopView(Vehicle vehicle, int scale, PrintWriter out) throws Exception {
        // Each slot of profile holds the hundreds digit of its group's type code, e.g. type 212
        // gives 212 / 100 = 2, then 2 % 10 = 2. The loop assumes the group axle counts add up to
        // numberOfAxles, or profile overflows.
        int naxles = vehicle.numberOfAxles();
        int[] profile = new int[naxles];
        // create an array with a value for each axle, save it into the "profile" array
        int axleIndex = 0;
        for (int i = 0; i < vehicle.numberOfGroups(); i++) {
            final AxleGroup group = vehicle.getGroup(i);
            final int gaxles = group.numberOfAxles();
            int wheels = group.getAxleGroupType();
            wheels /= 100; // let's look at the hundreds digit
            wheels %= 10; // what is it, mod 10
            for (int j = 0; j < gaxles; j++) profile[axleIndex++] = wheels;
        }
        // The wheels of an axle are split evenly above and below the spacing row, at most two per
        // side.
        final int maxwheels = 4; // max number of wheels across axle
        String result = "<table border=\"1\" cellpadding=\"0\" cellspacing=\"0\">";
        // print the TOP wheels (wheels up)
        for (int wheels = maxwheels / 2; wheels > 0; wheels--) {
            result += "  <tr>";
            for (int axle = 0; axle < naxles; axle++) {
                result += "    <td align=\"right\">";
                if (profile[axle] >= wheels)
                    result += "    <img src=\"" + options.wheelGif + "\" />";
                result += "    </td>";
            }
            result += "  </tr>";
        }
        // print SPACING ROW
        result += "  <tr>";
        result += "    <td>&nbsp;</td>";
        // The first spacing cell is a blank placeholder under the first axle, and each later cell
        // is the gap to the previous axle times scale, rounded, e.g. 3.5 * 40 = 140 pixels.
        for (int axle = 1; axle < naxles; axle++) {
            result += "    <td align=\"right\" width=\"" + Math.round(vehicle.distanceBetweenAxles(axle - 1, axle) * scale) + "\">&nbsp;</td>";
        }
        result += "  </tr>";
        // print the BOTTOM wheels (wheels down)
        for (int wheels = 0; wheels < maxwheels / 2; wheels++) {
            result += "  <tr>";
            for (int axle = 0; axle < naxles; axle++) {
                result += "    <td align=\"right\">";
                if (profile[axle] > wheels)
                    result += "    <img src=\"" + options.wheelGif + "\" />";
                result += "    </td>";
            }
            result += "  </tr>";
        }
        result += "</table>";
        // The whole table is assembled as one string and written in a single print before the
        // flush.
        out.print(result);
        out.flush();
    }

    /**
     * set the image options for the "standard" view. Among other options,
     * this method sets the image directory from where we load standard wheel
     * and dot grafics.
     */
    public void setOptionsForStandardSideView(
            int lengthscale,
            int massScale,
            boolean showCheckBox,
            boolean showVendorCodeHRef,
            boolean expandHeaderTo100Pct,
            String showPhotoType
    ) {
        options.lengthscale = lengthscale;
        options.massscale = massScale;
        options.showWeightDist = true;
        options.showCheckBox = showCheckBox;
        options.showVendorCodeHRef = showVendorCodeHRef;
        options.showPhotoType = showPhotoType;
        // The direction flag is the negation of the configured drive side, and toVehicleNew uses
        // it to choose the arrow and the order of the axle columns.
        options.ltr_rtl = !WimnetWebHelper.getWimnetService().getConfiguration().getProgramOptions().getDriveRightOrLeft();
        // The second class is only appended in the stats table when the license carries the RSA
        // feature.
        options.showVehicleClass2 = WimnetWebHelper.getWimnetService().getLicense().hasRSA();

        // The gif names below are appended to this value directly, so the configured image
        // reference needs its own trailing separator.
        options.imageDir = WimnetWebHelper.getWimnetService().getConfiguration().getImgRefForDownload(); // option -> imgpath

        options.wheelGif = options.imageDir + "wheel.gif";
        options.greenDotGif = options.imageDir + "greendot.gif";

        options.expandHeaderTo100Pct = expandHeaderTo100Pct;
    }

    public void drawSideView(Vehicle veh, Writer out) throws Exception {
        // Weight rows are shown only when a positive mass scale was set and the vehicle has
        // positive gross mass. The default mass scale of 0 hides them.
        final boolean showWeight = options.massscale > 0 && veh.grossMass() > 0;
        drawSideView(veh, showWeight, out);
    }

    /**
     * add a two-item cell to HTML table. Then add a border to the cell
     */
    private void addTwoItems(HTMLTableCell cell, String label, Object value) {
        // The label and value are stacked on two lines in one cell, and a null value is shown as
        // "-".
        HTMLObjectList list = new HTMLObjectList();
        list.addText(label);
        list.addBR();
        if (value == null) value = "-";
        list.addText(value.toString());
        cell.setValue(list);
        cell.getCellStyle().boxStyle.borderStyle.setOneBorder(1, 1, "solid", "silver");
    }

    private void initFrameTable() {

        // The labels sit in the odd cells 1, 3 and 5. Cells 0, 2, 4 and 6 are left empty here for
        // the checkbox, time, vehicle id and location id that drawSideView writes for each
        // vehicle.
        frameTable = new HTMLTable(0, 1, 0, 7);
        frameTable.getTableStyle().fontStyle.setFontSizePx(12);
        frameTable.getTableStyle().boxStyle.setPadding(0);
        frameTable.getTableStyle().boxStyle.setMargin(0);
        frameTable.getTableStyle().boxStyle.borderStyle.collapse();
        frameTable.getTableStyle().boxStyle.borderStyle.setBorderStyle("none");
        frameTable.getBodyRow(0).setStyleClass("tddataon");
        frameTable.getBodyRow(0).getCell(1).setValue("Time:");
        frameTable.getBodyRow(0).getCell(1).getCellStyle().fontStyle.setBold();
        frameTable.getBodyRow(0).getCell(3).setValue("VehID:");
        frameTable.getBodyRow(0).getCell(3).getCellStyle().fontStyle.setBold();
        frameTable.getBodyRow(0).getCell(5).setValue("LocID:");
        frameTable.getBodyRow(0).getCell(5).getCellStyle().fontStyle.setBold();

    }
    private HTMLTable frameTable;

    /**
     * Each renderer instance has its own formatter.
     */
    private final SimpleDateFormat sdf = TimeUtils.simpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
    /**
     * This format keeps whole numbers only and is used for the load distribution percentage.
     */
    private final DecimalFormat df0  = new DecimalFormat("0");


    private void drawSideView(Vehicle veh, boolean showWeight, Writer out) throws Exception {

        // The checkbox name is "v_" plus the vehicle id, so a form can tell which vehicles were
        // selected.
        if (options.showCheckBox)
            frameTable.getBodyRow(0).getCell(0).setValue(
                    HTMLInput.newCheckbox("v_" + veh.getId(), null, false));
        frameTable.getBodyRow(0).getCell(2).setValue(sdf.format(veh.getDate()));
        frameTable.getBodyRow(0).getCell(4).setValue(veh.getId());
        frameTable.getBodyRow(0).getCell(6).setValue(veh.getLocId());

        // With weight the stats cells are Class, Speed, Length, Wheelbase, GVW, ESAL, Code and Tag
        // (8). Without weight, GVW and ESAL are dropped, leaving 6.
        final int statsTableCells = showWeight ? 8 : 6;

        HTMLTable statsTable = new HTMLTable(0, 1, 0, statsTableCells);
        statsTable.getTableStyle().fontStyle.setFontSizePx(12);
        statsTable.getTableStyle().backgroundStyle.setBackgroundColor("#FFF0F0");
        statsTable.getTableStyle().boxStyle.borderStyle.setAll(1, "solid", "silver");
        statsTable.getTableStyle().boxStyle.borderStyle.collapse();
        if (options.expandHeaderTo100Pct)
            statsTable.getTableStyle().boxStyle.setWidthPct(100);
        statsTable.getTableStyle().textStyle.setTextAlign(CSS_Constants.center);

        // The class text is built as the first class alone, or as e.g. "5 [12]" when the second
        // class is allowed.
        StringBuilder vc = new StringBuilder();
        vc.append(veh.getVehicleClass());
        if (options.showVehicleClass2) {
            vc.append(" [");
            vc.append(veh.getVehicleClass2());
            vc.append("]");
        }

        TrafficTag tt = new TrafficTag(veh.getTransmetrictag());

        int cellID = 0;
        // When showClassNumber is false, a null value is passed, so the cell shows "-".
        addTwoItems(statsTable.getBodyRow(0).getCell(cellID++), "Class", options.showClassNumber ? vc.toString() : null);
        addTwoItems(statsTable.getBodyRow(0).getCell(cellID++), "Speed (" + options.uf.getSpeedUnits() + ")", options.uf.formatSpeed(veh.getSpeed(), 0));
        // A non-positive length is treated as unknown and shown as "-".
        addTwoItems(statsTable.getBodyRow(0).getCell(cellID++), "Length", (veh.getLength() > 0) ? options.uf.formatDistance(veh.getLength(), 2) : null);
        addTwoItems(statsTable.getBodyRow(0).getCell(cellID++), "Wheelbase", options.uf.formatDistance(veh.wheelBase(), 2));

        if (showWeight) {
            // Gross mass is scaled by 1000 before formatting, and the label carries the minor mass
            // units.
            addTwoItems(statsTable.getBodyRow(0).getCell(cellID++), "GVW (" + options.uf.getMinorMassUnits() + ")", options.uf.formatMass(veh.grossMass() * 1000.0, 0));
            addTwoItems(statsTable.getBodyRow(0).getCell(cellID++), "ESAL", options.uf.format(veh.getESA(), 2));
        }

        // A positive vendor status is shown either as its number followed by a red dot image, or
        // as the set flag numbers as text. Zero or negative shows "-".
        if (veh.getVendorstatus() > 0) {
            if (options.showVendorCodeHRef) {
                HTMLObjectList cd = new HTMLObjectList();
                cd.addText("Code");
                cd.addBR();
                cd.addText(Integer.toString(veh.getVendorstatus()) + " ");
                HTMLObject img = convertVendorStatusToHTML(veh, options.imageDir);
                cd.addHTML(img);
                // This cell skips addTwoItems, so it gets the same silver border set by hand
                // before the cell index is advanced.
                statsTable.getBodyRow(0).getCell(cellID).getCellStyle().boxStyle.borderStyle.setOneBorder(1, 1, "solid", "silver");
                statsTable.getBodyRow(0).getCell(cellID++).setValue(cd);
            } else {
                // Flag numbers, separated by blank
                final StringBuilder flags = new StringBuilder();
                // Passing false makes the helper write 1-based flag numbers separated by spaces,
                // e.g. "1 5", and never descriptions.
                toVendorStatusString(veh, getVendorCodes(veh), false, flags);
                addTwoItems(statsTable.getBodyRow(0).getCell(cellID++), "Code", flags);
            }
        } else
            addTwoItems(statsTable.getBodyRow(0).getCell(cellID++), "Code", null);

        addTwoItems(statsTable.getBodyRow(0).getCell(cellID++), "Tag", tt.toString());

        // The axle table is built first. The tables are then written in order: frame, stats,
        // axles.
        HTMLTable vehTable = toVehicleNew(veh, showWeight);
        HTMLRenderer.render(out, frameTable);
        HTMLRenderer.render(out, statsTable);
        HTMLRenderer.render(out, vehTable);

        // Registration is looked up only when the option is on and the vehicle carries a plate.
        if (options.showRegistrationInfo && veh.getLicensePlate() != null) {
            CustomVehicleRegistrationSystem registrationSystem =
                    WimnetWebHelper.getWimnetService().
                    getApplicationCustomizationFactory().getVehicleRegistrationSystem();
            // Any exception while building the plate, looking up the registration or filling the
            // table drops the whole table silently. The break below is still written.
            try {
                LicensePlate lp = registrationSystem.buildLicensePlate(veh.getLicensePlate());
                VehicleRegistrationInformation vri = registrationSystem.getRegistration(lp);
                NameValueTableEditor ed = new NameValueTableEditor(options.user,
                        "Registration Information", true, false);
                ed.setColumnHeaders("Registration Property", "Details");
                HTMLTable table = ed.toTable();
                table.getHeaderRow(0).setStyleClass("tdsubtitle");
                table.getCaption().setStyleClass("tdtitle");
                table.setStyleClass("tablelist");
                ed.addText("reglic", "License Plate", vri.licensePlate.toString(), 0, 0);
                ed.addText("regto", "Registered To", vri.registeredEntity, 0, 0);
                ed.addText("regvin", "Vehicle Id Number (VIN)", vri.VIN, 0, 0);
                ed.addText("regvtp", "Vehicle Type", vri.vehicleType, 0, 0);
                ed.addText("regmke", "Make", vri.vehicleMake, 0, 0);
                ed.addText("regmod", "Model", vri.vehicleModel, 0, 0);
                ed.addNumeric("regyer", "Year", vri.vehicleYear, 0, 0);
                // Each registration flag becomes its own row, all sharing the key "regflag" and
                // shown in upper case.
                for (VehicleRegistrationInformation.VehicleRegistrationFlag flag : vri.flags)
                    ed.addText("regflag", "Flag", flag.name().toUpperCase(), 0, 0);
                table.columnOperations(0).setBodyStyleClass("tdsubtitle");
                HTMLRenderer.render(out, table);
            } catch (Exception e) { }
            out.write("<br />");
        }

        if (options.showPhotoType != null) {
            // Photos are counted by location and vehicle time, so the URL for each image is built
            // from the same pair plus the image index.
            int numberOfImages = WimnetWebHelper.getWimnetService().
                    getPs().getPsVehicleImages().numberOfVehicleImages(veh.getLocId(), veh.getTime());
            if (numberOfImages > 0) {
                out.write("<br />");
                HTMLTable photoTable = new HTMLTable(0, 0, 0, 1);
                // Each photo takes two rows of the one-column table: a caption "Image n" numbered
                // from 1, then the bordered image.
                for (int imgid = 0; imgid < numberOfImages; imgid++) {
                    HTMLTableRow row = photoTable.addBodyRow();
                    row.setStyleClass("tdsubtitle");
                    row.getCell(0).setValue("Image " + (imgid+1));
                    row = photoTable.addBodyRow();
                    HTMLImage img = new HTMLImage(
                                ViewStationHTMLAnchor.getVehiclePhotoUrl(options.showPhotoType,
                                veh.getLocId(), veh.getTime(), imgid));
                    img.getImgStyle().boxStyle.borderStyle.setAll(1, "solid", "black");
                    row.getCell(0).setValue(img);
                }
                HTMLRenderer.render(out, photoTable);
            }
        }

    }

    /**
     * Builds the axle grid with numberOfAxles + 1 columns and 2, 4 or 5 rows: spacing and wheels,
     * then mass and bars when weight is shown, plus a percentage row between them when
     * showWeightDist is set.
     */
    private HTMLTable toVehicleNew(Vehicle veh, boolean showWeight) {
        final HTMLImage wheel = new HTMLImage(options.wheelGif);

        int rows = 2;
        if (showWeight) {
            rows += 2;
            if (options.showWeightDist)
                rows++;
        }
        HTMLTable table = new HTMLTable(0, rows, veh.numberOfAxles()+1);

        table.getTableStyle().boxStyle.borderStyle.collapse();
        table.getTableStyle().fontStyle.setFontSizePx(11);

        // Row 0 holds the axle spacings, and row 1 holds the wheels plus the travel-direction
        // arrow in the spare column.
        table.getBodyRow(0).getRowStyle().backgroundStyle.setBackgroundColor("#F0F0FF");
        // direction of travel
        if (options.ltr_rtl)
            table.getBodyRow(1).getCell(0).setValue("<=");
        else
            table.getBodyRow(1).getCell(veh.numberOfAxles()).setValue("=>");
        table.getBodyRow(1).getRowStyle().backgroundStyle.setBackgroundColor("#FFFFF0");
        table.getBodyRow(1).getRowStyle().textStyle.setTextAlign(options.ltr_rtl ? CSS_Constants.left : CSS_Constants.right);

        // weight row
        if (showWeight) {
            table.getBodyRow(2).getRowStyle().backgroundStyle.setBackgroundColor("#F0FFF0");
            table.getBodyRow(2).getRowStyle().textStyle.setTextAlign(options.ltr_rtl ? CSS_Constants.left : CSS_Constants.right);
            if (options.showWeightDist) {
                table.getBodyRow(3).getRowStyle().backgroundStyle.setBackgroundColor("#F0FFF0");
                table.getBodyRow(3).getRowStyle().textStyle.setTextAlign(options.ltr_rtl ? CSS_Constants.left : CSS_Constants.right);
            }
            // weight dots
            table.getBodyRow(options.showWeightDist ? 4 : 3).getRowStyle().backgroundStyle.setBackgroundColor("#F0FFF0");
            table.getBodyRow(options.showWeightDist ? 4 : 3).getRowStyle().textStyle.setTextAlign(options.ltr_rtl ? CSS_Constants.left : CSS_Constants.right);
            table.getBodyRow(options.showWeightDist ? 4 : 3).getRowStyle().textStyle.setVerticalAlign(CSS_Constants.top);
        }

        for (int i = 0; i < veh.numberOfAxles(); i++) {

            // For 3 axles left to right, the wheels go to columns 1, 2 and 3 and the arrow to
            // column 0. Right to left, the wheels go to columns 2, 1 and 0 and the arrow to column
            // 3.
            final int wheelIndex = options.ltr_rtl ? i + 1 : veh.numberOfAxles() - i - 1;
            // The spacing before axle i goes in the column of the axle ahead of it, e.g. left to
            // right, the spacing of axle 1 sits in column 1 above axle 0's wheel.
            final int spacingIndex = options.ltr_rtl ? i : veh.numberOfAxles() - i;

            // spacing
            if (i > 0) {
                table.getBodyRow(0).getCell(spacingIndex).getCellStyle().textStyle.setTextAlign(CSS_Constants.center);
                table.getBodyRow(0).getCell(spacingIndex).setValue(options.uf.formatDistance(veh.getAxle(i).getSpacing(), 2));
            }
            // wheels
            table.getBodyRow(1).getCell(wheelIndex).setValue(wheel);
            // The wheel cell is widened to the following axle gap times the length scale, which
            // spreads the wheels to scale.
            table.getBodyRow(1).getCell(wheelIndex).getCellStyle().boxStyle.setWidthPx((int) Math.round(veh.distanceBetweenAxles(i, i + 1) * options.lengthscale));

            // weight
            if (showWeight) {
                // The bar height is mass scale times axle mass, truncated and capped at 1000
                // pixels, e.g. 10 * 8.4 gives 84.
                int length = (int) (options.massscale * veh.getAxle(i).getMass());
                if (length > 1000) length = 1000;
                final HTMLImage wheelWeight = new HTMLImage(options.greenDotGif);
                wheelWeight.setWidth(2);
                wheelWeight.setHeight(length);
                // The bar gets a 10 pixel margin on one side only, mirrored by direction, so it
                // sits under its wheel.
                wheelWeight.getImgStyle().boxStyle.setMargin(0, options.ltr_rtl ? 0 : 10, 0, options.ltr_rtl ? 10 : 0);
                table.getBodyRow(2).getCell(wheelIndex).setValue(options.uf.formatMass(veh.getAxle(i).getMass() * 1000.0, 0));
                table.getBodyRow(2).getCell(wheelIndex).getCellStyle().boxStyle.setMargin(0);
                table.getBodyRow(2).getCell(wheelIndex).getCellStyle().boxStyle.setPadding(0);
                if (options.showWeightDist) {
                    table.getBodyRow(3).getCell(wheelIndex).getCellStyle().boxStyle.setMargin(0);
                    table.getBodyRow(3).getCell(wheelIndex).getCellStyle().boxStyle.setPadding(0);
                    // The load share is shown as a whole percent, e.g. 0.347 gives "35%".
                    table.getBodyRow(3).getCell(wheelIndex).setValue(df0.format(veh.getAxle(i).getLoadDistribution() * 100.0) + "%");
                }
                table.getBodyRow(options.showWeightDist ? 4 : 3).getCell(wheelIndex).setValue(wheelWeight);
            }

        }
        return table;
    }

    /**
     * Look up the vendor code definitions, only if we can find a decoder
     *
     * @param veh the vehicle with (maybe) non-zero vendor code
     *
     * @return vendor code definitions of the vehicle's decoder,
     * or <b>null</b> if we don't know the structure of vendor code flag
     */
    public static VehicleStatusRecordEnum[] getVendorCodes(Vehicle veh) {
        try {
            // A vehicle without positive vendor status has no flags to decode.
            if (veh.getVendorstatus() <= 0) return null;
            // The decoder is found through the chain: vehicle to import file, file to data source,
            // data source to decoder id, and decoder id to licensed reader, which supplies the
            // code definitions. A failure anywhere in the chain yields null.
            TrafficDataFile tdf = WimnetWebHelper.getWimnetService().
                    getPs().getPsFileControl().getImportFileFromVehicle(veh.getLocId(), veh.getId());
            String decoderId = WimnetWebHelper.getWimnetService().getDataloader().
                    getDataSource(tdf.getDatasourceName()).getProps().getDecoder();
            return WimnetWebHelper.getWimnetService().
                    getFileReaders().getLicensed(decoderId).createVendorCodes();
        } catch (Exception e) { }
        return null;
    }

    /**
     * Convert some vendor codes to HTML, using descriptions if we can find a decoder
     *
     * @param veh the vehicle with (maybe) non-zero vendor code to convert
     * @param imageDir directory with "reddot.gif" and related graphics files
     *
     * @return vendor status converted to HTML
     */
    public static HTMLImage convertVendorStatusToHTML(Vehicle veh, String imageDir) {
        // The definitions may be null, and the overload below then falls back to flag numbers in
        // the tooltip.
        final VehicleStatusRecordEnum[] vendorCodes = getVendorCodes(veh);
        return convertVendorStatusToHTML(veh, imageDir, vendorCodes);
    }

    /**
     * The flag image is always 9 pixels high and grows one pixel wider per set flag beyond a 5
     * pixel base.
     */
    private static int HEIGHT_OF_VENDORCODE_FLAG = 9;
    private static int MINWIDTH_OF_VENDORCODE_FLAG = 5;

    public static HTMLImage convertVendorStatusToHTML(Vehicle veh, String imageDir, VehicleStatusRecordEnum[] vendorCodes) {
        // A dot is returned even when the status is not positive. It then has only its height set,
        // with no width or title.
        final HTMLImage image = new HTMLImage(imageDir + "reddot.gif");
        image.setHeight(HEIGHT_OF_VENDORCODE_FLAG);
        if (veh.getVendorstatus() > 0) {
            final StringBuilder flags = new StringBuilder();
            final int countFlags = toVendorStatusString(veh, vendorCodes, true, flags);
            // For example, three set flags give a width of 5 + 3 = 8 pixels, and the tooltip lists
            // them.
            image.setWidth(MINWIDTH_OF_VENDORCODE_FLAG + countFlags);
            image.setTitle(flags.toString());
        }
        return image;
    }

    /*
     * Format vendor codes for some HTML display
     */
    private static int toVendorStatusString(WimnetObject veh, VehicleStatusRecordEnum[] vendorCodes, boolean useDescriptionOrCodeValue, StringBuilder result) {
        // Checks all 32 status bits. A set bit becomes its description, joined by " | ", when
        // descriptions are wanted and the array reaches that index. Otherwise it becomes its
        // 1-based number, joined by a space. Text is appended to any existing content. The return
        // value counts every set bit in either case, e.g. bits 0 and 4 with no definitions give "1
        // 5" and 2.
        int countFlags = 0;
        for (int i = 0; i < 32; i++) {
            if (veh.hasVendorstatusflag(i)) {
                if (useDescriptionOrCodeValue && vendorCodes != null && vendorCodes.length > i) {
                    if (result.length() > 0) result.append(" | ");
                    result.append(vendorCodes[i].getDescription());
                } else {
                    if (result.length() > 0) result.append(' ');
                    result.append(i+1);
                }
                countFlags++;
            }
        }
        return countFlags;

    }

    /**
     * Both objects are reloaded with each vehicle in toSideViewTinyRow, and their earlier content
     * is replaced.
     */
    private VehicleTextGraphics vtg;
    private TrafficTag tag;

    /**
     * Writes nested tables straight to the writer. The top row holds the id and the time,
     * location, vendor status and tag. The next row holds class and speed. The last row holds a
     * side table of length, wheelbase, mass and ESA next to the wheel strip.
     */
    public void drawSideViewCondensed(Vehicle veh, PrintWriter out) throws Exception {
        out.println("<table class=\"tableouter\">");

        out.println("<tr><td class=\"tabletop\">");
        if (options.showCheckBox)
            out.print("<input type=\"checkbox\" name=\"v_" + veh.getId()
                    + "\" />");
        out.print(Long.toString(veh.getId()));
        out.print("</td><td class=\"tabletop\">");
        printItem(options.getMessage(521), sdf.format(veh.getDate()), out); // time
        printItem(options.getMessage(396), Integer.toString(veh.getLocId()), out); // locid
        printItem(options.getMessage(228), Integer.toString(veh.getVendorstatus()), out); // vendorstatus
        printItem(options.getMessage(1019), new TrafficTag(veh.getTransmetrictag()), out); // tag
        out.println("</td></tr>");
        out.println("<tr><td class=\"tablestats\" colspan=\"2\">");
        // When class numbers are hidden, only the label and colon are printed.
        printItem(options.getMessage(940), options.showClassNumber ? Integer.toString(veh.getVehicleClass()) : null, out); // class
        printItem(options.getMessage(168), options.uf.formatSpeed(veh.getSpeed()) + " " + options.uf.getSpeedUnits(), out);
        out.println("</td></tr>");
        out.println("<tr><td valign=\"top\" width=\"130\">");
        out.println("<table class=\"tablestats\">");
        print2Cell(options.getMessage(386), options.uf.formatDistance(veh.getLength(), 2), false, true, out); // length
        print2Cell(options.getMessage(387), options.uf.formatDistance(veh.wheelBase(), 2), false, true, out); // wheelbase
        // This row uses getMass with major mass units and no nowrap-free wrapping, unlike the GVW
        // cell of the standard view.
        print2Cell(options.getMessage(528), options.uf.formatMass(veh.getMass(), 1) + " " + options.uf.getMajorMassUnits(), true, true, out); // grossmass
        print2Cell(options.getMessage(341), options.uf.format(veh.getESA(), 2), false, true, out); // esa
        out.println("</table></td><td align=\"left\" width=\"900\">");

        out.println("<table class=\"tablelist\" color=\"#E0E0E0\"><tr>");
        // The first wheel cell has width 1 and no spacing, since there is no axle ahead of it to
        // measure from.
        out.print("<td align=\"right\" width=\"1\"><img src=\""
                + options.imageDir + "wheel.gif\" /><br />");
        // The guard keeps a vehicle with no axles from failing on getAxle(0), leaving the wheel
        // without a mass.
        if (veh.numberOfAxles() > 0)
            out.print(options.uf.formatMass(veh.getAxle(0).getMass(), 2));
        out.println("</td>");
        // Each later wheel cell is as wide as the gap to the previous axle times the length scale,
        // rounded.
        for (int i = 1; i < veh.numberOfAxles(); i++) {
            out.print("<td align=\"right\" width=\""
                    + Math.round(veh.distanceBetweenAxles(i - 1, i)
                    * options.lengthscale) + "\"><img src=\""
                    + options.wheelGif + "\" /><br />");
            out.print(options.uf.formatMass(veh.getAxle(i).getMass(), 2));
            out.println("</td>");
        }
        out.flush();
        out.println("</tr>");
        out.println("<tr>");
        out.println("<td>&nbsp;</td>");
        // A blank first cell shifts each spacing under the wheel that ends that gap.
        for (int i = 1; i < veh.numberOfAxles(); i++) {
            out.print("<td align=\"center\">");
            // format with 2 decimal places
            out.print(options.uf.formatDistance(veh.getAxle(i).getSpacing(), 2));
            out.println("</td>");
        }
        out.println("</tr>");
        out.print("</table>");
        out.flush();
        out.print("</td></tr>");
        out.println("</table>");
    }

    public void drawSideViewTiny(Vehicle vehicle, Writer out) throws Exception {
        // The cells are checkbox (when shown), id, time, tag, group pattern and text drawing,
        // giving 6 or 5.
        final HTMLTable table = new HTMLTable(0, 1,  0, options.showCheckBox ? 6 : 5);
        table.setStyleClass("tablelist");
        final HTMLTableRow row = table.getBodyRow(0);
        toSideViewTinyRow(vehicle, row);
        HTMLRenderer.render(out, table);
    }

    public void drawSideViewTinyRow(Vehicle vehicle, Writer out) throws Exception {
        // Only the row is rendered, with no table wrapper, so callers can place rows into a table
        // they write themselves.
        final HTMLTableRow row = new HTMLTableRow(options.showCheckBox ? 6 : 5);
        toSideViewTinyRow(vehicle, row);
        HTMLRenderer.render(out, row);
    }

    public void toSideViewTinyRow(Vehicle vehicle, HTMLTableRow row) throws Exception {
        vtg.setVehicle(vehicle);
        tag.setData(vehicle.getTransmetrictag());
        int cell = 0;
        if (options.showCheckBox)
            row.getCell(cell++).setValue(HTMLInput.newCheckbox("v_" + vehicle.getId(), null, false));
        // The id is set and bolded in the same cell, and the index only advances on the bolding
        // call.
        row.getCell(cell).setValue(vehicle.getId());
        row.getCell(cell++).getCellStyle().fontStyle.setBold();
        row.getCell(cell++).setValue(sdf.format(vehicle.getDate())); // time
        row.getCell(cell++).setValue(tag.toString());
        row.getCell(cell++).setValue(vtg.getGroupPattern());
        row.getCell(cell++).setValue(vtg.toString());
    }

    /**
     * Print one item of condensed vehicle stats
     */
    private void printItem(String msg, Object value, PrintWriter out) throws Exception {
        // A null value prints only the label and colon. The trailing space separates items written
        // on the same line.
        out.print(msg);
        out.print(": ");
        if (value != null)
            out.print(value);
        out.print(' ');
    }

    /**
     * Print two cells of condensed vehicle stats into HTML table
     */
    private void print2Cell(String msg, Object value, boolean nowrap, boolean addRow, PrintWriter out) throws Exception {
        // With addRow the two cells are wrapped in their own table row. Without it, the caller
        // supplies the row tags.
        if (addRow) out.print("<tr>");
        out.print("<td>");
        out.print(msg);
        out.print("</td><td");
        if (nowrap) out.print(" nowrap");
        out.print('>');
        out.print(value);
        out.println("</td>");
        if (addRow) out.println("</tr>");
    }

    // -------------------------------------------------------------------------------------------
    // Vehicle drawing options
    // -------------------------------------------------------------------------------------------

    /**
     * options about how to display images
     */
    public class VehicleImageOptions extends WidgetOptions {

        /**
         * The constructor is private and the class is an inner class, so only a renderer creates
         * the options, in its constructor.
         */
        private VehicleImageOptions(User u) {
            super(u);
        }

        /**
         * left to right => true, right to left => false
         */
        public boolean ltr_rtl = true;
        /**
         * length scale for standard view
         */
        public int lengthscale;
        /**
         * weight scale for standard view
         */
        public int massscale;
        /**
         * display wheel load as % of GVW ?
         */
        public boolean showWeightDist;
        /**
         * show a 'Select' checkbox on each vehicle ?
         */
        public boolean showCheckBox;
        /**
         * show vendor code with a flag image or as plain text?
         */
        public boolean showVendorCodeHRef;
        /**
         * If non-null then show vehicle image ?
         */
        public String showPhotoType;
        /**
         * show Vehicle Registration Information (T) or not (false) ?
         */
        public boolean showRegistrationInfo = false;
        /**
         * can we see (and display) the value of second codeset? RSA license needed
         */
        public boolean showVehicleClass2;
        /**
         * image directory
         */
        public String imageDir;
        // image names
        public String wheelGif;
        /**
         * The green dot is stretched into a 2 pixel wide bar whose height shows axle mass in the
         * standard view.
         */
        public String greenDotGif;

        /**
         * Display numeric class along with other vehicle stats
         */
        public boolean showClassNumber = true;
        /**
         * Expand the vehicle stats table of HTML display to full width
         */
        public boolean expandHeaderTo100Pct = true;

    } // options

}
