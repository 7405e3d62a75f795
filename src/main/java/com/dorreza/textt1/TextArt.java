/*
 * Holds one piece of styled text, with its TextStyle, and renders it to bitmaps: render() wraps
 * the text and measures it, shrinking a private copy of the style until the text bitmap fits a 5
 * MB budget. It then draws the text, crops it to its content plus a margin, and composites it onto
 * a canvas sized by the aspect and background settings. That canvas is filled with a tiled texture
 * or a background image before the text is drawn. All public accessors are synchronized on the
 * instance, so settings cannot change mid-render. The same fields round-trip through
 * SharedPreferences and a Bundle under matching "ta_" keys.
 */
package com.dorreza.textt1;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import app.text.ColorPalette;
import app.text.FontProvider;
import app.text.ImagePicker;
import app.text.PresetSource;
import app.text.TextRenderer;
import app.text.TextStyle;

import app.util.MessageUtils;

import cache.BitmapCache;

public class TextArt {

	/**
	 * Stays null until setText, copyFrom or a load/restore call sets it; render, copyFrom and
	 * isSameAs dereference it, so one of those must run first.
	 */
	private String text;
	// PARAMS

	public Uri backUri;

	/**
	 * Shared anti-aliased, dithered paint used for drawing both the background image and the text
	 * bitmap onto the composite.
	 */
	private Paint paint;
	/**
	 * Base margin in pixels per unit of style scale; render multiplies it by the scale and then by
	 * the margin-mode factor.
	 */
	private final float sizeScale=10.0f;
	private TextStyle style;
	/**
	 * When true, render treats the backdrop as transparent whatever the background colour and
	 * transparency settings say.
	 */
	private boolean noBackdrop=false;
	private String TAG = "@@@@ TextArt";
	
	//********************************************************************************
	public class RenderCache {
		/**
		 * Text-only bitmap from the last render; reused by the next render only when the newly
		 * measured width and height match exactly.
		 */
		public Bitmap textBitmap;
		/**
		 * Final composed output; likewise reused only on an exact size match, after being erased
		 * to the backdrop colour.
		 */
		public Bitmap compositeBitmap;
		
		public RenderCache() {
			textBitmap = null;
			compositeBitmap = null;
		}
		
		
	}
	// ********************************************************************************
	TextArt() {
		// Each instance owns its own TextStyle; copyFrom copies into it rather than sharing the
		// source's style.
		this.style = new TextStyle();
		backUri = null;

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setDither(true);
	}


	// ********************************************************************************
	public synchronized void setColor(int v) {
		style.setTextColor(v);
	}

	public synchronized int getColor() {
		return style.getTextColor();
	}

	// ********************************************************************************
	public synchronized void setFont(int v) {
		style.setFontIndex(v);
	}

	public synchronized void setFontUser(String s) {
		style.setFontName(s);
	}

	// ********************************************************************************
	public synchronized void setCutLines(int v) {
		style.setCutLines(v);
	}

	// ********************************************************************************
	public synchronized void setAlign(int v) {
		style.setAlign(v);
	}

	public synchronized int getAlign() {
		return style.getAlign();
	}

	// ********************************************************************************
	public synchronized void setAspect(int v) {
		style.setAspect(v);
	}

	public synchronized int getAspect() {
		return style.getAspect();
	}

	// ********************************************************************************
	public synchronized void setMargins(int v) {
		style.setMargins(v);
	}

	public synchronized int getMargins() {
		return style.getMargins();
	}

	// ********************************************************************************
	public synchronized void setSize(float v) {
		style.setScale(v);
	}
	

	// ********************************************************************************

	
	public synchronized void setBackMode(int m) {
		style.setBackMode(m);
	}

	public synchronized int getBackMode() {
		return style.getBackMode();
	}

	// ********************************************************************************
	public synchronized void setBackRotation(int p) {
		style.setBackRotation(p);
	}

	public synchronized void rotateBackLeft() {
		// Rotation is kept in quarter turns 0..3, so stepping left from 0 wraps to 3 and stepping
		// right from 3 wraps to 0.
		int r=style.getBackRotation()-1;
		if (r<0)
			r=3;
		
		style.setBackRotation(r);
	}

