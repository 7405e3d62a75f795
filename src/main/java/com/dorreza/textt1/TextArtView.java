/*
 * Zoomable image view that paints a white background with grey diagonal lines behind the image
 * when the activity reports transparency. When the activity has text, it overlays the bitmap size
 * at bottom right and, when highContrast is set, a label at top left. highContrast is decided once
 * at construction by drawing a green "#" into a 30×30 bitmap and checking whether any pixel is
 * exactly pure green. setActivity must be called before the first draw, since onDraw reads
 * activity.
 */
package com.dorreza.textt1;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

public class TextArtView extends it.sephiroth.android.library.imagezoom.ImageViewTouch {
	MainActivity activity = null;
	Context context;
	private Paint textPaint = null;
	private Paint gridPaint = null;
	private Paint backgroundPaint = null;
	private boolean highContrast = false;

	public TextArtView(Context context) {
		super(context);
		this.context = context;
		initPaints();
	}

	public TextArtView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initPaints();
	}

	private void initPaints() {
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setDither(true);
		textPaint.setTextAlign(Align.CENTER);
		float fontSize = context.getResources().getDimensionPixelSize(R.dimen.font_size);
		textPaint.setTextSize(fontSize);
		
		backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		backgroundPaint.setColor(Color.WHITE);
		backgroundPaint.setStyle(Style.FILL_AND_STROKE);

		gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		gridPaint.setDither(true);
		// The grid stroke is a tenth of the font size, at least 1 px.
		gridPaint.setStrokeWidth(Math.max(1f, fontSize / 10f));
		gridPaint.setColor(0xFFCCCCCC);
		gridPaint.setStyle(Style.STROKE);

		highContrast = false; // by default
		try{
			// If no pixel comes out exactly 0xFF00FF00, highContrast becomes true. If creating or
			// drawing the bitmap throws, it stays false.
			Bitmap bitmap = MainActivity.createBitmapSafe(30, 30, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(0xFFFFFFFF);
			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint();
			paint.setTextSize(fontSize);
			paint.setColor(0xFF00FF00);
			paint.setStyle(Style.FILL_AND_STROKE);
			// The text starts at x 0 with its baseline on the last row, y 29.
			canvas.drawText("#", 0, 30 - 1, paint);
			boolean bGreenPixel = false;
			for (int x = 0; x < 30 && !bGreenPixel; x++) {
				for (int y = 0; y < 30 && !bGreenPixel; y++) {
					if (bitmap.getPixel(x, y) == 0xFF00FF00) {
						bGreenPixel = true;
					}
				}
			}
			if (!bGreenPixel) {
				highContrast = true;
			}
		}
		catch(Exception e) {
			// ignored
		}
	}

	public void setActivity(MainActivity a) {
		activity = a;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = this.getWidth();
		int h = this.getHeight();

		if (activity.hasTransparency()) {
			// The view background is cleared so the white rectangle and lines show, and
			// super.onDraw then draws the image over them.
			this.setBackgroundColor(0x00000000);
			canvas.drawRect(0, 0, w, h, backgroundPaint);
			// Each line runs from (0,pos) to (pos,0). With w 400 the step is 10 and the last pos
			// is 790, so 80 lines reach about twice the width. Below 40 px wide the step is 0 and
			// every line collapses to the origin.
			int step = w / 40;
			int pos = 0;
			for (int i = 0; i < 80; i++) {
				canvas.drawLine(0, pos, pos, 0, gridPaint);
				pos += step;
			}
		} else {
			this.setBackgroundColor(0xFFF3F3F3);
		}

		super.onDraw(canvas);

		if (activity.hasText()) {
			int ww = activity.getBitmapWidth();
			int hh = activity.getBitmapHeight();
			if (ww > 0 && hh > 0) {
				// A label such as "800 × 600", using the multiplication sign.
				String s = ww + " \u00D7 " + hh;
				Rect r = new Rect();
				textPaint.getTextBounds(s, 0, s.length(), r);

				RectF background = new RectF(0, 0, r.width(), r.height());
				// The box is placed 20 px from the right and bottom edges and then grown by 10 px,
				// leaving its far edges 10 px inside the view.
				background.offset(w - background.width() - 20, h - background.height() - 20);
				background.right += 10;
				background.bottom += 10;

				textPaint.setStyle(Style.FILL);
				textPaint.setColor(0xD0545454);
				canvas.drawRoundRect(background, 3, 3, textPaint);

				textPaint.setStyle(Style.STROKE);
				textPaint.setColor(Color.WHITE);
				// This baseline centres the glyphs vertically on the box, since ascent is
				// negative.
				float h2 = background.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
				canvas.drawText(s, background.centerX(), h2, textPaint);
			}
				
			if (highContrast){
				String s1 = activity.getString(R.string.label_high_contrast);
				Rect r = new Rect();
				textPaint.getTextBounds(s1, 0, s1.length(), r);
				RectF background = new RectF(0, 0, r.width(), r.height());
				// Same box style as the size label, anchored 20 px from the top-left corner.
				background.offset(20, 20);
				background.right += 10;
				background.bottom += 10;

				textPaint.setStyle(Style.FILL);
				textPaint.setColor(0xD0545454);
				canvas.drawRoundRect(background, 3, 3, textPaint);

				textPaint.setStyle(Style.STROKE);
				textPaint.setColor(Color.WHITE);
				float h2 = background.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
				canvas.drawText(s1, background.centerX(), h2, textPaint);
			}
		}
	}
}
