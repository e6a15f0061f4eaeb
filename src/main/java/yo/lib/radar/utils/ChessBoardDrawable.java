/*
 * Fills its bounds with square cells in two translucent colours, a dark and a light one, whose
 * alpha is scaled again by the alpha set on the drawable.
 */
package yo.lib.radar.utils;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Translucent checkerboard of square cells, the background of the loading and error tiles.
 */
public class ChessBoardDrawable extends Drawable {
	private static final int DARK = 0x40000000;
	private static final int LIGHT = 0x40ffffff;
	private final Paint myPaint = new Paint();
	private final int myCellSize;
	private int myAlpha = 255;

	public ChessBoardDrawable(int cellSize) {
		myCellSize = cellSize;
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		for (int y = bounds.top; y < bounds.bottom; y += myCellSize) {
			for (int x = bounds.left; x < bounds.right; x += myCellSize) {
				// The cell at the top-left of the bounds is dark, and the colours alternate along
				// rows and columns; cells on the right and bottom edges are cut off at the bounds.
				boolean dark = ((x - bounds.left) / myCellSize + (y - bounds.top) / myCellSize) % 2 == 0;
				int color = dark ? DARK : LIGHT;
				myPaint.setColor(color);
				// Example: both colours carry alpha 64, and a drawable alpha of 128 gives 64 * 128
				// / 255 = 32.
				myPaint.setAlpha(Color.alpha(color) * myAlpha / 255);
				canvas.drawRect(x, y, Math.min(x + myCellSize, bounds.right), Math.min(y + myCellSize, bounds.bottom), myPaint);
			}
		}
	}

	@Override
	public void setAlpha(int alpha) {
		myAlpha = alpha;
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		myPaint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