	public synchronized void rotateBackRight() {
		int r=style.getBackRotation()+1;
		if (r>3)
			r=0;
		style.setBackRotation(r);
	}

	// ********************************************************************************
	
	private Bitmap rotateBitmap(Bitmap bm, int rotpos) {
		// A null bitmap gives null; positions 1, 2 and 3 map to 90, 180 and 270 degrees, and any
		// other value returns the same bitmap object unrotated.
		if (bm==null)
			return null;

		int rot=0;
		switch (rotpos) {
		case 1:
			rot=90;
			break;

		case 2:
			rot=180;
			break;

		case 3:
			rot=270;
			break;
		}
		if (rot != 0) {
			int nw = bm.getWidth();
			int nh = bm.getHeight();
			Matrix mat=new Matrix();
			mat.preRotate(rot);
			Bitmap nbm=Bitmap.createBitmap(bm, 0,0, nw,nh,mat,false);
			// The matrix-created bitmap is copied to a mutable ARGB_8888 bitmap, so the caller
			// gets a new object whenever a rotation was applied.
			nbm = nbm.copy(Bitmap.Config.ARGB_8888, true);
			return nbm;
		}
		
		return bm;
	}


	// ********************************************************************************
	public synchronized void setOffset(float per_x, float per_y) {
		style.setOffset(per_x, per_y);
	}

	public synchronized float getOffsetX() {
		return style.getOffsetX();
	}

	public synchronized float getOffsetY() {
		return style.getOffsetY();
	}

	// ********************************************************************************
	public synchronized void setPreset(int num) {
		style.setPreset(num, true);
	}

	// ********************************************************************************
	public synchronized void setColorBack(int c) {
		style.setBackgroundColor(c);
	}

	public synchronized int getColorBack() {
		return style.getBackgroundColor();
	}

	// ********************************************************************************
	public synchronized void setTextRotation(float p) {
		style.setTextRotation(p);
	}

	public synchronized float getTextRotation() {
		return style.getTextRotation();
	}

	// ********************************************************************************
	public synchronized void setText(String s) {
		// Copies the string; a null argument throws here, which is why restoreState replaces a
		// missing text with an empty string first.
		text = new String(s);
	}

	// ********************************************************************************
	public synchronized void setTexture(String s) {
		style.setTexture(s);
	}

	// ********************************************************************************
	public synchronized void setTextureZoom(float s) {
		style.setTextureZoom(s);
	}

	// ********************************************************************************
	public synchronized void setBackImage(Bitmap bmp) {
		Bitmap bmpr = bmp;
		// The current back rotation is applied when the image is stored, so the rotation must be
		// set before this call; loadFromPreferences and restoreState both set it first.
		int rotation = this.style.getBackRotation();
		if (rotation != 0 && bmp!=null) {
			bmpr = rotateBitmap(bmp, rotation);
		}
		style.setBackImage(bmpr);
	}

	// ********************************************************************************
	public synchronized void setBackTrans(int t) {
		style.setBackTrans(t);
	}

	// ********************************************************************************
	public synchronized String getText() {
		return text;
	}

	// ********************************************************************************
	public synchronized float getTextureZoom() {
		return style.getTextureZoom();
	}

	// ********************************************************************************
	public synchronized int getBackTrans() {
		return style.getBackTrans();
	}

	// Routine to deal with excessively complex strings
	private final float MB_COUNT=5;	// Limit, in megabytes, of the text bitmap
	/**
	 * Estimates ARGB_8888 memory at 4 bytes per pixel. For example 1200x1100 gives 5,280,000
	 * bytes, about 5.04 MB, which is over the limit. With needsSquare the larger side is used for
	 * both sides, because aspect mode 2 later grows the canvas to a square.
	 */
	private boolean exceedsLimit(PointF bmp, boolean needsSquare) {
		float mem=bmp.x*bmp.y*4 / (1024f*1024f);
		if (needsSquare)
			mem=Math.max(bmp.x, bmp.y)*Math.max(bmp.x, bmp.y)*4 / (1024f*1024f);
		
		if (mem>MB_COUNT)
			return true;
		return false;
	}
	/**
	 * Same 4-bytes-per-pixel estimate with no limit check; render uses it only in debug log lines.
	 */
	public float megabytes(Point bmp) {
		return bmp.x*bmp.y*4 / (1024f*1024f);
	}
	public float megabytes(PointF bmp) {
		return bmp.x*bmp.y*4 / (1024f*1024f);
	}

