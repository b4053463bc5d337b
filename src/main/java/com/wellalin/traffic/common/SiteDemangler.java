/*
 * Cleans up a TrafficMonitoringStation whose fields arrive as loose free text. deMangle parses the
 * latitude and longitude strings through SiteDemangler_DeMangleLatLon and the nested _GPSField. It
 * then splits the road and description text into a road or posted route number plus the remaining
 * description. Finally it scans the description, then the road, for a ramp purpose and an exit
 * number, writing each finding back to the station. The lane-purpose and exit-number parsers are
 * function objects held in static fields, and deMangleRoute reuses the road-name scanner of
 * SiteDemangler_DeMangleRoadDescription to fill a RouteNumber from a single route string.
 */
package com.wellalin.traffic.common;

import java.util.function.Function;
import java.util.function.UnaryOperator;

public class SiteDemangler
{
    
    public boolean deMangle(TrafficMonitoringStation spn)
    {
        // Coordinate parsing failures of any kind are swallowed, so the station keeps its original
        // latitude and longitude and the text passes below still run.
        try {
            SiteDemangler_DeMangleLatLon demangleLatLon = new SiteDemangler_DeMangleLatLon();
            double[] latlon = demangleLatLon.demangleLatLon(spn.getLatitude(), spn.getLongitude());
            spn.setLatLng(latlon[0], latlon[1]);
        } catch (Exception ex) {}
        // Each pass runs whatever the others return, and the road-description pass runs first so
        // the ramp and exit scans see the rewritten road and description; the result is true when
        // at least one pass reports a match.
        boolean result = false;
        if (deMangleRoadDescription(spn)) {
            result = true;
        };
        if (deMangleDirections(spn)) {
            result = true;
        };
        if (deMangleMFR(spn)) {
            result = true;
        };
        if (deMangleExitNumber(spn)) {
            result = true;
        };
        return result;
    };

    public boolean deMangleDirections(TrafficMonitoringStation spn)
    {
        boolean result = false;
        for (int i=0; i<spn.size(); i++) {
            spn.getPosition(i);
        }
        return result;
    }

    /**
     * Needs at least one position on the station; the description is tried first and the road only
     * when the description yields no lane purpose, and a match is written to position 0 alone.
     */
    public boolean deMangleMFR(TrafficMonitoringStation spn)
    {
        if (spn.size() > 0) {
            LanePurpose lp = null;
            
            String desc = spn.getDescription();
            // Lowercased because GetLanePurpose matches lowercase phrases only.
            if (desc != null) lp = getLanePurpose.apply(desc.toLowerCase());

            if (lp == null)
            {
                String road = spn.getRoad();
                if (road != null) lp = getLanePurpose.apply(road.toLowerCase());
            }

            if (lp != null) {
                LoggingPosition loc = spn.getPosition(0);
                loc.setMainFrontRamp(lp);
                return true;
            };
        };
        return false;
    }

    /**
     * Maps lowercase text to a ramp purpose by substring match, checking on-ramp phrases before
     * off-ramp phrases before pass-through phrases, so text holding both "on ramp" and "off ramp"
     * yields rampon; the double-space variants catch two blanks between words, and null means no
     * phrase matched.
     */
    public static class GetLanePurpose implements Function<String, LanePurpose> {
        @Override
        public LanePurpose apply(String descLwrCase) {
            if (descLwrCase.contains("on ramp")) return LanePurpose.rampon;
            if (descLwrCase.contains("ramp on")) return LanePurpose.rampon;
            if (descLwrCase.contains("on loop")) return LanePurpose.rampon;
            if (descLwrCase.contains("on  ramp")) return LanePurpose.rampon;

            if (descLwrCase.contains("off ramp")) return LanePurpose.rampoff;
            if (descLwrCase.contains("ramp off")) return LanePurpose.rampoff;
            if (descLwrCase.contains("off loop")) return LanePurpose.rampoff;
            if (descLwrCase.contains("off  ramp")) return LanePurpose.rampoff;

            if (descLwrCase.contains("crossover loop")) return LanePurpose.pass;
            if (descLwrCase.contains("flyover ramp")) return LanePurpose.pass;
            if (descLwrCase.contains("swingover ramp")) return LanePurpose.pass;
            return null;
        }
    }
    /**
     * Shared instance that keeps no state between calls.
     */
    public static GetLanePurpose getLanePurpose = new GetLanePurpose();

