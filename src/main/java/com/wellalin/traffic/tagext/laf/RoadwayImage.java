package com.wellalin.traffic.tagext.laf;

import com.wellalin.htmlutils.HTMLImage;
import com.wellalin.traffic.WimnetKeys;
import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.TurningMovementIntersection;

class RoadwayImage   {
	/**
	 * The arrays below are sized once from this value at construction, so changing it later does
	 * not resize them.
	 */
	public int DIMENSION = 16;
	/*
	 * Table cell objects associated with each cell of the experimental table
	 */
	private Object [][]cellValues = new Object[DIMENSION][DIMENSION];

	/*
	 * Contains style information that is associated with each cell of the experimental table
	 */
	private CellStyle   [][] cellStyles = new CellStyle[DIMENSION][DIMENSION];

	/*
	 * Values 0, 1, 2
	 * used to fill in median color (1) and road color (2)
	 */
	private int [][]cellSurface = new int[DIMENSION][DIMENSION];
	private TurningMovementDiagramFactory.TurningMovementDiagramOptions options;

	protected RoadwayImage(TurningMovementDiagramFactory.TurningMovementDiagramOptions options) {
		this.options = options;
	}
	/**
	 * Clears the working roadway image: sets all values to null and all surfaces to 0
	 */
	public void clear() {
		// Styles are not cleared, so font sizes set before a clear carry over into the next
		// drawing.
		for(int row=0; row<cellValues.length; row++)
			for(int col=0; col<cellValues[0].length; col++)       {
				cellValues[row][col] = null;
				cellSurface[row][col] = 0;
			}
	}

	public void setSurface(int row, int col, boolean roadOrMedian)  {
		// Surface codes: 2 for road, 1 for median; 0 only comes from clear or a fresh array.
		cellSurface[row][col] = (roadOrMedian ? 2 : 1);
	}

	public void setRoadSurface(int fromRow,   int toRow,   int fromCol,   int toCol)   {
		// Both bounds are inclusive: rows 2 to 4 paint three rows.
		for(int row=fromRow; row<toRow+1; row++)
			for(int col=fromCol; col<toCol+1; col++)
				setSurface(row, col, true);
	}

	public void setMedianSurface(int fromRow,   int toRow,   int fromCol,   int toCol)   {
		for(int row=fromRow; row<toRow+1; row++)
			for(int col=fromCol; col<toCol+1; col++)
				setSurface(row, col, false);
	}
	//Sets the given row,column according to a set of totals
	public void setTotals(int row,  int col,  TurningMovementIntersection.TMClassData value)   {
		cellValues[row][col]=Integer.toString(value.getVehicleVolume());
	}
	//Sets the given row,column to a string
	public void setString(int row,  int col,  String value)   { cellValues[row][col]=value; }
	public CellStyle setStyle(int row,   int col,   int fontSize)  {
		// Styles are created lazily, so getStyle returns null for a cell that was never styled.
		if(cellStyles[row][col]==null) cellStyles[row][col] = new CellStyle();
		cellStyles[row][col].fontSize = fontSize;

		return cellStyles[row][col];
	}


	protected void setImage(int row,  int col,  int fromDir,  int toDir)  {
		//Set image
		String fromToDir = "" + fromDir + toDir;

		StringBuilder fromToDirImg = new StringBuilder();
		try   {
			fromToDirImg.append(HTMLArrowGlyphs.getImage(Compass.fromCode(fromDir),Compass.fromCode(toDir)));
		}		 catch(Exception ex)   { fromToDirImg.append(fromToDir); fromToDirImg.append(".png"); }

		StringBuilder src = new StringBuilder(WimnetKeys.RES_DIR);
		src.append(fromToDirImg.toString());
		HTMLImage img = new HTMLImage();
		img.setSrc(src.toString());

		// Each handler is only attached when its function name is set in the options, and receives
		// the from-to code string.
		if(this.options.onClickImage!=null)
			img.getActions().setOnClick(this.options.onClickImage + "('" + fromToDir + "')");
		if(this.options.onMouseOverImage!=null)
			img.getActions().setOnMouseOver(this.options.onMouseOverImage + "('" + fromToDir + "')");
		if(this.options.onMouseOutImage!=null)
			img.getActions().setOnMouseOut(this.options.onMouseOutImage + "('" + fromToDir + "')");
		cellValues[row][col] = img;
	}

	/**
	 * @return surface value of the cell: 0 none, 1 median, 2 road
	 */
	public int getSurface(int row,   int col)     { return this.cellSurface[row][col];   }

	public void switchHand()  {
	}

	public Object getValue(int row,   int col) { return this.cellValues[row][col]; }
	public CellStyle getStyle(int row,   int col) { return this.cellStyles[row][col]; }
}
