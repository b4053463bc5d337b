/*
 * Splits free-text road and description fields into a road or route name, a RouteIdType and the
 * remaining description. execute parses only when one field is blank, handing the other to
 * findRoadName. findRoadName lowercases the text and tries an ordered list of patterns: first
 * route prefixes that must sit near the start and be followed by a number, then street-type words
 * that must appear before any cross-street phrase. A _FieldToDemangle records where the text was
 * cut and the two halves, which execute and SiteDemangler.deMangleRoute read back after a match.
 */
package com.wellalin.traffic.common;

import java.util.function.Predicate;
import java.util.function.ToIntFunction;
import java.util.function.UnaryOperator;

public class SiteDemangler_DeMangleRoadDescription
{
    /**
     * Two-letter prefixes that mark a state highway when followed by a number near the start; each
     * is also tried with "old " in front.
     */
    private static String[] stateIDs = new String[] { "ms", "wv", "nh", "ak", "vt", "la" };

    /**
     * If the road is blank the description is parsed, else if the description is blank the road is
     * parsed, and when both hold text nothing is parsed. Matched parts come back lowercased,
     * because findRoadName lowercases its input. Without a match the inputs are copied back
     * unchanged apart from a trailing comma, and false is returned.
     */
    public boolean execute(String road, String description, RoadFields result)
    {
        UnaryOperator<String> stripEndComma = new StripEndCommaOperator();
        FieldIsFree fieldIsFree = new FieldIsFree();
        _FieldToDemangle ftd;

        if (fieldIsFree.test(road)) {
            ftd = new _FieldToDemangle();
            if (findRoadName(description, ftd)) {
                result.roadType = ftd.roadType;
                result.roadOrRoute = stripEndComma.apply(ftd.firstPart);
                result.description = stripEndComma.apply(ftd.nextPart);
                return true;
            }
        } else if (fieldIsFree.test(description)) {
            ftd = new _FieldToDemangle();
            if (findRoadName(road, ftd)) {
                result.roadType = ftd.roadType;
                result.roadOrRoute = stripEndComma.apply(ftd.firstPart);
                result.description = stripEndComma.apply(ftd.nextPart);
                return true;
            }
        }
        result.roadOrRoute = stripEndComma.apply(road);
        result.description = stripEndComma.apply(description);
        return false;
    }

    /**
     * A field counts as free when it is null or holds only whitespace.
     */
    static class FieldIsFree implements Predicate<String> {
        public boolean test(String field) {
            if (field != null && field.trim().length() == 0) field = null;
            return field == null;
        }
    };

    /**
     * Removes leading and trailing tab characters only, returning the same string when there are
     * none; a null value throws.
     */
    public static class RemoveTabs implements UnaryOperator<String> {
        public String apply(String value) {
            int len = value.length();
            int st = 0;
            char[] val = value.toCharArray();

            while ((st < len) && (val[st] == '\t')) { st++; }
            while ((st < len) && (val[len - 1] == '\t')) { len--; }
            return ((st > 0) || (len < value.length())) ?
                        value.substring(st, len) : value;
        }
    }

    /**
     * Finds where a cross-street phrase starts, trying "btw", then "between", then " at ", and
     * returns -1 when none occurs; for "main st between 1st and 2nd" it returns 8.
     */
    public static class FindBetweenWord implements ToIntFunction<String> {
        public int applyAsInt(String field) {
            int ending = field.indexOf("btw");
            if (ending == -1) ending = field.indexOf("between");
            if (ending == -1) ending = field.indexOf(" at ");
            return ending;
        }
    };