    /**
     * Same description-then-road order as deMangleMFR; the first field that contains "exit" sets
     * the station's exit number and ends the search.
     */
    public boolean deMangleExitNumber(TrafficMonitoringStation spn)
    {
        String desc = spn.getDescription();
        if (desc != null) {
            String result = getExitNumber.apply(desc.toLowerCase());
            if (result != null) {
                spn.setExitNumber(result);
                return true;
            };
        };
        String road = spn.getRoad();
        if (road != null) {
            String result = getExitNumber.apply(road.toLowerCase());
            if (result != null) {
                spn.setExitNumber(result);
                return true;
            };
        };
        return false;
    }
    /**
     * Returns the token after the first "exit", cut at the first space or, failing that, at the
     * first ")": "exit 23b to main" gives "23b" and "ramp (exit 12)" gives "12". Text ending in
     * "exit" gives an empty string, which callers still count as found, and text without "exit"
     * gives null.
     */
    public static class GetExitNumber implements UnaryOperator<String> {
        @Override
        public String apply(String lineLwrCase) {
            int pos2;
            int pos1 = lineLwrCase.indexOf("exit");
            if (pos1 > -1) {
                lineLwrCase = lineLwrCase.substring(pos1 + 4).trim();
                pos2 = lineLwrCase.indexOf(" ");
                if (pos2 == -1) pos2 = lineLwrCase.indexOf(")");
                if (pos2 > -1) {
                    return lineLwrCase.substring(0, pos2).trim();
                } else {
                    return lineLwrCase.substring(0).trim();
                }
            };
            return null;
        };
    };
    private static GetExitNumber getExitNumber = new GetExitNumber();

    /**
     * Prefers an explicit non-empty from-direction; otherwise uses the opposite of an already
     * parsed to-direction, and gives null when neither is available.
     */
    private Compass getFromDir(String fromDir, Compass demangledToDir) {
        if (fromDir != null && fromDir.length() > 0) {
            return deMangleDirection(fromDir);
        };
        if (demangledToDir != null) {
            return demangledToDir.getOppositeDirectionCompass();
        };
        return null;
    };

    /**
     * Any failure from Compass.fromString becomes null, so callers need only a null check.
     */
    private Compass deMangleDirection(String dir) {
        if (dir == null) return null;
        try {
            return Compass.fromString(dir);
        } catch (Exception ex) {
            return null;
        }
    };

    /**
     * The station is touched only on success: types whose identifier is a prefix or suffix go to
     * the posted route number, all others replace the road, and the description becomes the text
     * left after the road part.
     */
    public boolean deMangleRoadDescription(TrafficMonitoringStation spn) {
        RoadOrRouteAndDescription result = deMangleRoadDescription(spn.getRoad(), spn.getDescription());
        if (result.result) {
            if (result.isRoadOrRoute()) {
                spn.setRoad(result.roadOrRoute);
            } else {
                spn.setPostedRouteNumber(result.roadOrRoute);
            };
            spn.setDescription(result.description);
        };
        return result.result;
    };

    /**
     * Carries the split road or route, its type and description, plus the success flag;
     * deMangleRoadDescription sets only result and the inherited fields.
     */
    public
    static class RoadOrRouteAndDescription extends SiteDemangler_DeMangleRoadDescription.RoadFields {
        public String exitNumber;
        public LanePurpose purpose;
        public boolean result;
    };
    /**
     * Builds a fresh parser and result per call and stores execute's return value in
     * result.result.
     */
    public RoadOrRouteAndDescription deMangleRoadDescription(String road, String description) {
        SiteDemangler_DeMangleRoadDescription d = new SiteDemangler_DeMangleRoadDescription();
        RoadOrRouteAndDescription result = new RoadOrRouteAndDescription();
        result.result = d.execute(road, description, result);
        return result;
    };

    /**
     * findRoadName classifies the route string and leaves posToCut at the first character after
     * the prefix, so the text from there is the number: "US 290" lowercases to "us 290", posToCut
     * is 2, firstPart is "us 290" and post becomes "290".
     */
    public static boolean deMangleRoute(String routeId, RouteNumber result) {
        UnaryOperator<String> stripEndComma = new SiteDemangler_DeMangleRoadDescription.StripEndCommaOperator();
        SiteDemangler_DeMangleRoadDescription._FieldToDemangle ftd = new SiteDemangler_DeMangleRoadDescription._FieldToDemangle();
        if (SiteDemangler_DeMangleRoadDescription.findRoadName(routeId, ftd)) {
            if (ftd.posToCut > -1) {
                String post = null;
                String fp = stripEndComma.apply(ftd.firstPart);
                try {
                    post = fp.substring(ftd.posToCut).trim();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return false;
                }

                // When setNumber rejects the text by throwing, two shapes are retried: "a/b" as
                // two integer route numbers, and otherwise a number with one trailing character,
                // so "290n" gives number "290" and direction "n".
                try {
                    result.setNumber(post);
                } catch (Exception ex) {
                    int post2 = post.indexOf('/');
                    if (post2 > -1) {
                        try {
                            int rt1 = Integer.parseInt(post.substring(0, post2).trim());
                            int rt2 = Integer.parseInt(post.substring(post2 + 1).trim());
                            result.setNumber(rt1, rt2);
                        } catch (Exception ex2) {
                            return false;
                        };
                    } else {
                        try {
                            char lastChar = post.charAt(post.length() - 1);
                            result.setNumber(post.substring(0, post.length() - 1));
                            result.setDirection(Character.toString(lastChar));
                        } catch (Exception ex3) {
                            return false;
                        };
                    };
                };
            };
            // The route type is set only after the number is stored, and every failure path above
            // returns before reaching it.
            result.set(null, ftd.roadType);
            return true;
        };
        return false;
    };

