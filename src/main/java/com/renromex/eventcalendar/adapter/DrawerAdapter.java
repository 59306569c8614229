/*
 * Adapter for the navigation drawer list. Each row shows a NamedValue's name as text and uses its
 * value as the drawable resource id of the icon. On tablets it also enlarges the text and the row
 * height using dimension resources.
 */
package com.renromex.eventcalendar.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renromex.eventcalendar.R;
import com.renromex.eventcalendar.settings.NamedValue;

import java.util.ArrayList;

public class DrawerAdapter extends ArrayAdapter {
	static class DrawerViewHolder {
		public TextView titleView;
		public ImageView iconView;
	}

	/**
	 * Same list that is passed to the superclass; getItemAt reads from it directly.
	 */
	ArrayList<NamedValue> items = new ArrayList<NamedValue>();
	private Resources resources;

	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}


	public DrawerAdapter(Context context, ArrayList<NamedValue> list) {
		super(context, R.layout.drawer_list_item, list);
		resources = context.getResources();
		this.items = list;
	}


	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {


		View rowView = convertView;

		// view holder pattern
		if (convertView == null) {
			// Child views are looked up only for new rows; recycled rows reuse the holder kept in
			// the view tag.
			final DrawerViewHolder holder = new DrawerViewHolder();

			LayoutInflater inflater=(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.drawer_list_item, null);
			holder.titleView = (TextView) rowView.findViewById(R.id.txtDrawerItem);
			holder.iconView = (ImageView) rowView.findViewById(R.id.iconDrawerItem);

			rowView.setTag(holder);
		}

		final DrawerViewHolder holder = (DrawerViewHolder) rowView.getTag();
		final NamedValue item = getItemAt(position);
		if (item!=null) {

			holder.titleView.setText(item.getName());
			// The value is used as a drawable resource id, so it must name a valid drawable.
			int iconRes = item.getValue();
			holder.iconView.setImageResource(iconRes);
		}
		if (resources.getBoolean(R.bool.is_tablet)){
			Resources res = getContext().getResources();
			int fontSize = res.getDimensionPixelSize(R.dimen.fontSizeTextNavDrawerTablet);
			// The size is given in COMPLEX_UNIT_PX because getDimensionPixelSize already converted
			// it to pixels, so it is not scaled a second time.
			holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
			int height = res.getDimensionPixelSize(R.dimen.fontHeightTextNavDrawerTablet);
			holder.titleView.setHeight(height);


		}

			return rowView;
	}

	@Override
	public boolean isEnabled(int position) {
		// Every row is enabled and can be clicked.
		return true;
	}

	public NamedValue getItemAt(int position) {
		return items.get(position);
	}

}