    /**
     * The checks run in a fixed order and the first hit wins, so the order decides the type: "i-",
     * "ih-" and "ih" come before the bare "i", and "county road" and "co." come before "co". A
     * prefix is tried only at its first occurrence and must begin no later than the given index,
     * so "old us 90" fails the "us" check (found at 4, limit 3) and matches "old us" instead.
     */
    protected static boolean findRoadName(String field, _FieldToDemangle ftd)
    {
        if (field == null) return false;
        RemoveTabs removeTabs = new RemoveTabs();
        field = removeTabs.apply(field.trim());

        if (field.length() == 0) return false;
        field = field.toLowerCase();

        FindBetweenWord findBetweenWord = new FindBetweenWord();
        // Street-type words must start at or before this position so that they belong to the road
        // name rather than the cross street; a value of -1 or 0 lifts the limit.
        int ending = findBetweenWord.applyAsInt(field);

        if (ftd.hasNumberAfter(field, "us", 0, 3)) {
            ftd.roadType = RouteIdType.us_highway;
            return true;
        }

        if (ftd.hasNumberAfter(field, "old us",0, 3)) {
            ftd.roadType = RouteIdType.old_us_highway; return true;
        }

        if (ftd.hasNumberAfter(field, "i-",0, 3)) {
            ftd.roadType = RouteIdType.interstate; return true;
        }

        if (ftd.hasNumberAfter(field, "ih-",0, 3)) {
            ftd.roadType = RouteIdType.interstate; return true;
        }

        if (ftd.hasNumberAfter(field, "ih",0, 3)) {
            ftd.roadType = RouteIdType.interstate; return true;
        }

        if (ftd.hasNumberAfter(field, "i",0, 3)) {
            ftd.roadType = RouteIdType.interstate; return true;
        }

        if (ftd.hasNumberAfter(field, "county road",0, 3)) {
            ftd.roadType = RouteIdType.county_road; return true;
        }

        if (ftd.hasNumberAfter(field, "co.",0, 3)) {
            ftd.roadType = RouteIdType.county_road; return true;
        }

        // The short "co" and "cr" prefixes must start at index 0 or 1, a tighter limit than the 3
        // used for most prefixes.
        if (ftd.hasNumberAfter(field, "co",0, 1)) {
            ftd.roadType = RouteIdType.county_road; return true;
        }

        if (ftd.hasNumberAfter(field, "cr",0, 1)) {
            ftd.roadType = RouteIdType.county_road; return true;
        }

        for (String stateID : SiteDemangler_DeMangleRoadDescription.stateIDs)
        {
        	if (ftd.hasNumberAfter(field, stateID,0, 3)) {
        		ftd.roadType = RouteIdType.state_highway;
        		return true;
        	}
        	if (ftd.hasNumberAfter(field, "old " + stateID,0, 3)) {
        		ftd.roadType = RouteIdType.old_state_highway;
        		return true;
        	}
        };

        if (ftd.hasNumberAfter(field, "mr",0, 3)) {
            ftd.roadType = RouteIdType.mainroad; return true;
        }

        if (ftd.hasNumberAfter(field, "sh",0, 3)) {
            ftd.roadType = RouteIdType.state_highway; return true;
        }

        if (ftd.hasNumberAfter(field, "hw",0, 3)) {
            ftd.roadType = RouteIdType.highway; return true;
        }

        if (ftd.hasNumberAfter(field, "fw", 0, 3)) {
            ftd.roadType = RouteIdType.freeway; return true;
        }

        if (ftd.hasNumberAfter(field, "loop", 0, 2)) {
            ftd.roadType = RouteIdType.loop; return true;
        }

        if (ftd.hasNumberAfter(field,"lp", 0, 2)) {
            ftd.roadType = RouteIdType.loop; return true;
        }

        if (ftd.hasNumberAfter(field,"fm", 0, 2)) {
            ftd.roadType = RouteIdType.farm_to_market; return true;
        }

        if (ftd.hasNumberAfter(field,"rm", 0, 2)) {
            ftd.roadType = RouteIdType.ranch_to_market; return true;
        }

        // From here on a match is a street-type word found with find, which cuts at the word's
        // last character: " rd " turns "main rd at x" into "main rd" and "at x".
        if (ftd.find(field, " rd ",ending)) {
            ftd.roadType = RouteIdType.road; return true;
        }

        if (ftd.find(field, " rd.",ending)) {
            ftd.roadType = RouteIdType.road; return true;
        }

        if (ftd.find(field, " road ",ending)) {
            ftd.roadType = RouteIdType.road; return true;
        }

        if (ftd.find(field, " road,",ending)) {
            ftd.roadType = RouteIdType.road; return true;
        }

        if (ftd.find(field, " road.", ending)) {
            ftd.roadType = RouteIdType.road; return true;
        }

        if (ftd.find(field, " st.",ending)) {
            ftd.roadType = RouteIdType.street; return true;
        }

        if (ftd.find(field, " st. ",ending)) {
            ftd.roadType = RouteIdType.street; return true;
        }

        if (ftd.find(field, " st ",ending)) {
            ftd.roadType = RouteIdType.street; return true;
        }

        if (ftd.find(field, " street ",ending)) {
            ftd.roadType = RouteIdType.street; return true;
        }

        if (ftd.find(field, " blvd ",ending)) {
            ftd.roadType = RouteIdType.boulevard; return true;
        }

        if (ftd.find(field, " blvd.",ending)) {
            ftd.roadType = RouteIdType.boulevard; return true;
        }

        if (ftd.find(field, "boulevard",ending)) {
            // When the search value has no trailing separator, find leaves the word's final letter
            // out of firstPart, so firstPart is rebuilt to include it; the same rebuild follows "
            // avenue" and " crescent".
            ftd.firstPart = field.substring(0, ftd.posToCut + 1).trim();
            ftd.roadType = RouteIdType.boulevard; return true;
        }

        if (ftd.find(field, "loop ",ending)) {
            ftd.roadType = RouteIdType.loop; return true;
        }

        if (ftd.find(field, " ave ",ending)) {
            ftd.roadType = RouteIdType.avenue; return true;
        }

        if (ftd.find(field, " ave.",ending)) {
            ftd.roadType = RouteIdType.avenue; return true;
        }

        if (ftd.find(field, " avenue",ending)) {
            ftd.firstPart = field.substring(0, ftd.posToCut + 1).trim();
            ftd.roadType = RouteIdType.avenue; return true;
        }

        if (ftd.find(field, " avenue.",ending)) {
            ftd.roadType = RouteIdType.avenue; return true;
        }

        if (ftd.find(field, " crescent",ending)) {
            ftd.firstPart = field.substring(0, ftd.posToCut + 1).trim();
            ftd.roadType = RouteIdType.crescent; return true;
        }

        if (ftd.find(field, " ln ",ending)) {
            ftd.roadType = RouteIdType.lane; return true;
        }

        if (ftd.find(field, " ln.", ending)) {
            ftd.roadType = RouteIdType.lane; return true;
        }

        if (ftd.find(field, " lane ", ending)) {
            ftd.roadType = RouteIdType.lane; return true;
        }

        if (ftd.find(field, " dr ",ending)) {
            ftd.roadType = RouteIdType.drive; return true;
        }

        if (ftd.find(field, " dr. ",ending)) {
            ftd.roadType = RouteIdType.drive; return true;
        }

        if (ftd.find(field, " drv ",ending)) {
            ftd.roadType = RouteIdType.drive; return true;
        }

        if (ftd.find(field, " drv.",ending)) {
            ftd.roadType = RouteIdType.drive; return true;
        }

        if (ftd.find(field, " drive ", ending)) {
            ftd.roadType = RouteIdType.drive; return true;
        }

        if (ftd.find(field, " drive.", ending)) {
            ftd.roadType = RouteIdType.drive; return true;
        }

        if (ftd.find(field, " fwy ", ending)) {
            ftd.roadType = RouteIdType.freeway; return true;
        }

        if (ftd.find(field, " fwy. ", ending)) {
            ftd.roadType = RouteIdType.freeway; return true;
        }

        if (ftd.find(field, " hwy ", ending)) {
            ftd.roadType = RouteIdType.highway; return true;
        }

        if (ftd.find(field, " hwy. ",ending)) {
            ftd.roadType = RouteIdType.highway; return true;
        }

        if (ftd.find(field, " highway ", ending)) {
            ftd.roadType = RouteIdType.highway; return true;
        }

        if (ftd.find(field, " highway,", ending)) {
            ftd.roadType = RouteIdType.highway; return true;
        }

        if (ftd.find(field, " way ",ending)) {
            ftd.roadType = RouteIdType.way; return true;
        }

        if (ftd.find(field, " way. ",ending)) {
            ftd.roadType = RouteIdType.way; return true;
        }

        if (ftd.find(field, " parkway ",ending)) {
            ftd.roadType = RouteIdType.parkway; return true;
        }

        return false;
    };

