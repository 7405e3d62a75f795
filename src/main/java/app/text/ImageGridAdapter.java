/*
 * Grid adapter that shows one square thumbnail per item of a PresetSource, sized by the source's
 * cell size, with the app icon wherever no bitmap is available.
 */
package app.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dorreza.textt1.R;

public class ImageGridAdapter extends BaseAdapter {
	private final Context context;
	private final PresetSource source;

	public ImageGridAdapter(Context context, PresetSource source) {
		this.context = context;
		this.source = source;
	}

	@Override
	public int getCount() {
		return source.count();
	}

	@Override
	public Object getItem(int pos) {
		return null;
	}

	@Override
	public long getItemId(int pos) {
		return 0;
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		int size = source.cellSize();
		ImageView iv;
		// Layout size is set only when a new view is built; a recycled view keeps the size it was
		// created with.
		if (view == null) {
			iv = new ImageView(context);
			iv.setLayoutParams(new AbsListView.LayoutParams(size, size));
			iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			iv.setPadding(2, 2, 2, 2);
		} else {
			iv = (ImageView) view;
		}
		// Out-of-range positions skip the source entirely and fall back to the icon.
		Bitmap bmp = (pos >= 0 && pos < source.count()) ? source.thumbnail(context, pos, size) : null;
		if (bmp != null) {
			iv.setImageBitmap(bmp);
		} else {
			iv.setImageResource(R.drawable.icon);
		}
		return iv;
	}
}
