/*
 * Feeds a list of the user's fonts from activity.fontManager, with an extra row at position 0
 * whose button calls activity.openFontPicker(). Row i above 0 shows font i-1, with an otf or ttf
 * icon chosen from its lowercased name. noUserFonts is taken once in the constructor and decides
 * the row count and which layout row 0 uses.
 */
package com.dorreza.textt1;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class FontListAdapter extends BaseAdapter {
	private MainActivity activity;
	private Context context;
	boolean noUserFonts = false;

	public FontListAdapter(MainActivity adapterActivity) {
		activity = adapterActivity;
		context = adapterActivity;
		// Computed once; if fonts are added later, the count stays 1 until a new adapter is built.
		noUserFonts = !activity.fontManager.hasFonts();
	}

	/**
	 * Example: 3 fonts give 4 rows, and no fonts give 1 row.
	 */
	public int getCount() {
		if(noUserFonts){
			return 1;
		}
		else{
			return activity.fontManager.getFontCount() + 1;
		}
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * Two view types keep the list from recycling the button row into a font row or the reverse.
	 */
	public int getItemViewType(int position) {
		return (position == 0) ? 0 : 1;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (position == 0) {
				// A freshly inflated button row returns right after setup when fonts exist. A
				// recycled one, or the no-fonts layout, goes on to the lookups below, which return
				// early if there is no imgId view.
				int resId = (noUserFonts)? R.layout.fontuserbutton0: R.layout.fontuserbutton;
				convertView = vi.inflate(resId, null);
				Button button = convertView.findViewById(R.id.butFontSelectId);
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						activity.openFontPicker(); 
					}
				});
				if(!noUserFonts) return convertView;
			} else {
				convertView = vi.inflate(R.layout.fontuseritem, null);
			}
		}

		ImageView imageView = convertView.findViewById(R.id.imgId);
		if (imageView == null)
			return convertView;
		String fileName;
		int iconId = 0;
		if (position == 0) {
			iconId = R.drawable.icoinfo; // info icon

		} else {
			fileName = activity.fontManager.getFontName(position - 1);
			if (fileName == null)
				fileName = "";
			else
				fileName = fileName.toLowerCase();
			// indexOf must be above 0, so ".ttf" at the very start does not match. A name with
			// neither extension gets a null drawable.
			if (fileName.indexOf(".otf") > 0) {
				iconId = R.drawable.icofontotf; // otf file
			} else if (fileName.indexOf(".ttf") > 0) {
				iconId = R.drawable.icofontttf; // ttf file
			}
		}
		imageView.setImageDrawable((iconId > 0) ? activity.getResources()
				.getDrawable(iconId) : null);
		TextView textView = convertView.findViewById(R.id.textId);

		String fName;
		if (position == 0) {
			fName = activity.getString(R.string.but_fonts_userinfo0);
		}
		else{
			// The label shows the name as returned, not the lowercased copy used for the icon.
			fName = activity.fontManager.getFontName(position - 1);
		}

		if (textView != null) {
			textView.setText(fName);
		}
		return convertView;
	}
}
