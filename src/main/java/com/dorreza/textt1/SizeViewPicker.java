/*
 * Horizontal slider that maps pointer position to a size ratio between 0.2 and 5. value is the
 * pointer's fraction along the bar from 0 to 1, and 0.5 stands for ratio 1. The lower half maps
 * linearly onto 0.2–1 and the upper half onto 1–5. setValue and setPercent place the pointer, and
 * drags move pointerX directly. notifyValueChanged then derives value from pointerX and passes the
 * ratio to the listener. onMeasure and onSizeChanged recompute bar geometry, and onSizeChanged
 * reapplies the stored value so the pointer keeps its fraction.
 */
package com.dorreza.textt1;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class SizeViewPicker extends View {
	private final float lowRatio = 0.2f;
	private final float highRatio = 5f;
	public interface OnValueChangedListener{
		void onValueChanged(float percentage);
	}
	/**
	 * Set on ACTION_DOWN and cleared on ACTION_UP; move events act only while it is set.
	 */
	private boolean dragging;
	private int barThickness;
	private int defaultLength;
	private int pointerRadius;
	/**
	 * Pixel x of the pointer centre, held between haloRadius and haloRadius+barLength.
	 */
	private int pointerX;
	private int barLength;
	private int haloRadius;
	private float value;
	private RectF barRect;
	private Shader gradientShader;
	private Paint barPaint;
	private Paint pointerPaint;
	private Paint haloPaint;
	private OnValueChangedListener listener = null;

	public SizeViewPicker(Context context) {
		super(context);
		barRect = new RectF();
		value = 0.5f;
		initAttributes(null, 0);
	}

	public SizeViewPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		barRect = new RectF();
		value = 0.5f;
		initAttributes(attrs, 0);
	}

	public SizeViewPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		barRect = new RectF();
		value = 0.5f;
		initAttributes(attrs, defStyle);
	}

	/**
	 * value is re-derived from the rounded pointerX, so it snaps to whole pixels, and the listener
	 * gets the ratio rather than the fraction.
	 */
	private void notifyValueChanged() {
		value = getValue();
		if (listener != null) {
			listener.onValueChanged(valueToPercent(value));
		}
		if (MainActivity.debugMode) Log.d(MainActivity.logTag, "p=" + value);
	}

	private void initAttributes(AttributeSet attrs, int defStyle) {
		// Obtain a typed array of attributes
		TypedArray a = getContext().obtainStyledAttributes(attrs,
				R.styleable.ColorBars, defStyle, 0);
		// Retrieve our attributes
		Resources r = getContext().getResources();
		// Indices 0 to 3 of the ColorBars attributes, each falling back to a dimen resource.
		barThickness = a.getDimensionPixelSize(3, r
				.getDimensionPixelSize(R.dimen.bar_thickness));
		barLength = defaultLength = a.getDimensionPixelSize(0, r
				.getDimensionPixelSize(R.dimen.bar_length));
		pointerRadius = a.getDimensionPixelSize(2, r
				.getDimensionPixelSize(R.dimen.bar_pointer_radius));
		haloRadius = a.getDimensionPixelSize(1, r
				.getDimensionPixelSize(R.dimen.bar_pointer_halo_radius));
		a.recycle();
		barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// gradientShader is still null here; the real shader is set in onSizeChanged once the
		// width is known.
		barPaint.setShader(gradientShader);
		pointerX = haloRadius;
		haloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		haloPaint.setColor(Color.BLACK);
		haloPaint.setAlpha(0x50);
		pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		pointerPaint.setColor(0xff404040);
		// Runs before any listener can be attached, so this first notification reaches nobody.
		setValue(value);
	}

	//convert percent on value
	private float percentToValue(float p) {
		float value;
		if (p < 1f){
			// Example p=0.6 gives (0.6-0.2)/0.8*0.5 = 0.25; above 1, p=3 gives 0.5+2/4*0.5 = 0.75.
			value = (p - lowRatio) / (1f - lowRatio) * .5f;
		}
		else if (p > 1f){
			value = .5f + (p - 1f) / (highRatio - 1f) * .5f;
		}
		else{
			value = .5f;
		}

		if (MainActivity.debugMode) Log.d(MainActivity.logTag, "perc2value:" + p + "->" + value);
    	return value;
	}
	
	//convert value on percent
	private float valueToPercent(float v) {
		float p;
		if (v < .5f){
			// Inverse of percentToValue: v=0.25 gives 0.2+0.5*0.8 = 0.6, and v=0.75 gives 1+0.5*4
			// = 3.
			p = lowRatio + v * 2f * (1f - lowRatio);
		}
		else if (v > .5f){
			p = 1f + (v - .5f) * 2f * (highRatio - 1f);
		}
		else{
			p = 1;
		}

		if (MainActivity.debugMode) Log.d(MainActivity.logTag, "value2perc:" + v + "->" + p);
		return p; // [lowRatio ; highRatio]
	}
	
	public void setPercent(float percentage) {
		setValue(percentToValue(percentage));
	}

	public float getValue() {
		// Example: haloRadius 20, barLength 200 and pointerX 120 give 0.5.
		return (pointerX - (float) haloRadius) / barLength; // [0;1]
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Draw the bar.
		canvas.drawRect(barRect, barPaint);
		// Draw the halo.
		canvas.drawCircle(pointerX, haloRadius, haloRadius, haloPaint);
		// Draw the pointer.
		int pR = (int) ((float)pointerRadius * (value * 1.5f + 0.5));
		// The pointer radius pR grows with value, from 0.5× pointerRadius at 0 to 2× at 1; for
		// example, 0.5 gives 1.25×.
		canvas.drawCircle(pointerX, haloRadius, pR, pointerPaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// A haloRadius margin on each end keeps the halo inside the view at the bar's extremes.
		int desiredWidth = defaultLength + 2 * haloRadius;
		int desiredHeight = 2 * haloRadius;

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);

		int scaledWidth = desiredWidth;

		// Measure Width
		if (widthMode == MeasureSpec.EXACTLY) {
			// Must be this size
			scaledWidth = widthSize;
		} else if (widthMode == MeasureSpec.AT_MOST) {
			// Can't be bigger than...
			scaledWidth = Math.min(desiredWidth, widthSize);
		} else {
			// Be whatever you want
			scaledWidth = desiredWidth;
		}

		// MUST CALL THIS; the height is always twice the halo radius
		barLength = scaledWidth - 2 * haloRadius;
		// Example: EXACTLY 300 with haloRadius 20 gives barLength 260, width 300 and height 40.
		setMeasuredDimension(barLength + haloRadius * 2, desiredHeight);
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Expects the Bundle built by onSaveInstanceState, with the parent state under "parent".
		Bundle bundle = (Bundle) state;
		super.onRestoreInstanceState(bundle.getParcelable("parent"));
		setValue(bundle.getFloat("value"));
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable parcelable = super.onSaveInstanceState();
		Bundle state = new Bundle();
		state.putParcelable("parent", parcelable);
		state.putFloat("value", getValue());
		return state;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		barLength = (w - 2 * haloRadius);
		barRect.set(haloRadius, haloRadius - barThickness / 2, barLength
				+ haloRadius, haloRadius + barThickness / 2);
		gradientShader = new LinearGradient(haloRadius, 0, barLength
				+ haloRadius, barThickness, new int[] { 0xff404040,
				Color.BLACK }, null, Shader.TileMode.CLAMP);
		barPaint.setShader(gradientShader);
		// The stored fraction is reapplied to the new barLength, so resizing keeps the pointer at
		// the same relative spot.
		pointerX = haloRadius;
		setValue(value);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Stops an enclosing parent from taking over the drag.
		getParent().requestDisallowInterceptTouchEvent(true);
		final float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			dragging = true;
			// A down outside the bar still starts dragging but leaves the pointer. A down inside
			// moves it without notifying, so the listener first hears on a move.
			if (x >= haloRadius && x <= haloRadius + barLength) {
				pointerX = Math.round(x);
				invalidate();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (dragging) {
				if (x >= haloRadius && x <= haloRadius + barLength) {
					pointerX = Math.round(x);
					notifyValueChanged();
					invalidate();
				} else if (x < haloRadius) {
					pointerX = haloRadius;
					notifyValueChanged();
					invalidate();
				} else if (x > haloRadius + barLength) {
					pointerX = haloRadius + barLength;
					notifyValueChanged();
					invalidate();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			dragging = false;
			break;
		}
		return true;
	}

	/**
	 * Despite its name, it registers the value listener, replacing any earlier one.
	 */
	public void setOnSizeChangedListener(OnValueChangedListener listener) {
		this.listener = listener;
	}

	public void setValue(float value) {
		this.value = value;
		// Example: value 0.25, haloRadius 20 and barLength 200 give pointerX 70.
		pointerX = Math.round(haloRadius + barLength * value);
		notifyValueChanged();
		invalidate();
	}
}
