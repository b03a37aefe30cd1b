/*
 * Backs a list of flag images. Count, items and views all index flagIds, so adding a drawable
 * there adds a row in that position.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * One row per flag, in the order of flagIds.
 */
public class NationFlagAdapter extends BaseAdapter {
	public static final int[] flagIds = { R.drawable.flag_kr, R.drawable.flag_us, R.drawable.flag_jp };

	public Context context;

	public NationFlagAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return flagIds.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the drawable resource id, boxed as an Integer.
		return flagIds[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the recycled view when one is given. The cast holds because this adapter only
		// ever makes ImageViews.
		ImageView view = convertView != null ? (ImageView) convertView : new ImageView(context);
		view.setImageResource(flagIds[position]);
		return view;
	}
}