	// ********************************************************************************
	public synchronized void copyFrom(TextArt src) {
		// Copies text and style only; backUri is left unchanged.
		text=new String(src.text);
		style.copyFrom(src.style);
	}

	// ********************************************************************************
	public synchronized boolean isSameAs(TextArt tst) {
		// Equal only when both the text strings and the styles match; this instance's text must be
		// non-null.
		if (text.equals(tst.text)==false)
			return false;
		if (style.sameAs(tst.style)==false)
			return false;
		
		return true;
	}
	
	// ****************************************************************************************************
	public synchronized RenderCache render(Context context, RenderCache preCache, 
			BitmapCache bmpCache, FontProvider fontProvider) {
		// Returns: The render cache, or NULL if the thread has been interrupted
		// or the output bitmap could not be created
		RenderCache cache=preCache;
		
		try {
			if (cache==null)
				cache=new RenderCache();

			// All rendering works on this copy, so the scale reductions below never reach the
			// caller's style.
			TextStyle s2=new TextStyle();
			s2.copyFrom(this.style);

			//--- Used to test if the thread has been interrupted.
			Thread currentThread=Thread.currentThread();

			//----------------------------------------------------------------
			//-- CREATE THE BASE TEXT BITMAP
			//-- Measure the text and calculate the size.  
			//-- If too big, reduce using the scale variable to stay within a safe limit
				
			String userstr;
			// Cut-line values up to 100 wrap the text with MessageUtils.formatText; larger values
			// use the text as typed.
			if (s2.getCutLines()<=100) {
				userstr=MessageUtils.formatText(text, s2.getCutLines());
			} else {
				userstr=new String(text);
			}
			
			PointF szF=new PointF();
			
			TextRenderer tgen=new TextRenderer(context,bmpCache, fontProvider);
			
			// An interrupted render thread abandons the work and returns null instead of the
			// cache; the later checks do the same.
			if (currentThread.isInterrupted())
				return null;

			// The backdrop is transparent when the transparency flag is 1 or more, when a background
			// image is set, or when a texture name is set. Only otherwise is the plain background
			// colour used, both for erasing and for finding the content rect.
			int back=Color.TRANSPARENT;
			if (noBackdrop || style.getBackTrans()>=1)
				back=Color.TRANSPARENT;
			else
				back=s2.getBackgroundColor();
			if (s2.getBackImage()!=null)
				back=Color.TRANSPARENT;
			if (TextUtils.isEmpty(s2.getTexture())==false)
				back=Color.TRANSPARENT;
			
			//-- Measure text
			tgen.setTextStyle(s2);
			// measureText writes the pixel size needed for the text into szF; that size drives the
			// bitmap size and the memory check.
			tgen.measureText(userstr, szF, true);
			
			// Each pass shrinks the working scale by 5% and measures again until the bitmap fits
			// the 5 MB limit. Only the copy s2 is changed, so the user's own scale in style
			// stays as set.
			while (exceedsLimit(szF, (s2.getAspect()==2))) {
				if (MainActivity.debugMode)
				Log.d(TAG, "RESIZE "+szF.x+","+szF.y);
				// The scale compounds, for example 10 becomes 9.5 and then 9.025, until the
				// measured size passes exceedsLimit.
				float sc=s2.getScale();
				s2.setScale(sc*0.95f);

				tgen.setTextStyle(s2);
				tgen.measureText(userstr, szF, true);

				if (MainActivity.debugMode)
				Log.d(TAG, " NEW "+szF.x+","+szF.y);
			}
			
			// Fractional pixel sizes are truncated toward zero for the bitmap dimensions.
			int wid=(int)szF.x;
			int hgt=(int)szF.y;

			//--- Reuse or create a new bitmap
			Bitmap bmp=null;
			if (cache.textBitmap!=null) {
				if (cache.textBitmap.getWidth()==wid && cache.textBitmap.getHeight()==hgt) {
					bmp=cache.textBitmap;
				}
			}
			// If no reusable bitmap, create a new one
			if (bmp==null) {
				if (MainActivity.debugMode)
				Log.d(TAG, "Create1 BMP "+(int)szF.x + ","+(int)szF.y+" mb="+megabytes(szF));
				bmp=MainActivity.createBitmapSafe((int)szF.x, (int)szF.y, Bitmap.Config.ARGB_8888);
				cache.textBitmap=bmp;
			}
			
			if (currentThread.isInterrupted())
				return null;
			
			if (MainActivity.debugMode)
			Log.d(TAG, "Render 1");
			// Draws the wrapped text into the text bitmap, with the backdrop colour chosen above;
			// findContentBounds uses that same colour next.
			tgen.drawTextToBitmap(bmp, s2, userstr, back);
			if (MainActivity.debugMode)
			Log.d(TAG, "Render 2");
			
			if (currentThread.isInterrupted())
				return null;
			
			
			//-- DETERMINE CANVAS SIZE AND OFFSET VALUES BASED ON MARGINS
			float szMargin=sizeScale*s2.getScale();
			int nMargin=s2.getMargins();
			switch (nMargin) {
			case 1:
				szMargin*=0.6f;
				break;
			case 2:
				szMargin*=1.5f;
				break;
			case 3:
				szMargin*=4.0f;
				break;
			case 4:
				szMargin*=8.0f;
				break;
			default:
				break;
			}
			
			//-- Get content rect
			Rect content=new Rect();
			// Fills content from the text bitmap, using the backdrop colour and the margin in
			// pixels; an empty result is handled just below.
			BitmapIo.findContentBounds(bmp, back, content, (int)szMargin);
			
			//-- The minimum size of the output bitmap is the image size
			Point usesize=new Point(0,0);
			// With no usable content rect, the whole text bitmap sets the minimum output size.
			if (content.width()<=0 || content.height()<=0) {
				//-- Empty or solid image?  Need to fill
				usesize.x=bmp.getWidth();
				usesize.y=bmp.getHeight();
				
			} else {
				usesize.x=content.width();
				usesize.y=content.height();
			}
			//-- Grow size of output bmp?
			Point origSize=new Point(usesize);
			// Aspect mode 2 grows the canvas to a square on the longer side, for example 300x120
			// becomes 300x300. origSize keeps 300x120 so the text can be centred later.
			switch (s2.getAspect()) {
			case 2:
				if (usesize.x!=usesize.y) {
					usesize.x=Math.max(usesize.x, usesize.y);
					usesize.y=usesize.x;
				}
				break;
			}
			
			Bitmap back_bmp=s2.getBackImage();
			int back_mode=s2.getBackMode();
			if (back_bmp!=null) {
				// A recycled background bitmap cannot be drawn, so it is treated as absent.
				if (back_bmp.isRecycled())
					back_bmp=null;
			}
			if (back_bmp!=null) {
				if (MainActivity.debugMode)
				Log.d(TAG, "BMPback "+back_bmp.getWidth()+ ","+ back_bmp.getHeight()+"  mb="+megabytes(new Point(back_bmp.getWidth(),back_bmp.getHeight())));
				//-- This overrides previous sizing.
				switch (back_mode) {
				// Background mode 1 widens or heightens the canvas to the image's aspect ratio.
				// For example, a 400x200 image has ratio 2, and a 300x300 canvas is below that, so
				// the width becomes 600, giving 600x300.
				case 1:
					float ssc=back_bmp.getWidth()/(float)back_bmp.getHeight();
					if (usesize.x/(float)usesize.y < ssc) {
						usesize.x=(int)(usesize.y*ssc);
					} else {
						usesize.y=(int)(usesize.x/ssc);
					}
					break;
				default:
				}
			}

			Bitmap bmpF=null;
			// Reused composite bitmaps keep old pixels, so they are erased to the backdrop colour
			// before anything is drawn.
			if (cache.compositeBitmap!=null) {
				if (cache.compositeBitmap.getWidth()==usesize.x && cache.compositeBitmap.getHeight()==usesize.y) {
					bmpF=cache.compositeBitmap;
					bmpF.eraseColor(back);
				}
			}
			// If no reusable bitmap, create a new one
			if (bmpF==null) {
				if (MainActivity.debugMode)
				Log.d(TAG, "Create2 BMP "+usesize.x+","+usesize.y+"  mb="+megabytes(usesize));
				bmpF=MainActivity.createBitmapSafe(usesize.x, usesize.y, Bitmap.Config.ARGB_8888);
				// Returning null here matches the documented result when the output bitmap cannot
				// be created.
				if (bmpF==null) {
					return null;
				}
				bmpF.eraseColor(back);
			}

			// Centres the original content inside any growth from the square or background step;
			// for 300x120 grown to 300x300 the offsets are 0 and 90.
			int xOff=(usesize.x-origSize.x)/2;
			int yOff=(usesize.y-origSize.y)/2;

			Canvas c=new Canvas(bmpF);
			
			//-- Repeating texture.
			if (TextUtils.isEmpty(s2.getTexture())==false) {

				// Zoom is clamped to 0.1..10 and sets the longest texture side passed to
				// loadTexture, so zoom 1 asks for 200 pixels and zoom 0.05 is treated as 0.1,
				// giving 20.
				float zoom=s2.getTextureZoom();
	    		if (zoom<0.1f)
					zoom=0.1f;
				if (zoom>10.0f)
					zoom=10.0f;
				int texmax=(int)(200.0f*zoom);
				
				Bitmap texmap=PresetSource.loadTexture(context, bmpCache, s2.getTexture(), texmax);
				if (texmap!=null) {
					// One extra tile per axis covers the remainder. For example, a 600-pixel width
					// and a 200-pixel tile give 3 whole tiles plus a fourth, which the canvas
					// clips.
					int minx=c.getWidth()/texmap.getWidth();
					int miny=c.getHeight()/texmap.getHeight();
					for (int x=0; x<minx+1; x++) {
						for (int y=0; y<miny+1; y++) {
							c.drawBitmap(texmap, x*texmap.getWidth(), y*texmap.getHeight(), null);
						}
					}
				}

			// background image/scaling
			} else {
				// A texture takes precedence, so a background image is drawn only when no texture
				// name is set.
				if (back_bmp!=null) {
					if (back_mode==1) {
						// Mode 1 stretches the image over the whole canvas, which the sizing step
						// already matched to the image's aspect, up to integer truncation.
						c.drawBitmap(back_bmp, null, 
								new RectF(0,0,bmpF.getWidth(),bmpF.getHeight()),
								paint);
					} else {
						
						// Other modes scale the image to cover the canvas and centre it. For
						// example, a 400x200 image on a 300x300 canvas gets scale 1.5, giving
						// 600x300, and is shifted left by 150 so the middle shows.
						float wid_s=back_bmp.getWidth();
						float hgt_s=back_bmp.getHeight();

						float a_b=back_bmp.getWidth()/(float)back_bmp.getHeight();
						float sc=(usesize.x/(float)usesize.y < a_b) ? usesize.y/(float)back_bmp.getHeight() : usesize.x/(float)back_bmp.getWidth();
						wid_s*=sc;
						hgt_s*=sc;
						RectF rrf=new RectF(0,0,wid_s,hgt_s);
						float excessX=wid_s-bmpF.getWidth();
						float excessY=hgt_s-bmpF.getHeight();
						rrf.offset(-excessX/2, -excessY/2);
						c.drawBitmap(back_bmp, null, 
								rrf,
								paint);
					}

				}
			}
			// Aspect and its inverse turn the offset fractions into pixels.
			float aspect=(float)bmp.getWidth()/bmp.getHeight();
			float wa=1.0f/aspect;
			//-- Apply pseudo-perspective

			float xp_x=0,xp_y=0;
			// width times inverse aspect equals the height, so x shifts with the bitmap's height
			// and y with its width. For example, 400x100 with both offsets at 0.1 gives 10 pixels
			// across and 40 down.
			if (s2.getOffsetX()!=0) {
				xp_x=bmp.getWidth() * wa * s2.getOffsetX();
			}
			if (s2.getOffsetY()!=0) {
				xp_y=bmp.getHeight() * aspect * s2.getOffsetY();
			}

			//-- Draw image
			if (content.width()>0 && content.height()>0) {
				c.drawBitmap(bmp, 
						content,
						new Rect(xOff+(int)xp_x, yOff+(int)xp_y, xOff+(int)xp_x+content.width(), yOff+(int)xp_y+content.height()),
						paint);
			} else {
				c.drawBitmap(bmp,xOff+xp_x, yOff+xp_y, paint);
			}

		

			// Debug builds outline the whole output bitmap in dark red to show its bounds.
			if (MainActivity.debugMode) {
				Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);
				p.setDither(true);
				p.setColor(0xff900000);
				p.setStyle(Paint.Style.STROKE);
				p.setStrokeWidth(1);
				c.drawRect(0, 0, bmpF.getWidth(), bmpF.getHeight(), p);
			}
			
			// Stored only after a complete render, so an interrupted or failed pass leaves the
			// previous composite in the cache.
			cache.compositeBitmap=bmpF;
			
			return cache;
		} catch (Exception e){
			return null;
		}
		
	}
	

	//************************************************************
	public synchronized void saveToPreferences(SharedPreferences.Editor editor) {
		// The keys here must stay identical to those read in loadFromPreferences, and they are
		// shared with the Bundle methods.
		editor.putString("ta_string", text);
		editor.putInt("ta_preset", style.getPresetIndex());
		editor.putInt("ta_font", style.getFontIndex());
		editor.putString("ta_fontuser", style.getFontName());
		editor.putInt("ta_color", style.getTextColor());
		editor.putInt("ta_colorback", style.getBackgroundColor());
		editor.putInt("ta_align", style.getAlign());
		editor.putInt("ta_aspect", style.getAspect());
		editor.putInt("ta_margins", style.getMargins());
		editor.putInt("ta_backmode",style.getBackMode());
		editor.putInt("ta_backrot",style.getBackRotation());
		editor.putInt("ta_backtrans",style.getBackTrans());
		// Only the background image's URI is stored, as an empty string when unset; the bitmap
		// itself is reloaded from the URI on load.
		String val="";
		if (backUri!=null)
			val=backUri.toString();
		
		editor.putString("ta_backuri",val);
		editor.putFloat("ta_perx", style.getOffsetX());
		editor.putFloat("ta_pery", style.getOffsetY());
		editor.putFloat("ta_trot", style.getTextRotation());
		String tval="";
		// A null texture is written as an empty string, so loading never returns null for it.
		if (style.getTexture()!=null)
			tval=style.getTexture();
		
		editor.putString("ta_texture",tval);
		editor.putFloat("ta_texturep", style.getTextureZoom());
	}
	
	
	//************************************************************
	public synchronized void loadFromPreferences(Activity act, SharedPreferences preferences) {
		// Load our persistent style
		setText(preferences.getString("ta_string", ""));
		// The preset is applied before the individual values, so the saved font, colours and other
		// settings are set after it.
		setPreset(preferences.getInt("ta_preset", 1));		// Defaults to Preset 1
		setFont(preferences.getInt("ta_font", 0));
		setFontUser(preferences.getString("ta_fontuser", ""));

		setColor(preferences.getInt("ta_color", ColorPalette.colorFor(1)));
		setColorBack(preferences.getInt("ta_colorback", 0xffffffff));
		setAlign(preferences.getInt("ta_align", 1));
		setAspect(preferences.getInt("ta_aspect", 1));
		setMargins(preferences.getInt("ta_margins", 2));
		
		setBackMode(preferences.getInt("ta_backmode",1));
		// Rotation is restored before the background image loads below, so setBackImage rotates
		// the loaded bitmap correctly.
		setBackRotation(preferences.getInt("ta_backrot",0));
		setBackTrans(preferences.getInt("ta_backtrans",0));
		
		setOffset(preferences.getFloat("ta_perx", 0), preferences.getFloat("ta_pery", 0));
		setTextRotation(preferences.getFloat("ta_trot", 0));
		setTexture(preferences.getString("ta_texture", ""));
		setTextureZoom(preferences.getFloat("ta_texturep", 1));

		String backCheck=preferences.getString("ta_backuri", "");
		// With no stored URI, backUri and the current background image are left as they were.
		if (TextUtils.isEmpty(backCheck)==false) {
			ImagePicker ip=new ImagePicker();
			Uri u=Uri.parse(backCheck);
			if (u!=null) {
				backUri=u;
				// The bitmap comes from ImagePicker.loadBitmap; whatever it returns, including
				// null, is passed to setBackImage, which only rotates non-null images.
				setBackImage(ip.loadBitmap(act, backUri));
			}
		}
	}
	
	

	// ***************************************************************
	// Stores the values in the bundle (not required to be persistent)
	public synchronized void saveState(Bundle outState) {
		// Same keys and values as saveToPreferences, written to the Bundle instead.
		outState.putString("ta_string", text);
		outState.putInt("ta_preset", style.getPresetIndex());
		outState.putInt("ta_font", style.getFontIndex());
		outState.putString("ta_fontuser", style.getFontName());
		outState.putInt("ta_color", style.getTextColor());
		outState.putInt("ta_colorback", style.getBackgroundColor());
		outState.putInt("ta_align", style.getAlign());
		outState.putInt("ta_aspect", style.getAspect());
		outState.putInt("ta_margins", style.getMargins());
		outState.putInt("ta_backmode",style.getBackMode());
		outState.putInt("ta_backrot",style.getBackRotation());
		outState.putInt("ta_backtrans",style.getBackTrans());
		String val="";
		if (backUri!=null)
			val=backUri.toString();
		
		outState.putString("ta_backuri",val);

		outState.putFloat("ta_perx", style.getOffsetX());
		outState.putFloat("ta_pery", style.getOffsetY());
		outState.putFloat("ta_trot", style.getTextRotation());
		String tval="";
		if (style.getTexture()!=null)
			tval=style.getTexture();
		
		outState.putString("ta_texture",tval);
		outState.putFloat("ta_texturep", style.getTextureZoom());
	}

	
	// ***************************************************************
	// Restores the values stored in the bundle
	public synchronized void restoreState(Activity act, Bundle savedInstanceState) {
		// Make it null-safe.
		String text=savedInstanceState.getString("ta_string");
		if (text==null)
			text="";
		setText(text);

		setPreset(savedInstanceState.getInt("ta_preset", 1));
		setFont(savedInstanceState.getInt("ta_font", 0));		
		// getString with no default can pass null on when the key is absent; values written by
		// saveState are passed back as stored.
		setFontUser(savedInstanceState.getString("ta_fontuser"));
		setColor(savedInstanceState.getInt("ta_color", ColorPalette.colorFor(1)));
		setColorBack(savedInstanceState.getInt("ta_colorback", 0xffffffff));
		setAlign(savedInstanceState.getInt("ta_align", 1));
		setAspect(savedInstanceState.getInt("ta_aspect", 1));
		setMargins(savedInstanceState.getInt("ta_margins", 2));
		
		setBackMode(savedInstanceState.getInt("ta_backmode",1));
		// As in loadFromPreferences, rotation is set before the background image is reloaded so
		// the rotation applies to it.
		setBackRotation(savedInstanceState.getInt("ta_backrot",0));
		setBackTrans(savedInstanceState.getInt("ta_backtrans",0));
		
		setOffset(savedInstanceState.getFloat("ta_perx", 0), savedInstanceState.getFloat("ta_pery", 0));
		// Without an explicit default, a missing key restores a rotation of 0.
		setTextRotation(savedInstanceState.getFloat("ta_trot"));
		// saveState writes an empty string for a null texture, so null reaches setTexture only
		// when the key is missing.
		setTexture(savedInstanceState.getString("ta_texture"));
		setTextureZoom(savedInstanceState.getFloat("ta_texturep", 1));

		// Load the background image
		String backCheck=savedInstanceState.getString("ta_backuri");
		// The background is reloaded from its URI only when one was saved; otherwise the current
		// image stays.
		if (TextUtils.isEmpty(backCheck)==false) {
			ImagePicker ip=new ImagePicker();
			Uri u=Uri.parse(backCheck);
			if (u!=null) {
				backUri=u;
				setBackImage(ip.loadBitmap(act, backUri));
			}
		} 
}



}