    /**
     * Drops one trailing comma; null and empty strings pass through unchanged.
     */
    static class StripEndCommaOperator implements UnaryOperator<String> {
        public String apply(String value) {
            if (value == null) return value;
            if (value.length() == 0) return value;
            if (value.charAt(value.length() - 1) == ',') {
                return value.substring(0, value.length() - 1);
            } else {
                return value;
            }
        }
    }

    public static class RoadFields {
        public String description;
        public String roadOrRoute;
        public RouteIdType roadType;
        
        /**
         * True when no type is known or the type's identifier is not a prefix or suffix;
         * SiteDemangler uses this to choose between the road and the posted route number.
         */
        public boolean isRoadOrRoute() {
            return roadType != null ? !roadType.getIdIsPrefixOrSuffix() : true;
        }
    }

    /**
     * Scratch state for one findRoadName call: posToCut is overwritten by every find or
     * hasNumberAfter attempt, while firstPart and nextPart change only on a successful attempt, so
     * they hold meaning only after a true return.
     */
    static class _FieldToDemangle
    {
        protected int posToCut = -1;
        public String firstPart;
        public String nextPart;
        public RouteIdType roadType;

        /**
         * Fails when the value is absent or starts after noMoreThan, where noMoreThan of 0 or less
         * means no limit. On success posToCut moves to the last character of the search value,
         * firstPart is the trimmed text before that character and nextPart the trimmed text after
         * it, so for " st." the dot lands in neither.
         */
        public boolean find(String inspect, String searchValue, int noMoreThan)
        {
            posToCut = inspect.indexOf(searchValue);
            if (noMoreThan > 0 && posToCut > noMoreThan) return false;

            if (posToCut > -1) {
                posToCut += searchValue.length() - 1;
                this.firstPart = inspect.substring(0, posToCut).trim();
                this.nextPart = inspect.substring(posToCut + 1).trim();
                return true;
            };

            return false;
        }

