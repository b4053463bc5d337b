/*
 * Turns a list of urban areas into HTML, either as a dropdown of area names or as a table with one
 * row per area plus a totals footer. Both outputs read the shared options object, whose flags
 * decide the extra first item and which optional columns appear. The row loop, the footer pass and
 * the alignment pass must step over the same optional columns in the same order so every value
 * lands under its header. When the alphabet index is on, the table builder also records a header
 * row and letter for each new initial, which the result object later turns into a row of jump
 * links.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLSelect;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.common.UrbanArea;
import com.wellalin.traffic.common.UrbanAreaList;

import java.util.ArrayList;

/**
 * A renderer: converts a CityList to HTML.
 */
public class CityListRenderer {
    /**
     * Flags read by both builders; by default there is no blank first item, the paved and unpaved
     * columns are shown, and the link column and alphabet index are off.
     */
    public class CityListRendererOptions extends WidgetOptions {
        protected CityListRendererOptions(User u) {
            super(u);
        }

        public boolean addNullFirstItem = false;
        public boolean addNetworkLengths = true;
        public boolean addLinkToSolvedex = false;
        public boolean addAlphabetIndex = false;
    }

    public final CityListRendererOptions options;

    /** Constructor */
    public CityListRenderer(User user) {
        options = new CityListRendererOptions(user);
    }

    /**
     * Each area becomes one item whose value is its name; an area with a population also shows it
     * in the label, so name "Avon" with population 5000 gives the label "Avon Pop: 5000".
     */
    public HTMLSelect toSelect(String name, UrbanAreaList cities) {
        HTMLSelect result = new HTMLSelect(name);

        if(options.addNullFirstItem) result.addNullItem(false);

        for (UrbanArea city : cities) {
            if (city.hasPopulation()) {
                String nm = city.name() + " Pop: " + city.population();
                result.addItem(city.name(), nm, false);
            }
            else result.addItem(city.name(), city.name(), false);
        }
        return result;
    }

    /**
     * Holds the built table and the alphabet-index data gathered while filling it; indexOfChars
     * and alphaIndexRows grow together, one entry per header row.
     */
    public class CityHTMLTableResult {
        public final HTMLTable table;
        public final ArrayList<Character> indexOfChars = new ArrayList<Character>();
        private final ArrayList<HTMLTableRow> alphaIndexRows = new ArrayList<HTMLTableRow>();

        private CityHTMLTableResult(String[] h) {
            table = new HTMLTable(h);
        }

        /**
         * Builds a one-row table with an "Index" cell followed by one link per recorded letter,
         * pointing at the "_" + letter anchor names placed in the header rows, so with letters A
         * and B it has three cells. Call it only after toHTMLTable has filled the lists.
         */
        public HTMLTable toHorizontalIndex() {
            HTMLTable result = new HTMLTable(0, 1, 0, 1+alphaIndexRows.size());
            result.getBodyRow(0).setStyleClass("tddataon");
            result.setBodyCell(0,0,"Index").setStyleClass("tdsubtitle");
            int i = 1;
            for(Character c : indexOfChars) {
                HTMLAnchor a = new HTMLAnchor("#_"+c, c);
                result.setBodyCell(0,i++,a);
            }
            result.setStyleClass("tablelist");
            return result;
        }
    }