    /**
     * Holds a parsed northing and easting in decimal degrees, with south and west as negative
     * values.
     */
    static class _GPSField {
        public double northing;
        public double easting;

        /**
         * Tries the prefix-aware parser first and falls back to the digit-scraping parser on any
         * exception, such as an empty value or a letter where a digit is expected; an exception
         * from the fallback reaches the caller.
         */
        public void parse(String ns, String ew) throws Exception {
            try {
                parseStartsWith(ns, ew);
            } catch (Exception ex) {
                parseKludgeAnythingGoes(ns, ew);
            };
        };

        /**
         * Keeps only digits and dots from each value, so prefixes and signs are dropped; the one
         * sign rule is that an easting ending in lowercase "w" turns negative, so "97.5w" gives
         * -97.5. A value with no digits makes parseDouble throw.
         */
        public void parseKludgeAnythingGoes(String ns, String ew) {
            StringBuilder northing = new StringBuilder();
            for (int i=0; i<ns.length(); i++) {
                if (Character.isDigit(ns.charAt(i)) || ns.charAt(i) == '.') {
                    northing.append(ns.charAt(i));
                };
            };
            StringBuilder easting = new StringBuilder();
            for (int i=0; i<ew.length(); i++) {
                if (Character.isDigit(ew.charAt(i)) || ew.charAt(i) == '.') {
                    easting.append(ew.charAt(i));
                };
            };
            this.northing = Double.parseDouble(northing.toString());
            this.easting = Double.parseDouble(easting.toString());
            if (ew.charAt(ew.length() - 1) == 'w') {
                this.easting = -this.easting;
            };
        };

        /**
         * Expects lower-case input. An 's' or '-' prefix negates the northing. A 'w' or '-' prefix
         * negates the easting, so w 97.5 becomes -97.5.
         */
        public void parseStartsWith(String ns, String ew) {
            if (ns.startsWith("n")) {
                ns = ns.substring(1).trim();
                this.northing = parse(ns);
            } else if (ns.startsWith("s")) {
                ns = ns.substring(1).trim();
                this.northing = -1.0 * parse(ns);
            } else if (ns.startsWith("-")) {
                ns = ns.substring(1).trim();
                this.northing = -1.0 * parse(ns);
            } else {
                this.northing = parse(ns);
            };
            if (ew.startsWith("e")) {
                ew = ew.substring(1).trim();
                this.easting = parse(ew);
            } else if (ew.startsWith("w")) {
                ew = ew.substring(1).trim();
                this.easting = -1.0 * parse(ew);
            } else if (ew.startsWith("-")) {
                ew = ew.substring(1).trim();
                this.easting = -1.0 * parse(ew);
            } else {
                this.easting = parse(ew);
            };
        };

        /**
         * Reads degrees as the leading digits, skips one separator character, then reads more
         * digits: if they run to the end they are a decimal fraction, otherwise the whole
         * remainder is minutes. "30.25" gives 30 + 0.25 = 30.25, while "30 15.5" gives 30 +
         * 15.5/60 ≈ 30.2583. An all-digit value is parsed whole, and one starting with a non-digit
         * fails in Integer.parseInt, which sends parse(ns, ew) to the fallback.
         */
        private double parse(String value) {
            int pos1 = 0;

            //find first non-number
            while (Character.isDigit(value.charAt(pos1))) {
                pos1++;
                if (pos1 == value.length()) return Double.parseDouble(value);
            }

            int part1 = Integer.parseInt(value.substring(0, pos1));

            // Steps over the single separator; a separator at the very end leaves pos2 past the
            // string, so charAt throws.
            pos1++;

            //find next non-number
            int pos2 = pos1;
            while (Character.isDigit(value.charAt(pos2))) {
                pos2++;
                if (pos2 == value.length()) return part1 + Double.parseDouble("0." + value.substring(pos1));
            }

            // remainder is taken as minutes
            return part1 + Double.parseDouble(value.substring(pos1)) / 60.0;
        }

    }
}
