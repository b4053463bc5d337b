/*
 * Draws a straight-line diagram of road segments as a row or column of stretched dot images, each
 * sized in proportion to its share of the total length. The segment data sits in one
 * StraightLineDiagramEncoding, filled either by decoding a layout string or by copying stations or
 * homogeneous sections into it. Each displaySLD overload fills it, builds the image list with
 * toImageList and renders that list when a writer is given. Orientation, colours, pixel length,
 * labels and the click handler come from the encoding's options, which getOptions exposes and
 * which should be set before displaySLD.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.HTMLImage;
import com.wellalin.htmlutils.HTMLObjectList;
import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.WimnetKeys;
import com.wellalin.traffic.common.HomogeneousTrafficSegment;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.StraightLineDiagramEncoding;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.sectioncomp.SectionAnnualStats;

import java.io.Writer;
import java.util.Collection;

public class StraightLineDiagram
{
    /**
     * Shared across calls: each displaySLD refills it, except that empty station or section input
     * leaves the previous segments in place.
     */
    private StraightLineDiagramEncoding e = new StraightLineDiagramEncoding();

    private final UnitFormatter uf;

    public StraightLineDiagramEncoding.StraightLineDiagramOptions getOptions()
    {
        return e.options;
    }

    public StraightLineDiagram(User user)
    {
        this.uf = UnitFormatter.create(user);
    }

    /**
     * Renders the decoded layout but does not return the list; with a null writer the call only
     * updates the encoding.
     */
    public void displaySLD(String layoutString, Writer out) throws Exception
    {
        e.decode(layoutString);

        HTMLObjectList list = toImageList();

        if (out != null)
        {
            HTMLRenderer.render(out, list);
        }
    }

    public HTMLObjectList displaySLD(StationList stations, Writer out) throws Exception
    {
        setData(stations);

        HTMLObjectList list = toImageList();

        if (out != null)
        {
            HTMLRenderer.render(out, list);
        }
        return list;
    }

    public HTMLObjectList displaySLD(Collection<? extends HomogeneousTrafficSegment> sections, Writer out) throws Exception
    {
        setData(sections);

        HTMLObjectList list = toImageList();

        if (out != null)
        {
            HTMLRenderer.render(out, list);
        }
        return list;
    }

    /**
     * Resizes the encoding to the station count and fills segment i from station i.
     */
    private void setData(StationList stations)
    {
        if (stations.size() == 0)
        {
            return;
        }

        e.setSize(stations.size());

        for (int i = 0; i < stations.size(); i++)
        {
            stationToSegment(stations.get(i), e.get(i));
        }
    }

    private void setData(Collection<? extends HomogeneousTrafficSegment> sections)
    {
        if (sections.size() == 0)
        {
            return;
        }

        e.setSize(sections.size());

        int i = 0;

        // The collection has no index, so i tracks the segment position in iteration order.
        for (HomogeneousTrafficSegment seg : sections)
        {
            sectionToSegment(seg, e.get(i));

            i++;
        }
    }

    private void stationToSegment(TrafficMonitoringStation station, StraightLineDiagramEncoding.SegmentData result)
    {
        // Copies the station's own fields first, then sets the two LRS ids (getLRSId with true and
        // with false) and the site and client station ids.
        station.copyTo(result);

        result.setLRSID(station.getLRS().getLRSId(true));
        result.setLRSID2(station.getLRS().getLRSId(false));

        result.siteId = station.getId();
        result.stationId = station.getClientID();
    }

    /**
     * Only SectionAnnualStats supplies LRS ids and a station id; other sections keep whatever
     * copyFrom set for those. The site id is always 0 for sections, and that 0 is what the click
     * handler later receives.
     */
    private void sectionToSegment(HomogeneousTrafficSegment section, StraightLineDiagramEncoding.SegmentData result)
    {
        result.copyFrom(section);

        if (section instanceof SectionAnnualStats)
        {
            SectionAnnualStats sas = (SectionAnnualStats) section;

            result.setLRSID(sas.getLRSID());
            result.setLRSID2(sas.getLRSID2());

            result.stationId = sas.getStationID();
        }
        result.siteId = 0;
    }

    private HTMLObjectList toImageList()
    {
        HTMLObjectList result = new HTMLObjectList();

        // Lengths are summed as absolute values, so a negative-length segment still counts toward
        // the scale. A total of 0 yields an empty list with no title and no total.
        double totalLengthKm = 0D;
        for (int i = 0; i < e.size(); i++)
        {
            totalLengthKm += Math.abs(e.get(i).getLengthKm());
        }

        if (totalLengthKm == 0D)
        {
            return result;
        }

        if (e.options.title != null)
        {
            result.addSPAN(e.options.titleStyleId, "| " + e.options.title);
            result.addBR();
        }

        for (int i = 0; i < e.size(); i++)
        {
            // Every segment except the last gets a border, which is how the breaks between
            // segments are drawn.
            HTMLImage img = toImage(e.get(i), totalLengthKm, i < e.size() - 1);

            // With showSectionsWithZeroLength off, segments of zero or negative length are
            // dropped, though in vertical layout their line break is still added.
            if (!e.options.showSectionsWithZeroLength)
            {
                if (e.get(i).getLengthKm() > 0D)
                {
                    result.addHTML(img);
                }
            }
            else
            {
                result.addHTML(img);
            }
            if (!e.options.horizontalOrVertical)
            {
                result.addBR();
            }
        }

        // The total is appended after the last image. In horizontal layout it is prefixed with ' =
        // ' so it reads as a sum at the end of the line.
        if (e.options.showTotal)
        {
            String total = null;
            if (e.options.horizontalOrVertical)
            {
                total = " = " + uf.formatMajorDistance(totalLengthKm * 1000D, 3) + " " + uf.getMajorDistanceUnits();
            }
            else
            {
                total = uf.formatMajorDistance(totalLengthKm * 1000D, 3) + " " + uf.getMajorDistanceUnits();
            }

            result.addText(total);
        }
        return result;
    }

    /**
     * Builds one segment image. Its pixel length comes from segmentLengthPx, minus the border
     * width when a border is drawn, so image plus border keeps the proportional size. Horizontal
     * layout uses the length as width and the thickness as height; vertical layout swaps them.
     */
    private HTMLImage toImage(StraightLineDiagramEncoding.SegmentData segment, double totalLengthKm, boolean addBorder)
    {
        HTMLImage image = new HTMLImage(WimnetKeys.RES_DIR + e.options.lineColor + "dot.gif");

        // All border widths start at 0; one side is widened below only for bordered segments.
        image.getImgStyle().boxStyle.borderStyle.setAll(0, "solid", e.options.segmentBreakColor);

        int thickness = segmentThickness(segment);
        double segmentLengthKm = segment.getLengthKm();
        int length = segmentLengthPx(segmentLengthKm, totalLengthKm) - (addBorder ? e.options.segmentBorderWidthPx : 0);

        if (e.options.horizontalOrVertical)
        {
            image.setHeight(thickness);
            image.setWidth(length);

            if (addBorder)
            {
                image.getImgStyle().boxStyle.borderStyle.borderWidth()[1] = e.options.segmentBorderWidthPx;
            }
        }
        else
        {
            image.setHeight(length);
            image.setWidth(thickness);

            if (addBorder)
            {
                image.getImgStyle().boxStyle.borderStyle.borderWidth()[0] = e.options.segmentBorderWidthPx;
            }
        }

        if (e.options.showLabels)
        {
            image.setTitle(getLabel(segment, segmentLengthKm));
        }

        if (e.options.onClickSegment != null)
        {
            // The click call takes the site id, the quoted station id, and the start and end km,
            // for example showSeg(0, 'S12', 3.5, 4.2).
            StringBuilder clickAction = new StringBuilder(e.options.onClickSegment);
            clickAction.append("(");
            clickAction.append(segment.siteId);
            clickAction.append(", '");
            clickAction.append(segment.stationId);
            clickAction.append("', ");
            clickAction.append(segment.StartKm);
            clickAction.append(", ");
            clickAction.append(segment.EndKm);
            clickAction.append(')');
            image.getActions().setOnClick(clickAction.toString());
        }
        return image;
    }

    /**
     * Every segment gets the same default thickness; the segment argument is not consulted.
     */
    private int segmentThickness(StraightLineDiagramEncoding.SegmentData segment)
    {
        return e.options.segmentDefaultThickness;
    }

    private String getLabel(StraightLineDiagramEncoding.SegmentData segment, double segmentLength)
    {
        StringBuilder result = new StringBuilder();

        if (segment.stationId != null)
        {
            result.append(segment.stationId);
            result.append(' ');
        }
        result.append('@');
        result.append(uf.formatMajorDistance(segment.StartKm * 1000D, 3));
        result.append(" (");
        result.append(uf.formatMajorDistance(segmentLength * 1000D, 3));
        result.append(' ');
        result.append(uf.getMajorDistanceUnits());
        result.append(')');

        if (segment.getDescription() != null)
        {
            result.append(' ');
            result.append(segment.getDescription());
        }
        return result.toString();
    }

    /**
     * Scales the segment to totalLengthPx and rounds, so 2 km of a 10 km total at 500 px gives 100
     * px. Results of 0 or less become 1, which keeps very short or negative segments visible.
     */
    private int segmentLengthPx(double segmentLengthKm, double totalLengthKm)
    {
        double scale = segmentLengthKm / totalLengthKm * e.options.totalLengthPx;

        int result = (int) Math.round(scale);

        return ((result <= 0) ? 1 : result);
    }
}
