/*
 * Renders a schedule's compact line-badge string into a fixed 94 by 37 dip bitmap. The constructor
 * derives pixel sizes, gaps and box widths from the display metrics. getDrawable splits the format
 * string into one or two rows of blocks. It resolves each block to an ellipsis, a bundled
 * transport icon, the fixed "N" badge or a line looked up through the given LineManager, then
 * paints the blocks right to left into clipped boxes. drawLineIcon is the public entry and turns
 * any runtime failure in this into a null result.
 */
package com.evvaria.android.network.schedule.line;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.evvaria.android.R;
import com.evvaria.android.model.BasicSchedule;
import com.evvaria.android.model.LineInfo;
import com.evvaria.android.service.schedule.LineIconDrawer;
import com.evvaria.android.service.schedule.LineManager;

public final class LineIconDrawerImpl implements LineIconDrawer {

	/**
	 * The icon holds at most two stacked rows; rowHeight splits the height, minus one spacing gap,
	 * between them.
	 */
	private static final int NUMBER_OF_ROWS = 2;
	private static final String ELLIPSIS_SIGN = "...";

	private static LineIconDrawerImpl instance;

	private final int widthInPx;
	private final int heightInPx;
	private final int spacing;
	private final int rowHeight;

	private final float fontSize;
	private final Paint paintText;
	
	private final int textWidth;
	private final int textWidthLong;
	private final int textHeight;
	
	private final Paint paintBlack;

