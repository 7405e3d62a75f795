package app.text;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Every accessor locks the instance, so each single read or write is consistent across threads.
 * Reading several getters in a row can still mix values from different updates.
 */
public class TextStyle {
	private int presetIndex = 0;
	private float scale = 1;
	private int fontIndex = 0;
	private String fontName = "";
	private int textColor = Color.BLACK;
	private int backgroundColor = Color.WHITE;
	private int textSize = 25;
	private int strokeWidth = 1;
	private int shadowRadius = 1;
	private int alignment = 2; 
	private Bitmap texture = null;
	private int blendMode = 1;
	private int shapeIndex = 0;
	private int gradientMode = 0;
	private float offsetX = 0;
	private float offsetY = 0;
	private float skew = 0;
	private String text = "";
	private float zoom = 1.0f;

	public synchronized void setGradientMode(int mode) {
		gradientMode = mode;
	}
	
	public synchronized void setTextColor(int textColor) {
		this.textColor = textColor;
	}
	
	public synchronized void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}
	
	public synchronized void setTextSize(int textSize) {
		this.textSize = textSize;
	}
	
	/**
	 * Choosing a built-in font clears the custom name, so the index takes effect.
	 */
	public synchronized void setFontIndex(int fontIndex) {
		this.fontIndex = fontIndex;
		// clear the custom font name
		this.fontName = ""; 
	}
	
	public synchronized void setFontName(String fontName) {
	    // Kept non-null so the equals calls in sameAs need no null check.
	    if (fontName == null) fontName = "";
		this.fontName = fontName;
	}
	
	public synchronized void setAlignment(int alignment) {
		this.alignment = alignment;
	}
	
	public synchronized void setOffset(float x, float y) {
		offsetX = x;
		offsetY = y;
	}
	
	/**
	 * With incColor, the preset also resets the font to index 0 with no custom name and takes its
	 * text color from ColorPalette.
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
	
	public synchronized void setSkew(float value) {
		skew = value;
	}
	
	public synchronized void setText(String value) {
		text = value;
	}
	
	public synchronized void setZoom(float value) {
		zoom = value;
	}
	
	/**
	 * Copies field by field. The texture bitmap is shared by reference, not duplicated.
	 */
	public synchronized void copyFrom(TextStyle from) { 
		synchronized (from) {
			presetIndex = from.presetIndex;
			scale = from.scale;
			fontIndex = from.fontIndex;
			fontName = from.fontName;
			textColor = from.textColor;
			backgroundColor = from.backgroundColor;
			textSize = from.textSize;
			strokeWidth = from.strokeWidth;
			shadowRadius = from.shadowRadius;
			alignment = from.alignment;
			texture = from.texture;
			blendMode = from.blendMode;
			shapeIndex = from.shapeIndex;
			gradientMode = from.gradientMode;
			offsetX = from.offsetX;
			offsetY = from.offsetY;
			skew = from.skew;
			text = from.text;
			zoom = from.zoom;
		}
	}
	
	/**
	 * Null strings are turned into "" on both objects before comparing, which changes other as
	 * well. Texture is compared by identity and floats by ==, so a NaN field never matches.
	 */
	public synchronized boolean sameAs(TextStyle other) {
		if (fontName == null) fontName = "";
		if (other.fontName == null) other.fontName = "";
		if (text == null) text = "";
		if (other.text == null) other.text = "";
		return presetIndex == other.presetIndex 
			&& scale == other.scale 
			&& textColor == other.textColor 
			&& backgroundColor == other.backgroundColor 
			&& fontIndex == other.fontIndex 
			&& fontName.equals(other.fontName)
			&& textSize == other.textSize 
			&& strokeWidth == other.strokeWidth 
			&& shadowRadius == other.shadowRadius 
			&& alignment == other.alignment 
			&& texture == other.texture 
			&& blendMode == other.blendMode
			&& shapeIndex == other.shapeIndex 
			&& gradientMode == other.gradientMode
			&& offsetX == other.offsetX
			&& offsetY == other.offsetY
			&& skew == other.skew
			&& text.equals(other.text)
			&& zoom == other.zoom;
	}
	
	public synchronized int getStrokeWidth() {
		return strokeWidth;
	}
	
	public synchronized int getShadowRadius() {
		return shadowRadius;
	}
	
	public synchronized Bitmap getTexture() {
		return texture;
	}
	
	public synchronized int getBlendMode() {
		return blendMode;
	}
	
	public synchronized int getShapeIndex() {
		return shapeIndex;
	}
	
	public synchronized int getGradientMode() {
		return gradientMode;
	}
	
	public synchronized int getTextColor() {
		return textColor;
	}
	
	public synchronized int getBackgroundColor() {
		return backgroundColor;
	}
	
	public synchronized int getTextSize() {
		return textSize;
	}
	
	public synchronized int getFontIndex() {
		return fontIndex;
	}
	
	public synchronized String getFontName() {
		return fontName;
	}
	
	public synchronized int getAlignment() {
		return alignment;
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
	
	public synchronized float getSkew() {
		return skew;
	}
	
	public synchronized String getText() {
		return text;
	}
	
	public synchronized float getZoom() {
		return zoom;
	}
	
	public synchronized void setStrokeWidth(int strokeWidth) {
		this.strokeWidth = strokeWidth;
	}
	
	public synchronized void setShadowRadius(int shadowRadius) {
		this.shadowRadius = shadowRadius;
	}
	
	public synchronized void setTexture(Bitmap texture) {
		this.texture = texture;
	}
	
	public synchronized void setBlendMode(int blendMode) {
		this.blendMode = blendMode;
	}
	
	public synchronized void setShapeIndex(int shapeIndex) {
		this.shapeIndex = shapeIndex;
	}
}
