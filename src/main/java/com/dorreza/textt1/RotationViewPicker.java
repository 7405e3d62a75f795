/*
 * Draws a square picker with the same grid, cross-hair and rounded frame as the position picker,
 * and turns an icon about the centre by an angle in degrees. onMeasure sets the square bounds and
 * rescales the icon, so drawing and touches need a measure pass first. A touch is clamped to the
 * square, turned into its angle around the centre, snapped to 5 degrees, offset by 90, stored,
 * reported to the listener and redrawn. setRotationAngle sets the angle from code, and the angle
 * is saved and restored through a Bundle.
 */
package com.dorreza.textt1;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class RotationViewPicker extends View {
  private Paint basePaint ; 	
  private Paint linePaint; 	
  private Paint gridPaint;   
  /**
   * Degrees as handed to Matrix.postRotate; touch input yields values from -90 to 270 in 5-degree
   * steps.
   */
  private float rotation=0; 	
  /**
   * Anchored at the origin; onMeasure sets only right and bottom, so the centre is half the size.
   */
  private RectF bounds = new RectF(0,0,0,0);
  private float cornerRadius=0;
  private Bitmap icon = null;
  private OnRotChangedListener listener = null;

    public RotationViewPicker(Context context) {
	  super(context);
      initPaints(context, null, 0);
	}

	public RotationViewPicker(Context context, AttributeSet attrs) {
      super(context, attrs);
      initPaints(context, attrs, 0);
    }

	public RotationViewPicker(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      initPaints(context, attrs, defStyle);
    }

  /**
   * Scales the decoded resource to the requested size. If the first scale runs out of memory it
   * retries once after a garbage-collection request, and a second OutOfMemoryError propagates.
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
      // px is 10 mm in pixels. It sets a corner radius of about 3.3 mm, a 0.5 mm frame stroke and
      // a 0.25 mm grid stroke, so they keep their physical size on any density.
      float px = TypedValue.applyDimension(
	  	  TypedValue.COMPLEX_UNIT_MM, 10, 
	  	  context.getResources().getDisplayMetrics());  
      cornerRadius=0.33f*px;
    	basePaint= new Paint(Paint.ANTI_ALIAS_FLAG);
      basePaint.setDither(true);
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

    public interface OnRotChangedListener {
        void onRotChanged(float rot);
    }
    
    /**
     * Accepts any degree value with no snapping or range limit and redraws; the listener is not
     * called.
     */
    public void setRotationAngle(float rot){
      rotation=rot; invalidate();
    }	
	
	@Override
    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      if (MainActivity.debugMode)
          Log.d(MainActivity.logTag, "on draw");
      // A fresh matrix on each draw, so earlier rotations never accumulate.
      Matrix transform=new Matrix();
      float width = bounds.width();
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
		  float cx=bounds.centerX();
		  float cy=bounds.centerY();
		  // Integer halves, so an odd icon width puts the pivot half a pixel off the true centre.
		  int iw=icon.getWidth()/2;
		  int ih=icon.getHeight()/2;
	      // rotate the icon around its own centre, then move it to the view centre
	      transform.postTranslate(-iw,-ih);
	      transform.postRotate(rotation);
	      transform.postTranslate(cx,cy);
	      canvas.drawBitmap(icon, transform, null);
	  }
    }

    @Override
	  protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
	    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
	    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
	    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
	        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
	        int chosenWidth = widthSize;
	        // EXACTLY keeps the given size, AT_MOST caps it at 320 and UNSPECIFIED uses 320; the
	        // smaller side then sets both dimensions.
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
	        chosenHeight = chosenWidth = Math.min(chosenWidth, chosenHeight);
	        setMeasuredDimension(chosenWidth, chosenHeight);
	        bounds.right=chosenWidth; bounds.bottom=chosenHeight;
	        // The icon side is 82 percent of the view side, 262 px in a 320 px view after
	        // truncation. It is reloaded on each measure pass, and a zero size leaves the previous
	        // icon.
	        int sizex=(int)(bounds.width()*0.82f);
	        if (sizex>0)
	        	icon=loadScaledBitmap(getContext(), R.drawable.icorot, sizex,sizex);
	  }
	  
	  @Override
	    protected void onRestoreInstanceState(Parcelable state) {
	        // Expects the Bundle from onSaveInstanceState, so the key read here must match the one
	        // written there.
	        Bundle bundle = (Bundle) state;
	        super.onRestoreInstanceState(bundle.getParcelable("parent"));
	        this.rotation = bundle.getFloat("trot");
	    }

	    @Override
	    protected Parcelable onSaveInstanceState() {
	        Parcelable parent = super.onSaveInstanceState();
            Bundle bundle = new Bundle();
	        bundle.putParcelable("parent", parent);
	        bundle.putFloat("trot", this.rotation);
	        return bundle;
	    }
	    
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Keeps parent views from intercepting the drag.
            getParent().requestDisallowInterceptTouchEvent(true);
            // Consuming down keeps move events coming; up and other actions return false.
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
              float cx=bounds.centerX();
              float cy=bounds.centerY();
              float angle=0;
              // The vector points from the touch to the centre. A touch exactly on the centre
              // leaves the angle at 0, giving a rotation of 90. In a 320 px view, a touch at
              // (60,60) gives dx=dy=100, an atan2 result of 45 and a rotation of 135.
              float dx=cx-x;
              // Because y grows downward, a touch straight below the centre gives an atan2 result
              // of -90 and a rotation of 0. Left of the centre gives 90, above gives 180 and right
              // gives 270.
              float dy=cy-y;
              // angle of the touch around the centre, snapped to 5 degrees
              if (dx!=0||dy!=0){
            	  angle=(float)Math.atan2(dy, dx);
                  angle=angle*180/(float)Math.PI;
                  // Math.round picks the nearest multiple of 5, so 47.3 degrees becomes 5 *
                  // round(9.46) = 45.
                  angle=5*Math.round(angle/5);
              }
              synchronized (this) {
            	  rotation=90+angle;
                  }
              // The listener receives the offset rotation, not the raw angle.
              if (listener!=null)
                  listener.onRotChanged(rotation);
              if (MainActivity.debugMode)
                  Log.d(MainActivity.logTag, "x="+x+" y="+y+"  deg="+angle);
              invalidate();
            return true;
            }
        	return false;
        }
        
        public void setOnRotChangedListener( OnRotChangedListener listener ) {
          this.listener = listener;
        }
	    
}