        /**
         * Accepts when the search value starts no later than noMoreThan and the token after it
         * reads as a route number: a plain integer, an integer before a "/", an integer plus one
         * trailing character, or an integer of at least two characters followed by "(". posToCut
         * ends at the first character after the search value, which deMangleRoute uses to cut out
         * the number.
         */
        public boolean hasNumberAfter(String inspect, String searchValue, int starting, int noMoreThan)
        {
            posToCut = inspect.indexOf(searchValue, starting);

            if (posToCut > -1) {
                if (posToCut > noMoreThan) return false;
                posToCut += searchValue.length();
                // The search for the token's end starts one past posToCut, so a single space
                // between prefix and number stays inside the token and is trimmed away: in "us 290
                // w" the token is " 290", firstPart becomes "us 290" and nextPart "w".
                int nextPos = inspect.indexOf(" ", posToCut + 1);
                if (nextPos == -1) nextPos = inspect.length();
                String number = inspect.substring(posToCut, nextPos).trim();

                try {
                    Integer.parseInt(number);
                } catch (Exception ex1) {
                    int slash = number.indexOf('/');
                    if (slash > 0) {
                        String testAgain = number.substring(0, slash);
                        try {
                            Integer.parseInt(testAgain);
                        } catch (Exception ex2) {
                            return false;
                        }
                    } else {
                        if (number.length() > 1) {
                            String testAgain = number.substring(0, number.length() - 1);
                            try {
                                Integer.parseInt(testAgain);
                            } catch (Exception ex2) {
                                // For "fm1960(west)" the token "1960(west)" passes here: a space
                                // is inserted before the "(" and nextPos points at it, so
                                // firstPart becomes "fm1960" and nextPart "(west)".
                                int ix = number.indexOf('(');
                                if (ix > 1) {
                                    testAgain = number.substring(0, ix);
                                    try {
                                        Integer.parseInt(testAgain);
                                        nextPos = inspect.indexOf('(', posToCut);
                                        inspect = inspect.substring(0, nextPos) + " " + inspect.substring(nextPos);
                                    } catch (Exception ex3) {
                                        return false;
                                    }
                                } else {
                                    return false;
                                }
                            }
                        } else {
                            return false;
                        }
                    }
                }

                // firstPart and nextPart are not trimmed here; nextPart is empty when the token
                // ran to the end of the text.
                this.firstPart = inspect.substring(0, nextPos);
                if (nextPos < inspect.length()) {
                    this.nextPart = inspect.substring(nextPos + 1);
                } else {
                    this.nextPart = "";
                };
                return true;
            };
            return false;
        }
    }
}