	public LineIconDrawerImpl(Context context) {

		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();

		// Sizes are in physical pixels, e.g. 188 by 74 at density 2.0.
		widthInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 94f, metrics);
		heightInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 37f, metrics);

		// Below 220 dpi the gap between blocks and between rows is 1 px, otherwise 2 px.
		final boolean mdpi = metrics.densityDpi < 220;
		this.spacing = mdpi ? 1 : 2;

		// With a 74 px height and spacing 2, each row is 36 px, so a top row at 0..36 and a bottom
		// row at 38..74 leave the 2 px gap.
		this.rowHeight = (heightInPx - spacing) / NUMBER_OF_ROWS;

		this.fontSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, metrics);
		this.paintText = new Paint();
		this.paintText.setColor(Color.BLACK);
		this.paintText.setStyle(Style.FILL_AND_STROKE);
		this.paintText.setTextAlign(Align.CENTER);
		this.paintText.setTextSize(this.fontSize);
		this.paintText.setFlags(this.paintText.getFlags() | Paint.ANTI_ALIAS_FLAG);
		
		int horizontalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, metrics);
		Rect bounds = new Rect();
		// Short boxes fit two digits and long boxes fit three characters, each plus 5 dip padding;
		// textHeight is later used to center the baseline.
		this.paintText.getTextBounds("22".toCharArray(), 0, 2, bounds);
		this.textWidth = bounds.width() + horizontalPadding;
		this.textHeight = bounds.height();
		this.paintText.getTextBounds("2EN".toCharArray(), 0, 3, bounds);
		this.textWidthLong = bounds.width() + horizontalPadding + 1;	

		this.paintBlack = new Paint();
		this.paintBlack.setColor(Color.BLACK);
		this.paintBlack.setStyle(Style.STROKE);
		this.paintBlack.setStrokeWidth(0);
		this.paintBlack.setTextSize(fontSize);
		this.paintBlack.setTextAlign(Align.CENTER);		
	}

	@Override
	public Drawable drawLineIcon(Resources resources, BasicSchedule schedule, LineManager lineManager, String lineIconFormat) {
		// Any RuntimeException from parsing, lookup or drawing yields null, including a block
		// longer than the 8-char parse buffer.
		Drawable result = null;
		try {
			result = getDrawable(resources, schedule, lineManager, lineIconFormat);
		} catch (RuntimeException e) {
		}
		return result;
	}

	private Drawable getDrawable(Resources resources, BasicSchedule schedule, LineManager lineManager, String lineIconFormat) {

		final Bitmap bitmap = Bitmap.createBitmap(widthInPx, heightInPx, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		
		// Blocks are separated by ':', the last '!' splits the first row from the second, and in
		// the second row '$' is an ellipsis block; cnt is an upper bound on the block count, and
		// rendering stops at blockNr, so spare slots stay null.
		int len = lineIconFormat != null ? lineIconFormat.length() : 0;
		int cnt = 0;
		int boundary = -1;
		for (int i = 0; i < len; ++i) {
			char ch = lineIconFormat.charAt(i);
			// line number separator or special line
			if (ch == ':' || ch == '$') {
				// separator may occur several times
				++cnt;
			} else if (ch == '!') {
				// row boundary
				boundary = i;
			}
		}
		
		// Each row adds one trailing block beyond its separators, e.g. "1!5:6" gives 1 + 2 = 3
		// slots.
		boolean onlyOneRow = boundary == -1;
		if (onlyOneRow) {
			++cnt;
		} else {
			cnt += 2;
		}
		
		String[] lines = new String[cnt];

		int blockNr = 0;
	   
 	    // construct lines for first row
		{
			char[] buffer = new char[8];
			int pos = buffer.length;
			int firstRowLength = onlyOneRow ? len : boundary;
			// Scanning backwards stores blocks right to left, matching the drawing order from the
			// right edge, e.g. "12:34" yields "34" then "12"; a leading ':' adds no extra block.
			for (int i = firstRowLength - 1; i >= 0; --i) {
				char ch = lineIconFormat.charAt(i);
				if (ch != ':') {
					--pos;
	 				buffer[pos] = ch;
	 				if (i == 0) {
 						lines[blockNr] = new String(buffer, pos, buffer.length - pos);
 						pos = buffer.length;
		 				blockNr++;
	 				}
				} else {
					lines[blockNr] = new String(buffer, pos, buffer.length - pos);
					pos = buffer.length;
	 				blockNr++;
				}
			}
		}
		
		int firstRowCount = blockNr;
		
		if (!onlyOneRow) {
		    // construct lines for second row
			char[] buffer = new char[8];
			int pos = buffer.length;
			// The loop runs down to the boundary itself, which flushes the last buffered block; a
			// '$' becomes its own block and drops any characters buffered to its right.
			for (int i = len - 1; i >= boundary; --i) {
				char ch = lineIconFormat.charAt(i);
				if (ch != ':' && i != boundary) {
					if (ch == '$') {
						lines[blockNr] = "$";
			 			pos = buffer.length;
 						blockNr++;
					} else {
		 				--pos;
		 				buffer[pos] = ch;
					}
				} else {
					lines[blockNr] = new String(buffer, pos, buffer.length - pos);
		 			pos = buffer.length;
 					blockNr++;
				}
			}	
		}
		
		int top1 = 0;
		int bottom1 = 0;
		int top2 = 0;
		int bottom2 = 0;
		
		// A single row is centered vertically; two rows sit on the top and bottom edges.
		if (onlyOneRow) {
			int middle = heightInPx / 2;
			int halfRowHeight = rowHeight / 2;
			top1 = middle - halfRowHeight;
			bottom1 = middle + halfRowHeight;
		} else {
			top1 = 0;
			bottom1 = rowHeight;
			top2 = heightInPx - rowHeight;
			bottom2 = heightInPx;
		}
		
		int bottom = bottom1;
		int top = top1;
		int right = widthInPx;
		
		for (int i = 0; i < blockNr; ++i) {

			// Save and restore scope each block's clipRect, so clips don't accumulate across
			// blocks.
			canvas.save();
			
			String line = lines[i];

			// At the first second-row block the x cursor resets to the right edge.
			if (firstRowCount == i) {
				// second row
				right = widthInPx;
				top = top2;
				bottom = bottom2;
			}

			
			boolean ellipsis = false;
			Bitmap iconBitmap = null;
			// A code starting with '#' selects a bundled transport icon; an unknown code leaves
			// iconBitmap null, so the block ends up as a line lookup.
			if ("$".equals(line)) {
				ellipsis = true;
			} else if (line.startsWith("#")) {
				BitmapDrawable drawable = null;
				if ("#B".equals(line)) {
					drawable = (BitmapDrawable)resources.getDrawable(R.drawable.line_icon_boat);
				} else if ("#T".equals(line)) {
					drawable = (BitmapDrawable)resources.getDrawable(R.drawable.line_icon_train);
				} else if ("#M".equals(line)) {
					drawable = (BitmapDrawable)resources.getDrawable(R.drawable.line_icon_tram);
				} else if ("#U".equals(line)) {
					drawable = (BitmapDrawable)resources.getDrawable(R.drawable.line_icon_bus);
				} else if ("#W".equals(line)) {
					drawable = (BitmapDrawable)resources.getDrawable(R.drawable.line_icon_walk);		
				} else if ("#C".equals(line)) {
					drawable = (BitmapDrawable)resources.getDrawable(R.drawable.line_icon_cableway);							
				} else if ("#L".equals(line)) {
					drawable = (BitmapDrawable)resources.getDrawable(R.drawable.line_icon_chairlift);								
				} else if ("#F".equals(line)) {
					drawable = (BitmapDrawable)resources.getDrawable(R.drawable.line_icon_funicular);									
				} else if ("#G".equals(line)) {
					drawable = (BitmapDrawable)resources.getDrawable(R.drawable.line_icon_gondolalift);									
				}
				if (drawable != null) {
					iconBitmap = drawable.getBitmap();
				}
			}

	    	String lineNumber = null;
	    	
	    	int backgroundColor = Color.TRANSPARENT;
		    int foregroundColor = Color.BLACK;
		    
		    if (ellipsis) {
		    	lineNumber = ELLIPSIS_SIGN;
		    } else if (line.equals("N")) { 
		    	lineNumber = "N";
    	    	backgroundColor = Color.BLACK;
	    	    foregroundColor = Color.YELLOW;		    	
		    } else {
		    	// Any other block is a line id; an unknown id leaves empty text on a transparent
		    	// background.
		    	LineInfo info = lineManager.getLineInfoByLineId(schedule, line);
		    	if (info != null) {
					lineNumber = info.getLineName();
			    	backgroundColor = info.getBgColor();
		    	    foregroundColor = info.getFgColor();
		    	}
		    }

		    if (lineNumber == null) {
		    	lineNumber = "";
		    }
		    
	    	// Ellipsis, icons and names of up to two characters use the short width, longer names
	    	// the long one.
	    	final int width = ellipsis || iconBitmap != null || lineNumber.length() <= 2 ? textWidth : textWidthLong;
	    	int left = right - width;
			Rect rect = new Rect();
			rect.top = top;
			rect.bottom = bottom;
			rect.right = right;
			rect.left = left;

	    	canvas.clipRect(rect);
	    	canvas.drawColor(backgroundColor);
	    	// A white box gets a 1 px black outline, and shrinking bottom and right by one keeps
	    	// the stroke inside the clip; for the short width the right edge is restored so
	    	// centering uses the full box.
	    	if (backgroundColor == Color.WHITE) {
	    		rect.bottom--;
	    		rect.right--;
	    		canvas.drawRect(rect, paintBlack);
	    		if (width == textWidth) {
	    			// rect.left will not be modified -> no need to save previous value
	    			rect.right++;
	    		}
	    	}
    		
    		int x = (int) Math.round(rect.left + (rect.right - rect.left) / 2.0);
    		// drawText places text by its baseline, so adding half the text height to the box
    		// center centers the glyphs vertically; Align.CENTER handles x.
    		int y = (int) Math.round(rect.top + (rect.bottom - rect.top) / 2.0 + textHeight / 2.0);

	    	if (ellipsis) {
	    		// The ellipsis sits near the bottom of its box.
	    		y = rect.bottom - spacing;
	    		// paintText is shared across blocks, so its color is set before every text draw.
	    		paintText.setColor(foregroundColor);
	    		canvas.drawText(lineNumber, x, y, paintText);
	    	} else if (iconBitmap != null) {
				// A null source rectangle draws the whole icon scaled into the box.
				canvas.drawBitmap(iconBitmap, null, rect, null);
	    	} else {
	    		paintText.setColor(foregroundColor);
	    		canvas.drawText(lineNumber, x, y, paintText);
	    	}
			// The next block ends one spacing gap left of this one.
			right = left - spacing;

			canvas.restore();
			
		}

		return new BitmapDrawable(resources, bitmap);
	}

}
