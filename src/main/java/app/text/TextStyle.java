/*
 * Mutable bundle of settings for rendering styled text: preset, font chosen by index or custom
 * name, colors, cut lines, layout, background image and its handling, offsets, rotation and
 * texture. Every method is synchronized on the instance, so a setter and a getter on different
 * threads do not interleave. copyFrom and sameAs copy and compare all nineteen fields as a unit.
 */
package app.text;

import android.graphics.Bitmap;
import android.graphics.Color;

public class TextStyle {
	private int presetIndex = 0;
	private float scale = 1;
	private int fontIndex = 0;
	/**
	 * Empty means no custom font; setFontIndex and setPreset with incColor reset it to empty.
	 */
	private String fontName = "";
	private int textColor = Color.BLACK;
	private int backgroundColor = Color.WHITE;
	/**
	 * Default 25 matches the cutLines default in AppSettings.
	 */
	private int cutLines = 25;
	private int align = 1;
	private int aspect = 1;
	private int margins = 2; 
	/**
	 * setBackImage stores the reference only, so changes to the Bitmap show in every style holding
	 * it.
	 */
	private Bitmap backImage = null;
	private int backMode = 1;
	private int backRotation = 0;
	private int backTrans = 0;
	private float offsetX = 0;
	private float offsetY = 0;
	private float textRotation = 0;
	private String texture = "";
	private float textureZoom = 1.0f;

	public synchronized void setBackTrans(int mode) {
		backTrans = mode;
	}
	
	public synchronized void setTextColor(int textColor) {
		this.textColor = textColor;
	}
	
	public synchronized void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}
	
	public synchronized void setCutLines(int cutLines) {
		this.cutLines = cutLines;
	}
	
	public synchronized void setFontIndex(int fontIndex) {
		this.fontIndex = fontIndex;
		// clear the custom font name
		this.fontName = ""; 
	}
	
	/**
	 * Null is stored as empty. fontIndex is left as is, so both a custom name and an index can be
	 * set at once.
	 */
	public synchronized void setFontName(String fontName) {
	    if (fontName == null) fontName = "";
		this.fontName = fontName;
	}
	
	public synchronized void setMargins(int margins) {
		this.margins = margins;
	}
	
	public synchronized void setOffset(float x, float y) {
		offsetX = x;
		offsetY = y;
	}
	
	/**
	 * With incColor, the font returns to index 0 with no custom name and the text color comes from
	 * ColorPalette for this preset; without it, only the preset index changes.
	 */
	public synchronized void setPreset(int preset, boolean incColor) {
		presetIndex = preset;
		if (incColor) {
			fontIndex = 0;
			fontName = "";
			textColor = ColorPalette.colorFor(preset);
		}
	}
	
	public synchronized void setScale(float value) {
		scale = value;
	}
	
	public synchronized void setTextRotation(float value) {
		textRotation = value;
	}
	
	/**
	 * Stored as given, null included, unlike setFontName.
	 */
	public synchronized void setTexture(String value) {
		texture = value;
	}
	
	public synchronized void setTextureZoom(float value) {
		textureZoom = value;
	}
	
	/**
	 * Copies field by field. The background image is shared by reference, not duplicated.
	 */
	public synchronized void copyFrom(TextStyle from) { 
		// Holds both this style's lock and from's, so the nineteen fields are read as one
		// consistent set.
		synchronized (from) {
			presetIndex = from.presetIndex;
			scale = from.scale;
			fontIndex = from.fontIndex;
			fontName = from.fontName;
			textColor = from.textColor;
			backgroundColor = from.backgroundColor;
			cutLines = from.cutLines;
			align = from.align;
			aspect = from.aspect;
			margins = from.margins;
			backImage = from.backImage;
			backMode = from.backMode;
			backRotation = from.backRotation;
			backTrans = from.backTrans;
			offsetX = from.offsetX;
			offsetY = from.offsetY;
			textRotation = from.textRotation;
			texture = from.texture;
			textureZoom = from.textureZoom;
		}
	}
	
	/**
	 * Null strings are turned into "" on both objects before comparing, which changes other as
	 * well. The background image is compared by identity and floats by ==, so a NaN field never
	 * matches.
	 */
	public synchronized boolean sameAs(TextStyle other) {
		if (fontName == null) fontName = "";
		if (other.fontName == null) other.fontName = "";
		if (texture == null) texture = "";
		if (other.texture == null) other.texture = "";
		// Compares the same nineteen fields copyFrom copies, so a style just copied from other
		// always compares equal unless one of its float fields is NaN.
		return presetIndex == other.presetIndex 
			&& scale == other.scale 
			&& textColor == other.textColor 
			&& backgroundColor == other.backgroundColor 
			&& fontIndex == other.fontIndex 
			&& fontName.equals(other.fontName)
			&& cutLines == other.cutLines 
			&& align == other.align 
			&& aspect == other.aspect 
			&& margins == other.margins 
			&& backImage == other.backImage 
			&& backMode == other.backMode
			&& backRotation == other.backRotation 
			&& backTrans == other.backTrans
			&& offsetX == other.offsetX
			&& offsetY == other.offsetY
			&& textRotation == other.textRotation
			&& texture.equals(other.texture)
			&& textureZoom == other.textureZoom;
	}
	
	public synchronized int getAlign() {
		return align;
	}
	
	public synchronized int getAspect() {
		return aspect;
	}
	
	public synchronized Bitmap getBackImage() {
		return backImage;
	}
	
	public synchronized int getBackMode() {
		return backMode;
	}
	
	public synchronized int getBackRotation() {
		return backRotation;
	}
	
	public synchronized int getBackTrans() {
		return backTrans;
	}
	
	public synchronized int getTextColor() {
		return textColor;
	}
	
	public synchronized int getBackgroundColor() {
		return backgroundColor;
	}
	
	public synchronized int getCutLines() {
		return cutLines;
	}
	
	public synchronized int getFontIndex() {
		return fontIndex;
	}
	
	public synchronized String getFontName() {
		return fontName;
	}
	
	public synchronized int getMargins() {
		return margins;
	}
	
	public synchronized float getOffsetX() {
		return offsetX;
	}
	
	public synchronized float getOffsetY() {
		return offsetY;
	}
	
	public synchronized int getPresetIndex() {
		return presetIndex;
	}
	
	public synchronized float getScale() {
		return scale;
	}
	
	public synchronized float getTextRotation() {
		return textRotation;
	}
	
	/**
	 * May return null if setTexture was given null and sameAs has not run on this style since.
	 */
	public synchronized String getTexture() {
		return texture;
	}
	
	public synchronized float getTextureZoom() {
		return textureZoom;
	}
	
	public synchronized void setAlign(int align) {
		this.align = align;
	}
	
	public synchronized void setAspect(int aspect) {
		this.aspect = aspect;
	}
	
	public synchronized void setBackImage(Bitmap backImage) {
		this.backImage = backImage;
	}
	
	public synchronized void setBackMode(int backMode) {
		this.backMode = backMode;
	}
	
	public synchronized void setBackRotation(int backRotation) {
		this.backRotation = backRotation;
	}
}
