/*
 * Draws a highway interchange as an HTML table from a RoadwayDiagram. render first lays out
 * north/south strips, then east/west strips, on the same 40x40 diagram. It then writes HTML
 * comments naming the mainlines, frontage roads and ramps the model has. Finally it writes a
 * comment with the configured diagram size and renders the table.
 */
package com.wellalin.traffic.tagext.laf;

import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.traffic.common.HighwayRampModel;

import java.io.PrintWriter;

// compass direction codes: 1 north, 3 east, 5 south, 7 west
class HighwayLineDiagramJavascriptRenderer_RightSideDrive implements HighwayRampDiagram.HighwayLineDiagramRenderer
{
	public HighwayLineDiagramJavascriptRenderer_RightSideDrive() {}

	@Override
	public void render(HighwayRampModel model,HighwayRampDiagram.HighwayRampDiagramOptions options,PrintWriter out) throws Exception 
	{
		RoadwayDiagram diagram=new RoadwayDiagram(40,40);
		addDirections(model,true,diagram);
		addDirections(model,false,diagram);

		if (model.hasMainline(3)) { out.println("<!-- East bound Main -->"); }
		if (model.hasMainline(5)) { out.println("<!-- South bound Main -->"); }
		if (model.hasMainline(7)) { out.println("<!-- West bound Main -->"); }
		if (model.hasFrontageRoad(3)) { out.println("<!-- East bound frontage -->"); }
		if (model.hasFrontageRoad(5)) { out.println("<!-- South bound frontage -->"); }
		if (model.hasFrontageRoad(7)) { out.println("<!-- West bound frontage -->"); }

		if (model.hasRampOn(1)) { out.println("<!-- North bound Ramp on -->"); }
		if (model.hasRampOn(3)) { out.println("<!-- East bound Ramp on -->"); }
		if (model.hasRampOn(5)) { out.println("<!-- South bound Ramp on -->"); }
		if (model.hasRampOn(7)) { out.println("<!-- West bound Ramp on -->"); }

		if (model.hasRampOff(1)) { out.println("<!-- North bound Ramp off -->"); }
		if (model.hasRampOff(3)) { out.println("<!-- East bound Ramp off -->"); }
		if (model.hasRampOff(5)) { out.println("<!-- South bound Ramp off -->"); }
		if (model.hasRampOff(7)) { out.println("<!-- West bound Ramp off -->"); }

		HTMLTable table=diagram.toHTMLTable();
		out.println("<!-- Javascript road schematic renderer: "+options.diagramWidthPx+" x "+options.diagramHeightPx+" -->");
		HTMLRenderer.render(out,table);
	}

	
	/**
	 * The flag picks both the strip orientation and the direction pair: true uses 1 and 5, false
	 * uses 3 and 7. Strips start at index 2. They run in this order: the first direction's
	 * frontage, its mainline, the opposite mainline, the opposite frontage. Each element adds one
	 * asphalt strip per loc id and then a median strip, except the last frontage, which gets no
	 * median. For example, mainlines of 3 and 2 loc ids with no frontage give asphalt 2–4, median
	 * 5, asphalt 6–7, median 8.
	 */
	private void addDirections(HighwayRampModel model,boolean NS_or_EW,RoadwayDiagram diagram)
	{
		boolean dirIsVertOrHorizontal=NS_or_EW;

		int COMPASS_DIR=NS_or_EW?1:3;
		int OPPOSITE_DIR=NS_or_EW?5:7;
		final int tilesPaddingToFrontageRoad=2;
		int currentStrip=tilesPaddingToFrontageRoad;

		if (model.hasFrontageRoad(COMPASS_DIR))
		{
			HighwayRampModel.HighwayRoadLaneElement hfr=model.getFrontageRoad(COMPASS_DIR);
			for (int i=0;i<hfr.numberOfLocIds();i++)
			{
				diagram.addSurfaceStrip(dirIsVertOrHorizontal,currentStrip,SurfaceType.ASPHALT,true);
				currentStrip++;
			}
			diagram.addSurfaceStrip(dirIsVertOrHorizontal,currentStrip,SurfaceType.MEDIAN,false);
			currentStrip++;
		}

		if (model.hasMainline(COMPASS_DIR))
		{
			HighwayRampModel.HighwayRoadLaneElement ml=model.getMainline(COMPASS_DIR);
			for (int i=0;i<ml.numberOfLocIds();i++)
			{
				diagram.addSurfaceStrip(dirIsVertOrHorizontal,currentStrip,SurfaceType.ASPHALT,true);
				currentStrip++;
			}
			diagram.addSurfaceStrip(dirIsVertOrHorizontal,currentStrip,SurfaceType.MEDIAN,false);
			currentStrip++;
		}

		if (model.hasMainline(OPPOSITE_DIR))
		{
			HighwayRampModel.HighwayRoadLaneElement ml=model.getMainline(OPPOSITE_DIR);
			for (int i=0;i<ml.numberOfLocIds();i++)
			{
				diagram.addSurfaceStrip(dirIsVertOrHorizontal,currentStrip,SurfaceType.ASPHALT,true);
				currentStrip++;
			}
			diagram.addSurfaceStrip(dirIsVertOrHorizontal,currentStrip,SurfaceType.MEDIAN,false);
			currentStrip++;
		}
		
		if (model.hasFrontageRoad(OPPOSITE_DIR))
		{
			HighwayRampModel.HighwayRoadLaneElement hfr=model.getFrontageRoad(OPPOSITE_DIR);
			for (int i=0;i<hfr.numberOfLocIds();i++)
			{
				diagram.addSurfaceStrip(dirIsVertOrHorizontal,currentStrip,SurfaceType.ASPHALT,true);
				currentStrip++;
			}
		}	
	}
}
