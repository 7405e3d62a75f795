/*
 * List adapter that shows thumbnail images from the presets/ asset folder: either the 34 preset
 * samples (mode 2) or one sample per FontCatalog entry (mode 5). Every call to getView builds a
 * new row from scratch.
 */
package app.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.util.MessageUtils;

import com.dorreza.textt1.BitmapIo;

public class PresetImageAdapter extends BaseAdapter 
{ 
   private Context context; 
   private int mode; // 2=presets 5=fonts
   
   public PresetImageAdapter(Context c, int mode) 
   { 
      this.context = c; 
      this.mode = mode;
   } 

   private String getLanguageSuffix() {
	   String lan = context.getResources().getConfiguration().locale.getLanguage();
       // Only Spanish gets its own images; any other language uses the _en set.
       return (lan != null && lan.toLowerCase().equals("es")) ? "_es" : "_en";
   }
   
   public int getCount() {	   
	   // Any mode other than 2 or 5 has no items.
	   if (mode == 2) return 34; 
	   if (mode == 5) return FontCatalog.count(); 
	   return 0;
   } 
   
   public Object getItem(int position) { 
      return position; 
   } 

   public long getItemId(int position) { 
      return position; 
   } 

   public View getView(int position, View convertView, ViewGroup parent) { 
       Bitmap bitmap = null;
       // 10 mm converted to pixels for this display; it sets the row height below.
       float aSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 10, 
    		   context.getResources().getDisplayMetrics());
       String fileName = null;
       if (mode == 2) {
	       int num = position + 1;
	       String prefix = "0";
	       String suffix = getLanguageSuffix();
	       if (num > 9) prefix = "";
	       // Numbers are zero-padded to two digits: position 0 in Spanish gives preset01_es.png,
	       // and position 9 in English gives preset10_en.png.
	       fileName = "preset" + prefix + num + suffix + ".png";
       } else if (mode == 5) {
    	   int num = position + 1;
    	   String prefix = "0";
	       if (num > 9) prefix = "";
	       // Font thumbnails carry no language suffix: position 4 gives font05.png.
	       fileName = "font" + prefix + num + ".png";
       }
       bitmap = BitmapIo.loadAsset(context, "presets/"+fileName);
       ImageView iv = new ImageView(context); 
       iv.setScaleType(ImageView.ScaleType.CENTER_CROP); 
       iv.setPadding(6,6,6,6);
       iv.setImageBitmap(bitmap);
       iv.setAdjustViewBounds(true);
       iv.setMaxWidth(320);
       
       LinearLayout layout = new LinearLayout(context);
       layout.setOrientation(LinearLayout.HORIZONTAL);
       
       LinearLayout.LayoutParams llp = 
    		   new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
    				   LinearLayout.LayoutParams.WRAP_CONTENT);
       llp.gravity = Gravity.CENTER;
       int devh = 0;
       // Rows take 90% of 10 mm on large screens and 70% otherwise. At 254 pixels per inch
       // horizontally, 10 mm is 100 px, giving 90 or 70 px.
       if (MessageUtils.isLargeScreen()) {
    	   devh = (int)(aSize*0.90f);  
       } else {
    	   devh = (int)(aSize*0.70f);  
       }
       llp.height = devh;
       layout.addView(iv,llp);
       
       return layout; 
   }
}
