/*
 * Draws a square picker with an eight-by-eight grid, centre cross-hair lines, a rounded frame and
 * an icon whose position is kept as a pair of values from -1 to 1 around the centre. onMeasure
 * fixes the square size, stores it in bounds and rescales the icon, so drawing and touch handling
 * rely on a measure pass having run first. Touches are clamped to the square, converted to the
 * relative position, stored, reported to the listener and redrawn. setPosition updates the same
 * state from code, and the position survives instance-state saving through a Bundle.
 */
package com.dorreza.textt1;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class PositionViewPicker extends View {
  private Paint bitmapPaint ; 	
  private Paint linePaint; 	
  private Paint gridPaint;   
  /**
   * Relative icon offset: 0 is the centre and -1 or 1 a frame edge, the same for posX and posY.
   */
  private float posX=0; 	
  private float posY=0; 	
  /**
   * Stays anchored at the origin, and onMeasure changes only right and bottom, so half the width
   * is also the centre x.
   */
  private RectF bounds = new RectF(0,0,0,0);
  private float cornerRadius=0;
  private Bitmap icon = null;
  private OnPosChangedListener listener = null;

    public PositionViewPicker(Context context) {
	  super(context);
      initPaints(context, null, 0);
	}

	public PositionViewPicker(Context context, AttributeSet attrs) {
      super(context, attrs);
      initPaints(context, attrs, 0);
    }

	public PositionViewPicker(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      initPaints(context, attrs, defStyle);
    }

  /**
   * Decodes the resource at full size, then scales it. On OutOfMemoryError it asks for a garbage
   * collection and retries once, and a second failure propagates to the caller.
   */
  private Bitmap loadScaledBitmap(Context context, int resId, int dxp,
      int dyp) {
  	Bitmap b = BitmapFactory.decodeResource(
          context.getResources(), resId);
  	try {
      b = Bitmap.createScaledBitmap(b, dxp, dyp, true);
    } catch (java.lang.OutOfMemoryError ex){
       System.gc();
       b = Bitmap.createScaledBitmap(b, dxp, dyp, true);
    }
    return b;
  }
  
    private void initPaints(Context context, AttributeSet attrs, int defStyle){
      // px is 10 mm in pixels for this display. That gives a corner radius of about 3.3 mm, a 0.5
      // mm frame and cross-hair stroke and a 0.25 mm grid stroke, so the look keeps its physical
      // size across densities.
      float px = TypedValue.applyDimension(
	  	  TypedValue.COMPLEX_UNIT_MM, 10, 
	  	  context.getResources().getDisplayMetrics());  
      cornerRadius=0.33f*px;
      bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      bitmapPaint.setDither(true);
    	linePaint= new Paint(Paint.ANTI_ALIAS_FLAG);
    	linePaint.setDither(true);
    	linePaint.setColor(0xFF000080);
        linePaint.setStyle(Paint.Style.STROKE);
    	linePaint.setStrokeWidth(px/20);
    	gridPaint= new Paint(Paint.ANTI_ALIAS_FLAG);
    	gridPaint.setDither(true);
    	gridPaint.setColor(0x802020A0);
    	gridPaint.setStyle(Paint.Style.STROKE);
    	gridPaint.setStrokeWidth(px/40);
    }

    public interface OnPosChangedListener {
        void onPosChanged(float x, float y);
    }
    
    /**
     * Takes values on the scale touches produce, but nothing clamps them, so values beyond -1 or 1
     * place the icon's centre outside the frame.
     */
    public void setPosition(float x, float y){
      posX=x; posY=y; invalidate();
    }	
	
	@Override
    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      if (MainActivity.debugMode)
          Log.d(MainActivity.logTag, "on draw");
      float width = bounds.width();
      // Seven interior lines each way split the square into eight cells; they start at zero
      // because bounds begins at the origin.
      float x = width/8;
      for (int i=1; i<8;i++)
      	  canvas.drawLine(i*x, bounds.top, i*x, bounds.bottom, gridPaint);	
      float height = bounds.height();
      float y = height/8;
      for (int i=1; i<8;i++)
          canvas.drawLine(bounds.left, i*y, bounds.right, i*y, gridPaint);
      canvas.drawLine(bounds.left, bounds.centerY(), bounds.right, bounds.centerY(), linePaint);
      canvas.drawLine(bounds.centerX(), bounds.top, bounds.centerX(), bounds.bottom, linePaint);
      canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, linePaint);
	  if (icon!=null){
	      // Maps the relative position to pixels, then subtracts half the icon size so the icon is
	      // centred on that point. In a 320 px view with a 160 px icon, posX 0.5 gives 160 + 80 -
	      // 80 = 160 as the left edge.
	      float tx=bounds.centerX()+posX*(bounds.width()/2)-(float)icon.getWidth()/2;
	      float ty=bounds.centerY()+posY*(bounds.height()/2)-(float)icon.getHeight()/2;
          canvas.drawBitmap(icon, tx, ty, bitmapPaint);
	  }
    }

    @Override
	  protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
	    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
	    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
	    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
	        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
	        int chosenWidth = widthSize;
	        // EXACTLY keeps the given size, AT_MOST caps it at 320 and UNSPECIFIED uses 320.
	        if (widthMode != MeasureSpec.EXACTLY) {
	                if (widthMode == MeasureSpec.AT_MOST) {
	                        chosenWidth = Math.min(320, widthSize);
	                } else {
	                        chosenWidth = 320;
	                }
	        }
	        int chosenHeight = heightSize;
	        if (heightMode != MeasureSpec.EXACTLY) {
	                if (heightMode == MeasureSpec.AT_MOST) {
	                        chosenHeight = Math.min(320, heightSize);
	                } else {
	                        chosenHeight = 320;
	                }
	        }
	        // The smaller side sets both, so the view is square. An exact 500 width with an
	        // AT_MOST 400 height ends as 320 by 320.
	        chosenHeight = chosenWidth = Math.min(chosenWidth, chosenHeight);
	        setMeasuredDimension(chosenWidth, chosenHeight);
	        bounds.right=chosenWidth; bounds.bottom=chosenHeight;
	        // The icon is reloaded on every measure pass at half the side; a zero size skips
	        // loading and leaves the previous icon, or none.
	        int sizex=(int)(bounds.width()/2);
	        if (sizex>0){
	        	icon=loadScaledBitmap(getContext(), R.drawable.icopos, sizex,sizex);
	        }
	  }
	  
	  @Override
	    protected void onRestoreInstanceState(Parcelable state) {
	        // Assumes the state is the Bundle built by onSaveInstanceState, so the keys read here
	        // must match the ones written there.
	        Bundle bundle = (Bundle) state;
	        super.onRestoreInstanceState(bundle.getParcelable("parent"));
	        this.posX = bundle.getFloat("perx");
	        this.posY = bundle.getFloat("pery");
	    }

	    @Override
	    protected Parcelable onSaveInstanceState() {
	        Parcelable parent = super.onSaveInstanceState();
            Bundle bundle = new Bundle();
	        bundle.putParcelable("parent", parent);
	        bundle.putFloat("perx", this.posX);
	        bundle.putFloat("pery", this.posY);
	        return bundle;
	    }
	    
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Stops parent views from intercepting the gesture while the user drags.
            getParent().requestDisallowInterceptTouchEvent(true);
            // Only down and move are consumed; returning true for down keeps move events arriving,
            // while up and any other action return false.
            if((event.getAction() == MotionEvent.ACTION_DOWN) || (event.getAction() == MotionEvent.ACTION_MOVE)){
    	        if (MainActivity.debugMode)
                     Log.d(MainActivity.logTag, "event"+event.getAction()+"  "+event.getX()+","+event.getY());
                  float x=event.getX();
                  float y=event.getY();
                  // clamp the touch point to the picker area
                  if (x<bounds.left){
                      x=bounds.left;}
                  else if (x>bounds.right){
                      x=bounds.right;}  	        
                  if (y<bounds.top){
                  	y=bounds.top;}
             	  else if (y>bounds.bottom){
             		y=bounds.bottom;}  	        
              // Because bounds starts at zero, half the size is the centre. In a 320 px view, a
              // touch at (240,80) gives hx=hy=160, rx=0.5 and ry=-0.5, and a touch dragged past
              // the left edge is clamped to 0 and gives -1.
              float hx=bounds.width()/2;
              float hy=bounds.height()/2;
              // relative position in -1..1 around the centre
              float rx=(x-hx)/hx, ry=(y-hy)/hy;
              synchronized (this) {
                  posX=rx;
                  posY=ry;
                  }
              // The listener is called synchronously with the new values, before the redraw is
              // requested.
              if (listener!=null)
                  listener.onPosChanged(rx,ry);
              invalidate();
            return true;
            }
        	return false;
        }
        
        public void setOnPosChangedListener( OnPosChangedListener listener ) {
          this.listener = listener;
        }
	    
}