    public CityHTMLTableResult toHTMLTable(UrbanAreaList cities) {
        // setup the table
        ArrayList<String> headers = new ArrayList<String>();
        // Four fixed columns come first, then paved and unpaved when network lengths are on, then
        // the link column when enabled, and a stations column last; with both options on the table
        // has 8 columns.
        headers.add("Code");
        headers.add(options.getMessage(1314));
        headers.add("Population");
        headers.add("Area "+options.uf.getMajorAreaUnits());
        if(options.addNetworkLengths) {
            headers.add("Paved");
            headers.add("Unpaved");
        }
        if(options.addLinkToSolvedex) {
            headers.add("Solvedex");
        }
        headers.add(options.getMessage(391));
        String[] h = new String[headers.size()];
        headers.toArray(h);
        CityHTMLTableResult result = new CityHTMLTableResult(h);
        HTMLTable table = result.table;

        // The only footer row, filled as footer row 0 after all body rows are added.
        table.addFooterRow();

        int cell = 0;
        int totalStations = 0; int totalPopulation = 0; double totalAreaKm = 0d;
        double totalPaved = 0; double totalUnPaved = 0;
        HTMLTableRow row;

        // Starts as '?', so the first area gets a header unless its name starts with '?'. A header
        // is added whenever the first character differs from the previous header's, so each letter
        // appears once only when the list is grouped by initial.
        char LastChar = '?';
        for(UrbanArea ua : cities) {
            if(options.addAlphabetIndex && ( ua.name().length() > 0) && ( ua.name().charAt(0) != LastChar)) {
                HTMLTableRow alphaRow =table.addBodyRow();
                result.alphaIndexRows.add(alphaRow);
                char c = ua.name().charAt(0);
                alphaRow.getCell(0).setValue(HTMLAnchor.createAsName("_"+c));
                // Cell 0 carries the anchor target, and the letter spans the remaining columns.
                alphaRow.setColSpan(1, alphaRow.numberOfColumns()-1, c);
                result.indexOfChars.add(c);
                LastChar = c;
            }

            // cell advances past every column even when nothing is written, keeping later values
            // aligned with the headers.
            cell = 0; 
            row = table.addBodyRow();
            row.getCell(cell++).setValue(getURLForMap(ua));
            row.getCell(cell++).setValue(ua.name());
            if(ua.hasPopulation()) { 
                row.getCell(cell).setValue(ua.population());
                totalPopulation += ua.population();
            }
            cell++;
            if(ua.attributes.areaSqM.value > 0.0) row.getCell(cell).setValue(options.uf.formatMajorArea(ua.attributes.areaSqM.value, 1));
            cell++;
            // Area is summed in square kilometres, so 2,500,000 square metres adds 2.5.
            totalAreaKm += (ua.attributes.areaSqM.value / 1000000d);
            if(options.addNetworkLengths) {
                double pv = ua.networkLength.getTotalPavedKm();
                double upv = ua.networkLength.getTotalUnpavedKm();
                if(pv > 0.0) {
                    row.getCell(cell).setValue(options.uf.formatMajorDistance(pv, 0));
                    totalPaved += pv;
                }
                cell++;
                if(upv > 0.0) {
                    row.getCell(cell).setValue(options.uf.formatMajorDistance(upv, 0));
                    totalUnPaved += upv;
                }
                cell++;
            }
            if(options.addLinkToSolvedex) {
                row.getCell(cell++).setValue(getURLForSolvedex(ua));
            }
            // The stations cell links to a station search by this area name when the count is
            // positive; otherwise it holds a plain 0.
            String linkToSF = StationFinderSelectionForm.getSimpleLinkForSearchByCityName(ua.name());
            if(ua.countStations > 0) {
                HTMLAnchor a1 = new HTMLAnchor(linkToSF, Integer.toString(ua.countStations));
                row.getCell(cell).setValue(a1);
                totalStations += ua.countStations;
            }
            else row.getCell(cell).setValue(0L);
            cell++; 
        }	

        // do totals in footer
        cell = 1;
        // The footer starts at column 1, leaving the code column empty; the name column holds the
        // number of areas.
        table.getFooterRow(0).getCell(cell++).setValue(cities.size());
        if(totalPopulation > 0) table.getFooterRow(0).getCell(cell).setValue(totalPopulation);
        cell++;
        // Steps over the area column.
        cell++;
        if(options.addNetworkLengths) {
            if(totalPaved > 0.0)   table.getFooterRow(0).getCell(cell).setValue(options.uf.formatMajorDistance(totalPaved, 0));
            cell++;
            if(totalUnPaved > 0.0) table.getFooterRow(0).getCell(cell).setValue(options.uf.formatMajorDistance(totalUnPaved, 0));
            cell++;
        }
        if(options.addLinkToSolvedex) {
            // The solvedex column has no total but must still be stepped over to keep the
            // stations total aligned.
            cell++;
        }
        table.getFooterRow(0).getCell(cell++).setValue(totalStations);

        // set style for all columns
        StatusIcons.applyTableStyling(table, true);
        for(HTMLTableRow r : result.alphaIndexRows) {
            r.setStyleClass("tdsubtitle");
        }
        // Right-aligns the numeric columns from Population (index 2) onward, skipping the link
        // column, in the same optional-column order used for the rows and the footer.
        cell = 2;
        table.columnOperations(cell++).setTextAlign(CSS_Constants.right);
        table.columnOperations(cell++).setTextAlign(CSS_Constants.right);
        if(options.addNetworkLengths) {
            table.columnOperations(cell++).setTextAlign(CSS_Constants.right);
            table.columnOperations(cell++).setTextAlign(CSS_Constants.right);
        }
        if(options.addLinkToSolvedex) {
            cell++;
        }
        table.columnOperations(cell++).setTextAlign(CSS_Constants.right);

        return result;
    }

    /**
     * Links to a search by map code only when the area has a map code and the helper returns a
     * link; otherwise the cell shows the plain code text.
     */
    private Object getURLForMap(UrbanArea ua) {
        if(ua.mapcode != null) {
            String href = StationFinderSelectionForm.getSimpleLinkForSearchByCityStructureType(ua.mapcode);
            if(href == null) return ua.code();
            else return new HTMLAnchor(href, ua.code());
        }
        else return ua.code();
    }

    /**
     * Returns null when the geolocation id is zero, which leaves the link cell empty.
     */
    private Object getURLForSolvedex(UrbanArea ua) {
        if(ua.getGeoLocationID() != 0L) {
            return new HTMLAnchor("https://solvedex.com/", ua.code());
        }
        else return null;
    }
}
