package com.sun.glf;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.text.AttributedString;

/**
 * A layer that draws text as a block: the text is broken into lines no wider than the block's
 * width (a line break in the text starts a new line), each line is aligned in that width, and the
 * block, from the top of its first line to the bottom of its last, is placed by a Position.
 */
public class TextLayer extends Layer {

	/**
	 * There is no transform, antialiasing is on and metrics are fractional. The same context is
	 * used for line breaking and for outlines.
	 */
	private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

	private final Shape outline;
	private final Rectangle2D block;
	private final FillRenderer renderer;

	public TextLayer(LayerComposition composition, String text, Font font, FillRenderer renderer, Position position, float width, TextAlignment alignment) {
		this.renderer = renderer;
		GeneralPath path = new GeneralPath();
		float y = 0;
		// Limit -1 keeps trailing empty strings, so a final "\n" still adds a blank line.
		for (String paragraph : text.split("\n", -1)) {
			if (paragraph.isEmpty()) {
				// An empty paragraph still takes one line's height, measured on a space.
				y += font.getLineMetrics(" ", FRC).getHeight();
				continue;
			}
			AttributedString as = new AttributedString(paragraph);
			as.addAttribute(TextAttribute.FONT, font);
			LineBreakMeasurer measurer = new LineBreakMeasurer(as.getIterator(), FRC);
			while (measurer.getPosition() < paragraph.length()) {
				TextLayout line = measurer.nextLayout(width);
				// y moves down to the baseline before drawing and past the descent and leading
				// after it, so lines never overlap.
				y += line.getAscent();
				// For example, width 200 and a 150-wide line give x = 50 times the fraction, which
				// is 0 for LEFT.
				float x = (width - line.getAdvance()) * alignment.fraction;
				path.append(line.getOutline(AffineTransform.getTranslateInstance(x, y)), false);
				y += line.getDescent() + line.getLeading();
			}
		}
		// The box spans the full width even when every line is shorter, so Position places the
		// block rather than the ink.
		Rectangle2D box = new Rectangle2D.Double(0, 0, width, y);
		AffineTransform place = position.getTransform(box, composition.getBounds());
		this.outline = place.createTransformedShape(path);
		// The block is placed by the same transform as the outline, so the two stay aligned.
		this.block = place.createTransformedShape(box).getBounds2D();
	}

	@Override
	public Rectangle2D getBounds() {
		// A clone is returned so callers cannot change the stored rectangle.
		return (Rectangle2D) block.clone();
	}

	@Override
	void paint(Graphics2D g) {
		renderer.render(g, outline);
	}
}
