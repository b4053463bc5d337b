package com.wellalin.traffic.tagext.laf;

import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableCell;

class RoadwayDiagram {
	/**
	 * Current grid describing breadth of the
	 * roadway cross section.
	 */
	public SurfaceTile[][] tiles;

	public RoadwayDiagram(int width, int height) {
		// Rows come first: tiles[row][column], so the width argument becomes the inner dimension.
		tiles = new SurfaceTile[height][width];
		//fill all tiles with grass
		for(int r=0; r<getHeight(); r++)
			for(int c=0; c<getLength(); c++) {
				tiles[r][c] = new SurfaceTile();
				tiles[r][c].surfaceType = SurfaceType.GRASS;
			}
	}

	private int getHeight() {
		return tiles.length;
	}

	private int getLength() {
		// Reads row 0, so a diagram built with height 0 would fail here; height must be at least
		// 1.
		return tiles[0].length;
	}

	/**
	 * Sets the surface type of a full row or column of tiles
	 * @param verticalOrHorizontal whether it is a vertical strip or
	 *        a horizontal strip
	 * @param rc row or column of the strip
	 * @param surfaceType surface type to apply
	 * @param paveOverAsphalt determines whether tiles that are already
	 *        asphalt may be overwritten
	 */
	public void addSurfaceStrip(boolean verticalOrHorizontal, int rc, SurfaceType surfaceType, boolean paveOverAsphalt) {
		// True walks a column (rc is a column index, length = height); false walks a row (rc is a
		// row index).
		int maxTiles = verticalOrHorizontal ? getHeight() : getLength();
		for(int i=0; i<maxTiles; i++) {
			SurfaceTile tile = null;
			
			if(verticalOrHorizontal) 
				tile = tiles[i][rc];
			else
				tile = tiles[rc][i];
			
			// When paveOverAsphalt is false, asphalt tiles keep their surface and all other tiles
			// are overwritten.
			if(paveOverAsphalt || (!paveOverAsphalt && tile.surfaceType != SurfaceType.ASPHALT))
				tile.surfaceType = surfaceType;
		}
	}
	
	public HTMLTable toHTMLTable() {
		// Every tile becomes a 20 by 20 px cell with no spacing, so a diagram 10 columns wide
		// renders 200 px wide.
		HTMLTable result = new HTMLTable(0, getHeight(), getLength());
		result.getTableStyle().boxStyle.borderStyle.setBorderSpacing(0);
		result.getTableStyle().boxStyle.borderStyle.collapse();

		for(int r=0; r<getHeight(); r++) {
			for(int c=0; c<getLength(); c++) {
				SurfaceTile tile = tiles[r][c];
				HTMLTableCell cell = result.getBodyRow(r).getCell(c);
				cell.getCellStyle().backgroundStyle.setBackgroundColor(tile.surfaceType.getColor());
				cell.getCellStyle().boxStyle.setWidthPx(20);
				cell.getCellStyle().boxStyle.setHeightPx(20);
			}
		}
		return result;
	}
}
